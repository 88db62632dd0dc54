/*
 * Checks MihomoConfigUpgrader on plain bytes, without Android. upgrade keeps the nodes and proxy
 * groups but replaces the runtime sections with its own header, rule-sets and rules.
 * acceptPanelManagedProfile takes profiles that already carry the runtime sections and turns their
 * remote data into local files. proxySummaries and hasProxyNodes report real nodes. The NODES
 * fixture mixes block and flow items and repeats the name HK 01 on a node at dup.node.invalid, so
 * every path can be checked for dropping the later node with that name.
 */
package com.sytavio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;

public class MihomoConfigUpgraderTest {
  private static final String NODES = "proxies:\n"
          + "  - name: HK 01\n    type: ss\n    server: hk.node.invalid\n    port: 8388\n"
          + "  - {name: JP 02, type: trojan, server: jp.node.invalid, port: 443}\n"
          + "  - name: HK 01\n    type: vmess\n    server: dup.node.invalid\n    port: 1\n";

  private static byte[] bytes(String text) {
    return text.getBytes(StandardCharsets.UTF_8);
  }

  private static String upgrade(String text) {
    return new String(MihomoConfigUpgrader.upgrade(bytes(text)), StandardCharsets.UTF_8);
  }

  @Test
  public void upgradeReplacesRuntimeSectionsAndKeepsNodes() {
    // The input sets mixed-port 1080, mode direct, dns disabled and a catch-all DIRECT rule, and
    // none of these survive. The output has mixed-port 7890, rule-sets loaded from ./ruleset
    // paths, rules routed to SELECT, and a final MATCH to SELECT.
    String out = upgrade("mixed-port: 1080\nmode: direct\ndns:\n  enable: false\n" + NODES
            + "proxy-groups:\n  - name: Auto\n    type: url-test\n    proxies: [HK 01]\n"
            + "  - name: SELECT\n    type: select\n    proxies: [Auto, JP 02]\n"
            + "rules:\n  - MATCH,DIRECT\n");
    assertTrue(out.startsWith("# "));
    assertTrue(out.contains("mixed-port: 7890\n"));
    assertFalse(out.contains("1080") || out.contains("mode: direct") || out.contains("enable: false"));
    assertFalse(out.contains("MATCH,DIRECT"));
    assertTrue(out.contains("    server: hk.node.invalid\n"));
    assertFalse("a repeated node name is dropped", out.contains("dup.node.invalid"));
    assertTrue(out.contains("  - name: Auto\n    type: url-test\n"));
    assertTrue(out.contains("    path: ./ruleset/anthropic.mrs\n"));
    assertTrue(out.contains("  - RULE-SET,claude,SELECT\n"));
    assertTrue(out.endsWith("  - MATCH,SELECT\n"));
  }

  @Test
  public void upgradeFallsBackToFirstGroupAndRejectsIncompleteInput() {
    // With no group named SELECT, the final MATCH goes to the first group, Main. Empty input,
    // nodes without any groups, and a groups section holding only a comment each throw
    // IllegalArgumentException.
    String out = upgrade(NODES + "proxy-groups:\n  - {name: Main, type: select, proxies: [JP 02]}\n"
            + "  - {name: Backup, type: select, proxies: [HK 01]}\n");
    assertTrue(out.endsWith("  - MATCH,Main\n"));
    assertThrows(IllegalArgumentException.class, () -> MihomoConfigUpgrader.upgrade(new byte[0]));
    assertThrows(IllegalArgumentException.class, () -> MihomoConfigUpgrader.upgrade(bytes(NODES)));
    assertThrows(IllegalArgumentException.class, () -> MihomoConfigUpgrader.upgrade(
            bytes(NODES + "proxy-groups:\n  # none\n")));
  }

  @Test
  public void upgradeReadsItemsWrittenWithTheDashInColumnZero() {
    // Items whose dash sits in column zero are parsed as well. The old rules and the duplicate HK
    // 01 are dropped, and exactly one node summary remains.
    String out = upgrade("proxies:\n- name: HK 01\n  type: ss\n  server: hk.node.invalid\n"
            + "- name: HK 01\n  type: ss\n  server: dup.node.invalid\n"
            + "proxy-groups:\n- name: SELECT\n  type: select\n  proxies:\n  - HK 01\n"
            + "rules:\n- DOMAIN,old.example,DIRECT\n- MATCH,DIRECT\n");
    assertFalse(out.contains("old.example") || out.contains("MATCH,DIRECT"));
    assertFalse(out.contains("dup.node.invalid"));
    assertEquals(1, MihomoConfigUpgrader.proxySummaries(bytes(out)).size());
  }

