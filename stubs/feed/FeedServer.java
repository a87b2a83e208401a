/*
 * Stand-in for YouTube's feed server, which can't be had here. It serves the videos of a
 * tab-separated data file (channel id, video id, published, title, description: one video a line)
 * as YouTube's Atom feed of each channel, PAGE_SIZE entries a page, linking each page to the next:
 *
 *   java stubs/feed/FeedServer.java <port> <data file>
 *   GET /feeds/videos.xml?channel_id=<id>[&page=<n>]   (a channel with no videos: 404)
 *
 * The data file is read anew for each request.
 */
package feed;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FeedServer {

    /**
     * Entries are split into pages of three linked by a rel="next" link, unlike YouTube's channel
     * feed, which returns only its latest 15 entries in one document with no next link.
     */
    static final int PAGE_SIZE = 3;

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("Feed server: http://localhost:" + args[0] + "/feeds/videos.xml?channel_id=<id>");
    }

    public static HttpServer start(int port, Path data) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/feeds/videos.xml", exchange -> answer(exchange, data));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, Path data) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        String channelId = query.getOrDefault("channel_id", "");
        int page = Integer.parseInt(query.getOrDefault("page", "1"));

        List<String[]> videos = new ArrayList<>();
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            String[] fields = line.split("\t");
            if (fields.length == 5 && fields[0].equals(channelId)) {
                videos.add(fields);
            }
        }
        if (videos.isEmpty()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }

        String host = "http://" + exchange.getRequestHeaders().getFirst("Host");
        String self = host + "/feeds/videos.xml?channel_id=" + channelId;
        StringBuilder feed = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<feed xmlns:yt=\"http://www.youtube.com/xml/schemas/2015\""
                + " xmlns:media=\"http://search.yahoo.com/mrss/\" xmlns=\"http://www.w3.org/2005/Atom\">\n");
        feed.append(" <link rel=\"self\" href=\"").append(escape(self + "&page=" + page)).append("\"/>\n");
        int from = Math.min((page - 1) * PAGE_SIZE, videos.size());
        int to = Math.min(from + PAGE_SIZE, videos.size());
        if (to < videos.size()) {
            feed.append(" <link rel=\"next\" href=\"").append(escape(self + "&page=" + (page + 1))).append("\"/>\n");
        }
        feed.append(" <title>").append(escape(channelId)).append("</title>\n");
        for (String[] video : videos.subList(from, to)) {
            String id = escape(video[1]);
            String title = escape(video[3]);
            // Each thumbnail URL points at this server's own host, whereas YouTube's feed points
            // thumbnails at its image host; entries here also lack the author and updated elements
            // that real entries carry.
            feed.append(" <entry>\n  <yt:videoId>").append(id).append("</yt:videoId>\n")
                    .append("  <title>").append(title).append("</title>\n")
                    .append("  <published>").append(escape(video[2])).append("</published>\n")
                    .append("  <media:group>\n   <media:title>").append(title).append("</media:title>\n")
                    .append("   <media:thumbnail url=\"").append(host).append("/vi/").append(id).append("/hqdefault.jpg\"/>\n")
                    .append("   <media:description>").append(escape(video[4])).append("</media:description>\n")
                    .append("  </media:group>\n </entry>\n");
        }
        byte[] body = feed.append("</feed>\n").toString().getBytes(StandardCharsets.UTF_8);

        exchange.getResponseHeaders().set("Content-Type", "application/atom+xml; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
