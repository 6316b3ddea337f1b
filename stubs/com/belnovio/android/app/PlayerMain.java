// Stand-in for the player app's part that loads the plug-in (the app itself is not rebuilt): it
// picks the parser for a page URL, calls parse and prints each definition and its URL.
package com.belnovio.android.app;

import android.net.Uri;

import com.belnovio.android.model.VideoDefinition;
import com.belnovio.android.plugin.ParserException;
import com.belnovio.videoparser.BaseParser;
import com.belnovio.videoparser.DefaultVideoParser;

import java.util.Map;

public final class PlayerMain {

    public static void main(String[] args) {
        Uri uri = Uri.parse(args[0]);
        BaseParser parser = new DefaultVideoParser().getParserByUrl(uri);
        if (parser == null) {
            System.out.println("No parser takes " + args[0]);
            return;
        }
        try {
            for (Map.Entry<VideoDefinition, String> entry : parser.parse(uri).entrySet()) {
                System.out.println(entry.getKey() + " " + entry.getValue());
            }
        } catch (ParserException e) {
            System.out.println("ParserException " + e.getCode() + ": " + e.getMessage());
        }
    }
}
