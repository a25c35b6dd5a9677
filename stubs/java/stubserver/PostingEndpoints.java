// Part of the stub server (see StubServer): posting a listing and editing one. The postings are the
// listings of SearchEndpoints (stubs/data/listings.txt), with a field of their own, extra (the
// "xtra_" fields, ", "-parted); their photos are those Photos keeps.
// It keeps the backups the form sends first, the photos (in Photos), the licence photos and the
// photo lists it receives. The listing viewer's /a/ot.x (ListingEndpoints) carries editFields for
// My postings.
package stubserver;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A new posting arrives in steps: the backup, each photo filed in Photos under its tag's number,
 * the licence photo, and the photo list, which trims Photos to the new and kept numbers. /a/nup.x
 * then takes the SearchEndpoints lock, which search also holds, and finds the posting or creates
 * it for the session's user. It refuses another user's posting and overwrites the fields, taking
 * photos from the part of photo_info before its first ':'. jpeg gives null unless the data URL
 * decodes to more than two bytes starting FF D8.
 */
public class PostingEndpoints {
    static final List<Map<String, String>> postings = SearchEndpoints.listings;
    public static final List<Map<String, String>> backups = new CopyOnWriteArrayList<>();
    public static final Map<String, byte[]> licenses = new ConcurrentHashMap<>();
    public static final Map<String, String> photoLists = new ConcurrentHashMap<>();

    static Map<String, String> posting(String postingId) {
        for (Map<String, String> posting : postings)
            if (posting.get("posting_id").equals(postingId))
                return posting;
        return null;
    }

    /** The JPEG of an "data:image/jpeg;base64,..." parameter, or null. */
    static byte[] jpeg(String image) {
        if (!image.startsWith("data:image/jpeg;base64,"))
            return null;
        try {
            byte[] data = Base64.getMimeDecoder().decode(image.substring(23));
            return data.length > 2 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8 ? data : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * The fields of a posting that the posting form edits, as more items of an /a/ot.x record (URL-encoded
     * like the others); photo_info counts its photos in Photos, on the host the app's setting names.
     */
    static String editFields(Map<String, String> posting) {
        StringBuilder fields = new StringBuilder();
        for (String key : new String[] {"title", "text", "extra"})
            if (posting.containsKey(key))
                fields.append(", \"").append(key).append("\" : \"").append(ListingEndpoints.enc(posting.get(key).replace("\\n", "\n"))).append('"');
        String photoInfo = Photos.count(posting.get("posting_id")) + ":" + System.getProperty("talmelia.host", "localhost");
        return fields.append(", \"photo_info\" : \"").append(ListingEndpoints.enc(photoInfo)).append('"').toString();
    }

    static void register(StubServer server) {
        Photos.register(server);
        // the backup of a new posting: title, text, cat, user_id
        server.on("/a/bkp.x", r -> {
            Map<String, String> account = Accounts.find("user_id", r.param("user_id"));
            if (account == null)
                return "error:Please sign in to post.";
            if ("1".equals(account.get("posting_blocked")))
                return "block:Your account can no longer post to cPro.";
            backups.add(Map.of("user_id", r.param("user_id"), "title", r.param("title"), "text", r.param("text"), "cat", r.param("cat")));
            return "result:ok";
        });
        // one photo: posting_id, tag "image<n>", image as a base64 JPEG data URL
        server.on("/i/pi.x", r -> {
            byte[] photo = jpeg(r.param("image"));
            if (photo == null || r.param("posting_id").isEmpty() || !r.param("tag").matches("image[0-9]+"))
                return "error:The photo could not be read.";
            Photos.put(r.param("posting_id"), Integer.parseInt(r.param("tag").substring(5)), photo);
            return "result:ok";
        });
        // the licence photo: posting_id, image
        server.on("/i/lcns.x", r -> {
            byte[] photo = jpeg(r.param("image"));
            if (photo == null || r.param("posting_id").isEmpty())
                return "error:The photo could not be read.";
            licenses.put(r.param("posting_id"), photo);
            return "result:ok";
        });
        // the posting's photos: the new ones (photo_list) and the kept ones (save_ph_list), "n:n:..."; the rest go
        server.on("/i/pd.x", r -> {
            if (r.param("posting_id").isEmpty())
                return "error:No posting.";
            List<Integer> numbers = new ArrayList<>();
            for (String n : (r.param("photo_list") + ":" + r.param("save_ph_list")).split(":"))
                if (n.matches("[0-9]+"))
                    numbers.add(Integer.parseInt(n));
            Photos.keep(r.param("posting_id"), numbers);
            photoLists.put(r.param("posting_id"), numbers.toString());
            return "result:ok";
        });
        // the posting itself comes encrypted in e; the server holds no key to read it (hidden constants stay hidden)
        server.on("/t/np_ssl.x", r -> "error:The posting could not be read.");
        // after np_ssl.x: the posting's fields with the session (s) and the timestamp np_ssl.x gave
        server.on("/a/nup.x", r -> {
            Map<String, String> account = Accounts.find("session_id", r.param("s"));
            if (account == null || r.param("s").isEmpty())
                return "error:Session expired.";
            synchronized (SearchEndpoints.class) {
                Map<String, String> posting = posting(r.param("posting_id"));
                if (posting != null && !posting.get("user_id").equals(account.get("user_id")))
                    return "error:This posting is not yours.";
                if (posting == null) {
                    postings.add(posting = new java.util.LinkedHashMap<>(Map.of("posting_id", r.param("posting_id"), "user_id", account.get("user_id"))));
                    posting.put("location", "");
                    posting.put("posted", String.valueOf(System.currentTimeMillis()));
                }
                List<String> extra = new ArrayList<>();
                for (Map.Entry<String, String> field : r.form.entrySet())
                    if (field.getKey().startsWith("xtra_"))
                        extra.add(field.getKey() + "=" + field.getValue());
                posting.put("title", r.param("title"));
                posting.put("text", r.param("text"));
                posting.put("category", r.param("cat"));
                posting.put("subcategory", r.param("subcat"));
                posting.put("price", r.param("item_price").isEmpty() ? "0" : r.param("item_price"));
                posting.put("extra", String.join(", ", extra));
                posting.put("photos", r.param("photo_info").split(":")[0]);
            }
            return "result:ok";
        });
    }
}
