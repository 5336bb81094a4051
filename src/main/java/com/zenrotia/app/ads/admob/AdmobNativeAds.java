/*
 * Loads native ads per placement, with an optional process-wide cache keyed by placement name. The
 * constructor hands out a cached ad at once, reports no ad when the placement has no ad unit, or
 * otherwise loads one through AdLoader and caches it when asked. populateUnifiedNativeAdView
 * renders any such ad into a holder view. destroy removes the instance's ad from the cache before
 * destroying it, so the next construction with caching on loads a fresh one.
 */
package com.zenrotia.app.ads.admob;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.util.HashMap;
import java.util.Map;

/** Loads the native ad of a placement, whose ad unit the app data names. */
public class AdmobNativeAds {

    public interface NativeAdsListener {
        void onNativeAdsLoaded(boolean adLoaded, NativeAd nativeAd);
    }

    /** The loaded ads of the placements that cache them, handed on again instead of loading anew. */
    private static final Map<String, NativeAd> CACHE = new HashMap<>();
    /**
     * The ad that this instance handed out, whether cached or freshly loaded; destroy() acts on
     * it.
     */
    private NativeAd nativeAd;

    public AdmobNativeAds(Activity activity, Context context, String placement, boolean cacheAd, NativeAdsListener listener) {
        // With caching off the cache is never read, so every construction makes a new request.
        nativeAd = cacheAd ? CACHE.get(placement) : null;
        String adUnitId = AdmobInterstitialAds.adUnitId(placement);
        // A cached ad wins even if the ad unit has since gone: the listener gets (true, ad) for
        // it, and (false, null) when nothing is cached and the unit is empty.
        if (nativeAd != null || adUnitId.isEmpty()) {
            listener.onNativeAdsLoaded(nativeAd != null, nativeAd);
            return;
        }
        new AdLoader.Builder(context, adUnitId)
                .forNativeAd(ad -> {
                    nativeAd = ad;
                    if (cacheAd) {
                        // The entry for the placement is overwritten, so the cache holds at most
                        // one ad per placement.
                        CACHE.put(placement, ad);
                    }
                    listener.onNativeAdsLoaded(true, ad);
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError error) {
                        Log.e("AdmobNativeAds", placement + ": " + error.getMessage());
                        listener.onNativeAdsLoaded(false, null);
                    }
                })
                .build()
                .loadAd(new AdRequest.Builder().build());
    }

    /** Puts the ad, in a NativeAdView with its headline, into the holder. */
    public static void populateUnifiedNativeAdView(NativeAd nativeAd, View holder) {
        NativeAdView adView = new NativeAdView(holder.getContext());
        TextView headline = new TextView(holder.getContext());
        headline.setText(nativeAd.getHeadline());
        adView.addView(headline);
        // The headline view is registered with the NativeAdView before setNativeAd binds the ad to
        // the registered asset views.
        adView.setHeadlineView(headline);
        adView.setNativeAd(nativeAd);
        ((ViewGroup) holder).removeAllViews();
        ((ViewGroup) holder).addView(adView);
    }

    public void destroy(View holder) {
        ((ViewGroup) holder).removeAllViews();
        destroy();
    }

    public void destroy() {
        if (nativeAd != null) {
            // Removing through values() drops the mapping that points at this ad, so a destroyed
            // ad is never handed out from the cache again.
            CACHE.values().remove(nativeAd);
            nativeAd.destroy();
        }
    }
}
