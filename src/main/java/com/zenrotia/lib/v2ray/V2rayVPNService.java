/*
 * Runs the tunnel and the V2Ray core, all on the main thread. onStartCommand records the instance
 * in running, reports connecting, builds a full-route tunnel that leaves out the blocked packages,
 * then starts the core. It then calls run(), which reports traffic and reposts itself on the main
 * handler. stopTunnel undoes this in order: it cancels the repost, clears the statics, closes the
 * tunnel, reports the disconnect and stops the service. Any setup failure goes through stopTunnel.
 * report() writes the controller's state before each broadcast.
 */
package com.zenrotia.lib.v2ray;

import android.content.Intent;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;

import libv2ray.V2RayCore;

/**
 * Builds the tunnel, runs the V2Ray core with the config and broadcasts CONNECTION_INFO:
 * CONNECTING when it starts, CONNECTED with the speeds every second while up, DISCONNECTED when
 * it stops.
 */
public class V2rayVPNService extends VpnService implements Runnable {

    /**
     * Static handle that V2rayController uses to reach the live instance; it is null whenever no
     * tunnel is up.
     */
    static volatile V2rayVPNService running;
    /**
     * Volatile because the delay thread in V2rayController reads it off the main thread.
     */
    volatile V2RayCore core;
    private ParcelFileDescriptor tunnel;
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Set before any setup step, so the stopTunnel call on a failed setup clears it again.
        running = this;
        report(ConnectionStates.V2RAY_CONNECTING, "", "");
        try {
            // A route with prefix length 0 sends all IPv4 traffic into the tunnel; the remark
            // becomes the session name shown by the system.
            Builder builder = new Builder()
                    .setSession(intent.getStringExtra("REMARK"))
                    .addAddress(InetAddress.getByName("26.26.26.1"), 30)
                    .addRoute(InetAddress.getByName("0.0.0.0"), 0)
                    .addDnsServer(InetAddress.getByName("1.1.1.1"));
            // Each package that cannot be excluded, such as one not installed, is skipped alone,
            // so one bad name does not stop the tunnel.
            for (String app : intent.getStringArrayListExtra("BLOCKED_APPS")) {
                try {
                    builder.addDisallowedApplication(app);
                } catch (Exception ignored) {
                }
            }
            // establish() returns null when the app lacks VPN consent; stopTunnel's null check
            // covers a tunnel that was never opened.
            tunnel = builder.establish();
            core = new V2RayCore(intent.getStringExtra("CONFIG"));
            // Calling run() directly gives the first connected report at once instead of after one
            // second.
            run();
        } catch (Exception e) {
            Log.e("V2rayVPNService", e.toString());
            stopTunnel();
        }
        // NOT_STICKY keeps the system from restarting the service after a kill, since a restart
        // would come without the config extras.
        return START_NOT_STICKY;
    }

    @Override
    public void run() {
        long[] traffic = core.queryTraffic();
        // Integer division by 1024 truncates: counters of 2048 and 5120 give "2 KB/s" and "5
        // KB/s", and any value up to 1023 gives "0 KB/s".
        report(ConnectionStates.V2RAY_CONNECTED, traffic[0] / 1024 + " KB/s", traffic[1] / 1024 + " KB/s");
        // The same Runnable is reposted each time, so the single removeCallbacks(this) in
        // stopTunnel cancels the whole chain.
        handler.postDelayed(this, 1000);
    }

    void stopTunnel() {
        // Removed before core is nulled; otherwise a pending run() could fire after the disconnect
        // and call a null core.
        handler.removeCallbacks(this);
        running = null;
        core = null;
        try {
            if (tunnel != null) {
                tunnel.close();
            }
        } catch (IOException ignored) {
        }
        report(ConnectionStates.V2RAY_DISCONNECTED, "", "");
        stopSelf();
    }

    private void report(ConnectionStates state, String uploadSpeed, String downloadSpeed) {
        // The state is written before the broadcast, so receivers that call getConnectionState see
        // the new value.
        V2rayController.connectionState = state;
        sendBroadcast(new Intent("CONNECTION_INFO")
                .putExtra("STATE", state)
                .putExtra("UPLOAD_SPEED", uploadSpeed)
                .putExtra("DOWNLOAD_SPEED", downloadSpeed));
    }
}
