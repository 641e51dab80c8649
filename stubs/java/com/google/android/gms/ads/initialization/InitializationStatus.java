// Stand-in for Google Mobile Ads' InitializationStatus (ads SDK is a service that is not rebuilt): the status handed to the completion listener.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
