// Stand-in for Google Mobile Ads' InterstitialAd (ads SDK is a service that is not rebuilt): loads nothing, so isLoaded() stays
// false, unless a test's own call (setLoadsForTest) lets loads succeed; show() only tells the listener the ad was closed.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    /** Set only by tests: whether loadAd gets an ad. */
    private static volatile boolean loadsForTest;

    private String adUnitId;
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    /** Test hook: makes later loadAd calls succeed (true) or load nothing (false, the default). */
    public static void setLoadsForTest(boolean loads) {
        loadsForTest = loads;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
        loaded = loadsForTest;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** An ad is shown once; closing it is reported to the listener. */
    public void show() {
        loaded = false;
        if (adListener != null) {
            adListener.onAdClosed();
        }
    }
}
