// Stand-in for Facebook's interstitial ad, an ad service: never loaded, shows nothing.
package com.facebook.ads;

public final class b {
    /** Whether an ad is loaded. */
    public boolean a;

    /** Shows the ad. */
    public void a() {
    }
}
