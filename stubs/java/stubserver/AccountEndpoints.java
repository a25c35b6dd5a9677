// Part of the stub server (see StubServer): sign-in and the account's session.
package stubserver;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class AccountEndpoints {
    /** The fields of an encodeParam'd "k=v#_$^k=v#_$^" packet. */
    public static Map<String, String> packet(String text) {
        Map<String, String> fields = new HashMap<>();
        for (String field : text.split("#_\\$\\^"))
            if (field.contains("="))
                fields.put(field.substring(0, field.indexOf('=')), field.substring(field.indexOf('=') + 1));
        return fields;
    }

    static void register(StubServer server) {
        // Login (its caller is missing, so the endpoint is the stub's): p = "u=<name or email>#_$^p=<password>#_$^d=<device>#_$^"
        server.on("/a/li.x", r -> {
            Map<String, String> p = packet(java.net.URLDecoder.decode(r.param("p"), "UTF-8"));
            synchronized (Accounts.class) {
                Map<String, String> account = Accounts.find("username", p.get("u"));
                if (account == null)
                    account = Accounts.find("email", p.get("u"));
                if (account == null || !account.get("password").equals(p.get("p")))
                    return "error:Wrong username or password.";
                account.put("session_id", UUID.randomUUID().toString().replace("-", ""));
                account.put("session_key", UUID.randomUUID().toString().replace("-", ""));
                StringBuilder reply = new StringBuilder("result:ok\n");
                for (String key : new String[] {"user_id", "username", "full_name", "email", "country", "phone", "level", "subscription", "session_id", "session_key"})
                    reply.append(key).append(':').append(account.getOrDefault(key, "")).append('\n');
                return reply.toString();
            }
        });
    }
}
