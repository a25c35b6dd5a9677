package talmelia.pro.library;

/**
 * Copies of the drawable ids in R.drawable, under the names the code uses.
 */
public final class Drawables {
    // launch
    public static final int categoryIcon = R.drawable.category_icon;

    // ---- main screen (issue 3) ----

    // ---- sign in and account (issue 4) ----

    // ---- listing viewer (issue 5) ----

    // ---- contact (issue 6) ----

    // ---- posting (issue 7) ----

    // ---- coins (issue 8) ----
    public static final int lockedIcon = R.drawable.locked_icon;
    public static final int readyIcon = R.drawable.ready_icon;
    public static final int cooldownIcon = R.drawable.cooldown_icon;
    public static final int skuButtonBackground = R.drawable.sku_button_background;

    // ---- saved searches (issue 9) ----

    // ---- news and web views (issue 10) ----

    // ---- story (issue 11) ----

    // ---- blocked users (issue 12) ----

    // ---- maps (issue 13) ----

    // ---- push messages (issue 14) ----

    // ---- full-size photo (issue 15) ----
}
