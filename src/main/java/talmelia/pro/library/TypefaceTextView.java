/*
 * Sets AppUtils.mainTypeface on every instance created from layout XML, reading the shared
 * typeface when the view is constructed.
 */
package talmelia.pro.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import talmelia.pro.library.commons.AppUtils;

/**
 * A TextView in the app's main typeface.
 */
public class TypefaceTextView extends TextView {
    public TypefaceTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(AppUtils.mainTypeface);
    }
}
