// Part of the stub server (see StubServer): the listing viewer's endpoints, over the listings and
// posters of stubs/data/listing_details.txt, the main screen's listings and the accounts.
//
// POST /l/txt.x  p_list=<posting ids parted by ':'> (dt_<user id> for a profile), c_list (ignored)
//   One line per fact, as CProListingDisplay parses them:
//     listing:<user>::<id>::<title>::<text>::<full name>::<bedrooms>::<bathrooms>::<category>::<subcategory>
//             ::<photo count>:<photo server>::<lat>,<lon>,<location>::<price>::<extra>   (texts URL-encoded)
//     expired:<id>                followers:<user>::<n>     following:<user>::<n>
//     reviews:<user>::<count>::<rating>       name:<user>::<full name>
//     dt_profile:user_id=<user>__<key>=<value>__...      (des, ter, occ, gps_location URL-encoded)
//     xhttp:<URL-encoded URL>     (a page the app fetches and hands back to /l/xu.x)
// POST /l/xu.x   u=<url> r=<page>: keeps what the app fetched.
// POST /l/fl.x   u, k, p=<posting id>, t=<1 spam, 2 phishing, 3 inappropriate>: keeps the report.
// POST /dt/fl.x  u, k, p=<dt_ posting id>: keeps the flag.
// GET  /a/ot.x?u=<user id>: the poster's listings, ({"0" : {"posting_id" : "...", ...}, ...}).
// The seeded listings' photos (small generated JPEGs) go into Photos, which serves GET /ph/<id>/<n>w|m|f.
package stubserver;

