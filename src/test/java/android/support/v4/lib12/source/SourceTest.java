/*
 * Robolectric tests for M3U parsing. Datasource reads one entry's #EXTINF duration and title, its
 * #EXTVLCOPT options and its URL, and builds source text back. Playlist splits a multi-entry text
 * into Datasources. A plain Application is configured for the test run.
 */
package android.support.v4.lib12.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SourceTest {

    @Test
    public void datasourceParsesM3uTextAndBuildsItBack() {
        // The option is split at its first '=' only, so "http-user-agent=UA=1" yields "UA=1".
        // getOptions drops the "http-" prefix, while getOptionsString keeps it.
        Datasource ds = new Datasource("#EXTINF:123,Song\n#EXTVLCOPT:http-user-agent=UA=1\n#EXTVLCOPT:referrer=r\nhttp://a/b.mp4");
        assertEquals(123, ds.getDuration());
        assertEquals("Song", ds.getTitle());
        assertEquals("http://a/b.mp4", ds.getUrl());
        assertEquals("UA=1", ds.getOptions().get("user-agent"));
        assertEquals("r", ds.getOptions().get("referrer"));
        String options = ds.getOptionsString();
        assertTrue(options.contains("http-user-agent=UA=1\n"));
        assertTrue(options.contains("referrer=r\n"));

        // build takes options as newline-separated key=value lines. Without an #EXTINF line the
        // duration is -1.
        Datasource built = Datasource.build("http://x/y", "a=1\nb=2");
        assertEquals("http://x/y", built.getUrl());
        assertEquals("1", built.getOptions().get("a"));
        assertEquals("2", built.getOptions().get("b"));
        assertEquals(-1, built.getDuration());

        Datasource titled = new Datasource();
        titled.setTitleAndUrl("A", "u");
        // A title set without a duration is written as duration -1, followed by the URL on the
        // next line.
        assertEquals("#EXTINF:-1,A\nu", titled.getSource());

        // A non-numeric duration gives -1 and leaves the title null, but the URL is still read.
        Datasource bad = new Datasource("#EXTINF:abc,Title\nhttp://c");
        assertEquals(-1, bad.getDuration());
        assertEquals(null, bad.getTitle());
        assertEquals("http://c", bad.getUrl());
    }

    @Test
    public void playlistParsesEntries() {
        // The #EXTM3U header and the blank line between entries add no sources, so two are
        // expected.
        Playlist pl = new Playlist("#EXTM3U\n#EXTINF:-1,One\nhttp://one\n\n#EXTINF:10,Two\n#EXTVLCOPT:referrer=x\nhttp://two\n");
        assertEquals(2, pl.getSources().size());
        assertEquals("One", pl.getSources().get(0).getTitle());
        assertEquals("http://one", pl.getSources().get(0).getUrl());
        assertEquals(10, pl.getSources().get(1).getDuration());
        assertEquals("x", pl.getSources().get(1).getOptions().get("referrer"));
        // Entries are found by their full source text, and text that matches none gives -1.
        assertEquals(1, pl.getPositionOfSource(pl.getSources().get(1).getSource()));
        assertEquals(-1, pl.getPositionOfSource("nothing"));

        // Parsing again replaces the earlier entries, and empty text leaves the list empty.
        pl.parse("");
        assertEquals(0, pl.getSources().size());
    }
}
