// Stand-in for the Google Mobile Ads SDK, which is not served here: every load answers no fill.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
