/*
 * Runs the VPN. onStartCommand starts a worker thread, and that thread refreshes the subscription
 * when the cached profile is stale and the account is logged in. It then makes sure the core is
 * initialized, establishes a TUN interface that routes all IPv4 and IPv6 traffic, and passes the
 * interface's file descriptor to CoreManager.startTunnel. The tun field is the state shared
 * between that worker thread and the onRevoke and onDestroy callbacks, and both sides touch it
 * under the service's monitor. Any failure during start is logged and ends the service through
 * stopSelf.
 */
package com.sytavio;

import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Log;

/**
 * The app's VpnService. When started it syncs a stale subscription, starts the core from the
 * cached profile and hands the TUN to the core's tunnel bridge. The addresses agree with the
 * runtime header that MihomoConfigUpgrader writes.
 */
public final class SytavioVpnService extends VpnService {
    private static final String TAG = "JGJS.VpnService";
    /**
     * 12 h × 60 min × 60 s × 1000 ms = 43,200,000 ms; a profile installed more recently than this
     * skips the subscription sync.
     */
    private static final long PROFILE_MAX_AGE_MS = 12 * 60 * 60 * 1000L;
    private static final int TUN_MTU = 9000;
    /**
     * The TUN's IPv4 address is added with a /30 prefix, and the peer address in that same /30 is
     * used as the DNS server and is also passed to the core bridge.
     */
    private static final String TUN_ADDRESS = "198.18.0.1";
    private static final String TUN_PEER = "198.18.0.2";
    private static final String TUN_ADDRESS6 = "fdfe:dcba:9876::1";
    private static final int TUN_PREFIX6 = 126;
    /**
     * Passed to the bridge in two argument positions as the local host:port.
     */
    private static final String MIXED_PROXY = "127.0.0.1:7890";

    private ParcelFileDescriptor tun;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The sync does network I/O, so the start work runs off the calling thread.
        // START_NOT_STICKY means the system does not recreate the service on its own after killing
        // it.
        new Thread(this::startTunnel, "JGJS.VpnStart").start();
        return START_NOT_STICKY;
    }

    private void startTunnel() {
        try {
            syncProfileIfStale();
            CoreManager.ensureInitializedResilient(this);
            ParcelFileDescriptor established = new Builder()
                    .setSession("Sytavio")
                    .setMtu(TUN_MTU)
                    .addAddress(TUN_ADDRESS, 30)
                    .addAddress(TUN_ADDRESS6, TUN_PREFIX6)
                    .addRoute("0.0.0.0", 0)
                    .addRoute("::", 0)
                    .addDnsServer(TUN_PEER)
                    .establish();
            // establish returns null when the app is not prepared as the VPN app. Turning that
            // into an exception sends it down the same stopSelf path as the other failures.
            if (established == null) {
                throw new Exception("VPN permission is not granted");
            }
            // The descriptor is published under the monitor so that a concurrent stopTunnel from
            // onRevoke or onDestroy sees and closes it.
            synchronized (this) {
                tun = established;
            }
            // The IPv6 address is sent in CIDR form, here fdfe:dcba:9876::1/126. Any nonzero
            // result is treated as a failed start.
            int result = CoreManager.startTunnel(this, established.getFd(), TUN_PEER, MIXED_PROXY,
                    MIXED_PROXY, TUN_ADDRESS6 + "/" + TUN_PREFIX6);
            if (result != 0) {
                throw new Exception("Tunnel bridge returned " + result);
            }
            Log.i(TAG, "Tunnel started");
        } catch (Exception e) {
            Log.e(TAG, "Unable to start the VPN (" + e.getMessage() + ")");
            // Stopping the service leads to onDestroy, whose stopTunnel closes any TUN already
            // published.
            stopSelf();
        }
    }

    /** A failed sync goes on with the cached profile when there is one. */
    private void syncProfileIfStale() throws Exception {
        ApiClient api = new ApiClient(this);
        // Skips the network when the cached profile is still fresh, or when there is no login to
        // request the subscription with.
        if (CoreManager.isProfileFresh(this, PROFILE_MAX_AGE_MS) || !api.isLoggedIn()) {
            return;
        }
        try {
            String token = api.getSubscribe().getString("token");
            CoreManager.installProfile(this, api.downloadProfileBytes(token));
            Log.i(TAG, "Subscription synced");
        } catch (Exception e) {
            // The sync error propagates and aborts the start only when no usable cached profile
            // exists.
            if (!CoreManager.hasUsableProfile(this)) {
                throw e;
            }
            Log.w(TAG, "Subscription sync failed; using the cached profile (" + e.getMessage() + ")");
        }
    }

    /**
     * Stops the core bridge before closing the descriptor. On a second call only
     * CoreManager.stopTunnel runs again, because tun has already been set to null.
     */
    private synchronized void stopTunnel() {
        CoreManager.stopTunnel();
        if (tun != null) {
            try {
                tun.close();
            } catch (Exception e) {
                Log.w(TAG, "Unable to close the TUN (" + e.getClass().getSimpleName() + ")");
            }
            tun = null;
        }
    }

    @Override
    public void onRevoke() {
        stopTunnel();
        super.onRevoke();
    }

    @Override
    public void onDestroy() {
        stopTunnel();
        super.onDestroy();
    }
}
