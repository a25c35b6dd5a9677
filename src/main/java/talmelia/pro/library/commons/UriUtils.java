package talmelia.pro.library.commons;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * The file behind a picked image's Uri.
 */
public class UriUtils {
    /** The file path of uri: the path of a file Uri, the media store's "_data" of a content Uri; "" when none is known. */
    public static String getPath(Context context, Uri uri) {
        if (uri == null)
            return "";
        if ("file".equals(uri.getScheme()))
            return uri.getPath() == null ? "" : uri.getPath();
        try (Cursor cursor = context.getContentResolver().query(uri, new String[] {"_data"}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null)
                return cursor.getString(0);
        } catch (Exception ignored) {
        }
        return "";
    }
}
