/*
 * Maps the generated R.color ids to the constant names the rest of the code refers to.
 */
package talmelia.pro.library;

/**
 * Copies of the colour ids in R.color, under the names the code uses.
 */
public final class ColorIds {

    // ---- listing viewer ----
    public static final int adTitle = R.color.adTitle;
    public static final int detailLink = R.color.detailLink;

    // ---- saved searches ----
    public static final int accent = R.color.accent;
}
