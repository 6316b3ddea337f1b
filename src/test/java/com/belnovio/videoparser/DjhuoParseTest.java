/*
 * Runs parse end to end, as DefaultVideoParser picks it, against pages written into a temporary
 * folder that VideoSitesProxy serves as an HTTP proxy for every host. Each test writes a show page
 * whose player iframe names a player URL, then the player's replies and video files, and compares
 * the definition-to-URL map parse returns. startSites points the http.proxyHost and http.proxyPort
 * properties at the proxy and stopSites puts them back, so plain http requests go through the
 * proxy, and any URL a test never wrote answers 404.
 */
package com.belnovio.videoparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.net.Uri;

import com.belnovio.android.model.VideoDefinition;
import com.belnovio.android.plugin.ParserException;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import videosites.VideoSitesProxy;

/** parse as the player app runs it, against a small site served by the sites' stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DjhuoParseTest {

    /**
     * JUnit makes a fresh folder before each test and deletes it after, so files never carry over
     * between tests, though within one test later writes add to or replace earlier ones.
     */
    @Rule
    public TemporaryFolder sites = new TemporaryFolder();

    private VideoSitesProxy proxy;
    /**
     * The values these properties had before the test, as System.setProperty returns them; null
     * means the property was unset.
     */
    private String proxyHost;
    private String proxyPort;

    @Before
    public void startSites() throws IOException {
        // Port 0 lets the server take any free port, which getPort then reads back for the proxy
        // property.
        proxy = new VideoSitesProxy(sites.getRoot(), 0);
        proxyHost = System.setProperty("http.proxyHost", "localhost");
        proxyPort = System.setProperty("http.proxyPort", String.valueOf(proxy.getPort()));
    }

    @After
    public void stopSites() {
        // The mjhuo test turns moliproxy on, and ProxyHelper.isEnabled reads that property, so it
        // is cleared here to keep later tests getting plain URLs.
        proxy.stop();
        restore("http.proxyHost", proxyHost);
        restore("http.proxyPort", proxyPort);
        System.clearProperty("moliproxy.enabled");
    }

    private static void restore(String key, String value) {
        // System.setProperty refuses a null value, so a property that was unset before is cleared
        // instead.
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }

    private void file(String url, String body) throws IOException {
        File file = new File(sites.getRoot(), url.substring("http://".length()));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), body.getBytes(StandardCharsets.UTF_8));
    }

    private void video(String url) throws IOException {
        // Any non-empty body will do: a written video answers 200, while one never written answers
        // 404, which is what aMissingVideoMovesTheScanToTheNextPage relies on.
        file(url, "v".repeat(100));
    }

    private void page(String url, String playerSrc) throws IOException {
        // The only markup a show page carries: the player div and the iframe whose src is the
        // player URL.
        file(url, "<html><div class=\"player\" id=\"player\"><iframe src=\"" + playerSrc
                + "\"></iframe></div></html>");
    }

    private static HashMap<VideoDefinition, String> parse(String url) throws ParserException {
        Uri uri = Uri.parse(url);
        return new DefaultVideoParser().getParserByUrl(uri).parse(uri);
    }

    /**
     * Most players are expected to give one URL for both SD and HD.
     */
    private static HashMap<VideoDefinition, String> sdAndHd(String url) {
        HashMap<VideoDefinition, String> urls = new HashMap<VideoDefinition, String>();
        urls.put(VideoDefinition.VideoDefinition_SD, url);
        urls.put(VideoDefinition.VideoDefinition_HD, url);
        return urls;
    }

    @Test
    public void jxapiPrefixesARelativeVideoPath() throws Exception {
        page("http://www.djhuo.com/show/1/1.html", "http://jxapi.nepian.com/ykyun/?id=1");
        file("http://jxapi.nepian.com/ykyun/?id=1", "var video=['/ykyun/1.mp4'];");
        video("http://jxapi.nepian.com/ykyun/1.mp4");
        // The video path is relative, so the expected URL puts the player's host in front; unlike
        // the other players only HD is expected.
        HashMap<VideoDefinition, String> expected = new HashMap<VideoDefinition, String>();
        expected.put(VideoDefinition.VideoDefinition_HD, "http://jxapi.nepian.com/ykyun/1.mp4");
        assertEquals(expected, parse("http://www.djhuo.com/show/1/1.html"));
    }

    @Test
    public void azTakesAnAbsoluteVideoOrTheFieldFsCdata() throws Exception {
        page("http://www.djhuo.com/show/1/1.html", "http://az.djhuo.com/dapi/?id=1");
        file("http://az.djhuo.com/dapi/?id=1", "var video=['http://az.djhuo.com/v/1.mp4'];");
        video("http://az.djhuo.com/v/1.mp4");
        assertEquals(sdAndHd("http://az.djhuo.com/v/1.mp4"),
                parse("http://www.djhuo.com/show/1/1.html"));

        page("http://www.djhuo.com/show/2/1.html", "http://az.djhuo.com/dapi/?id=2");
        // The video value 2 is no URL, so the expected URL comes from the XML that f names, taken
        // from the CDATA inside the file tag.
        file("http://az.djhuo.com/dapi/?id=2",
                "var video=['2'];var f='http://az.djhuo.com/f/2.xml';");
        file("http://az.djhuo.com/f/2.xml",
                "<video>< file><![CDATA[http://az.djhuo.com/v/2.mp4]]></ file></video>");
        video("http://az.djhuo.com/v/2.mp4");
        assertEquals(sdAndHd("http://az.djhuo.com/v/2.mp4"),
                parse("http://www.djhuo.com/show/2/1.html"));
    }

    @Test
    public void moeaseDropsTheTypeTag() throws Exception {
        page("http://www.djhuo.com/show/1/1.html", "http://y.moease.org/index.php?url=m1");
        // The expected URL is the video value with its ->video/mp4 suffix cut off.
        file("http://y.moease.org/index.php?url=m1",
                "var video=['http://y.moease.org/v/m1.mp4->video/mp4'];");
        video("http://y.moease.org/v/m1.mp4");
        assertEquals(sdAndHd("http://y.moease.org/v/m1.mp4"),
                parse("http://www.djhuo.com/show/1/1.html"));
    }

    @Test
    public void mjhuoRewritesTypePerDefinitionAndMoliproxy() throws Exception {
        String player = "http://www.mjhuo.com/play/?type=youkuyun&vid=7";
        page("http://www.djhuo.com/show/1/1.html", player);
        // The player page gives two values; xmlurl fetches the list of definition names and h5url
        // fetches the partner URL ending in type=mp4.
        file(player, "var h5url=\"h7\";var xmlurl=\"x7\";");
        file("http://www.mjhuo.com/djhuoparse/parse.php?xmlurl=x7", "{deft->标清|高清|超清}");
        String partner = "http://pl.youku.com/partner/m3u8?vid=7&type=";
        file("http://www.mjhuo.com/djhuoparse/parse.php?h5url=h7", partner + "mp4");
        // The expected map rewrites type per definition: flv for SD, mp4 for HD and hd2 for HD2,
        // three entries for the three listed names.
        HashMap<VideoDefinition, String> expected = new HashMap<VideoDefinition, String>();
        expected.put(VideoDefinition.VideoDefinition_SD, partner + "flv");
        expected.put(VideoDefinition.VideoDefinition_HD, partner + "mp4");
        expected.put(VideoDefinition.VideoDefinition_HD2, partner + "hd2");
        // Each rewritten URL must answer 200, so all three are written as videos.
        for (String url : expected.values()) {
            video(url);
        }
        assertEquals(expected, parse("http://www.djhuo.com/show/1/1.html"));

        System.setProperty("moliproxy.enabled", "true");
        assertEquals("moliproxy://url=" + URLEncoder.encode(partner + "flv", "UTF-8") + "&ext=m3u8",
                parse("http://www.djhuo.com/show/1/1.html").get(VideoDefinition.VideoDefinition_SD));
    }

    @Test
    public void djhuoAndHuo520Players() throws Exception {
        // url= names a page that DefaultVideoParser hands to the Djhuo parser again
        page("http://www.djhuo.com/show/1/1.html",
                "http://www.djhuo.com/jx/?url=http://www.djhuo.com/show/2/1.html");
        // The az player on the second page supplies the video, so the result matches parsing
        // show/2 directly.
        page("http://www.djhuo.com/show/2/1.html", "http://az.djhuo.com/dapi/?id=2");
        file("http://az.djhuo.com/dapi/?id=2", "var video=['http://az.djhuo.com/v/2.mp4'];");
        video("http://az.djhuo.com/v/2.mp4");
        assertEquals(sdAndHd("http://az.djhuo.com/v/2.mp4"),
                parse("http://www.djhuo.com/show/1/1.html"));

        page("http://www.djhuo.com/show/3/1.html", "http://www.djhuo.com/ckparse/?vid=3");
        // The player page ckparse/?vid=3 is never written, so the expected URL can only come from
        // api.php with the same query, read from its CDATA.
        file("http://www.djhuo.com/ckparse/api.php?vid=3",
                "< file><![CDATA[http://www.djhuo.com/v/3.mp4]]>");
        video("http://www.djhuo.com/v/3.mp4");
        assertEquals(sdAndHd("http://www.djhuo.com/v/3.mp4"),
                parse("http://www.djhuo.com/show/3/1.html"));

        // ydisk: the GET's CDATA, else the POST's url-encoded url field
        page("http://www.djhuo.com/show/4/1.html", "http://www.djhuo.com/ydisk/?url=y4");
        file("http://www.djhuo.com/ydisk/?url=y4", "{\"url\":\"d4\"}");
        file("http://www.djhuo.com/ydisk/api.php?url=d4",
                "< file><![CDATA[http://www.djhuo.com/v/4.mp4]]>");
        video("http://www.djhuo.com/v/4.mp4");
        assertEquals(sdAndHd("http://www.djhuo.com/v/4.mp4"),
                parse("http://www.djhuo.com/show/4/1.html"));

        page("http://www.djhuo.com/show/5/1.html", "http://www.djhuo.com/ydisk/?url=y5");
        file("http://www.djhuo.com/ydisk/?url=y5", "{\"url\":\"d5\"}");
        // The proxy takes a POST body as the query, so this file also answers a POST with body
        // url=d5; its url field is percent-encoded and the expected URL is the decoded one.
        file("http://www.djhuo.com/ydisk/api.php?url=d5",
                "{\"url\":\"http%3A%2F%2Fwww.djhuo.com%2Fv%2F5.mp4\"}");
        video("http://www.djhuo.com/v/5.mp4");
        assertEquals(sdAndHd("http://www.djhuo.com/v/5.mp4"),
                parse("http://www.djhuo.com/show/5/1.html"));

        // Same two steps as the second ydisk case, under the youkuyun path.
        page("http://www.djhuo.com/show/6/1.html", "http://www.djhuo.com/youkuyun/?url=k6");
        file("http://www.djhuo.com/youkuyun/?url=k6", "{\"url\":\"d6\"}");
        file("http://www.djhuo.com/youkuyun/api.php?url=d6",
                "{\"url\":\"http%3A%2F%2Fwww.djhuo.com%2Fv%2F6.mp4\"}");
        video("http://www.djhuo.com/v/6.mp4");
        assertEquals(sdAndHd("http://www.djhuo.com/v/6.mp4"),
                parse("http://www.djhuo.com/show/6/1.html"));

        // The player page's url variable d7 is fed back to the same index.php, whose reply carries
        // the video in CDATA.
        page("http://www.djhuo.com/show/7/1.html", "http://www.huo520.com/yunparse/index.php?url=h7");
        file("http://www.huo520.com/yunparse/index.php?url=h7", "var url=\"d7\";");
        file("http://www.huo520.com/yunparse/index.php?url=d7",
                "< file><![CDATA[http://www.huo520.com/v/7.mp4]]>");
        video("http://www.huo520.com/v/7.mp4");
        assertEquals(sdAndHd("http://www.huo520.com/v/7.mp4"),
                parse("http://www.djhuo.com/show/7/1.html"));
    }

    @Test
    public void errorsCarryTheirCodes() throws Exception {
        page("http://www.djhuo.com/show/1/1.html", "http://bw5.dwstatic.com/v/1.mp4");
        ParserException e = assertThrows(ParserException.class,
                () -> parse("http://www.djhuo.com/show/1/1.html"));
        assertEquals(6, e.getCode());
        assertEquals("403 Forbidden", e.getMessage());

        // A player on a host no case matches is expected to fail with this message.
        page("http://www.djhuo.com/show/2/1.html", "http://www.example.com/player/?id=2");
        e = assertThrows(ParserException.class, () -> parse("http://www.djhuo.com/show/2/1.html"));
        assertEquals("parseUrl has no site now", e.getMessage());

        // show/3 is never written in this test, so the page fetch answers 404, which
        // HttpPostUtil.get turns into code 6.
        e = assertThrows(ParserException.class, () -> parse("http://www.djhuo.com/show/3/1.html"));
        assertEquals(6, e.getCode());
    }

    @Test
    public void aMissingVideoMovesTheScanToTheNextPage() throws Exception {
        // backup links: the second number selects the page
        file("http://www.djhuo.com/show/8.html",
                "<ul class=\"dslist-group\"><li><a>1</a></li><li><a>备用</a></li></ul>");
        page("http://www.djhuo.com/show/8/1/1.html", "http://az.djhuo.com/dapi/?id=0");
        // gone.mp4 is never written, so that video answers 404 and the expected URL comes from
        // 8/1/2.html, the next page.
        file("http://az.djhuo.com/dapi/?id=0", "var video=['http://az.djhuo.com/v/gone.mp4'];");
        page("http://www.djhuo.com/show/8/1/2.html", "http://az.djhuo.com/dapi/?id=8");
        file("http://az.djhuo.com/dapi/?id=8", "var video=['http://az.djhuo.com/v/8.mp4'];");
        video("http://az.djhuo.com/v/8.mp4");
        assertEquals(sdAndHd("http://az.djhuo.com/v/8.mp4"),
                parse("http://www.djhuo.com/show/8.html"));

        // indexed paths: several list groups, the first number selects the page
        file("http://www.djhuo.com/show/9.html",
                "<ul class=\"dslist-group\"></ul><ul class=\"dslist-group\"></ul>");
        // The dapi id=0 file written above is still in the folder, so this first page again leads
        // to the missing gone.mp4 and the scan moves on to 9/2/1.html.
        page("http://www.djhuo.com/show/9/1/1.html", "http://az.djhuo.com/dapi/?id=0");
        page("http://www.djhuo.com/show/9/2/1.html", "http://az.djhuo.com/dapi/?id=9");
        file("http://az.djhuo.com/dapi/?id=9", "var video=['http://az.djhuo.com/v/9.mp4'];");
        video("http://az.djhuo.com/v/9.mp4");
        assertEquals(sdAndHd("http://az.djhuo.com/v/9.mp4"),
                parse("http://www.djhuo.com/show/9.html"));
    }
}
