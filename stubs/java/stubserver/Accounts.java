// Part of the stub server (see StubServer): the accounts, seeded from stubs/data/accounts.txt and
// kept in memory; the endpoint classes look them up here.
//
// Blocked lists: an account's "blocked" field holds the ids of the users it has blocked,
// comma-separated (blocked=1001,1002). /a/b.x (BlockedUsersEndpoints) lists and unblocks them,
// /a/c.x (contact) checks them. Use these, not the field:
//   Accounts.blocked(userId)             the ids userId has blocked (a copy; empty when none)
//   Accounts.hasBlocked(userId, otherId) true when userId has blocked otherId
//   Accounts.setBlocked(userId, ids)     replaces userId's list (to block, unblock, or reset in a test)
package stubserver;

import java.util.ArrayList;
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

    /** The ids the account with this user id has blocked, in order; empty when none or no such account. */
    public static synchronized List<String> blocked(String userId) {
        Map<String, String> account = find("user_id", userId);
        List<String> ids = new ArrayList<>();
        if (account != null)
            for (String id : account.getOrDefault("blocked", "").split(","))
                if (!id.trim().isEmpty())
                    ids.add(id.trim());
        return ids;
    }

    /** True when the account userId has blocked otherId. */
    public static synchronized boolean hasBlocked(String userId, String otherId) {
        return blocked(userId).contains(otherId);
    }

    /** Replaces the blocked list of the account userId (no-op when there is no such account). */
    public static synchronized void setBlocked(String userId, List<String> ids) {
        Map<String, String> account = find("user_id", userId);
        if (account != null)
            account.put("blocked", String.join(",", ids));
    }
}
