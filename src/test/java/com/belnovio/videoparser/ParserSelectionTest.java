/*
 * Checks which URLs DjhuoVideoParser.canParse accepts and that DefaultVideoParser returns it or
 * null, with no network; Robolectric supplies a working android.net.Uri.
 */
package com.belnovio.videoparser;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParserSelectionTest {

    @Test
    public void canParseTakesDjhuoHostsOnly() {
        DjhuoVideoParser parser = new DjhuoVideoParser();
        assertTrue(parser.canParse(Uri.parse("http://djhuo.com/show/1.html")));
        assertTrue(parser.canParse(Uri.parse("http://www.djhuo.com/show/1.html")));
        // Host matching ignores case.
        assertTrue(parser.canParse(Uri.parse("http://WWW.DJHUO.COM/show/1.html")));
        // The same path on another host is refused.
        assertFalse(parser.canParse(Uri.parse("http://www.example.com/show/1.html")));
    }

    @Test
    public void getParserByUrlPicksDjhuoOrNone() {
        DefaultVideoParser defaultVideoParser = new DefaultVideoParser();
        assertTrue(defaultVideoParser.getParserByUrl(
                Uri.parse("http://www.djhuo.com/show/1.html")) instanceof DjhuoVideoParser);
        // Null is what PlayerMain reports as no parser taking the URL.
        assertNull(defaultVideoParser.getParserByUrl(Uri.parse("http://www.example.com/1.html")));
    }
}
