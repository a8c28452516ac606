// Stand-in for the two lyric services BaiduLrcDownloader and QQLrcDownloader call (tingapi.ting.baidu.com, s.music.qq.com, music.qq.com).
package lyricserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A local HTTP proxy on 127.0.0.1 that answers the lyric requests as the two services would, from
 * the .lrc files of one folder (title and artist from their [ti:] and [ar:] tags). The downloaders'
 * URLs stay as they are: point http.proxyHost/http.proxyPort at this server and HttpURLConnection
 * sends them here. Any other request gets 404; nothing is forwarded.
 */
public final class LyricServer {
    /**
     * Answers the search and lyric-download paths of both services from the .lrc files of one
     * folder, read once when the server is built, with title and artist taken from their ti and ar
     * tags, or else the file name and an empty artist. Where the real services search their own
     * catalogues, this one lists only entries whose title, and for Baidu also artist, equal the
     * query with case ignored. Each entry's id is its index plus 1000 and is used in both the
     * Baidu link and the QQ "f" field. An unknown path or id gets 404 with no body.
     */
    private static final Pattern BAIDU_LRC = Pattern.compile("/data2/lrc/(\\d+)/[^/]*\\.lrc");
    private static final Pattern QQ_LRC = Pattern.compile("/miniportal/static/lyric/\\d+/(\\d+)\\.xml");
    private static final Pattern TAG = Pattern.compile("\\[(ti|ar):([^\\]]*)\\]");

    /** One per lyric file; its id is its index plus 1000. */
    private final List<String[]> entries = new ArrayList<>(); // {title, artist, lyrics}
    private HttpServer server;

    public LyricServer(File folder) throws IOException {
        File[] files = folder.listFiles();
        if (files == null)
            throw new IOException("no lyric folder " + folder);
        for (File f : files) {
            if (!f.getName().endsWith(".lrc"))
                continue;
            String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            Map<String, String> tags = new HashMap<>();
            Matcher m = TAG.matcher(text);
            while (m.find())
                tags.put(m.group(1), m.group(2).trim());
            String title = tags.containsKey("ti") ? tags.get("ti") : f.getName().replace(".lrc", "");
            entries.add(new String[]{title, tags.containsKey("ar") ? tags.get("ar") : "", text});
        }
    }

    /** Starts on a free port of 127.0.0.1 and returns it. */
    public int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null)
            server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host");
        String path = ex.getRequestURI().getRawPath();
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        byte[] body = null;
        String type = "application/json";
        try {
            Matcher m;
            if (path.equals("/v1/restserver/ting") && "baidu.ting.search.lrcys".equals(query.get("method"))) {
                // query is title$$artist, each URL-encoded on its own
                String[] q = query.getOrDefault("query", "").split("\\$\\$", 2);
                String title = decode(q[0]), artist = q.length > 1 ? decode(q[1]) : "";
                JSONArray list = new JSONArray();
                for (int id : search(title, artist))
                    list.put(new JSONObject().put("title", entries.get(id)[0]).put("author", entries.get(id)[1])
                            .put("lrclink", "http://" + host + "/data2/lrc/" + (id + 1000) + "/"
                                    + URLEncoder.encode(entries.get(id)[0], "UTF-8") + ".lrc"));
                body = new JSONObject().put("lrcys_list", list).toString().getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/fcgi-bin/music_search_new_platform")) {
                // searched by title only; the caller filters by singer
                JSONArray list = new JSONArray();
                for (int id : search(decode(query.getOrDefault("w", "")), null))
                    list.put(new JSONObject().put("songname", entries.get(id)[0]).put("fsinger", entries.get(id)[1])
                            .put("f", (id + 1000) + "|" + entries.get(id)[0] + "|" + entries.get(id)[1]));
                body = new JSONObject().put("data", new JSONObject().put("song", new JSONObject().put("list", list)))
                        .toString().getBytes(StandardCharsets.UTF_8);
            } else if ((m = BAIDU_LRC.matcher(path)).matches() && entry(m.group(1)) != null) {
                body = entry(m.group(1))[2].getBytes(StandardCharsets.UTF_8);
                type = "text/plain; charset=utf-8";
            } else if ((m = QQ_LRC.matcher(path)).matches() && entry(m.group(1)) != null) {
                String cdata = entry(m.group(1))[2].replace("]]>", "]]]]><![CDATA[>");
                body = ("<?xml version=\"1.0\" encoding=\"GB2312\"?><lyric><![CDATA[" + cdata + "]]></lyric>")
                        .getBytes("GB2312");
                type = "text/xml; charset=GB2312";
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        if (body == null) {
            ex.sendResponseHeaders(404, -1);
        } else {
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
        ex.close();
    }

    /** Indexes of the entries with this title and, unless artist is null, this artist (case ignored). */
    private List<Integer> search(String title, String artist) {
        List<Integer> found = new ArrayList<>();
        for (int i = 0; i < entries.size(); i++)
            if (entries.get(i)[0].equalsIgnoreCase(title) && (artist == null || entries.get(i)[1].equalsIgnoreCase(artist)))
                found.add(i);
        return found;
    }

    private String[] entry(String id) {
        int i = Integer.parseInt(id) - 1000;
        return i >= 0 && i < entries.size() ? entries.get(i) : null;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null)
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    map.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        return map;
    }

    private static String decode(String s) throws UnsupportedEncodingException {
        return URLDecoder.decode(s, "UTF-8");
    }
}
