// Part of the stub server (see StubServer): contacting a poster. Messages to a user (/m.x), the
// contact check against the blocked lists (/a/c.x), a user's level (/s/r.x) and the users' profile
// photos (/ff/<user id>/<any tail, e.g. a cache-busting number>, for the users in stubs/data/photos.txt).
package stubserver;

import java.awt.Color;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps each recipient's accepted messages in memory under the class lock. /m.x holds that lock
 * across the session, recipient, blocking and empty-text checks, so a message is checked and filed
 * as one step, and messagesTo gives tests a copy. blocking checks the poster's list before the
 * sender's, so two users who blocked each other get b1.
 */
public class MessageEndpoints {
    /** The messages each user received, by user id: the packet's fields (m and n decoded), without the key. */
    private static final Map<String, List<Map<String, String>>> inbox = new LinkedHashMap<>();

    public static synchronized List<Map<String, String>> messagesTo(String userId) {
        return new ArrayList<>(inbox.getOrDefault(userId, new ArrayList<>()));
    }

    /** The fields of a "k:v#_=#k:v" packet, each split at its first ':'. */
    static Map<String, String> packet(String text) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String field : text.split("#_=#", -1))
            if (field.contains(":"))
                fields.put(field.substring(0, field.indexOf(':')), field.substring(field.indexOf(':') + 1));
        return fields;
    }

    /** "b1" when the poster blocked the sender, "b2" when the sender blocked the poster, else "". */
    static String blocking(String senderId, String posterId) {
        if (Accounts.hasBlocked(posterId, senderId))
            return "b1";
        if (Accounts.hasBlocked(senderId, posterId))
            return "b2";
        return "";
    }

    static void register(StubServer server) {
        // p = encodeParam("c:#_=#u:<sender>#_=#k:<key>#_=#o:<poster>#_=#t:<type>#_=#...#_=#m:<encoded text>#_=#...")
        server.on("/m.x", r -> {
            Map<String, String> m = packet(URLDecoder.decode(r.param("p"), StandardCharsets.UTF_8));
            String to = m.getOrDefault("o", "");
            synchronized (MessageEndpoints.class) {
                if (Accounts.signedIn(m.get("u"), m.get("k")) == null)
                    return "error:Session expired";
                if (!to.matches("[1-9][0-9]*"))
                    return "error:No such user.";
                if (!blocking(m.get("u"), to).isEmpty())
                    return "error:This user can't be contacted.";
                String text = URLDecoder.decode(m.getOrDefault("m", ""), StandardCharsets.UTF_8);
                if (text.trim().isEmpty() && m.getOrDefault("i", "").isEmpty())
                    return "error:Empty message.";
                m.remove("k");
                m.put("m", text);
                m.put("n", URLDecoder.decode(m.getOrDefault("n", ""), StandardCharsets.UTF_8));
                inbox.computeIfAbsent(to, k -> new ArrayList<>()).add(m);
                return "result:ok\n";
            }
        });
        // u, k: the sender; o: the poster. r:ok, r:b1 (the poster blocked the sender), r:b2 (the sender blocked the poster)
        server.on("/a/c.x", r -> {
            if (Accounts.signedIn(r.param("u"), r.param("k")) == null)
                return "error:Session expired";
            String blocked = blocking(r.param("u"), r.param("o"));
            return "r:" + (blocked.isEmpty() ? "ok" : blocked) + "\n";
        });
        // u: a user id; s: its level
        server.on("/s/r.x", r -> {
            Map<String, String> account = Accounts.find("user_id", r.param("u"));
            return account == null ? "error:No such user.\n" : "s:" + account.getOrDefault("level", "0") + "\n";
        });
        // the page the contact panel's purchase-info button opens
        server.on("/purchase.php", r -> "cPro subscription\n\nPoster Contacts come with a cPro subscription.\n");
        for (Map<String, String> p : StubServer.seed("photos.txt")) {
            int id = Integer.parseInt(p.get("user_id"));
            byte[] image = Photos.plain(120, 120, Color.decode(p.get("color")));
            server.on("/ff/" + id + "/", r -> image);
        }
    }
}
