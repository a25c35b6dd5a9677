// Stand-in for Google Mobile Ads (an ad service, not rebuilt): what an ad view tells of its ad.
package com.google.android.gms.ads;

/**
 * Lacks the library's onAdClosed, onAdClicked and onAdImpression.
 */
public abstract class AdListener {
    public void onAdFailedToLoad(LoadAdError error) {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}
