package com.sytavio.stubs;

import android.net.VpnService;

import com.sytavio.core.NativeCore;

import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for the native libraries "clash" (the proxy core) and "jgbridge" (its tunnel bridge),
 * which no registry serves: a Robolectric shadow of NativeCore that loads no library. It reads the
 * profile's proxies and proxy groups, keeps selections and overrides, measures a node's delay
 * with a TCP connect and records the tunnel. It proxies no traffic.
 */
@Implements(NativeCore.class)
public class NativeCoreStandIn {
  private static final int DELAY_TIMEOUT_MS = 1000;
  private static final int TIMEOUT_DELAY = 65535;
  private static final Map<String, String> GROUP_TYPES = Map.of("select", "Selector",
          "url-test", "URLTest", "fallback", "Fallback", "load-balance", "LoadBalance",
          "relay", "Relay");

  private static final Map<Integer, String> overrides = new HashMap<>();
  /** Loaded nodes by name; null while no config is loaded. */
  private static Map<String, Map<?, ?>> proxies;
  private static Map<String, Group> groups;
  private static String mode;
  private static int tunFd = -1;

  private static final class Group {
    String type;
    List<String> members = new ArrayList<>();
    String now;
  }

  /**
   * Robolectric runs this empty body in place of NativeCore's static initializer, so none of the
   * class's own static setup runs under the tests.
   */
  @Implementation
  protected static void __staticInitializer__() {
  }

  @Implementation
  protected static void init(String home, String configPath, int httpPort) {
    // Nothing to prepare: loadConfig is handed the profile folder itself.
  }

  @Implementation
  protected static String loadConfig(String profileDir) throws Exception {
    Map<String, Group> previous = groups;
    proxies = null;
    groups = null;
    Map<String, Map<?, ?>> nodes = new LinkedHashMap<>();
    Map<String, Group> loaded = new LinkedHashMap<>();
    Map<?, ?> root;
    try (Reader reader = Files.newBufferedReader(Paths.get(profileDir, "config.yaml"))) {
      root = (Map<?, ?>) new Yaml().load(reader);
      for (Object item : list(root.get("proxies"))) {
        Map<?, ?> proxy = (Map<?, ?>) item;
        nodes.put(String.valueOf(proxy.get("name")), proxy);
      }
      for (Object item : list(root.get("proxy-groups"))) {
        Map<?, ?> entry = (Map<?, ?>) item;
        Group group = new Group();
        group.type = GROUP_TYPES.get(String.valueOf(entry.get("type")));
        if (group.type == null) {
          return "Unsupported proxy group type: " + entry.get("type");
        }
        for (Object member : list(entry.get("proxies"))) {
          group.members.add(String.valueOf(member));
        }
        loaded.put(String.valueOf(entry.get("name")), group);
      }
    } catch (Exception e) {
      return "Unable to parse config.yaml: " + e;
    }
    for (Group group : loaded.values()) {
      for (String member : group.members) {
        if (!nodes.containsKey(member) && !loaded.containsKey(member)
                && !"DIRECT".equals(member) && !"REJECT".equals(member)) {
          return "Proxy group member not found: " + member;
        }
      }
    }
    Group global = new Group();
    global.type = "Selector";
    global.members.addAll(nodes.keySet());
    global.members.addAll(loaded.keySet());
    loaded.put("GLOBAL", global);
    for (Map.Entry<String, Group> entry : loaded.entrySet()) {
      Group group = entry.getValue();
      Group before = previous == null ? null : previous.get(entry.getKey());
      group.now = before != null && group.members.contains(before.now) ? before.now
              : group.members.isEmpty() ? "" : group.members.get(0);
    }
    String override = overrides.getOrDefault(1, "");
    String overrideMode = override.isEmpty() ? "" : new JSONObject(override).optString("mode");
    Object fileMode = root.get("mode");
    mode = !overrideMode.isEmpty() ? overrideMode : fileMode == null ? "rule" : fileMode.toString();
    proxies = nodes;
    groups = loaded;
    return "";
  }

  private static List<?> list(Object value) {
    return value instanceof List ? (List<?>) value : new ArrayList<>();
  }

  @Implementation
  protected static void writeOverride(int slot, String value) {
    overrides.put(slot, value);
  }

  @Implementation
  protected static String readOverride(int slot) {
    return overrides.getOrDefault(slot, "");
  }

  @Implementation
  protected static String queryTunnelState() throws Exception {
    JSONObject state = new JSONObject();
    if (groups != null) {
      state.put("mode", mode);
    }
    return state.toString();
  }

  @Implementation
  protected static String queryGroupNames(boolean detail) {
    JSONArray names = new JSONArray();
    if (groups != null) {
      groups.keySet().stream().filter(name -> !"GLOBAL".equals(name)).forEach(names::put);
    }
    return names.toString();
  }

  @Implementation
  protected static String queryGroup(String name, String sort) throws Exception {
    Group group = groups == null ? null : groups.get(name);
    if (group == null) {
      return "";
    }
    JSONArray members = new JSONArray();
    for (String member : group.members) {
      Map<?, ?> node = proxies.get(member);
      members.put(new JSONObject()
              .put("name", member)
              .put("type", groups.containsKey(member) ? groups.get(member).type
                      : node == null ? member : String.valueOf(node.get("type")))
              .put("isGroup", groups.containsKey(member))
              .put("delay", node == null ? 0 : delay(node)));
    }
    return new JSONObject().put("name", name).put("type", group.type).put("now", group.now)
            .put("proxies", members).toString();
  }

  private static int delay(Map<?, ?> node) {
    long startedAt = System.nanoTime();
    try (Socket socket = new Socket()) {
      socket.connect(new InetSocketAddress(String.valueOf(node.get("server")),
              Integer.parseInt(String.valueOf(node.get("port")))), DELAY_TIMEOUT_MS);
      return (int) Math.max(1, (System.nanoTime() - startedAt) / 1_000_000);
    } catch (Exception e) {
      return TIMEOUT_DELAY;
    }
  }

  @Implementation
  protected static boolean patchSelector(String group, String proxyName) {
    Group selector = groups == null ? null : groups.get(group);
    if (selector == null || !"Selector".equals(selector.type)
            || !selector.members.contains(proxyName)) {
      return false;
    }
    selector.now = proxyName;
    return true;
  }

  @Implementation
  protected static int startTun(VpnService service, int fd, String tunPeer, String socksAddr,
                                String udpgwAddr, String ipv6) {
    if (groups == null || fd < 0) {
      return 1;
    }
    tunFd = fd;
    return 0;
  }

  @Implementation
  protected static void stopTun() {
    tunFd = -1;
  }

  @Implementation
  protected static void stopHttp() {
  }

  @Implementation
  protected static void reset() {
    proxies = null;
    groups = null;
    mode = null;
    tunFd = -1;
    overrides.clear();
  }

  /** Whether a tunnel is running, for the start and the tests. */
  public static boolean tunnelRunning() {
    return tunFd >= 0;
  }

  @Resetter
  public static void resetState() {
    reset();
  }
}
