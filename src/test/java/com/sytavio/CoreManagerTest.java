/*
 * Drives CoreManager and NativeCore in the Robolectric application context. It covers installing
 * subscription profiles, falling back to a last-good copy, profile freshness, proxy selection and
 * matching, tunnel mode, delay measurement and hot reload. CoreManager keeps static per-process
 * flags, so setUp resets them through markStopped and by clearing the private assetsReady field
 * via reflection; renaming that field breaks every test here. The subscription helper builds a
 * two-node profile with a local ss node on a chosen port and a VLESS node with reality options.
 * Each test picks the select group's name and any extra group members.
 */
package com.sytavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sytavio.core.NativeCore;
import com.sytavio.stubs.NativeCoreStandIn;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CoreManagerTest {
  private Context context;

  @Before
  public void setUp() throws Exception {
    context = RuntimeEnvironment.getApplication();
    newProcess();
  }

  /** CoreManager keeps per-process flags; each test is a new process of the app. */
  static void newProcess() throws Exception {
    CoreManager.markStopped();
    // The field is looked up by name and set to false on the class itself (null target), since it
    // is static.
    Field assetsReady = CoreManager.class.getDeclaredField("assetsReady");
    assetsReady.setAccessible(true);
    assetsReady.setBoolean(null, false);
  }

  /**
   * extraMembers are appended to the group's proxy list. A member that names no node makes the
   * profile fail to load, which the rejection test relies on with "Missing".
   */
  static byte[] subscription(int port, String group, String... extraMembers) {
    StringBuilder text = new StringBuilder("mode: global\nproxies:\n")
            .append("  - name: \"[ss] Tokyo 01\"\n    type: ss\n    server: 127.0.0.1\n")
            .append("    port: ").append(port).append("\n    cipher: aes-128-gcm\n    password: pw\n")
            .append("  - name: Osaka\n    type: vless\n    server: osaka.node.invalid\n")
            .append("    port: 443\n    uuid: 0f5e2d1c-1111-2222-3333-444455556666\n")
            .append("    reality-opts:\n      public-key: key\n")
            .append("proxy-groups:\n  - name: ").append(group).append("\n    type: select\n")
            .append("    proxies:\n      - \"[ss] Tokyo 01\"\n      - Osaka\n");
    for (String member : extraMembers) {
      text.append("      - ").append(member).append('\n');
    }
    return text.toString().getBytes(StandardCharsets.UTF_8);
  }

  /**
   * Reads the config file CoreManager actually loads, as opposed to the last-good copy.
   */
  private String config() throws Exception {
    return new String(Files.readAllBytes(CoreManager.configFile(context).toPath()),
            StandardCharsets.UTF_8);
  }

  @Test
  public void installProfileLoadsNewProfileAndKeepsLastGoodCopy() throws Exception {
    // A true result means new bytes were loaded. The install also leaves config.last-good.yaml
    // beside the config and writes an upgraded config that contains rule-providers.
    assertTrue(CoreManager.installProfile(context, subscription(1, "SELECT")));
    assertTrue(CoreManager.isInitialized());
    assertTrue(config().contains("rule-providers:"));
    assertTrue(new File(CoreManager.profileDir(context), "config.last-good.yaml").isFile());
    assertEquals("SELECT", new JSONObject(NativeCore.queryGroup("SELECT", "Default")).getString("name"));
  }

  @Test
  public void installProfileSkipsReloadForSameBytes() throws Exception {
    CoreManager.installProfile(context, subscription(1, "SELECT"));
    // Starts a tunnel on descriptor 3 first. This lets the next call show that installing
    // byte-identical profile bytes returns false and leaves the running tunnel alone.
    assertEquals(0, CoreManager.startTunnel(null, 3, "", "127.0.0.1:7890", "", ""));
    assertFalse(CoreManager.installProfile(context, subscription(1, "SELECT")));
    assertTrue("the running tunnel is left alone", NativeCoreStandIn.tunnelRunning());
  }

  @Test
  public void rejectedProfileRestoresPreviousOneAndThrowsOriginalError() throws Exception {
    CoreManager.installProfile(context, subscription(1, "SELECT"));
    String accepted = config();
    // The unknown member "Missing" makes the load fail, and the thrown message names it. The
    // config file is back to the accepted bytes, and the core stays initialized with the old
    // SELECT group.
    Exception error = assertThrows(Exception.class,
            () -> CoreManager.installProfile(context, subscription(1, "SELECT", "Missing")));
    assertTrue(error.getMessage(), error.getMessage().contains("Missing"));
    assertEquals(accepted, config());
    assertTrue(CoreManager.isInitialized());
    assertEquals("SELECT", new JSONArray(NativeCore.queryGroupNames(false)).getString(0));
  }

  @Test
  public void installProfileAddsRealityFingerprintAndRefusesEmptyProfiles() throws Exception {
    CoreManager.installProfile(context, subscription(1, "SELECT"));
    // client-fingerprint: chrome is added as a sibling of reality-opts in all three layouts: block
    // items under an indented list, inside a flow mapping's braces, and block items with the dash
    // in column zero.
    assertTrue(config().contains("      public-key: key\n    client-fingerprint: chrome\n"));
    CoreManager.installProfile(context, ("proxies:\n  - {name: R, type: vless, server: r.invalid, port: 443,"
            + " reality-opts: {public-key: k}}\n\nproxy-groups:\n  - {name: G, type: select, proxies: [R]}\n")
            .getBytes(StandardCharsets.UTF_8));
    assertTrue(config().contains("reality-opts: {public-key: k}, client-fingerprint: chrome}\n"));
    CoreManager.installProfile(context, ("proxies:\n- name: R\n  type: vless\n  server: r.invalid\n  port: 443\n"
            + "  reality-opts:\n    public-key: k\nproxy-groups:\n- {name: G, type: select, proxies: [R]}\n")
            .getBytes(StandardCharsets.UTF_8));
    assertTrue(config().contains("    public-key: k\n  client-fingerprint: chrome\n"));
    // A profile with no nodes and no groups is refused, and so is one whose only node has type
    // direct.
    assertThrows(Exception.class, () -> CoreManager.installProfile(context, "proxies: []".getBytes()));
    assertThrows(Exception.class, () -> CoreManager.installProfile(context,
            "proxies:\n  - {name: d, type: direct}\nproxy-groups:\n  - {name: G, type: select, proxies: [d]}\n"
                    .getBytes(StandardCharsets.UTF_8)));
  }

  @Test
  public void ensureInitializedResilientCopiesGeodataAndLoads() throws Exception {
    // The upgraded config is written directly, bypassing installProfile, so
    // ensureInitializedResilient has to load it itself. Each listed geodata and rule-set file must
    // then exist with more than 16 bytes, and the core runs in rule mode.
    File config = CoreManager.configFile(context);
    config.getParentFile().mkdirs();
    Files.write(config.toPath(), MihomoConfigUpgrader.upgrade(subscription(1, "SELECT")));
    CoreManager.ensureInitializedResilient(context);
    assertTrue(CoreManager.isInitialized());
    File dir = CoreManager.profileDir(context);
    for (String asset : new String[]{"Country.mmdb", "GeoSite.dat", "GeoIP.dat", "ASN.mmdb",
            "ruleset/category-ai-!cn.mrs", "providers/ruleset/github.mrs"}) {
      assertTrue(asset, new File(dir, asset).length() > 16);
    }
    assertEquals("rule", new JSONObject(NativeCore.queryTunnelState()).getString("mode"));
  }

  @Test
  public void ensureDefaultProfileFallsBackToLastGoodCopy() throws Exception {
    // With nothing installed, the call fails with the sync-required message. After config.yaml is
    // overwritten with a node-less profile, the call puts the last-good copy back.
    Exception error = assertThrows(Exception.class, () -> CoreManager.ensureDefaultProfile(context));
    assertEquals("No cached subscription nodes; sync is required", error.getMessage());
    CoreManager.installProfile(context, subscription(1, "SELECT"));
    String accepted = config();
    Files.write(CoreManager.configFile(context).toPath(), "proxies:\n".getBytes());
    CoreManager.ensureDefaultProfile(context);
    assertEquals(accepted, config());
  }

  @Test
  public void cachedProfileStateFollowsSync() throws Exception {
    // Freshness is measured against the install time: an age of 60 s passes right after install,
    // but an age of 0 fails once 2 ms have passed.
    assertFalse(CoreManager.hasUsableProfile(context));
    assertFalse(CoreManager.isProfileFresh(context, 60_000));
    CoreManager.installProfile(context, subscription(1, "SELECT"));
    assertTrue(CoreManager.hasUsableProfile(context));
    assertTrue(CoreManager.isProfileFresh(context, 60_000));
    Thread.sleep(2);
    assertFalse(CoreManager.isProfileFresh(context, 0));
    // Cached summaries keep the node name as written, bracketed prefix included, and upper-case
    // the type, so vless becomes VLESS.
    JSONArray nodes = CoreManager.cachedProxySummaries(context);
    assertEquals(2, nodes.length());
    assertEquals("[ss] Tokyo 01", nodes.getJSONObject(0).getString("name"));
    assertEquals("VLESS", nodes.getJSONObject(1).getString("type"));
  }

  @Test
  public void selectProxyConfirmsAndSavesChoice() throws Exception {
    CoreManager.installProfile(context, subscription(1, "SELECT"));
    // A true result is checked against both the saved choice and the group's current member in the
    // core.
    assertTrue(CoreManager.selectProxy(context, "Osaka"));
    assertEquals("Osaka", CoreManager.getSelectedProxy(context, "none"));
    assertEquals("Osaka", new JSONObject(NativeCore.queryGroup("SELECT", "")).getString("now"));
  }

  @Test
  public void selectProxyMatchesLegacyAndDisplayNamesAndRefusesOthers() throws Exception {
    CoreManager.installProfile(context, subscription(1, "SELECT"));
    // Names match with the bracketed prefix dropped and case ignored, so "Tokyo 01" and "tokyo 01"
    // both select "[ss] Tokyo 01". Two names that match no node are refused.
    assertTrue(CoreManager.selectProxy(context, "Tokyo 01"));
    assertEquals("[ss] Tokyo 01", new JSONObject(NativeCore.queryGroup("SELECT", "")).getString("now"));
    CoreManager.selectProxy(context, "Osaka");
    assertTrue(CoreManager.selectProxy(context, "tokyo 01"));
    assertEquals("[ss] Tokyo 01", new JSONObject(NativeCore.queryGroup("SELECT", "")).getString("now"));
    assertFalse(CoreManager.selectProxy(context, "自动选择"));
    assertFalse(CoreManager.selectProxy(context, "Nowhere"));
    // The saved value is the last accepted request exactly as typed, and refused names do not
    // overwrite it. Clearing it makes the caller's default come back.
    assertEquals("tokyo 01", CoreManager.getSelectedProxy(context, "none"));
    CoreManager.clearSelectedProxy(context);
    assertEquals("none", CoreManager.getSelectedProxy(context, "none"));
  }

  @Test
  public void restoreSelectedProxyAfterReload() throws Exception {
    CoreManager.installProfile(context, subscription(1, "SELECT"));
    CoreManager.selectProxy(context, "Osaka");
    CoreManager.reload(context);
    // Changes the selector directly after the reload, so restoreSelectedProxy has to reapply the
    // saved "Osaka".
    NativeCore.patchSelector("SELECT", "[ss] Tokyo 01");
    assertTrue(CoreManager.restoreSelectedProxy(context));
    assertEquals("Osaka", new JSONObject(NativeCore.queryGroup("SELECT", "")).getString("now"));
  }

  @Test
  public void setTunnelModeAppliesAndSavesMode() throws Exception {
    CoreManager.installProfile(context, subscription(1, "SELECT"));
    // The mode defaults to rule. "direct" is rejected with IllegalArgumentException, and the saved
    // mode stays rule.
    assertEquals("rule", CoreManager.getTunnelMode(context));
    CoreManager.setTunnelMode(context, "global");
    assertEquals("global", CoreManager.getTunnelMode(context));
    assertEquals("global", new JSONObject(NativeCore.queryTunnelState()).getString("mode"));
    CoreManager.setTunnelMode(context, "rule");
    assertEquals("rule", new JSONObject(NativeCore.queryTunnelState()).getString("mode"));
    assertThrows(IllegalArgumentException.class, () -> CoreManager.setTunnelMode(context, "direct"));
    assertEquals("rule", CoreManager.getTunnelMode(context));
  }

  @Test
  public void selectedProxyDelayIsMeasured() throws Exception {
    int closedPort;
    // Takes a free port and releases it, so the later profile points at a port with nothing
    // listening.
    try (ServerSocket closed = new ServerSocket(0)) {
      closedPort = closed.getLocalPort();
    }
    try (ServerSocket listening = new ServerSocket(0)) {
      CoreManager.installProfile(context, subscription(listening.getLocalPort(), "SELECT"));
      // The delay is -1 while no proxy is selected and positive against the listening port. It is
      // -2 once the still-selected node points at the closed port.
      assertEquals(-1, CoreManager.getSelectedProxyDelay(context));
      CoreManager.selectProxy(context, "[ss] Tokyo 01");
      assertTrue(CoreManager.getSelectedProxyDelay(context) > 0);
    }
    CoreManager.installProfile(context, subscription(closedPort, "SELECT"));
    assertEquals(-2, CoreManager.getSelectedProxyDelay(context));
  }

  @Test
  public void findProxyEndpointReadsNamedNode() throws Exception {
    CoreManager.installProfile(context, subscription(1, "SELECT"));
    // Returns host:port of the named node, and null for an empty name.
    assertEquals("osaka.node.invalid:443", CoreManager.findProxyEndpoint(context, "Osaka"));
    assertNull(CoreManager.findProxyEndpoint(context, ""));
  }

  @Test
  public void hotReloadAndMarkStopped() throws Exception {
    // Without a loaded core, hot reload leaves CoreManager uninitialized. With one loaded, it
    // reapplies the saved "Osaka" after the selector was changed by hand.
    CoreManager.hotReloadRuleData(context);
    assertFalse(CoreManager.isInitialized());
    CoreManager.installProfile(context, subscription(1, "SELECT"));
    CoreManager.selectProxy(context, "Osaka");
    NativeCore.patchSelector("SELECT", "[ss] Tokyo 01");
    CoreManager.hotReloadRuleData(context);
    assertEquals("Osaka", new JSONObject(NativeCore.queryGroup("SELECT", "")).getString("now"));
    CoreManager.markStopped();
    assertFalse(CoreManager.isInitialized());
  }
}
