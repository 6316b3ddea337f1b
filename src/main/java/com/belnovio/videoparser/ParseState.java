package com.belnovio.videoparser;

import com.belnovio.android.model.VideoDefinition;

import java.util.ArrayList;
import java.util.List;

/**
 * What one parse by a parser carries from page to page: the page URL, the player URL found on it,
 * how the page scan selects pages and the definitions the player lists.
 */
public class ParseState {

    public String url;
    public String playerUrl;
    public boolean useIndexedPath;
    public boolean hasBackup;
    public int maxPage;
    public List<VideoDefinition> definitions = new ArrayList<VideoDefinition>();

    public ParseState(BaseParser parser) {
    }
}
