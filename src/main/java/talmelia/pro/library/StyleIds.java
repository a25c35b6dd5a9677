/*
 * Exposes the R.style ids for the alert dialog themes and the popup menu under constant names.
 */
package talmelia.pro.library;

/**
 * Copies of the style ids in R.style, under the names the code uses.
 */
public final class StyleIds {
    public static final int AlertDialogTheme = R.style.AlertDialogTheme;
    public static final int AlertDialogDarkTheme = R.style.AlertDialogDarkTheme;
    // posting
    public static final int popupMenuTheme = R.style.popupMenuTheme;
}
