package com.belnovio.videoparser;

import android.net.Uri;

import java.util.Arrays;
import java.util.List;

public class DefaultVideoParser {

    private final List<BaseParser> parsers = Arrays.<BaseParser>asList(new DjhuoVideoParser());

    /** The first parser that can parse uri, or null when none can. */
    public BaseParser getParserByUrl(Uri uri) {
        for (BaseParser parser : parsers) {
            if (parser.canParse(uri)) {
                return parser;
            }
        }
        return null;
    }
}
