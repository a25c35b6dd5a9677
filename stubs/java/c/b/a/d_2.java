// Stand-in for an image-loading library that the listing viewer names only by its minified names
// (c.b.a.*: no served library could be identified). The viewer downloads its images itself
// (AppUtils.downloadBitmap); it uses this only to pause and resume loading while a strip is
// touched, so the stand-in keeps that state and nothing else.
package c.b.a;

import android.content.Context;

import c.b.a.e.a_2;
import c.b.a.e.b_2;

public class d_2 {
    /** The loader for this context, with this configuration. */
    public static b_2 a(Context context, a_2 configuration) {
        return new b_2();
    }
}
