// Stand-in for Google Mobile Ads (an ad service, not rebuilt): ad sizes.
package com.google.android.gms.ads;

public final class AdSize {
    /**
     * Carries no width or height, unlike the library's sizes.
     */
    public static final AdSize SEARCH = new AdSize();
}
