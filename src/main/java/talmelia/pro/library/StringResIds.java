/*
 * Holds two resource id constants, assigned once in a static initializer.
 */
package talmelia.pro.library;

public final class StringResIds {
    public final static int primaryResId;
    public final static int secondaryResId;
    static {
        primaryResId = 2131820573;
        secondaryResId = 2131820692;
    }
}
