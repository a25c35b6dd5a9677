package talmelia.pro.library;

/**
 * Copies of the layout ids in R.layout, under the names the code uses.
 */
public final class LayoutIds {
    // launch
    public static final int splashScreen = R.layout.splash_screen;

    // ---- main screen (issue 3) ----
    public static final int mainScreen = R.layout.main_screen;
    public static final int dialog_dark = R.layout.dialog_dark;
    public static final int dialog_dark_secondary = R.layout.dialog_dark_secondary;
    public static final int gps_waiting_dialog = R.layout.gps_waiting_dialog;
    public static final int gps_waiting_fragment = R.layout.gps_waiting_fragment;
    public static final int gps_waiting_fragment_small = R.layout.gps_waiting_fragment_small;
    public static final int resultRow = R.layout.result_row;

    // ---- sign in and account (issue 4) ----

    // ---- listing viewer (issue 5) ----

    // ---- contact (issue 6) ----

    // ---- posting (issue 7) ----

    // ---- coins (issue 8) ----

    // ---- saved searches (issue 9) ----

    // ---- news and web views (issue 10) ----
    public static final int full_screen_web_view = R.layout.full_screen_web_view;
    public static final int news = R.layout.news;
    public static final int newsItem = R.layout.news_item;

    // ---- story (issue 11) ----

    // ---- blocked users (issue 12) ----

    // ---- maps (issue 13) ----

    // ---- push messages (issue 14) ----

    // ---- full-size photo (issue 15) ----
}
