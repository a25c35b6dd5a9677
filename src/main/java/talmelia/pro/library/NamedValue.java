/*
 * Pairs a name shown to the user with its server code; both fields are public and can be changed.
 */
package talmelia.pro.library;

/**
 * A name shown to the user and the code the server knows it by, e.g. "For Sale" / "sss".
 */
public class NamedValue {
    public String name;
    public String code;

    public NamedValue(String name, String code) {
        this.name = name;
        this.code = code;
    }
}
