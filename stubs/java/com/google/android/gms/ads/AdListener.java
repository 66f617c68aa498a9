package com.google.android.gms.ads;

/**
 * Stand-in for the ad service's com.google.android.gms.ads.AdListener, written from its callers
 * (MainActivity, HomeFragment, PlayerView): callbacks that do nothing unless overridden.
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