  /**
   * Builds a profile that already has tun, sniffer, dns, geodata URLs and three rule-provider
   * kinds. groupName lets a test leave the group name as an unrendered $app_name.
   */
  private static String panelProfile(String groupName) {
    return "mixed-port: 7890\ngeo-auto-update: true\ngeox-url:\n  asn: https://x.invalid/GeoLite2-ASN.mmdb\n"
            + "tun:\n  enable: true\nsniffer:\n  enable: true\n"
            + "dns:\n  fake-ip-range6: fdfe:dcba:9876::1/64\n" + NODES
            + "proxy-groups:\n  - {name: " + groupName + ", type: select, proxies: [HK 01]}\n"
            + "rule-providers:\n  openai:\n    type: http\n    behavior: domain\n"
            + "    url: https://x.invalid/openai.mrs\n    interval: 86400\n    proxy: DIRECT\n"
            + "    path: ./ruleset/openai.mrs\n"
            + "  ai-global:\n    type: file\n    path: ./ruleset/github-copilot.mrs\n"
            + "  ai-extra:\n    type: inline\n    payload: []\n"
            + "rules:\n  - MATCH,Main\n";
  }

  @Test
  public void acceptPanelManagedProfileLocalizesExternalData() {
    // The remote geodata URLs are removed and geo-auto-update is set to false. The http provider
    // becomes a file provider that keeps behavior and path but loses url, interval and proxy.
    byte[] panel = bytes(panelProfile("Main"));
    assertTrue(MihomoConfigUpgrader.isPanelManagedProfile(panel));
    String out = new String(MihomoConfigUpgrader.acceptPanelManagedProfile(panel), StandardCharsets.UTF_8);
    assertFalse(out.contains("geox-url") || out.contains("GeoLite2-ASN.mmdb"));
    assertTrue(out.contains("geo-auto-update: false\n"));
    assertTrue(out.contains("  openai:\n    type: file\n    behavior: domain\n    path: ./ruleset/openai.mrs\n"));
    assertFalse(out.contains("url: https") || out.contains("interval:") || out.contains("proxy: DIRECT"));
    assertFalse(out.contains("dup.node.invalid"));
    assertTrue(out.endsWith("  - MATCH,Main\n"));
  }

  @Test
  public void acceptPanelManagedProfileRejectsIncompleteOrUnrenderedProfiles() {
    // Renaming sniffer stops the profile from counting as panel managed, and upgrade's own output
    // does not count either. Acceptance refuses the renamed profile, and also refuses one whose
    // group name is still $app_name.
    byte[] incomplete = bytes(panelProfile("Main").replace("sniffer:", "snuffer:"));
    assertFalse(MihomoConfigUpgrader.isPanelManagedProfile(incomplete));
    assertFalse(MihomoConfigUpgrader.isPanelManagedProfile(MihomoConfigUpgrader.upgrade(bytes(
            NODES + "proxy-groups:\n  - {name: Main, type: select, proxies: [JP 02]}\n"))));
    assertThrows(IllegalArgumentException.class,
            () -> MihomoConfigUpgrader.acceptPanelManagedProfile(incomplete));
    assertThrows(IllegalArgumentException.class,
            () -> MihomoConfigUpgrader.acceptPanelManagedProfile(bytes(panelProfile("$app_name"))));
  }

  @Test
  public void proxySummariesListRealNodesOnce() {
    // Of the eight items, the direct node Out, the typeless Bare and the second HK 01 are skipped,
    // which leaves five rows. A "#" inside quotes stays part of the name, while an unquoted "#
    // note" is cut off as a comment.
    List<String[]> rows = MihomoConfigUpgrader.proxySummaries(bytes(
            "proxies:\n  - {name: Out, type: direct}\n  - name: Bare\n    server: a.invalid\n" + NODES
                    + "  - {name: \"Mix # 1\", type: ss}\n  - {name: \"Mix # 2\", type: ss}\n"
                    + "  - name: Last # note\n    type: hysteria2\nproxy-groups:\n  - name: G\n    type: select\n"));
    assertEquals(5, rows.size());
    assertArrayEquals(new String[]{"HK 01", "SS"}, rows.get(0));
    assertArrayEquals(new String[]{"JP 02", "TROJAN"}, rows.get(1));
    assertArrayEquals(new String[]{"Mix # 2", "SS"}, rows.get(3));
    assertArrayEquals(new String[]{"Last", "HYSTERIA2"}, rows.get(4));
    // hasProxyNodes is false for a profile whose only node has type reject, and false for null
    // input.
    assertTrue(MihomoConfigUpgrader.hasProxyNodes(bytes(NODES)));
    assertFalse(MihomoConfigUpgrader.hasProxyNodes(bytes("proxies:\n  - {name: Out, type: reject}\n")));
    assertFalse(MihomoConfigUpgrader.hasProxyNodes(null));
  }
}
