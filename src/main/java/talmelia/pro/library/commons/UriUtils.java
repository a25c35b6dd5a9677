/*
 * Resolves a picked image Uri to a file path and returns "" whenever none can be found.
 */
package talmelia.pro.library.commons;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * The file behind a picked image's Uri.
 */
public class UriUtils {
    /** The file path of a file: or media content: Uri; "" when it has none. */
    public static String getPath(Context context, Uri uri) {
        if (uri == null)
            return "";
        if ("file".equals(uri.getScheme()))
            return uri.getPath() == null ? "" : uri.getPath();
        if ("content".equals(uri.getScheme())) {
            // Queries the media DATA column; a null cursor, an empty result, a null value or any
            // thrown exception falls through to "", and try-with-resources closes the cursor.
            try (Cursor cursor = context.getContentResolver().query(uri, new String[] {MediaStore.Images.Media.DATA}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null)
                    return cursor.getString(0);
            } catch (Exception ignored) {
            }
        }
        return "";
    }
}
