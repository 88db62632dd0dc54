package com.sytavio.stubs;

import android.content.Context;

import com.sytavio.ApiClient;
import com.sytavio.CoreManager;
import com.sytavio.SytavioVpnService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start (mvn -B test -Pstart): plays the host's part under Robolectric. It starts the panel
 * stand-in, points the app at it, logs in with the seed account as a user would, starts the
 * app's VpnService, waits for the tunnel, prints what the app shows, then destroys the service.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

  @Test
  public void run() throws Exception {
    ShadowLog.stream = System.out;
    PanelServer panel = PanelServer.start(PanelServer.seedData());
    System.setProperty("jgjs.remote_config", panel.configAddress());
    try {
      Context context = RuntimeEnvironment.getApplication();
      new ApiClient(context).login("demo@sytavio.example", "demo-password");
      ServiceController<SytavioVpnService> service =
              Robolectric.buildService(SytavioVpnService.class).create().startCommand(0, 1);
      System.out.println("Tunnel running: " + waitForTunnel());
      System.out.println("Cached nodes: " + CoreManager.cachedProxySummaries(context));
      System.out.println("Tunnel mode: " + CoreManager.getTunnelMode(context));
      service.destroy();
      System.out.println("Tunnel running after destroy: " + NativeCoreStandIn.tunnelRunning());
    } finally {
      panel.stop();
      System.clearProperty("jgjs.remote_config");
    }
  }

  /** Waits up to 30 s for the service's start thread to hand the TUN to the core. */
  public static boolean waitForTunnel() throws InterruptedException {
    long deadline = System.currentTimeMillis() + 30_000;
    while (!NativeCoreStandIn.tunnelRunning() && System.currentTimeMillis() < deadline) {
      Thread.sleep(50);
    }
    return NativeCoreStandIn.tunnelRunning();
  }
}
