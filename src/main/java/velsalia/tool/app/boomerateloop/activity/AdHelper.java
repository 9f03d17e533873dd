/*
 * Keeps process-wide static state: the screen size and one interstitial ad that every screen
 * shares. loadAds creates and loads the ad only while none is held. showAd displays it only after
 * loading has finished, so an early call does nothing.
 */
package velsalia.tool.app.boomerateloop.activity;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import velsalia.video.maker.forandroidfreemakevideo.R;

/**
 * Holds the screen size that the promo grids are laid out by, and the one interstitial ad that the
 * screens share.
 */
public final class AdHelper {
    public static int screenWidth;
    public static int screenHeight;
    public static InterstitialAd interstitialAd;

    /**
     * Creates the interstitial for the given ad unit and starts loading it.
     */
    public static void loadInterstitial(String adUnitId, Context context) {
        // Replaces whatever ad is held, even one still loading, because the field is overwritten
        // before the new load starts.
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(adUnitId);
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Loads the interstitial of R.string.inter_ad unless one is already held.
     */
    public static void loadAds(Activity activity) {
        // Once an ad exists, this method never replaces it. Only a direct call to loadInterstitial
        // starts a new load.
        if (interstitialAd == null) {
            loadInterstitial(activity.getString(R.string.inter_ad), activity);
        }
    }

    /**
     * Shows the interstitial only when it has loaded.
     */
    public static void showAd(Context context) {
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }
}
