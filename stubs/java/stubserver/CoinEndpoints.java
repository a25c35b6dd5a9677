// Part of the stub server (see StubServer): the accounts' coins, the times of their coin actions,
// top-posting with coins and the purchase endpoints. The coin endpoints' callers are missing, so
// the paths and replies are the stub's (read by commons.CoinsRequestHandler).
package stubserver;

import java.util.HashMap;
import java.util.Map;

public class CoinEndpoints {
    /** Each account's coin record by user id: "coins", "pending" and the time (epoch s) of each action key. */
    public static final Map<String, Map<String, String>> wallets = new HashMap<>();
    /** The time (epoch s) each posting was last moved to the top, by posting id. */
    public static final Map<String, Long> toppedAt = new HashMap<>();
    /** The posting each account asked to top, until the coins for it are spent. */
    static final Map<String, String> pendingTops = new HashMap<>();
    /** The coins each action earns and the seconds before it earns again (0: once only). */
    static final Map<String, long[]> rewards = new HashMap<>();

    static {
        for (Map<String, String> record : StubServer.seed("coins.txt"))
            wallets.put(record.get("user_id"), record);
        rewards.put("pst", new long[] {10, 86400});
        rewards.put("cnt", new long[] {5, 3600});
        rewards.put("rev", new long[] {5, 3600});
        rewards.put("shr", new long[] {20, 86400});
        rewards.put("app", new long[] {100, 0});
    }

    /** The coin record of the signed-in account (made on first use), or null when u/k are not a session. */
    static Map<String, String> wallet(StubServer.Request r) {
        if (Accounts.signedIn(r.param("u"), r.param("k")) == null)
            return null;
        return wallets.computeIfAbsent(r.param("u"), id -> new HashMap<>(Map.of("user_id", id, "coins", "0", "pending", "0")));
    }

    public static synchronized int coins(String userId) {
        return Integer.parseInt(wallets.get(userId).get("coins"));
    }

    static void register(StubServer server) {
        // the balance and the action times: u, k
        server.on("/c/cb.x", r -> {
            synchronized (CoinEndpoints.class) {
                Map<String, String> w = wallet(r);
                if (w == null)
                    return "error:Please sign in.";
                StringBuilder reply = new StringBuilder("result:ok\ncoins:" + w.get("coins") + "\npending:" + w.get("pending")
                        + "\ntime:" + System.currentTimeMillis() / 1000 + "\n");
                for (String key : rewards.keySet())
                    if (w.containsKey(key))
                        reply.append("action.").append(key).append(':').append(w.get(key)).append('\n');
                return reply.toString();
            }
        });
        // a coin action: u, k, a (pst, cnt, rev, shr, app); it earns its coins once its wait is over
        server.on("/c/ca.x", r -> {
            synchronized (CoinEndpoints.class) {
                Map<String, String> w = wallet(r);
                long[] reward = rewards.get(r.param("a"));
                if (w == null || reward == null)
                    return "error:Unknown account or action.";
                long now = System.currentTimeMillis() / 1000;
                String last = w.get(r.param("a"));
                if (last != null && (reward[1] == 0 || now - Long.parseLong(last) < reward[1]))
                    return "result:ok\nearned:0";
                w.put(r.param("a"), String.valueOf(now));
                w.put("coins", String.valueOf(Integer.parseInt(w.get("coins")) + reward[0]));
                return "result:ok\nearned:" + reward[0];
            }
        });
        // asks to top a posting: u, k, i; the posting moves once its coins are spent
        server.on("/c/tp.x", r -> {
            synchronized (CoinEndpoints.class) {
                if (wallet(r) == null || r.param("i").isEmpty() || r.param("i").startsWith("-"))
                    return "error:Unknown account or posting.";
                pendingTops.put(r.param("u"), r.param("i"));
                return "result:ok";
            }
        });
        // spends coins on the asked top: u, k, p (coins), i (posting id), c (center id)
        server.on("/c/sp.x", r -> {
            synchronized (CoinEndpoints.class) {
                Map<String, String> w = wallet(r);
                if (w == null || !pendingTops.containsKey(r.param("u")))
                    return "error:Nothing to pay for.";
                int price = Integer.parseInt(r.param("p")), coins = Integer.parseInt(w.get("coins"));
                if (price <= 0 || coins < price)
                    return "error:Not enough coins.";
                w.put("coins", String.valueOf(coins - price));
                toppedAt.put(pendingTops.remove(r.param("u")), System.currentTimeMillis() / 1000);
                return "result:ok\ncoins:" + w.get("coins");
            }
        });
        // the purchase checks: their payload "e" is encrypted with a key the stub does not have
        StubServer.Handler unreadable = r -> "error:Unreadable request.";
        server.on("/c/p1n.php", unreadable);
        server.on("/c/p2.php", unreadable);
    }
}
