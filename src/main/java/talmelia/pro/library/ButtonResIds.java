/*
 * Holds one resource id constant, assigned once in a static initializer.
 */
package talmelia.pro.library;

public final class ButtonResIds {
    public final static int buttonResId;
    static {
        buttonResId = 2131558400;
    }
}
