// Stand-in for Google Mobile Ads' search ads (an ad service, not rebuilt): the ad view loads
// nothing; each request reports, on the main thread, that no ad came.
package com.google.android.gms.ads.search;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;

public final class SearchAdView extends FrameLayout {
    private AdListener listener;

    public SearchAdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize size) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(DynamicHeightSearchAdRequest request) {
        // Unlike Google's view, no ad is ever fetched: each request fails with ERROR_CODE_NO_FILL.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null)
                listener.onAdFailedToLoad(new LoadAdError(LoadAdError.ERROR_CODE_NO_FILL, "No ad for \"" + request.query + "\""));
        });
    }
}
