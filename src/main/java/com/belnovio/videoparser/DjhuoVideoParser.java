/*
 * Resolves playable video URLs, keyed by definition, for episode pages on one site. parse fetches
 * the page once and counts episode-group lists and backup-link labels into a shared ParseState.
 * collectVideoUrls then walks the page variants that buildPageUrl produces, reads the player src
 * from each page, and dispatches on which of seven host prefixes that src starts with. The
 * ParseState is mutated along the way: url changes on every page step, playerUrl carries over
 * between pages, and resolveEmbeddedUrl fills definitions before fillDefinitions reads them. The
 * first result map that passes checkUrlsReachable is returned.
 */
package com.belnovio.videoparser;

import android.net.Uri;

import com.belnovio.android.model.VideoDefinition;
import com.belnovio.android.plugin.ParserException;
import com.belnovio.android.util.Utility;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.message.BasicHeader;

/**
 * Parser for one site's episode pages; canParse selects it by host and parse returns a
 * definition-to-URL map or throws ParserException.
 */
public final class DjhuoVideoParser extends BaseParser {

    /**
     * Rewrites state.url in place and returns it, so every call changes what later calls and page
     * fetches see. For page 1 it only normalises the URL shape. For later pages it reads the two
     * numbers in the current path and replaces one of them with pageIndex - 1. Which one depends
     * on the mode flags. With neither flag set, the URL comes back unchanged.
     */
    private static String buildPageUrl(int pageIndex, ParseState state) {
        if (pageIndex == 1) {
            if (!state.url.matches("(http|https):.*/([\\d]+)/([\\d]+)\\.html")) {
                state.url = state.url.replace(".html", "/1/1.html");
            }
        } else if (state != null) {
            // These defaults are used when the path holds no "/digits/digits.html" part; the
            // replace calls below then look for "/1/1.html".
            String group1 = "1";
            String group2 = "1";

            Pattern pattern = Pattern
                    .compile("/([\\d]+)/([\\d]+)\\.html");
            Matcher m = pattern.matcher(state.url);
            // find takes the first "/digits/digits.html" occurrence in the URL.
            if (m != null && m.find()) {
                if (m.groupCount() > 0) {
                    group1 = m.group(1);
                    group2 = m.group(2);
                }
            }

            // Indexed mode changes the first number. From "/3/5.html", page 3 gives "/2/5.html".
            // Backup mode changes the second number, so page 3 gives "/3/2.html". String.replace
            // is literal and rewrites every occurrence of the old segment.
            if (state.useIndexedPath) {
                state.url = state.url.replace("/" + group1 + "/" + group2
                        + ".html", "/" + (pageIndex - 1) + "/" + group2
                        + ".html");
            } else if (state.hasBackup) {
                state.url = state.url.replace("/" + group1 + "/" + group2
                        + ".html", "/" + group1 + "/" + (pageIndex - 1)
                        + ".html");
            }
        }
        return state.url;
    }

    @Override
    public final boolean canParse(Uri uri) {
        // This is a case-insensitive substring test on the host, so any host containing the site
        // domain, subdomains included, is accepted.
        return uri.getHost().toLowerCase().indexOf("djhuo.com") >= 0;
    }

