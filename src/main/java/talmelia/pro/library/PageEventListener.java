/*
 * Declares four no-argument callbacks that report changes in a page's loading state.
 */
package talmelia.pro.library;

public interface PageEventListener {
    public void onPageStarted();
    public void onPageFinished();
    public void onPageError();
    public void onPageReset();
}
