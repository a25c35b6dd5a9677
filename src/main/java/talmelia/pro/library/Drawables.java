package talmelia.pro.library;

/**
 * Copies of the drawable ids in R.drawable, under the names the code uses.
 */
public final class Drawables {
    // launch
    public static final int categoryIcon = R.drawable.category_icon;
}
