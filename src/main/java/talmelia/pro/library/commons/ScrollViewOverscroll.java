/*
 * A scroll view that forwards each scroll position change, with itself as the sender, to one
 * optional ScrollViewListener. A new listener replaces the old one, and null stops the calls.
 */
package talmelia.pro.library.commons;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class ScrollViewOverscroll extends ScrollView {
    private ScrollViewListener scrollListener=null;

    public ScrollViewOverscroll(Context context,AttributeSet attrs) {
        super(context,attrs);
    }

    @Override
    protected void onScrollChanged(int l,int t,int oldl,int oldt) {
        super.onScrollChanged(l,t,oldl,oldt);
        if (scrollListener!=null) {
            scrollListener.onScrolled(this,l,t,oldl,oldt);
        }
    }

    public void setScrollViewListener(ScrollViewListener listener) {
        scrollListener=listener;
    }
}
