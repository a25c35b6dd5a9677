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
        // Sign-up: e is the form, AES-encrypted with a key and IV that are hidden constants. The app
        // can't read them, so its cipher fails and e comes empty; this stub holds no key either, so no
        // e is readable here and every request gets the unreadable-request error.
        server.on("/a/n_ssl.x", r -> "error:Your sign-up request could not be read. Please update the app and try again.");
        // Password reset and username recovery: p = "e=<email>#_$^"; the email is sent to a known address.
        server.on("/a/pr.x", r -> emailTo(r, "password_reset_sent"));
        server.on("/a/ue.x", r -> emailTo(r, "username_sent"));
        // The account of a session: p = "s=<session id>#_$^u=-999#_$^", plus "e=<new email>#_$^" to
        // change the email (it is then not validated) or "v=1#_$^" for a new validation email.
        server.on("/a/ui.x", r -> {
            Map<String, String> p = packet(r.param("p"));
            synchronized (Accounts.class) {
                Map<String, String> account = Accounts.find("session_id", p.get("s"));
                if (account == null)
                    return "error:Session expired. Please log in again.";
                if (p.containsKey("e")) {
                    String email = p.get("e").trim();
                    Map<String, String> other = Accounts.find("email", email);
                    if (!email.contains("@") || !email.contains("."))
                        return "error:Please enter a valid email address.";
                    if (other != null && other != account)
                        return "error:Another cPro account uses this email address.";
                    if (other == null) {
                        account.put("email", email);
                        account.put("level", "0");
                    }
                }
                boolean validated = Integer.parseInt(account.getOrDefault("level", "0")) >= 1;
                if (p.containsKey("v")) {
                    if (validated)
                        return "error:Your email address is already validated.";
                    account.put("validation_sent", String.valueOf(System.currentTimeMillis()));
                }
                return "result:ok\nuser_id:" + account.get("user_id") + "\nusername:" + account.get("username") + "\nemail:"
                        + account.get("email") + "\nemail_validated:" + (validated ? 1 : 0) + "\n";
            }
        });
    }

    /** Notes that the email (what) went to the account of p's "e", or answers that there is none. */
    static String emailTo(StubServer.Request r, String what) {
        String email = packet(r.param("p")).get("e");
        synchronized (Accounts.class) {
            Map<String, String> account = Accounts.find("email", email);
            if (account == null)
                return "error:There is no cPro account using this email.";
            account.put(what, String.valueOf(System.currentTimeMillis()));
            return "result:ok";
        }
    }
}
