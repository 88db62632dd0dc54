/*
 * Runs the VPN service's start path under Robolectric against the local panel: after a login,
 * starting the service must fetch and cache a profile, initialize the core and open the tunnel,
 * and destroying the service must close the tunnel again.
 */
package com.sytavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sytavio.stubs.AppHost;
import com.sytavio.stubs.NativeCoreStandIn;
import com.sytavio.stubs.PanelServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class SytavioVpnServiceTest {

  @Test
  public void startSyncsLoadsCoreAndStartsTunnelUntilDestroyed() throws Exception {
    CoreManagerTest.newProcess();
    PanelServer panel = PanelServer.start(PanelServer.seedData());
    // The app takes its remote configuration address from this property, so it is set before any
    // ApiClient call and cleared in finally so that later tests don't reach a stopped panel.
    System.setProperty("jgjs.remote_config", panel.configAddress());
    try {
      Context context = RuntimeEnvironment.getApplication();
      new ApiClient(context).login("demo@sytavio.example", "demo-password");
      // Nothing is cached right after login, so the fresh profile checked below can only come from
      // the service's own start.
      assertFalse(CoreManager.hasUsableProfile(context));
      ServiceController<SytavioVpnService> service =
              Robolectric.buildService(SytavioVpnService.class).create().startCommand(0, 1);
      // The tunnel is opened on the service's start thread, so this polls for up to 30 s instead
      // of checking once.
      assertTrue(AppHost.waitForTunnel());
      assertTrue(CoreManager.isInitialized());
      assertTrue(CoreManager.isProfileFresh(context, 60_000));
      assertEquals("HK 01", CoreManager.cachedProxySummaries(context).getJSONObject(0).getString("name"));
      service.destroy();
      assertFalse(NativeCoreStandIn.tunnelRunning());
    } finally {
      panel.stop();
      System.clearProperty("jgjs.remote_config");
    }
  }
}
