/*
 * Callback that receives the view with its new and previous scroll offsets.
 */
package talmelia.pro.library.commons;

/**
 * Told of each scroll of a ScrollViewOverscroll.
 */
public interface ScrollViewListener {
    void onScrolled(ScrollViewOverscroll view, int l, int t, int oldl, int oldt);
}
