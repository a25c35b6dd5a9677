package talmelia.pro.library;

/**
 * Copies of the menu ids in R.menu, under the names the code uses.
 */
public final class MenuIds {

    // ---- posting ----
    public static final int popupMenu = R.menu.popup_menu;
}
