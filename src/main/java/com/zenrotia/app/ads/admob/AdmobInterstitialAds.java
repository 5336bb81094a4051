/*
 * Loads one full-screen ad each time it is constructed. The constructor looks up the placement's
 * ad unit through adUnitId and reports failure at once when there is none; otherwise the load runs
 * asynchronously. The load callback installs a dismissal callback before telling the listener, and
 * it shows the ad only when showOnLoad is set. For each construction the listener hears
 * onInterstitialAdLoaded with the outcome, then onInterstitialAdShowDone after a shown ad is
 * dismissed. AdmobNativeAds reuses adUnitId for its own lookups.
 */
package com.zenrotia.app.ads.admob;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.zenrotia.app.utils.AppConfigs;

import org.json.JSONObject;

/** Loads the interstitial of a placement, whose ad unit the app data names. */
public class AdmobInterstitialAds {

    public interface InterstitialAdListener {
        /**
         * On a missing ad unit or a failed load the flag is false and the ad is null.
         */
        void onInterstitialAdLoaded(boolean interstitialAdLoaded, InterstitialAd interstitialAd);

        void onInterstitialAdShowDone();
    }

    /** With showOnLoad the loaded ad is shown at once; otherwise the listener shows it. */
    public AdmobInterstitialAds(Context context, Activity activity, String placement, boolean showOnLoad, InterstitialAdListener listener) {
        String adUnitId = adUnitId(placement);
        // The value is empty both when the app data has no ads object and when that object lacks
        // the placement key, so either case ends here without a request.
        if (adUnitId.isEmpty()) {
            listener.onInterstitialAdLoaded(false, null);
            return;
        }
        InterstitialAd.load(context, adUnitId, new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                // The callback is set before the listener or showOnLoad can show the ad, so its
                // dismissal is always reported.
                interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        listener.onInterstitialAdShowDone();
                    }
                });
                listener.onInterstitialAdLoaded(true, interstitialAd);
                if (showOnLoad) {
                    interstitialAd.show(activity);
                }
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                Log.e("AdmobInterstitialAds", placement + ": " + error.getMessage());
                listener.onInterstitialAdLoaded(false, null);
            }
        });
    }

    /** The app data's ad unit of the placement, empty when it names none. */
    static String adUnitId(String placement) {
        JSONObject ads = AppConfigs.APP_DATA.optJSONObject("ads");
        // APP_DATA must already be loaded, as MainActivity.onCreate does. optString returns "" for
        // a missing key, which is the empty value that callers test.
        return ads == null ? "" : ads.optString(placement);
    }
}
