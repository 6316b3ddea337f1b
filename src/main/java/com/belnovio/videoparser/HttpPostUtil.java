package com.belnovio.videoparser;

import com.belnovio.android.plugin.ParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.message.BasicHeader;

public class HttpPostUtil {

    /**
     * A GET with that User-Agent and those headers (null: none); the body decoded in charset. A
     * cookie, when given, is sent as the Cookie header; gzip asks for and unpacks a gzip body. A
     * failed request or an HTTP error status becomes a ParserException.
     */
    public String get(String url, String userAgent, HashMap<String, String> headers,
            String cookie, String charset, boolean gzip) throws ParserException {
        HttpURLConnection conn = null;
        try {
            conn = open(url, headers);
            conn.setRequestProperty("User-Agent", userAgent);
            if (cookie != null) {
                conn.setRequestProperty("Cookie", cookie);
            }
            if (gzip) {
                conn.setRequestProperty("Accept-Encoding", "gzip");
            }
            int status = conn.getResponseCode();
            if (status >= 400) {
                throw new ParserException(6, "HTTP " + status + " for " + url);
            }
            InputStream in = conn.getInputStream();
            return readBody(gzip ? new GZIPInputStream(in) : in, charset);
        } catch (IOException e) {
            throw new ParserException(6, e.toString());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** A form POST of params with that header: the body, or null when the request fails. */
    public static String post(String url, String params, BasicHeader header) {
        HttpURLConnection conn = null;
        try {
            conn = open(url, null);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            if (header != null) {
                conn.setRequestProperty(header.getName(), header.getValue());
            }
            OutputStream out = conn.getOutputStream();
            out.write(params.getBytes("utf-8"));
            out.close();
            if (conn.getResponseCode() >= 400) {
                return null;
            }
            return readBody(conn.getInputStream(), "utf-8");
        } catch (IOException e) {
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** Opens a connection to url with those request headers (null: none). */
    static HttpURLConnection open(String url, HashMap<String, String> headers) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        return conn;
    }

    private static String readBody(InputStream in, String charset) throws IOException {
        try {
            return new String(in.readAllBytes(), charset);
        } finally {
            in.close();
        }
    }
}
