package stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the streaming service's server: the HLS stream behind an item's streamUrls.mobile
 * (/hls/<contentId>/master.m3u8). Every item streams a 10-minute VOD: one video variant and two WebVTT
 * subtitle renditions. The video playlist repeats segment.ts, 10 s of a black 64x36 H.264 picture,
 * made once with Debian's ffmpeg:
 *   ffmpeg -f lavfi -i color=c=black:s=64x36:r=1 -t 10 -c:v libx264 -profile:v baseline -level 1.0
 *          -preset ultrafast -g 10 -pix_fmt yuv420p -an -f mpegts segment.ts
 * Each copy follows a DISCONTINUITY, so the player puts it on its own place in the timeline; its first
 * PTS is 126000 (1.4 s), which the subtitle segments' X-TIMESTAMP-MAP names.
 */
final class Hls {

    static final int SEGMENTS = 60;
    static final int SEGMENT_SECONDS = 10;
    private static final String[][] LANGUAGES = {{"en", "English", "Part"}, {"ar", "العربية", "الجزء"}};
    private static final Pattern VIDEO = Pattern.compile("v(\\d+)\\.ts");
    private static final Pattern SUBTITLE = Pattern.compile("sub_(\\w+?)_(\\d+)\\.vtt");

    private final byte[] segment;

    Hls() {
        try (InputStream in = Hls.class.getResourceAsStream("segment.ts")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            segment = out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A file of the item's stream (the part of the path after /hls/<contentId>/), or null when there is none. */
    BackendServer.Reply file(String name, String title) {
        if (name.equals("master.m3u8")) {
            StringBuilder m3u8 = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n");
            for (String[] language : LANGUAGES) {
                m3u8.append("#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"subs\",NAME=\"").append(language[1])
                        .append("\",LANGUAGE=\"").append(language[0]).append("\",DEFAULT=NO,AUTOSELECT=YES,URI=\"sub_")
                        .append(language[0]).append(".m3u8\"\n");
            }
            m3u8.append("#EXT-X-STREAM-INF:BANDWIDTH=8000,RESOLUTION=64x36,CODECS=\"avc1.42c00a\",SUBTITLES=\"subs\"\n")
                    .append("video.m3u8\n");
            return playlist(m3u8);
        }
        if (name.equals("video.m3u8")) return media("v", ".ts");
        for (String[] language : LANGUAGES) {
            if (name.equals("sub_" + language[0] + ".m3u8")) return media("sub_" + language[0] + "_", ".vtt");
        }
        Matcher video = VIDEO.matcher(name);
        if (video.matches() && Integer.parseInt(video.group(1)) < SEGMENTS) {
            return new BackendServer.Reply(200, "video/mp2t", segment);
        }
        Matcher subtitle = SUBTITLE.matcher(name);
        if (subtitle.matches() && Integer.parseInt(subtitle.group(2)) < SEGMENTS) {
            for (String[] language : LANGUAGES) {
                if (language[0].equals(subtitle.group(1))) {
                    String vtt = "WEBVTT\nX-TIMESTAMP-MAP=MPEGTS:126000,LOCAL:00:00:00.000\n\n"
                            + "00:00:01.000 --> 00:00:09.000\n" + title + " - " + language[2] + " "
                            + (Integer.parseInt(subtitle.group(2)) + 1) + "\n";
                    return new BackendServer.Reply(200, "text/vtt; charset=utf-8", vtt.getBytes(StandardCharsets.UTF_8));
                }
            }
        }
        return null;
    }

    private static BackendServer.Reply media(String prefix, String suffix) {
        StringBuilder m3u8 = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + SEGMENT_SECONDS
                + "\n#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:VOD\n");
        for (int i = 0; i < SEGMENTS; i++) {
            if (i > 0) m3u8.append("#EXT-X-DISCONTINUITY\n");
            m3u8.append("#EXTINF:").append(SEGMENT_SECONDS).append(".0,\n").append(prefix).append(i).append(suffix).append('\n');
        }
        return playlist(m3u8.append("#EXT-X-ENDLIST\n"));
    }

    private static BackendServer.Reply playlist(StringBuilder m3u8) {
        return new BackendServer.Reply(200, "application/vnd.apple.mpegurl", m3u8.toString().getBytes(StandardCharsets.UTF_8));
    }
}
