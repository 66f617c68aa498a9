package android.support.v4.lib12.source;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * One media entry read from M3U-style text: an #EXTINF line gives duration and title, #EXTVLCOPT
 * lines give options, and any other line gives the URL.
 */
public class Datasource {
    /**
     * -1 means no duration is known; it changes only when an #EXTINF line parses.
     */
    private long duration = -1;

    private String title;
    private String url;
    private String playableUrl;
    private HashMap<String, String> options = new HashMap<>();
    private String source;

    private String artist;
    private String album;


    public Datasource() {

    }

    /**
     * Create datasource from source
     * @param source Text source of media
     */
    public Datasource(String source) {
        this.source = source;
        parse(this.source);
    }

    /**
     * Create datasource from source and use playable instead
     * @param source Text source of media
     * @param playableSource Playable source of media
     */
    public Datasource(String source, String playableSource) {
        // The playable source is set before parse so that parse's null check keeps it instead of
        // replacing it with the URL line.
        this.source = source;
        this.playableUrl = playableSource;
        parse(this.source);
    }

    /**
     * Create datasource from url and option set
     * @param url
     * @param options
     */
    public Datasource(String url, Map<String, String> options) {
        this.url = url;
        // The map is copied, so later changes to the caller's map do not reach this datasource;
        // null keeps the empty map.
        if(options != null)
            this.options = new HashMap<>(options);
    }

    /**
     * Set title and url to datasource
     * @param title
     * @param url
     */
    public void setTitleAndUrl(String title, String url) {
        this.title = title;
        this.url = url;
    }

    /**
     * Get Artist
     * @return
     */
    public String getArtist() {
        return artist;
    }

    /**
     * Set Artist
     */
    public void setArtist(String artist) {
        this.artist = artist;
    }

    /**
     * Get Album
     * @return
     */
    public String getAlbum() {
        return album;
    }

    /**
     * Set Album
     * @param album
     */
    public void setAlbum(String album) {
        this.album = album;
    }

    /**
     * Parse datasource
     * @param source Datasource text
     */
    public void parse(String source) {
        // A null source leaves every field unchanged.
        if (source == null)
            return;
        String[] lines = source.split("\n");
        for (String line : lines) {
            line = line.trim();
            if (TextUtils.isEmpty(line)) {
                continue;
            }
            if (line.startsWith("#")) {
                // A malformed tag line throws here; the exception is printed and only that line is
                // skipped, so the rest of the text is still parsed.
                try {
                    if (line.startsWith("#EXTINF")) {
                        int pos = line.indexOf(",");
                        if (pos != -1) {
                            // Offset 8 skips "#EXTINF:". For example, "#EXTINF:123,Song" gives
                            // duration 123 and title "Song". Duration is parsed first, so a
                            // non-numeric duration leaves the title unset as well.
                            this.duration = Long.parseLong(line.substring(8, pos));
                            this.title = line.substring(pos + 1);
                        }
                    } else if (line.startsWith("#EXTVLCOPT")) {
                        // Offset 11 skips "#EXTVLCOPT:". The split is at the first "=", so a value
                        // may itself contain "=".
                        String data = line.substring(11);
                        int n = data.indexOf("=");
                        if (n != -1) {
                            String name = data.substring(0, n);
                            String value = data.substring(n + 1);
                            if (name.equals("http-user-agent"))
                                name = "user-agent";
                            addOption(name, value);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                // The last URL line wins for url, but playableUrl keeps the first one, or the one
                // given to the constructor.
                url = line;
                if (playableUrl == null)
                    playableUrl = line;
            }
        }
    }


    /**
     * Add option to datasource
     * @param name
     * @param value
     */
    public void addOption(String name, String value) {
        options.put(name, value);
    }

    /**
     * Get duration
     * @return
     */
    public long getDuration() {
        return duration;
    }

    /**
     * Get title
     * @return
     */
    public String getTitle() {
        return title;
    }

    /**
     * Get options of datasource
     *
     * @return
     */
    public HashMap<String, String> getOptions() {
        return options;
    }

    /**
     * Get main source of datasource
     *
     * @return
     */
    public String getUrl() {
        return url;
    }

    /**
     * Get url for playback, return main url if null
     * @return
     */
    public String getPlayableUrl() {
        return playableUrl != null ? playableUrl : url;
    }

    /**
     * Set url for playback
     * @param playableUrl
     */
    public void setPlayableUrl(String playableUrl) {
        this.playableUrl = playableUrl;
    }

    /**
     * Build text source of datasource
     *
     * @return
     */
    public String getSource() {
        // The text is built only when none exists and url is set, then cached, so later changes to
        // title, duration or url do not show. With duration -1, title "A" and url "u" it gives
        // "#EXTINF:-1,A\nu". A null title is written as "null", and options are not included.
        if (source == null && url != null) {
            source = "#EXTINF:" + duration + "," + title + "\n";
            source += url;
        }
        return source;
    }

    /**
     * Convert datasource to string
     *
     * @return
     */
    @Override
    public String toString() {
        // Returns the stored text without building it, so this is null for url/options instances
        // until getSource has been called.
        return source;
    }

    /**
     * Get options string
     * @return
     */
    public String getOptionsString() {
        if (options == null)
            return null;
        // Writes one "name=value" line per option, with "\n" after each line. An empty map gives
        // "". The order follows HashMap iteration.
        String result = "";
        Set<String> keys = options.keySet();
        for (String key : keys) {
            String public_key = key;
            if (public_key.equals("user-agent"))
                public_key = "http-user-agent";
            result += public_key + "=" + options.get(key) + "\n";
        }

        return result;
    }

    /**
     * Build datasource from url and options text
     *
     * @param url the url without options or tag infos
     * @param ext the external options text
     * @return
     */
    public static Datasource build(String url, String ext) {
        // Each line of ext becomes an #EXTVLCOPT line in front of the URL. For example, ext
        // "a=1\nb=2" with url "u" is parsed as "#EXTVLCOPT:a=1\n#EXTVLCOPT:b=2\nu". A null or
        // empty ext parses the URL alone.
        if (!TextUtils.isEmpty(ext)) {
            String[] splits = ext.split("\n");
            String noptions = "";
            for (String st : splits)
                noptions += "#EXTVLCOPT:" + st + "\n";

            url = noptions + url;
        }
        return new Datasource(url);
    }
}
