package com.belnovio.videoparser;

import android.net.Uri;

import com.belnovio.android.model.VideoDefinition;
import com.belnovio.android.plugin.ParserException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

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
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setInstanceFollowRedirects(true);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
            }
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
