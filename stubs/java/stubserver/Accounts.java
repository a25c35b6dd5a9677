// Part of the stub server (see StubServer): the accounts, seeded from stubs/data/accounts.txt and
// kept in memory; the endpoint classes look them up here.
package stubserver;

import java.util.List;
import java.util.Map;

public class Accounts {
    public static final List<Map<String, String>> all = StubServer.seed("accounts.txt");

    /** The first account whose field has the value (case-insensitive), or null. */
    public static synchronized Map<String, String> find(String field, String value) {
        for (Map<String, String> account : all)
            if (value != null && value.equalsIgnoreCase(account.get(field)))
                return account;
        return null;
    }

    /** The account with this user id whose session key is k, or null. */
    public static synchronized Map<String, String> signedIn(String userId, String k) {
        Map<String, String> account = find("user_id", userId);
        return account != null && k != null && k.length() > 0 && k.equals(account.get("session_key")) ? account : null;
    }

    /** The user ids this account blocked: its "blocked" field, comma-separated (issue 6's reader until issue 12's is in). */
    public static synchronized List<String> blocked(Map<String, String> account) {
        List<String> ids = new java.util.ArrayList<>();
        for (String id : account.getOrDefault("blocked", "").split(","))
            if (!id.trim().isEmpty())
                ids.add(id.trim());
        return ids;
    }
}
