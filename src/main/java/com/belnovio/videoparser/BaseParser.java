package com.belnovio.videoparser;

import android.net.Uri;

import com.belnovio.android.model.VideoDefinition;
import com.belnovio.android.plugin.ParserException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;

public abstract class BaseParser {

    private final HttpPostUtil httpUtil = new HttpPostUtil();

    public abstract boolean canParse(Uri uri);

    public abstract HashMap<VideoDefinition, String> parse(Uri uri) throws ParserException;

    public HttpPostUtil getHttpUtil() {
        return httpUtil;
    }

    /**
     * Requests url with the given headers (null: none), follows its redirects and returns the
     * address it ends at. A failed request gives url back as it was given.
     */
    public static String resolveUrl(String url, HashMap<String, String> headers) {
        HttpURLConnection conn = null;
        try {
            conn = HttpPostUtil.open(url, headers);
            conn.setInstanceFollowRedirects(true);
            conn.getResponseCode();
            return conn.getURL().toString();
        } catch (IOException e) {
            return url;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
