/*
 * Plain data for one news entry; the copy constructor copies every field, including the download
 * state.
 */
package talmelia.pro.library.commons;

/**
 * One news item as News lists it, with the state of its image download.
 */
public class NewsItem {
    public enum GalleryImageState { IMG_NEEDED, IMG_DOWNLOADING, DOWNLOAD_COMPLETE }

    public String title = "";
    public String source = "";
    public String image = "";
    public String url = "";
    public String details = "";
    public GalleryImageState state = GalleryImageState.IMG_NEEDED;

    public NewsItem() {
    }

    public NewsItem(NewsItem other) {
        title = other.title;
        source = other.source;
        image = other.image;
        url = other.url;
        details = other.details;
        state = other.state;
    }

    /** An item can be listed when it has a title and a page to open. */
    public boolean isValid() {
        // A title or url made only of whitespace counts as empty, so such an item is not valid.
        return title.trim().length() > 0 && url.trim().length() > 0;
    }
}
