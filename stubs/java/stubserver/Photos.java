// Part of the stub server (see StubServer): the store of the photos the app sends (the posting form's
// /i/pi.x, PostingEndpoints), for any endpoint that shows them. A posting's photos are kept by their
// number (1, 2, ...) as JPEG bytes. GET /ph/<posting id>/<n><size>, size m (medium), w (wide) or
// f (full), answers photo n in the one size kept; what follows the size (the app adds "&t=<time>") is
// ignored. ListingEndpoints puts the seeded listings' photos here too. plain makes the solid-colour
// JPEGs the stub server serves for seeded photos, avatars and news pictures.
package stubserver;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Holds each posting's photos in a TreeMap by number, so keep renumbers the survivors in ascending
 * old order: keeping 2 and 5 of five gives 1 and 2. The store methods share the class lock, and
 * the /ph/ handler gives null, hence a 404, for an unmatched path or photo.
 */
public class Photos {
    private static final Map<String, Map<Integer, byte[]>> store = new ConcurrentHashMap<>();

    public static synchronized void put(String postingId, int number, byte[] jpeg) {
        store.computeIfAbsent(postingId, id -> new TreeMap<>()).put(number, jpeg);
    }

    /** Photo number of the posting, or null. */
    public static synchronized byte[] get(String postingId, int number) {
        Map<Integer, byte[]> photos = store.get(postingId);
        return photos == null ? null : photos.get(number);
    }

    /** Drops the posting's photos whose numbers are not listed and numbers the rest from 1 in their order; returns how many it keeps. */
    public static synchronized int keep(String postingId, Collection<Integer> numbers) {
        Map<Integer, byte[]> photos = store.computeIfAbsent(postingId, id -> new TreeMap<>());
        photos.keySet().retainAll(numbers);
        List<byte[]> kept = new ArrayList<>(photos.values());
        photos.clear();
        for (int n = 0; n < kept.size(); n++)
            photos.put(n + 1, kept.get(n));
        return photos.size();
    }

    public static synchronized int count(String postingId) {
        Map<Integer, byte[]> photos = store.get(postingId);
        return photos == null ? 0 : photos.size();
    }

    /** A JPEG of one colour. */
    public static byte[] plain(int width, int height, Color color) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    static void register(StubServer server) {
        Pattern path = Pattern.compile("^/ph/([^/]+)/([0-9]+)[mwf]");
        server.on("/ph/", r -> {
            Matcher m = path.matcher(r.path);
            return m.find() ? get(m.group(1), Integer.parseInt(m.group(2))) : null;
        });
    }
}
