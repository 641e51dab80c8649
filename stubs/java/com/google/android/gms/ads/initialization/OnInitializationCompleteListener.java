// Stand-in for Google Mobile Ads' OnInitializationCompleteListener (ads SDK is a service that is not rebuilt).
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
