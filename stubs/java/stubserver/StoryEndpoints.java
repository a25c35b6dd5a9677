// Part of the stub server (see StubServer): stories. A new story's id is checked for uniqueness
// (/st/uq.x), its image is stored on the image host (/st/si.x, over HTTPS only) and deleted again
// (/st/di.x) when the story itself (/st/us.x) is refused. The story travels encrypted with the
// app's hidden key, which nothing here reads, so /st/us.x answers every story with an error.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * All the lists and maps share the class lock, and the accessors copy under it. uq.x logs every id
 * it is asked about, empty ones included, and answers 0 for an empty id. si.x refuses plain HTTP
 * and empty or undecodable images before it stores anything.
 */
public class StoryEndpoints {
    /** The ids of the stories posted, seeded from stubs/data/stories.txt. */
    private static final List<String> stories = new ArrayList<>();
    /** The stored story images, by story id. */
    private static final Map<String, byte[]> images = new HashMap<>();
    /** Every id uq.x was asked about, and every id an image was stored for, in order. */
    private static final List<String> asked = new ArrayList<>(), uploaded = new ArrayList<>();

    public static synchronized List<String> askedIds() {
        return new ArrayList<>(asked);
    }

    public static synchronized List<String> uploadedIds() {
        return new ArrayList<>(uploaded);
    }

    public static synchronized byte[] image(String storyId) {
        return images.get(storyId);
    }

    static void register(StubServer server) {
        for (Map<String, String> story : StubServer.seed("stories.txt"))
            stories.add(story.get("story_id"));
        // story_id -> unique:1, or unique:0 when a story or an image has it
        server.on("/st/uq.x", r -> {
            synchronized (StoryEndpoints.class) {
                String id = r.param("story_id");
                asked.add(id);
                return "unique:" + (id.isEmpty() || stories.contains(id) || images.containsKey(id) ? 0 : 1) + "\n";
            }
        });
        // story_id, image = "data:image/jpeg;base64,<the JPEG>"
        server.on("/st/si.x", r -> {
            String id = r.param("story_id"), image = r.param("image");
            String prefix = "data:image/jpeg;base64,";
            if (!r.secure)
                return "error:Images are taken over HTTPS only.\n";
            if (id.isEmpty() || !image.startsWith(prefix))
                return "error:No image.\n";
            byte[] data;
            try {
                data = Base64.getMimeDecoder().decode(image.substring(prefix.length()).getBytes(StandardCharsets.US_ASCII));
            } catch (IllegalArgumentException e) {
                return "error:Unreadable image.\n";
            }
            if (data.length == 0)
                return "error:No image.\n";
            synchronized (StoryEndpoints.class) {
                images.put(id, data);
                uploaded.add(id);
            }
            return "result:ok\n";
        });
        // story_id: its image goes
        server.on("/st/di.x", r -> {
            synchronized (StoryEndpoints.class) {
                return images.remove(r.param("story_id")) == null ? "error:No such image.\n" : "result:ok\n";
            }
        });
        // e: the story, encrypted with the app's hidden key: unreadable here
        server.on("/st/us.x", r -> "error:Server is not responding. Please try again in about 10 minutes.\n");
    }
}
