/*
 * Starts MobileAds initialization and records, under a lock, when its completion callback fires,
 * so isInitialized can be read from any thread and stays false until then.
 */
package com.galdazo.openingmanager.adspayment;

import com.google.android.gms.ads.MobileAds;
import com.galdazo.openingmanager.App;

/**
 * Tracks whether MobileAds has finished initializing.
 */
public class AdsInitializer {

    private static Object lock = new Object();
    private static boolean initialized;

    public static boolean isInitialized(){
        synchronized (lock){
            return initialized;
        }
    }

    public static void initialize(){
        MobileAds.initialize(App.appContext, status -> {
            synchronized (lock) {
                initialized = true;
            }
        });
    }
}
