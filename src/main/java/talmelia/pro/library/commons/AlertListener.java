/*
 * Callback interface through which an alert reports its tag, whether it was cancelled, and the
 * chosen value.
 */
package talmelia.pro.library.commons;

/**
 * Told of an alert's outcome: its tag, whether it was cancelled, and the chosen value.
 */
public interface AlertListener {
    void onAlertResult(String tag, boolean cancelled, CharSequence value);
}
