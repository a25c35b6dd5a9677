// Part of the stub server (see StubServer): the account's blocked users (/a/b.x), kept in the
// accounts' blocked lists (see Accounts).
package stubserver;

import java.util.List;
import java.util.Map;

public class BlockedUsersEndpoints {
    static void register(StubServer server) {
        // POST u, k and a: a=r lists the blocked users as ":id,name,email::id,name,email:" (name is the
        // full name, sent as it is); a=u with o=<id> unblocks that user.
        server.on("/a/b.x", r -> {
            synchronized (Accounts.class) {
                String userId = r.param("u");
                if (Accounts.signedIn(userId, r.param("k")) == null)
                    return "error:Session expired";
                List<String> ids = Accounts.blocked(userId);
                if (r.param("a").equals("r")) {
                    StringBuilder reply = new StringBuilder();
                    for (String id : ids) {
                        Map<String, String> other = Accounts.find("user_id", id);
                        if (other != null)
                            reply.append(':').append(id).append(',').append(other.get("full_name")).append(',').append(other.get("email")).append(':');
                    }
                    return reply.toString();
                }
                if (r.param("a").equals("u")) {
                    if (!ids.remove(r.param("o")))
                        return "error:This user is not blocked.";
                    Accounts.setBlocked(userId, ids);
                    return "result:ok";
                }
                return "error:Unknown action.";
            }
        });
    }
}