import java.awt.Color;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ListingEndpoints {
    /** This file's listings and posters. */
    static final List<Map<String, String>> details = StubServer.seed("listing_details.txt");

    /** The details and the listings the main screen's search shows now (SearchEndpoints), as one list. */
    static List<Map<String, String>> records() {
        List<Map<String, String>> all = new ArrayList<>(details);
        synchronized (SearchEndpoints.class) {
            all.addAll(SearchEndpoints.listings);
        }
        return all;
    }

    /** What the app sent: reports ("id:type:user"), profile flags ("id:user"), fetched pages ("url"). */
    public static final List<String> reports = new ArrayList<>(), flags = new ArrayList<>(), submittedUrls = new ArrayList<>();

    static String enc(String text) {
        return URLEncoder.encode(text == null ? "" : text, StandardCharsets.UTF_8);
    }

    static Map<String, String> find(String key, String value) {
        for (Map<String, String> r : records())
            if (value.equals(r.get(key)))
                return r;
        return null;
    }

    static String fullName(String userId) {
        Map<String, String> account = Accounts.find("user_id", userId);
        return account == null ? "" : account.getOrDefault("full_name", "");
    }

    static String listingLine(Map<String, String> l) {
        String geo = l.getOrDefault("latitude", "") + "," + l.getOrDefault("longitude", "") + "," + enc(l.get("location"));
        return "listing:" + l.get("user_id") + "::" + l.get("posting_id") + "::" + enc(l.get("title")) + "::" + enc(l.getOrDefault("text", "").replace("\\n", "\n"))
                + "::" + enc(fullName(l.get("user_id"))) + "::" + l.getOrDefault("bedrooms", "0") + "::" + l.getOrDefault("bathrooms", "0")
                + "::" + l.get("category") + "::" + l.get("subcategory") + "::" + l.getOrDefault("photos", "0") + ":" + l.getOrDefault("photo_server", "0")
                + "::" + geo + "::" + l.getOrDefault("price", "") + "::" + l.getOrDefault("extra", "");
    }

    static String posterLines(String userId) {
        Map<String, String> p = find("poster", userId);
        if (p == null)
            return "";
        StringBuilder lines = new StringBuilder();
        lines.append("followers:").append(userId).append("::").append(p.get("followers")).append('\n');
        lines.append("following:").append(userId).append("::").append(p.get("following")).append('\n');
        lines.append("reviews:").append(userId).append("::").append(p.get("reviews")).append("::").append(p.get("rating")).append('\n');
        if (p.containsKey("gps_location")) {
            lines.append("dt_profile:user_id=").append(userId);
            for (Map.Entry<String, String> f : p.entrySet())
                if (!Set.of("poster", "followers", "following", "reviews", "rating").contains(f.getKey()))
                    lines.append("__").append(f.getKey()).append('=').append(Set.of("des", "ter", "occ", "gps_location").contains(f.getKey()) ? enc(f.getValue()) : f.getValue());
            lines.append('\n');
        }
        return lines.toString();
    }

    static void register(StubServer server) {
        server.on("/l/txt.x", r -> {
            StringBuilder reply = new StringBuilder();
            Set<String> posters = new LinkedHashSet<>();
            for (String id : r.param("p_list").split(":")) {
                if (id.startsWith("dt_")) {
                    String userId = id.substring(3);
                    posters.add(userId);
                    reply.append("name:").append(userId).append("::").append(enc(fullName(userId))).append('\n');
                    continue;
                }
                Map<String, String> l = find("posting_id", id);
                if (l == null)
                    continue;
                if ("1".equals(l.get("expired"))) {
                    reply.append("expired:").append(id).append('\n');
                    continue;
                }
                reply.append(listingLine(l)).append('\n');
                posters.add(l.get("user_id"));
                if (l.containsKey("xhttp"))
                    reply.append("xhttp:").append(enc("https://localhost" + l.get("xhttp"))).append('\n');
            }
            for (String userId : posters)
                reply.append(posterLines(userId));
            return reply.toString();
        });
        server.on("/l/xu.x", r -> {
            synchronized (submittedUrls) {
                submittedUrls.add(r.param("u"));
            }
            return "result:ok\n";
        });
        server.on("/l/fl.x", r -> {
            if (find("posting_id", r.param("p")) == null)
                return "error:No such listing.\n";
            synchronized (reports) {
                reports.add(r.param("p") + ":" + r.param("t") + ":" + (Accounts.signedIn(r.param("u"), r.param("k")) != null ? r.param("u") : ""));
            }
            return "result:ok\n";
        });
        server.on("/dt/fl.x", r -> {
            if (!r.param("p").startsWith("dt_") || Accounts.find("user_id", r.param("p").substring(3)) == null)
                return "error:No such profile.\n";
            synchronized (flags) {
                flags.add(r.param("p") + ":" + (Accounts.signedIn(r.param("u"), r.param("k")) != null ? r.param("u") : ""));
            }
            return "result:ok\n";
        });
        // each item also carries the fields the posting form edits (PostingEndpoints.editFields)
        server.on("/a/ot.x", r -> {
            StringBuilder reply = new StringBuilder("({");
            int n = 0;
            for (Map<String, String> l : records())
                if (r.param("u").equals(l.get("user_id")) && !"1".equals(l.get("expired")))
                    reply.append(n == 0 ? "" : ", ").append('"').append(n++).append("\" : {\"posting_id\" : \"").append(l.get("posting_id"))
                            .append("\", \"short_title\" : \"").append(enc(l.get("title"))).append("\", \"price\" : \"").append(l.getOrDefault("price", ""))
                            .append("\", \"categ\" : \"").append(enc(l.get("category") + "::" + l.get("subcategory"))).append('"').append(PostingEndpoints.editFields(l)).append('}');
            return reply.append("})").toString();
        });
        for (Map<String, String> l : records())
            if (l.containsKey("posting_id"))
                for (int n = 1; n <= Integer.parseInt(l.getOrDefault("photos", "0")); n++)
                    Photos.put(l.get("posting_id"), n, Photos.plain(64, 48, Color.getHSBColor((l.get("posting_id").hashCode() % 360 + n * 40) / 360f, 0.5f, 0.8f)));
    }
}
