package talmelia.pro.library;

/**
 * Copies of the menu ids in R.menu, under the names the code uses.
 */
public final class MenuIds {
    // ---- main screen (issue 3) ----

    // ---- sign in and account (issue 4) ----

    // ---- listing viewer (issue 5) ----

    // ---- contact (issue 6) ----

    // ---- posting (issue 7) ----
    public static final int popupMenu = R.menu.popup_menu;

    // ---- coins (issue 8) ----

    // ---- saved searches (issue 9) ----

    // ---- news and web views (issue 10) ----

    // ---- story (issue 11) ----

    // ---- blocked users (issue 12) ----

    // ---- maps (issue 13) ----

    // ---- push messages (issue 14) ----

    // ---- full-size photo (issue 15) ----
}
