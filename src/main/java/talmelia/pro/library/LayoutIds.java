package talmelia.pro.library;

/**
 * Copies of the layout ids in R.layout, under the names the code uses.
 */
public final class LayoutIds {
    // launch
    public static final int splashScreen = R.layout.splash_screen;

    // main screen
    public static final int mainScreen = R.layout.main_screen;
}
