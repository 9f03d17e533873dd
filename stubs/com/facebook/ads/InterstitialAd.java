// Stand-in for Facebook's interstitial ad, an ad service: never loaded, shows nothing.
package com.facebook.ads;

public final class InterstitialAd {
    public boolean isAdLoaded() {
        return false;
    }

    public void show() {
    }
}
