// Part of the stub server (see StubServer): the news feed, seeded from stubs/data/news.txt and kept
// in memory, and the pictures of its items.
//
// POST /nw/news.x?t=<n>   form: s, d, and u (the user id, sent only when signed in)
//   Every item for all, plus the "members" items when u is a known account. Items are parted by
//   "==" lines, each of "title:", "source:", "image:", "url:", "details:" lines (News parses them).
// GET  http://<host>/nw/im/<name>   a 120 x 80 PNG of one colour (green, blue, orange, ...).
package stubserver;

import java.awt.Color;
import java.util.List;
import java.util.Map;

/**
 * Builds the feed reply while holding the items list's lock. Each picture is made on request from
 * the java.awt.Color constant of the same name, found by reflection.
 */
public class NewsEndpoints {
    /** The news items, as seeded; a test that changes them puts them back. */
    public static final List<Map<String, String>> items = StubServer.seed("news.txt");

    static void register(StubServer server) {
        server.on("/nw/news.x", r -> {
            boolean member = !r.param("u").isEmpty() && Accounts.find("user_id", r.param("u")) != null;
            String host = System.getProperty("talmelia.host", "localhost");
            StringBuilder reply = new StringBuilder();
            synchronized (items) {
                for (Map<String, String> item : items) {
                    if (!"all".equals(item.get("for")) && !member)
                        continue;
                    String image = item.getOrDefault("image", "");
                    reply.append("title:").append(item.get("title")).append('\n')
                            .append("source:").append(item.get("source")).append('\n')
                            .append("image:").append(image.isEmpty() ? "" : "http://" + host + "/nw/im/" + image).append('\n')
                            .append("url:").append(item.get("url").isEmpty() ? "" : "https://" + host + item.get("url")).append('\n')
                            .append("details:").append(item.get("details")).append("\n==\n");
                }
            }
            return reply.toString();
        });
        for (String name : new String[] {"green", "blue", "orange"}) {
            server.on("/nw/im/" + name, r -> Photos.plain(120, 80, (Color) Color.class.getField(name).get(null)));
        }
    }
}
