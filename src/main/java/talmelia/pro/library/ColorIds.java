package talmelia.pro.library;

/**
 * Copies of the colour ids in R.color, under the names the code uses.
 */
public final class ColorIds {
    // ---- main screen (issue 3) ----

    // ---- sign in and account (issue 4) ----

    // ---- listing viewer (issue 5) ----
    public static final int adTitle = R.color.adTitle;
    public static final int detailLink = R.color.detailLink;

    // ---- contact (issue 6) ----

    // ---- posting (issue 7) ----

    // ---- coins (issue 8) ----

    // ---- saved searches (issue 9) ----
    public static final int accent = R.color.accent;

    // ---- news and web views (issue 10) ----

    // ---- story (issue 11) ----

    // ---- blocked users (issue 12) ----

    // ---- maps (issue 13) ----

    // ---- push messages (issue 14) ----

    // ---- full-size photo (issue 15) ----
}