    /**
     * Fetches the embedded player page with the current page as Referer. When an h5url token is
     * present, it returns a parse URL built from that token; otherwise it returns "". When an
     * xmlurl token is present, it also fetches a second parse endpoint and appends the advertised
     * qualities to state.definitions as a side effect. Every exception is swallowed, so a failure
     * part-way returns whatever URL was already built.
     */
    private String resolveEmbeddedUrl(String pageUrl, ParseState state) {
        String resolvedUrl = "";
        try {
            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("Referer", state.url);

            String pageHtml = getHttpUtil().get(pageUrl,
                    "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/30.0.1599.101 Safari/537.36",
                    headers, null, "utf-8", false);
            // The h5url and xmlurl branches are independent, and a page carrying both tokens runs
            // both.
            if (pageHtml.contains("h5url")) {
                String h5urlToken = RegexUtil.match(
                        "h5url=['\"]?([^'\"]+)['\"]?", pageHtml)[1];
                if (!Utility.stringIsEmpty(h5urlToken)) {
                    resolvedUrl = "http://www.mjhuo.com/djhuoparse/parse.php?h5url="
                            + h5urlToken;
                }
            }

            if (pageHtml.contains("xmlurl")) {
                String xmlUrlToken = RegexUtil.match(
                        "xmlurl=['\"]?([^'\"]+)['\"]?", pageHtml)[1];
                if (!Utility.stringIsEmpty(xmlUrlToken)) {
                    String xmlUrl = "http://www.mjhuo.com/djhuoparse/parse.php?xmlurl="
                            + xmlUrlToken;
                    String xmlResponse = getHttpUtil().get(xmlUrl,
                            "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/30.0.1599.101 Safari/537.36",
                            headers, null, "utf-8", false);
                    // An empty response ends early but keeps any h5 URL already built, so the
                    // caller can still use it without definitions.
                    if (Utility.stringIsEmpty(xmlResponse)) {
                        return resolvedUrl;
                    }

                    // The quality list is the text after "deft->" up to the next "}". Its entries
                    // are separated by "|". For example, "X|720P|1080P" yields three labels, and
                    // only those that match a known label below are recorded.
                    String qualityToken = RegexUtil.match(
                            "deft->([^}]+)", xmlResponse)[1];
                    String[] qualities = qualityToken.split("\\|");
                    // Definitions are added in the order the response lists them. Nothing here
                    // clears state.definitions, so labels from earlier pages stay in it.
                    for (int i = 0; i < qualities.length; i++) {
                        String q = qualities[i];
                        if (q.equals("标清")) {
                            state.definitions
                                    .add(VideoDefinition.VideoDefinition_SD);
                        } else if (q.equals("高清")) {
                            state.definitions
                                    .add(VideoDefinition.VideoDefinition_HD);
                        } else if (q.equals("超清")) {
                            state.definitions
                                    .add(VideoDefinition.VideoDefinition_HD2);
                        } else if (q.equals("720P")) {
                            state.definitions
                                    .add(VideoDefinition.VideoDefinition_720P);
                        } else if (q.equals("1080P")) {
                            state.definitions
                                    .add(VideoDefinition.VideoDefinition_1080P);
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        return resolvedUrl;
    }

    /**
     * Fetches the page once to decide how collectVideoUrls should step through episodes, then
     * delegates the search. It throws the collection's ParserException if there was one, or code 6
     * when no URLs were found.
     */
    @Override
    public final HashMap<VideoDefinition, String> parse(Uri uri) throws ParserException {
        String url = uri.toString();
        ParseState state = new ParseState(this);
        state.url = url;
        ParserException parseException = null;
        HashMap<VideoDefinition, String> urls = new HashMap<VideoDefinition, String>();
        if (!Utility.stringIsEmpty(state.url)) {
            try {
                // This fetch only sets the paging flags. Its ParserException is printed and
                // ignored, and collection still runs on the original URL.
                String htmlsource = getHttpUtil().get(state.url,
                        "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/30.0.1599.101 Safari/537.36",
                        null, null, "utf-8", false);
                if (Utility.stringIsEmpty(htmlsource)) {
                    throw new ParserException(8, "htmlsource is null");
                }
                // Only the region from the first episode-group list to the footer is counted, so
                // matching markup elsewhere on the page is not included.
                int index = htmlsource
                        .indexOf("<ul class=\"dslist-group\">");
                int indexEnd = htmlsource.indexOf("<footer class=\"footer\">");
                if (index != -1) {
                    String html = "";
                    // If the footer is missing or appears before the list, the region runs to the
                    // end of the page.
                    if (indexEnd != -1 && indexEnd > index) {
                        html = htmlsource.substring(index, indexEnd);
                    } else {
                        html = htmlsource.substring(index);
                    }
                    int count = countOccurrences(html,
                            "<ul class=\"dslist-group\">");
                    // With a single group, backup-source links define the pages. For example, two
                    // backup labels set hasBackup and maxPage 3. With several groups, each group
                    // is a page, so three lists set indexed mode and maxPage 3. With no list
                    // marker, the flags keep whatever ParseState started with.
                    if (count == 1) {
                        state.useIndexedPath = false;
                        int backup_count = countOccurrences(html, "备用</a>");
                        if (backup_count != 0) {
                            state.hasBackup = true;
                            state.maxPage = backup_count + 1;
                        } else {
                            state.hasBackup = false;
                        }
                    } else if (count > 1) {
                        state.useIndexedPath = true;
                        state.maxPage = count;
                    }
                }
            } catch (ParserException e) {
                e.printStackTrace();
            }
        }
        if (urls.size() == 0 && !Utility.stringIsEmpty(state.url)) {
            try {
                urls = collectVideoUrls(state);
            } catch (ParserException e) {
                parseException = e;
                e.printStackTrace();
            }
        }

        // A ParserException from collection takes priority over the generic "result is zero"
        // error.
        if (urls == null || urls.size() == 0) {
            if (parseException != null) {
                throw parseException;
            } else {
                throw new ParserException(6, "result is zero");
            }
        }

        return urls;
    }

    /**
     * Tries pages 1 through maxPage + 1. On each page it extracts the player src, runs the
     * host-specific extraction, and returns as soon as checkUrlsReachable accepts the map. A
     * failed check clears the map and the loop moves on. A ParserException thrown inside the
     * switch, in cases 3 and 5 and the default, is not caught and ends the whole search, not just
     * that page.
     */
    private HashMap<VideoDefinition, String> collectVideoUrls(ParseState state)
            throws ParserException {
        HashMap<VideoDefinition, String> urls = new HashMap<VideoDefinition, String>();
        // The order matters: the first prefix that matches picks the case index below, so index 0
        // is case 0, and so on.
        String[] API_HOST = { "http://jxapi.nepian.com/ykyun/?",
                "http://az.djhuo.com/dapi/?id=", "http://y.moease.org",
                "http://www.mjhuo.com", "http://www.djhuo.com",
                "http://bw5.dwstatic.com",
                "http://www.huo520.com/yunparse/index.php?url=" };
        // Calling with page 1 also normalises state.url before the loop; the result is kept to
        // detect later pages that resolve to the same URL.
        String defaultPageUrl = buildPageUrl(1, state);
        if (state.maxPage <= 0) {
            state.maxPage = 1;
        }
        // The upper bound is maxPage + 1 because page i addresses number i - 1. In indexed mode
        // with maxPage 3 and a start of "/1/1.html", page 2 yields "/1/1.html" again and is
        // skipped. Pages 3 and 4 yield "/2/1.html" and "/3/1.html".
        for (int i = 1; i <= state.maxPage + 1; i++) {
            String pageUrl = buildPageUrl(i, state);
            if (!Utility.stringIsEmpty(pageUrl)
                    && pageUrl.startsWith("http://")) {
                if (i != 1 && defaultPageUrl.equals(pageUrl)) {
                    continue;
                }
            } else {
                continue;
            }
            try {
                if (!Utility.stringIsEmpty(pageUrl)) {
                    state.url = pageUrl;
                }
                String htmlsource = getHttpUtil().get(state.url,
                        "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/30.0.1599.101 Safari/537.36",
                        null, null, "utf-8", false);
                if (Utility.stringIsEmpty(htmlsource)) {
                    throw new ParserException(8, "htmlsource is null");
                }
                // If the player marker is missing, or sits at offset 0, state.playerUrl keeps its
                // value from the previous page.
                int index = htmlsource
                        .indexOf("<div class=\"player\" id=\"player\">");
                if (index > 0) {
                    // The src is searched only in the 500 characters after the marker, so the
                    // first src attribute in that window wins.
                    htmlsource = htmlsource.substring(index,
                            Math.min(index + 500, htmlsource.length()));
                    String playerUrl = RegexUtil.match(
                            "src[\\s]*=[\\s]*['\"]?([^'\"]+)['\"]?",
                            htmlsource)[1];
                    if (!Utility.stringIsEmpty(playerUrl)) {
                        if (!playerUrl.startsWith("http://")) {
                            playerUrl = "http://www.djhuo.com" + playerUrl;
                        }
                        state.playerUrl = playerUrl;
                    } else {
                        state.playerUrl = "";
                    }
                }
            } catch (ParserException e) {
                e.printStackTrace();
            }

            // An empty player URL skips the page without a reachability check.
            if (!Utility.stringIsEmpty(state.playerUrl)) {
                int site = -1;
                for (int p = 0; p < API_HOST.length; p++) {
                    if (state.playerUrl.startsWith(API_HOST[p])) {
                        site = p;
                        break;
                    }
                }
                switch (site) {
                // Reads the first video=[ entry from the player page. A relative entry gets the
                // API host prefixed. The value then goes through resolveUrl, and the result is
                // stored as HD only, and only when it contains no ".flv".
                case 0:
                    try {
                        HashMap<String, String> headers = new HashMap<String, String>();
                        headers.put("Referer", state.url);
                        String dshtml = "";
                        try {
                            dshtml = getHttpUtil().get(state.playerUrl,
                                    "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/30.0.1599.101 Safari/537.36",
                                    headers, null, "utf-8",
                                    false);
                        } catch (ParserException e) {
                            e.printStackTrace();
                        }
                        if (!Utility.stringIsEmpty(dshtml)) {
                            String api = RegexUtil.match(
                                    "video[\\s]?=[\\s]?\\[['\"]?([^'\"]+)",
                                    dshtml)[1];
                            String apiUrl = api;
                            if (!api.startsWith("http://")) {
                                apiUrl = "http://jxapi.nepian.com" + api;
                            }
                            String videoUrl = resolveUrl(apiUrl, null);
                            if (!videoUrl.contains(".flv")) {
                                urls.put(VideoDefinition.VideoDefinition_HD,
                                        videoUrl);
                            }
                        }
                    } catch (Exception e) {
                    }
                    break;
                // There are two routes. If video=[ holds an absolute URL, it is resolved with the
                // same Referer and stored under both SD and HD. Otherwise the "f" field names a
                // file endpoint, which is fetched with the player as Referer, and its CDATA file
                // value is used.
                case 1:
                    try {
                        HashMap<String, String> headers = new HashMap<String, String>();
                        headers.put("Referer", state.url);
                        String json = getHttpUtil().get(state.playerUrl,
                                "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/30.0.1599.101 Safari/537.36",
                                headers, null, "utf-8",
                                false);
                        if (!Utility.stringIsEmpty(json)) {
                            String jsonUrl = RegexUtil.match(
                                    "video=\\[['\"]?([^'\"]+)", json)[1];
                            if (!Utility.stringIsEmpty(jsonUrl) && jsonUrl.startsWith("http://")) {
                                String videoUrl = resolveUrl(jsonUrl, headers);
                                if (!Utility.stringIsEmpty(videoUrl) && videoUrl.startsWith("http://")) {
                                    urls.put(VideoDefinition.VideoDefinition_SD, videoUrl);
                                    urls.put(VideoDefinition.VideoDefinition_HD, videoUrl);
                                }
                            } else {
                                String fileUrl = extractField("f", json);
                                HashMap<String, String> h = new HashMap<String, String>();
                                h.put("Referer", state.playerUrl);
                                json = getHttpUtil().get(fileUrl,
                                        "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/30.0.1599.101 Safari/537.36",
                                        h, null, "utf-8", false);
                                // When containsToken is true, this continue jumps straight to the
                                // next page of the for loop and skips the reachability check.
                                if (Utility.stringIsEmpty(json) || containsToken("< file>", json)) {
                                    continue;
                                }
                                jsonUrl = RegexUtil.match("< file><!\\[CDATA\\[(.*?)\\]\\]>", json)[1];
                                if (jsonUrl != null && jsonUrl.startsWith("http://")) {
                                   urls.put(VideoDefinition.VideoDefinition_SD, jsonUrl);
                                   urls.put(VideoDefinition.VideoDefinition_HD, jsonUrl);
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                    break;
                // This case applies only to player URLs carrying a url= parameter. It uses the
                // video=[ entry with any "->video/mp4" suffix removed. If that leaves the map
                // empty, it queries the api variant of the player path and reads its CDATA file
                // value.
                case 2:
                    if (state.playerUrl.contains("url=")) {
                        String playerUrl = state.playerUrl;
                        try {
                            HashMap<String, String> headers = new HashMap<String, String>();
                            headers.put("Referer", state.url);
                            String dshtml = getHttpUtil().get(playerUrl,
                                    "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/30.0.1599.101 Safari/537.36",
                                    headers, null,
                                    "utf-8", false);
                            if (!Utility.stringIsEmpty(dshtml)) {
                                String videoUrl = RegexUtil.match(
                                        "video[\\s]?=[\\s]?\\[['\"]?([^'\"]+)",
                                        dshtml)[1];
                                if (videoUrl.endsWith("->video/mp4")) {
                                    videoUrl = videoUrl.replace("->video/mp4",
                                            "");
                                }
                                videoUrl = BaseParser.resolveUrl(videoUrl, null);
                                urls.put(VideoDefinition.VideoDefinition_SD, videoUrl);
                                urls.put(VideoDefinition.VideoDefinition_HD, videoUrl);
                            }
                            if (urls == null || urls.size() == 0) {
                                // Every "index" in the URL becomes "api", including any inside the
                                // query string.
                                String api = playerUrl.replace("index", "api");
                                // The same header map is reused, with Referer switched from the
                                // page to the player URL.
                                headers.put("Referer", state.playerUrl);
                                dshtml = getHttpUtil().get(api,
                                        "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/30.0.1599.101 Safari/537.36",
                                        headers, null, "utf-8", false);
                                if (Utility.stringIsEmpty(dshtml) || containsToken("< file>", dshtml)) {
                                    continue;
                                }
                                playerUrl = RegexUtil.match("< file><!\\[CDATA\\[(.*?)\\]\\]>", dshtml)[1];
                                if (playerUrl != null && playerUrl.startsWith("http://")) {
                                    urls.put(VideoDefinition.VideoDefinition_SD, playerUrl);
                                    urls.put(VideoDefinition.VideoDefinition_HD, playerUrl);
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                    break;
                case 3:// www.mjhuo.com
                    // An empty result throws and stops all remaining pages, unlike most other
                    // cases, which just fall through to the next page.
                    String h5Url = resolveEmbeddedUrl(state.playerUrl, state);
                    if (Utility.stringIsEmpty(h5Url)) {
                        throw new ParserException(8, "h5Url is null");
                    }
                    fillDefinitions(h5Url, state, urls);
                    // Rewriting applies only when the proxy is enabled and the player URL names
                    // the stream type and a vid. It affects only entries whose value starts with
                    // the partner playlist prefix. Each such value is URL-encoded and wrapped in a
                    // custom proxy scheme with an m3u8 extension.
                    if (urls != null && urls.size() > 0 && state.playerUrl.contains("type=youkuyun") && state.playerUrl.contains("vid=")
                            && ProxyHelper.isEnabled()) {
                        Set<Map.Entry<VideoDefinition, String>> set = urls.entrySet();
                        for (Map.Entry<VideoDefinition, String> entry : set) {
                            VideoDefinition key = entry.getKey();
                            String value = entry.getValue();
                            if (Utility.stringIsEmpty(value)
                                    || !value.startsWith("http://pl.youku.com/partner")) {
                                continue;
                            }
                            try {
                                // put replaces the value of an existing key, which is not a
                                // structural change to a HashMap, so iterating entrySet meanwhile
                                // does not throw.
                                urls.put(key,
                                        "moliproxy://url="
                                                + URLEncoder.encode(value, "UTF-8")
                                                + "&ext=m3u8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    break;
                case 4:
                case 6:
                    // First attempt: hand the url= target to whichever parser DefaultVideoParser
                    // finds for it. Targets containing "vip" are skipped. Throwable is caught, so
                    // a missing parser or a failed delegate only falls through to the next block.
                    if (urls == null || urls.size() == 0) {
                        try {
                            String targetUrl = RegexUtil.match("url=([^'\"]+)['\"]?",
                                    state.playerUrl)[1];
                            if (targetUrl.startsWith("http://") && !targetUrl.contains("vip")) {
                                Uri parseUri = Uri.parse(targetUrl);
                                DefaultVideoParser defaultVideoParser = new DefaultVideoParser();
                                BaseParser parser = defaultVideoParser
                                        .getParserByUrl(parseUri);

                                if (parser == null) {
                                    throw new ParserException(7,
                                            "can not find parser for parsing "
                                                    + state.url);
                                }
                                urls = parser.parse(parseUri);
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                    if (urls == null || urls.size() == 0) {
                        try {
                            // For this player, inserting "api.php" before "?" turns "/?vid=7" into
                            // "/api.php?vid=7". replace rewrites every "?", and a URL with more
                            // than one would have each of them changed.
                            if (state.playerUrl.startsWith("http://www.djhuo.com/ckparse/?vid=")) {
                                String api = state.playerUrl;
                                if (state.playerUrl.contains("?")) {
                                    //API地址："http://www.djhuo.com/ckparse/api.php?vid="+vid;
                                    api = api.replace("?", "api.php?");
                                }
                                HashMap<String, String> headers = new HashMap<String, String>();
                                headers.put("Referer", state.playerUrl);
                                String dshtml = getHttpUtil().get(api,
                                        "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/30.0.1599.101 Safari/537.36",
                                        headers, null, "utf-8", false);
                                if (Utility.stringIsEmpty(dshtml) || containsToken("< file>", dshtml)) {
                                    continue;
                                }
                                String videoUrl = RegexUtil.match("< file><!\\[CDATA\\[(.*?)\\]\\]>",dshtml)[1];
                                if (videoUrl != null && videoUrl.startsWith("http://")) {
                                    urls.put(VideoDefinition.VideoDefinition_SD, videoUrl);
                                    urls.put(VideoDefinition.VideoDefinition_HD, videoUrl);
                                }
                            } else {
                                HashMap<String, String> headers = new HashMap<String, String>();
                                headers.put("Referer", state.url);
                                //第一次请求为GET请求
                                String html = getHttpUtil().get(state.playerUrl,
                                        "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/30.0.1599.101 Safari/537.36",
                                        headers, null, "utf-8", false);
                                String videoUrl = "";
                                if (!Utility.stringIsEmpty(html)) {
                                    // The player page's "url" field is the value that the three
                                    // branches below pass on to their APIs, either as a query
                                    // parameter or as POST data.
                                    String url = extractField("url", html);
                                    if (!Utility.stringIsEmpty(url)) {
                                        videoUrl = url;
                                    }
                                }
                                //URL用于进行POST请求的时候POST的数据用
                                if (state.playerUrl.startsWith("http://www.djhuo.com/ydisk/?url=") && !Utility.stringIsEmpty(videoUrl)) {
                                    String api = "http://www.djhuo.com/ydisk/api.php?url=" + videoUrl;
                                    HashMap<String, String> h = new HashMap<String, String>();
                                    h.put("Referer", state.playerUrl);
                                    String dshtml = getHttpUtil().get(api,
                                            "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/30.0.1599.101 Safari/537.36",
                                            h, null, "utf-8", false);
                                    if (Utility.stringIsEmpty(dshtml) || containsToken("< file>", dshtml)) {
                                    } else {
                                        String v = RegexUtil.match("< file><!\\[CDATA\\[(.*?)\\]\\]>", dshtml)[1];
                                        if (v != null && v.startsWith("http://")) {
                                            urls.put(VideoDefinition.VideoDefinition_SD, v);
                                            urls.put(VideoDefinition.VideoDefinition_HD, v);
                                        }
                                    }
                                    if (urls == null || urls.size() == 0) {
                                        String apiUrl = "http://www.djhuo.com/ydisk/api.php";
                                        String params = "url=" + videoUrl;
                                        BasicHeader basicHeader = new BasicHeader("Referer", state.playerUrl);
                                        // The value is posted as "url=" followed by the raw
                                        // string, without encoding, with the player as Referer.
                                        String postJsonData = HttpPostUtil.post(apiUrl, params,basicHeader);
                                        if (!Utility.stringIsEmpty(postJsonData)) {
                                            String encodeVideoUrl = extractField("url",postJsonData);
                                            try {
                                                String decodeUrl = URLDecoder.decode(encodeVideoUrl, "utf-8");
                                                if (decodeUrl != null && decodeUrl.startsWith("http://")) {
                                                    urls.put(VideoDefinition.VideoDefinition_SD, decodeUrl);
                                                    urls.put(VideoDefinition.VideoDefinition_HD, decodeUrl);
                                                }
                                            } catch (UnsupportedEncodingException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                } else if (state.playerUrl.startsWith("http://www.djhuo.com/youkuyun/?url=") && !Utility.stringIsEmpty(videoUrl)) {
                                    String apiUrl = "http://www.djhuo.com/youkuyun/api.php";
                                    String params = "url=" + videoUrl;
                                    BasicHeader basicHeader = new BasicHeader("Referer", state.playerUrl);
                                    String postJsonData = HttpPostUtil.post(apiUrl,params, basicHeader);
                                    if (!Utility.stringIsEmpty(postJsonData)) {
                                        String encodeVideoUrl = extractField("url", postJsonData);
                                        try {
                                            String decodeUrl = URLDecoder.decode(encodeVideoUrl, "utf-8");
                                            if (decodeUrl != null && decodeUrl.startsWith("http://")) {
                                                urls.put(VideoDefinition.VideoDefinition_SD, decodeUrl);
                                                urls.put(VideoDefinition.VideoDefinition_HD, decodeUrl);
                                            }
                                        } catch (UnsupportedEncodingException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                } else if (state.playerUrl.startsWith("http://www.huo520.com/yunparse/index.php?url=") && !Utility.stringIsEmpty(videoUrl)) {
                                    String api = "http://www.huo520.com/yunparse/index.php?url=" + videoUrl;
                                    HashMap<String, String> h = new HashMap<String, String>();
                                    h.put("Referer", state.url);
                                    String dshtml = getHttpUtil().get(api,
                                            "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/30.0.1599.101 Safari/537.36",
                                            h, null, "utf-8", false);
                                    if (Utility.stringIsEmpty(dshtml) || containsToken("< file>", dshtml)) {
                                    } else {
                                        String v = RegexUtil.match("< file><!\\[CDATA\\[(.*?)\\]\\]>", dshtml)[1];
                                        if (v != null && v.startsWith("http://")) {
                                            urls.put(VideoDefinition.VideoDefinition_SD, v);
                                            urls.put(VideoDefinition.VideoDefinition_HD, v);
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                    break;
                // For this host nothing is fetched. The case throws a 403-style error unless urls
                // already holds entries.
                case 5:
                    if (urls == null || urls.size() == 0) {
                        throw new ParserException(6, "403 Forbidden");
                    }
                    break;
                default:
                    // site stays -1 when no prefix matched, so an unknown player host ends the
                    // search unless urls is non-empty.
                    if (urls == null || urls.size() == 0) {
                        throw new ParserException(6, "parseUrl has no site now");
                    }
                    break;

                }
            } else {
                continue;
            }
            // A rejected map is cleared inside checkUrlsReachable, so the next page starts without
            // this page's stale URLs.
            if (checkUrlsReachable(urls)) {
                return urls;
            }
        }
        // Reached only after every page is exhausted without an accepted map.
        throw new ParserException(6, "parser video url fail");
    }

    /**
     * The response body itself is stored as the URL. With no known definitions it becomes the SD
     * entry. Otherwise each definition gets a copy with its type= value rewritten: flv, mp4, hd2,
     * and hd3, which 720P and 1080P share. videoUrl is reassigned each time, so each rewrite works on
     * the previous output. This holds because the current type value is read again on every call.
     */
    private void fillDefinitions(String h5Url, ParseState state,
            HashMap<VideoDefinition, String> urls) throws ParserException {
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Referer", state.playerUrl);
        String videoUrl = getHttpUtil().get(h5Url,
                "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/30.0.1599.101 Safari/537.36",
                headers, null,
                "utf-8", false);
        if (!Utility.stringIsEmpty(videoUrl)) {
            if (state == null || state.definitions.size() == 0) {
                urls.put(VideoDefinition.VideoDefinition_SD, videoUrl);
            } else {
                // For example, definitions [SD, HD] and a response containing "type=x" give SD a
                // value with "type=flv" and HD a value with "type=mp4".
                for (VideoDefinition definition : state.definitions) {
                    if (definition == VideoDefinition.VideoDefinition_SD) {
                        videoUrl = replaceTypeValue(videoUrl, "flv");
                        if (!Utility.stringIsEmpty(videoUrl)) {
                            urls.put(definition, videoUrl);
                        }
                    } else if (definition == VideoDefinition.VideoDefinition_HD) {
                        videoUrl = replaceTypeValue(videoUrl, "mp4");
                        if (!Utility.stringIsEmpty(videoUrl)) {
                            urls.put(definition, videoUrl);
                        }
                    } else if (definition == VideoDefinition.VideoDefinition_HD2) {
                        videoUrl = replaceTypeValue(videoUrl, "hd2");
                        if (!Utility.stringIsEmpty(videoUrl)) {
                            urls.put(definition, videoUrl);
                        }
                    } else if (definition == VideoDefinition.VideoDefinition_720P
                            || definition == VideoDefinition.VideoDefinition_1080P) {
                        videoUrl = replaceTypeValue(videoUrl, "hd3");
                        if (!Utility.stringIsEmpty(videoUrl)) {
                            urls.put(definition, videoUrl);
                        }
                    }
                }
            }
        }
    }

    /**
     * Counts non-overlapping occurrences: "<ul>a<ul>b" with "<ul>" gives 2, and a null string
     * gives 0. The token must not be empty, since indexOf of an empty string is always 0 and the
     * loop would never advance.
     */
    private static int countOccurrences(String text, String token) {
        int count = 0;
        if (text != null && text.indexOf(token) != -1) {
            while (text.indexOf(token) != -1) {
                // Cutting the text after each match means the next search starts past it, so
                // matches cannot overlap.
                text = text.substring(text.indexOf(token)
                        + token.length());
                count++;
            }
        }
        return count;
    }

    /**
     * Returns false for a null or empty map. Otherwise it probes the first non-null value with a
     * GET and accepts it unless the status is 400 or more, or the declared length is between 1 and
     * 99 bytes. A rejection clears the whole map. Any exception, including a malformed URL or a
     * timeout, counts as reachable. A map holding only null values also returns true.
     */
    private static boolean checkUrlsReachable(
            HashMap<VideoDefinition, String> urls) {
        if (urls == null || urls.size() == 0) {
            return false;
        }

        // only the first entry with a value is probed
        Set<Map.Entry<VideoDefinition, String>> sets = urls.entrySet();
        for (Map.Entry<VideoDefinition, String> entry : sets) {
            String value = entry.getValue();
            if (value != null) {
                HttpURLConnection conn = null;
                try {
                    URL url = new URL(value);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    conn.setRequestProperty("Version", "HTTP/1.1");
                    conn.setRequestProperty("Accept", "*/*");
                    conn.setRequestProperty("Accept-Encoding", "deflate");
                    conn.setRequestProperty("Accept-Charset",
                            "GB2312,utf-8");
                    conn.setRequestProperty("Connection", "keep-alive");
                    conn.setConnectTimeout(10 * 1000);
                    conn.setReadTimeout(10 * 1000);
                    // getResponseCode sends the request. For example, a 404 clears the map and
                    // makes the caller try the next page.
                    if (conn.getResponseCode() >= 400) {
                        urls.clear();
                        return false;
                    }
                    // An unknown length (-1) or a zero length passes; only small bodies such as
                    // short error texts are rejected.
                    if (conn.getContentLength() > 0
                            && conn.getContentLength() < 100) {
                        urls.clear();
                        return false;
                    }
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    return true;
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        }
        return true;
    }

    /**
     * Returns the first value following the field name and a ':' or '=', each side optionally
     * quoted, up to the next quote or comma. It returns "" when nothing matches. For example,
     * field "url" in {"url":"abc","n":1} gives "abc". The name is not anchored at a key start, so
     * field "f" also matches the end of a key like "ref".
     */
    private static String extractField(String field, String text) {
        String patternStr = String.format(
                "['\"]?%s[\"']?[\\s]?[:=][\\s]?[\"']?([^\"',]+)[\"']?", field);
        Pattern pattern = Pattern.compile(patternStr);
        Matcher matcher = pattern.matcher(text);
        if (matcher != null && matcher.find()) {
            if (matcher.groupCount() > 0) {
                return matcher.group(1);
            }
        }
        return "";
    }

    private static boolean containsToken(String token, String dshtml) {
       // split treats the token as a regex and drops trailing empty strings. So "a< file>b< file>"
       // gives 2 parts and false, while "a< file>b< file>c" gives 3 parts and true.
       String[] tokens = dshtml.split(token);
       if (tokens.length > 2) {
           return true;
       }
       return false;
    }

    /**
     * Replaces the current type value after "type=": "a/mp4?type=mp4&x=mp4" with "hd2" becomes
     * "a/mp4?type=hd2&x=mp4". A string without type= comes back unchanged.
     */
    private static String replaceTypeValue(String url, String type) {
        String value = RegexUtil.match("type=([^&]+)", url)[1];
        if (!Utility.stringIsEmpty(value)) {
            // The replace is literal and covers every "type=value" occurrence. In
            // "type=mp4&b=1&type=mp4", both are rewritten.
            url = url.replace("type=" + value, "type=" + type);
        }
        return url;
    }
}
