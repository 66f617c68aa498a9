package com.google.android.gms.ads;

/**
 * Stand-in for the ad service's com.google.android.gms.ads.AdRequest, written from its callers
 * (MainActivity, HomeFragment, PlayerView): an empty request built by AdRequest.Builder.
 */
public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
