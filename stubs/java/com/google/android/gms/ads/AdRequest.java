// Stand-in for Google Mobile Ads' AdRequest (ads SDK is a service that is not rebuilt): an empty ad request.
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
