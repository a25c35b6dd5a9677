/*
 * A web view that passes every scroll position change, new and old x and y, to one optional
 * callback, so a screen can react as the page scrolls. Setting the callback replaces the previous
 * one, and null turns the calls off.
 */
package talmelia.pro.library.commons;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class ObservableWebView extends WebView {
    public interface OnScrollChangedCallback {
        public void onScrolled(int l,int t,int oldl,int oldt);
    }

    private OnScrollChangedCallback scrollCallback;

    public ObservableWebView(Context context,AttributeSet attrs) {
        super(context,attrs);
    }

    public OnScrollChangedCallback getOnScrollChangedCallback() {
        return scrollCallback;
    }

    @Override
    protected void onScrollChanged(int l,int t,int oldl,int oldt) {
        super.onScrollChanged(l,t,oldl,oldt);
        if (scrollCallback!=null) {
            scrollCallback.onScrolled(l,t,oldl,oldt);
        }
    }

    public void setOnScrollChangedCallback(final OnScrollChangedCallback callback) {
        this.scrollCallback=callback;
    }
}
