/*
 * A static front for the VPN service. StartV2ray passes the remark, config and excluded package
 * names to V2rayVPNService through startService. StopV2ray and the delay check reach the live
 * service through its static running field, and getConnectionState returns the value that the
 * service writes in report().
 */
package com.zenrotia.lib.v2ray;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

import libv2ray.V2RayCore;

public class V2rayController {

    /**
     * Volatile because the service writes it on the main thread while other threads, such as the
     * delay thread, may read it; it starts as disconnected.
     */
    static volatile ConnectionStates connectionState = ConnectionStates.V2RAY_DISCONNECTED;

    public interface DelayListener {
        void onResultReady(String delay);
    }

    public static ConnectionStates getConnectionState() {
        return connectionState;
    }

    public static void StartV2ray(Context context, String remark, String config, ArrayList<String> blockedApps) {
        context.startService(new Intent(context, V2rayVPNService.class)
                .putExtra("REMARK", remark)
                .putExtra("CONFIG", config)
                .putStringArrayListExtra("BLOCKED_APPS", blockedApps));
    }

    public static void StopV2ray(Context context) {
        // Copying to a local means the null check and the call use the same instance even if the
        // field is cleared in between.
        V2rayVPNService service = V2rayVPNService.running;
        // Without a running service this does nothing; a start whose onStartCommand has not run
        // yet is not stopped.
        if (service != null) {
            service.stopTunnel();
        }
    }

    /**
     * Measures the delay through the core off the main thread and hands it, "-1" when the server
     * does not answer, to the listener on the main thread.
     */
    public static void getConnectedV2rayServerDelay(Context context, DelayListener listener) {
        new Thread(() -> {
            V2rayVPNService service = V2rayVPNService.running;
            // The service and core are read once into locals because stopTunnel can clear both at
            // any time; either one missing gives -1.
            V2RayCore core = service == null ? null : service.core;
            long delay = core == null ? -1 : core.measureDelay();
            // measureDelay blocks this worker thread; only the result is posted to the main looper
            // for the listener.
            new Handler(Looper.getMainLooper()).post(() -> listener.onResultReady(String.valueOf(delay)));
        }).start();
    }
}
