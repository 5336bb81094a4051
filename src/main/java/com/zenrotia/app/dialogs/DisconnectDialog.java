/*
 * Builds and shows a confirmation dialog in one step. The positive button calls the listener's
 * onDisconnect, and the negative button only dismisses. The native ad in the static field, when
 * set, is rendered into a FrameLayout that becomes the dialog's content view.
 */
package com.zenrotia.app.dialogs;

import android.app.Activity;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.ads.nativead.NativeAd;
import com.zenrotia.app.ads.admob.AdmobNativeAds;

/** Asks to confirm a disconnect, with the disconnect native ad when one has loaded. */
public class DisconnectDialog {

    /**
     * This class never assigns the field; while it is null the dialog shows without an ad.
     */
    public static NativeAd disconnectNativeAds;

    public interface DisconnectListener {
        void onDisconnect();
    }

    public DisconnectDialog(Activity activity, DisconnectListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle("Disconnect")
                .setMessage("Do you want to disconnect?")
                .setPositiveButton("Disconnect", (dialog, which) -> listener.onDisconnect())
                .setNegativeButton("Cancel", null);
        if (disconnectNativeAds != null) {
            FrameLayout holder = new FrameLayout(activity);
            AdmobNativeAds.populateUnifiedNativeAdView(disconnectNativeAds, holder);
            builder.setView(holder);
        }
        builder.show();
    }
}
