// Part of the stub server (see StubServer): the listings, seeded from stubs/data/listings.txt and
// kept in memory, and the main screen's search over them.
//
// GET /l/sr.x?q=<query>&c=<category code>&s=<subcategory code>&f=<filters>&p=<page, from 0>
//   A listing matches when every word of q is in its title or text (any case), and its category
//   and subcategory equal c and s where those are given. f holds a saved search's "name:value"
//   pairs parted by ','; range-, year- and miles-from/-to bound the price and the extra's xtra_year
//   and xtra_miles (0 leaves a bound open; a listing without the value fails a set bound).
//   Newest first (posted, or the time CoinEndpoints topped it, whichever is later), PAGE_SIZE a page. Reply:
//     result:ok
//     total:<matches>
//     more:<1 when a later page has matches, else 0>
//     listing:<posting_id>::<title>::<price>::<location>::<posted, ms>   (one line per listing of the page)
// The listing viewer reads the same records through SearchEndpoints.listings.
//
// GET /l/ip.x: the approximate place of the client's address, from stubs/data/places.txt. Reply:
//     result:ok
//     latitude:<degrees>
//     longitude:<degrees>
//     location:<place name>
//   or error:Unknown address when the table has no record for it.
package stubserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * matches and inFilters test each listing under the class lock. The matches are then sorted by
 * shownAt, which reads CoinEndpoints' top times under that class's lock and scales them by 1000 to
 * compare with milliseconds. The page is cut by PAGE_SIZE, and a page past the end gives no
 * listings. A filter pair that is malformed, unknown or zero is skipped. number compiles its
 * pattern on each call and reads the price only when it is all digits.
 */
public class SearchEndpoints {
    public static final int PAGE_SIZE = 10;

    /** Every listing, as seeded; an endpoint that changes one holds the class lock. */
    public static final List<Map<String, String>> listings = StubServer.seed("listings.txt");

    static boolean matches(Map<String, String> listing, String query, String category, String subcategory) {
        if (!category.isEmpty() && !category.equals(listing.get("category")))
            return false;
        if (!subcategory.isEmpty() && !subcategory.equals(listing.get("subcategory")))
            return false;
        String text = (listing.get("title") + " " + listing.get("text")).toLowerCase(Locale.ROOT);
        for (String word : query.toLowerCase(Locale.ROOT).trim().split("\\s+"))
            if (!text.contains(word))
                return false;
        return true;
    }

    static final List<Map<String, String>> places = StubServer.seed("places.txt");

    /** The listing's price, or the number after xtra_year= / xtra_miles= in its extra; -1 when it has none. */
    static long number(Map<String, String> listing, String filter) {
        Matcher m = Pattern.compile(filter.equals("range") ? "^([0-9]+)$" : "xtra_" + filter + "=([0-9]+)")
                .matcher(listing.getOrDefault(filter.equals("range") ? "price" : "extra", ""));
        return m.find() ? Long.parseLong(m.group(1)) : -1;
    }

    static boolean inFilters(Map<String, String> listing, String filters) {
        for (String pair : filters.split(",")) {
            String[] f = pair.split(":");
            if (f.length != 2 || !f[0].matches("(range|year|miles)-(from|to)") || !f[1].matches("[0-9]+") || Long.parseLong(f[1]) == 0)
                continue;
            long value = number(listing, f[0].substring(0, f[0].indexOf('-'))), bound = Long.parseLong(f[1]);
            if (value < 0 || (f[0].endsWith("from") ? value < bound : value > bound))
                return false;
        }
        return true;
    }

    /** When the listing was posted or last topped, whichever is later (ms). */
    static long shownAt(Map<String, String> listing) {
        synchronized (CoinEndpoints.class) {
            Long topped = CoinEndpoints.toppedAt.get(listing.get("posting_id"));
            return Math.max(Long.parseLong(listing.get("posted")), topped == null ? 0 : topped * 1000);
        }
    }

    static void register(StubServer server) {
        server.on("/l/ip.x", r -> {
            for (Map<String, String> place : places)
                if (place.get("address").equals(r.client))
                    return "result:ok\nlatitude:" + place.get("latitude") + "\nlongitude:" + place.get("longitude") + "\nlocation:" + place.get("location") + "\n";
            return "error:Unknown address\n";
        });
        server.on("/l/sr.x", r -> {
            List<Map<String, String>> found = new ArrayList<>();
            synchronized (SearchEndpoints.class) {
                for (Map<String, String> listing : listings)
                    if (matches(listing, r.param("q"), r.param("c"), r.param("s")) && inFilters(listing, r.param("f")))
                        found.add(listing);
            }
            found.sort(Comparator.comparing(SearchEndpoints::shownAt).reversed());
            int page = r.param("p").isEmpty() ? 0 : Integer.parseInt(r.param("p"));
            int from = Math.min(found.size(), page * PAGE_SIZE), to = Math.min(found.size(), from + PAGE_SIZE);
            StringBuilder reply = new StringBuilder("result:ok\ntotal:" + found.size() + "\nmore:" + (to < found.size() ? 1 : 0) + "\n");
            for (Map<String, String> l : found.subList(from, to))
                reply.append("listing:").append(l.get("posting_id")).append("::").append(l.get("title")).append("::")
                        .append(l.get("price")).append("::").append(l.get("location")).append("::").append(l.get("posted")).append('\n');
            return reply.toString();
        });
    }
}
