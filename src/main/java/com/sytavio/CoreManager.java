/*
 * Manages the on-disk proxy profile and the native core's lifecycle. It installs bundled geodata
 * and rule-set assets, checks and stores downloaded profiles, starts and resets NativeCore, and
 * drives proxy selection and tunnel mode through it. A download passes through the Reality
 * fingerprint patch and MihomoConfigUpgrader into config.yaml, and a last-good copy is written
 * once the core has accepted it. The static flags initialized and assetsReady are shared state,
 * along with a SharedPreferences file holding mode, selection and sync time. Most public mutators
 * are synchronized on the class so native calls never interleave, and saved mode and selection are
 * re-applied after each config load.
 */
package com.sytavio;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Build;
import android.os.SystemClock;
import android.system.Os;
import android.util.Log;

import com.sytavio.core.NativeCore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CoreManager {
  private static final String TAG = "JGCore";
  private static final String PREFS = "jgjs_core_state";
  private static final String KEY_TUNNEL_MODE = "tunnel_mode";
  private static final String KEY_SELECTED_PROXY = "selected_proxy";
  private static final String KEY_ASSET_INSTALL_TIME = "asset_install_time";
  private static final String KEY_PROFILE_SYNCED_AT = "profile_synced_at";
  /**
   * Override slot passed to NativeCore.readOverride and writeOverride; it holds the JSON object
   * that carries the tunnel mode key.
   */
  private static final int SESSION_OVERRIDE_SLOT = 1;
  private static final int CORE_INIT_ATTEMPTS = 3;
  /**
   * 16 MiB (16,777,216 bytes) cap, enforced both on downloaded profiles and on any file read back
   * by readContents.
   */
  private static final int MAX_PROFILE_BYTES = 16 * 1024 * 1024;
  /**
   * Case-insensitive match for a type key with the value vless, optionally quoted. The key must
   * follow start of text, a comma, whitespace or '{', and the value must be followed by end of
   * text, a comma, whitespace or '}'. So "subtype: vless" and "type: vlessx" do not match.
   */
  private static final Pattern VLESS_TYPE_PATTERN = Pattern.compile(
          "(?i)(?:^|[,\\s{])type\\s*:\\s*[\\\"']?vless[\\\"']?(?=$|[,\\s}])");
  /**
   * Tags tried in front of a stored selection name, so a choice saved as "Tokyo" can still select
   * a node literally named "[ss]Tokyo".
   */
  private static final String[] LEGACY_PROXY_PREFIXES = {
          "[Hy]", "[Hy2]", "[vless]", "[ss]", "[vmess]", "[trojan]",
          "[tuic]", "[socks]", "[http]", "[anytls]", "[mieru]", "[Mieru]"
  };

  /**
   * True only after loadConfig succeeds in ensureInitialized; cleared by reload,
   * resetAfterFailedInitialization and markStopped.
   */
  private static boolean initialized;
  /**
   * Set once per process after every asset copy succeeds and never cleared, so later calls skip
   * the asset checks.
   */
  private static boolean assetsReady;

  private CoreManager() {
  }

  public static File profileDir(Context context) {
    return new File(context.getFilesDir(), "clash");
  }

  public static File configFile(Context context) {
    return new File(profileDir(context), "config.yaml");
  }

  /**
   * Written only after the core has loaded a profile successfully, and used to rebuild config.yaml
   * when that file has no nodes.
   */
  private static File lastGoodProfileFile(Context context) {
    return new File(profileDir(context), "config.last-good.yaml");
  }

  /**
   * Makes sure config.yaml has proxy nodes, copying the last-good file over it if needed. When
   * neither file has nodes it throws, so ensureInitialized keeps failing until a sync installs a
   * profile.
   */
  public static synchronized void ensureDefaultProfile(Context context) throws Exception {
    ensureGeoData(context);
    File current = configFile(context);
    if (hasProxyNodes(current)) {
      return;
    }
    File lastGood = lastGoodProfileFile(context);
    if (!hasProxyNodes(lastGood)) {
      throw new Exception("No cached subscription nodes; sync is required");
    }
    writeAtomically(current, readContents(lastGood));
    Log.i(TAG, "Restored last known good subscription profile");
  }

  /**
   * Refreshes all assets when the package's lastUpdateTime differs from the stored one, or cannot
   * be read (0), so an app update overwrites stale copies. Otherwise copyAsset only fills in
   * missing files. Each rule set is installed twice, under ruleset/ and providers/ruleset/.
   */
  private static void ensureGeoData(Context context) throws Exception {
    if (assetsReady) {
      return;
    }
    File dir = profileDir(context);
    dir.mkdirs();
    long installTime = packageInstallTime(context);
    SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    boolean forceRefresh = installTime <= 0
            || prefs.getLong(KEY_ASSET_INSTALL_TIME, 0) != installTime;
    copyAsset(context, "Country.mmdb", new File(dir, "Country.mmdb"), forceRefresh);
    copyAsset(context, "GeoSite.dat", new File(dir, "GeoSite.dat"), forceRefresh);
    copyAsset(context, "GeoIP.dat", new File(dir, "GeoIP.dat"), forceRefresh);
    copyAsset(context, "ASN.mmdb", new File(dir, "ASN.mmdb"), forceRefresh);
    File ruleset = new File(dir, "ruleset");
    File rulesetReference = new File(dir, "providers/ruleset");
    for (String name : MihomoConfigUpgrader.RULESET_ASSETS) {
      copyAsset(context, "ruleset/" + name + ".mrs",
              new File(ruleset, name + ".mrs"), forceRefresh);
      copyAsset(context, "ruleset/" + name + ".mrs",
              new File(rulesetReference, name + ".mrs"), forceRefresh);
    }
    // A zero install time is never stored; forceRefresh is already true whenever installTime is
    // not positive.
    if (installTime > 0) {
      prefs.edit().putLong(KEY_ASSET_INSTALL_TIME, installTime).apply();
    }
    // Reached only if every copy succeeded; if any copy throws, the flag stays false and the next
    // call retries all assets.
    assetsReady = true;
  }

  /**
   * Skips the copy when not forced and the target exists with more than 16 bytes, so an empty or
   * truncated file is replaced. Data goes to a sibling ".installing" file, is fsynced, then
   * renamed over the target so the target never holds a partial copy.
   */
  private static void copyAsset(Context context, String assetName, File target,
                                boolean forceRefresh) throws Exception {
    if (!forceRefresh && target.exists() && target.length() > 16) {
      return;
    }
    File parent = target.getParentFile();
    if (parent != null && !parent.exists() && !parent.mkdirs()) {
      throw new Exception("Unable to create asset directory");
    }
    File temporary = new File(target.getParentFile(), assetName + ".installing");
    // Asset names with a path such as "ruleset/x.mrs" would put a slash into the temporary name.
    // For them the target's own name is used instead, giving "x.mrs.installing" beside the target.
    if (assetName.contains("/")) {
      temporary = new File(target.getParentFile(), target.getName() + ".installing");
    }
    try (InputStream input = context.getAssets().open(assetName);
         FileOutputStream output = new FileOutputStream(temporary)) {
      byte[] buffer = new byte[32 * 1024];
      int n;
      while ((n = input.read(buffer)) != -1) {
        output.write(buffer, 0, n);
      }
      // Flushes the data to storage before the rename makes it visible under the final name.
      output.getFD().sync();
    }
    try {
      Os.rename(temporary.getAbsolutePath(), target.getAbsolutePath());
    } catch (Exception e) {
      temporary.delete();
      throw new Exception("Unable to install " + assetName);
    }
  }

  /**
   * Returns 0 on any failure, which ensureGeoData treats as a reason to force a refresh.
   */
  private static long packageInstallTime(Context context) {
    try {
      return context.getPackageManager()
              .getPackageInfo(context.getPackageName(), 0).lastUpdateTime;
    } catch (Throwable ignored) {
      return 0;
    }
  }

  /**
   * Order matters here. First a profile with nodes is guaranteed, then the core is pointed at the
   * profile directory, and the saved mode is written into the override slot before loadConfig so
   * the config loads in that mode. Only then is initialized set and the saved selection
   * re-applied, because that needs the loaded groups. A non-empty loadConfig error throws with
   * initialized still false, and callers must reset the core.
   */
  public static synchronized void ensureInitialized(Context context) throws Exception {
    if (initialized) {
      return;
    }
    long startedAt = SystemClock.elapsedRealtime();

    ensureDefaultProfile(context);
    NativeCore.init(profileDir(context).getAbsolutePath(), "5.3.2-jgjs-mihomo-1.19.28",
            Build.VERSION.SDK_INT);
    writeTunnelModeOverrideLocked(context, getTunnelMode(context));
    String error = NativeCore.loadConfig(profileDir(context).getAbsolutePath());
    if (error != null && !error.isEmpty()) {
      throw new Exception(error);
    }
    initialized = true;

    // A selection that can no longer be applied does not fail initialization; the result is
    // ignored.
    restoreSelectedProxyLocked(context);

    Log.i(TAG, "Core ready in " + (SystemClock.elapsedRealtime() - startedAt) + "ms");
  }

  public static void ensureInitializedResilient(Context context) throws Exception {
    ensureInitializedResilient(context, CORE_INIT_ATTEMPTS);
  }

  /**
   * Every failed attempt resets the native core so the next one starts clean. The loop waits 400
   * ms after the first failure and 1200 ms after later ones, so with 3 attempts it sleeps at most
   * 1.6 s in total. An interrupt restores the thread's flag and aborts at once.
   */
  private static void ensureInitializedResilient(Context context, int attempts)
          throws Exception {
    Exception lastException = null;
    for (int attempt = 1; attempt <= attempts; attempt++) {
      try {
        ensureInitialized(context);
        return;
      } catch (Exception e) {
        lastException = e;
        Log.w(TAG, "Core initialization attempt " + attempt + " failed ("
                + e.getClass().getSimpleName() + ")");
        resetAfterFailedInitialization();
        if (attempt < attempts) {
          long delay = attempt == 1 ? 400 : 1200;
          try {
            Thread.sleep(delay);
          } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new Exception("Core initialization interrupted", interrupted);
          }
        }
      }
    }
    // lastException can only be null when attempts is below 1 and the loop never ran.
    throw lastException == null ? new Exception("Core initialization failed") : lastException;
  }

  /**
   * Installs fresh remote profile data and reloads the core only when changed.
   *
   * @return true when the running core accepted a new profile. False means
   *     the existing runtime state was deliberately left untouched.
   * @throws Exception when the profile is invalid or cannot be applied.
   */
  public static synchronized boolean installProfile(Context context, byte[] profile) throws Exception {
    // Profiles under 20 bytes are rejected, the same floor hasProxyNodes applies to files.
    if (profile == null || profile.length < 20) {
      throw new Exception("Downloaded profile is empty");
    }
    if (profile.length > MAX_PROFILE_BYTES) {
      throw new Exception("Downloaded profile is too large");
    }
    // The fingerprint patch and the upgrade both run before any comparison, so config.yaml is
    // compared with the final bytes that would be written.
    profile = ensureVlessRealityFingerprints(profile);
    profile = MihomoConfigUpgrader.upgrade(profile);
    if (!MihomoConfigUpgrader.hasProxyNodes(profile)) {
      throw new Exception("Downloaded profile has no usable nodes");
    }
    Log.i(TAG, "Applied embedded Mihomo rules " + MihomoConfigUpgrader.REVISION);
    ensureGeoData(context);

    File file = configFile(context);
    File lastGood = lastGoodProfileFile(context);
    // Unchanged profile: no reload. The last-good copy and the sync time are refreshed, and the
    // core is started only if it is not already running.
    if (sameContents(file, profile)) {
      if (!sameContents(lastGood, profile)) {
        writeAtomically(lastGood, profile);
        Log.i(TAG, "Last known good subscription saved");
      }
      context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
              .edit()
              .putLong(KEY_PROFILE_SYNCED_AT, System.currentTimeMillis())
              .apply();
      if (!initialized) {
        ensureInitializedResilient(context);
      }
      Log.i(TAG, "Profile unchanged; reload skipped");
      return false;
    }

    // Restore only a previous profile that has proxy nodes.
    byte[] previous = null;
    if (file.exists()) {
      byte[] current = readContents(file);
      if (MihomoConfigUpgrader.hasProxyNodes(current)) {
        previous = current;
      }
    }
    // Written before loading because the core reads its config from the profile directory, not
    // from memory.
    writeAtomically(file, profile);
    try {
      if (initialized) {
        // A running core is torn down first (HTTP and tunnel stopped, core reset), and this load
        // gets only 2 attempts instead of 3.
        resetAfterFailedInitialization();
      }
      ensureInitializedResilient(context, 2);
      // The last-good copy is replaced only after the core has accepted the new profile.
      writeAtomically(lastGood, profile);
      Log.i(TAG, "Last known good subscription saved");
      context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
              .edit()
              .putLong(KEY_PROFILE_SYNCED_AT, System.currentTimeMillis())
              .apply();
      Log.i(TAG, "Profile changed and loaded");
      return true;
    } catch (Exception loadFailure) {
      Log.e(TAG, "New profile failed to load; restoring previous profile ("
              + loadFailure.getClass().getSimpleName() + ")");
      resetAfterFailedInitialization();
      if (previous == null) {
        if (file.exists() && !file.delete()) {
          loadFailure.addSuppressed(new Exception("Unable to remove rejected profile"));
        }
      } else {
        writeAtomically(file, previous);
      }
      try {
        ensureInitializedResilient(context);
      } catch (Exception recoveryFailure) {
        loadFailure.addSuppressed(recoveryFailure);
      }
      throw loadFailure;
    }
  }

  /**
   * Adds a chrome client fingerprint to VLESS Reality proxies that lack one.
   */
  private static byte[] ensureVlessRealityFingerprints(byte[] profile) {
    // Scans lines under an unindented "proxies:" key and treats each "- " line plus its
    // deeper-indented lines as one item. An item gets "client-fingerprint: chrome" when it has
    // type vless and reality-opts but no client-fingerprint. With no change the original array is
    // returned as is. Otherwise lines are rejoined with CRLF if the text held any CRLF, else LF.
    String text = new String(profile, StandardCharsets.UTF_8);
    String newline = text.contains("\r\n") ? "\r\n" : "\n";
    // The -1 limit keeps trailing empty strings, so a final newline survives the rejoin.
    List<String> lines = new ArrayList<>(Arrays.asList(text.split("\\r?\\n", -1)));

    int changed = 0;
    boolean inProxies = false;
    for (int index = 0; index < lines.size(); index++) {
      String line = lines.get(index);
      String trimmed = line.trim();
      int indent = leadingSpaces(line);
      // Only an exact, unindented "proxies:" opens the section; "proxies: []" or a trailing
      // comment on that line does not.
      if (indent == 0 && "proxies:".equals(trimmed)) {
        inProxies = true;
        continue;
      }
      if (!inProxies) {
        continue;
      }
      // The proxies section ends at the first non-blank line in column 0 that is not an item, so
      // items written with the dash in column 0 are scanned too.
      if (!trimmed.isEmpty() && indent == 0 && !trimmed.startsWith("- ")) {
        inProxies = false;
        continue;
      }
      // A new item starts only at a line beginning with "- ". Its block runs until the next
      // non-blank line indented no deeper than the dash. Blank lines between its lines stay inside
      // the block; blank lines after its last line do not.
      if (!trimmed.startsWith("- ")) {
        continue;
      }

      // Example: for "  - name: a" (indent 2), lines at indent 4 belong to the block, and the next
      // "  - name: b" at indent 2 ends it.
      int endExclusive = index + 1;
      while (endExclusive < lines.size()) {
        String nextLine = lines.get(endExclusive);
        if (!nextLine.trim().isEmpty() && leadingSpaces(nextLine) <= indent) {
          break;
        }
        endExclusive++;
      }
      // Drops trailing blank lines, so an inserted key lands right after the item's last real
      // line.
      while (endExclusive > index + 1 && lines.get(endExclusive - 1).trim().isEmpty()) {
        endExclusive--;
      }
      // Joined with LF whatever the file's newline style; the block is only used for matching.
      StringBuilder block = new StringBuilder();
      for (int part = index; part < endExclusive; part++) {
        if (block.length() > 0) {
          block.append('\n');
        }
        block.append(lines.get(part));
      }
      String yaml = block.toString();
      if (!VLESS_TYPE_PATTERN.matcher(yaml).find()
              || !yaml.contains("reality-opts")
              || yaml.contains("client-fingerprint")) {
        // Jumps to the block's last line; the loop increment then moves to the line after the
        // item.
        index = endExclusive - 1;
        continue;
      }

      // A one-line flow mapping such as "- {name: a, type: vless, reality-opts: {...}}" gets ",
      // client-fingerprint: chrome" inserted before its last '}'. A flow mapping spread over
      // several lines takes the else branch.
      if (trimmed.startsWith("- {") && endExclusive == index + 1) {
        int close = line.lastIndexOf('}');
        if (close > 0) {
          lines.set(index, line.substring(0, close) + ", client-fingerprint: chrome"
                  + line.substring(close));
          changed++;
        }
        index = endExclusive - 1;
      } else {
        // The new key goes two columns past the dash, in line with keys written after "- "; a dash
        // at column 2 gives the key at column 4. Setting index to endExclusive steps over the
        // inserted line.
        lines.add(endExclusive, spaces(indent + 2) + "client-fingerprint: chrome");
        changed++;
        index = endExclusive;
      }
    }

    if (changed == 0) {
      return profile;
    }
    StringBuilder builder = new StringBuilder(text.length() + changed * 32);
    for (int i = 0; i < lines.size(); i++) {
      if (i > 0) {
        builder.append(newline);
      }
      builder.append(lines.get(i));
    }
    Log.i(TAG, "Added client fingerprint to " + changed + " VLESS Reality proxies");
    return builder.toString().getBytes(StandardCharsets.UTF_8);
  }

  /**
   * Counts spaces only; a tab ends the count and counts as content.
   */
  private static int leadingSpaces(String line) {
    int count = 0;
    while (count < line.length() && line.charAt(count) == ' ') {
      count++;
    }
    return count;
  }

  private static String spaces(int count) {
    StringBuilder output = new StringBuilder(count);
    for (int index = 0; index < count; index++) {
      output.append(' ');
    }
    return output.toString();
  }

  /** Returns whether this installation already has a cached subscription. */
  public static boolean hasUsableProfile(Context context) {
    // True if either config.yaml or the last-good copy has nodes.
    return hasProxyNodes(configFile(context)) || hasProxyNodes(lastGoodProfileFile(context));
  }

  /**
   * Returns the cached subscription node labels without depending on the
   * native core.
   */
  public static JSONArray cachedProxySummaries(Context context) {
    // Reads config.yaml when it has nodes, else the last-good copy. A parse failure is logged, and
    // any entries added before it are still returned.
    JSONArray output = new JSONArray();
    File source = hasProxyNodes(configFile(context)) ? configFile(context)
            : lastGoodProfileFile(context);
    if (!hasProxyNodes(source)) {
      return output;
    }
    try {
      for (String[] row : MihomoConfigUpgrader.proxySummaries(readContents(source))) {
        JSONObject proxy = new JSONObject();
        proxy.put("name", row[0]);
        proxy.put("type", row[1]);
        output.put(proxy);
      }
    } catch (Throwable e) {
      Log.w(TAG, "Unable to rebuild cached node list (" + e.getClass().getSimpleName() + ")");
    }
    return output;
  }

  private static boolean hasProxyNodes(File file) {
    // Missing files, files under 20 bytes and any read or parse error all count as having no
    // nodes.
    if (file == null || !file.isFile() || file.length() < 20) {
      return false;
    }
    try {
      return MihomoConfigUpgrader.hasProxyNodes(readContents(file));
    } catch (Throwable ignored) {
      return false;
    }
  }

  /**
   * Reads only the stored preference without checking the core; empty or removed choices fall back
   * to defaultProxy.
   */
  public static String getSelectedProxy(Context context, String defaultProxy) {
    SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    String value = prefs.getString(KEY_SELECTED_PROXY, defaultProxy);
    return value == null || value.isEmpty() || isRemovedProxyChoice(value)
            ? defaultProxy : value;
  }

  /**
   * Removed choices are refused before the core is started. The preference is saved only when the
   * core confirmed the selection in at least one selector group.
   */
  public static synchronized boolean selectProxy(Context context, String proxyName) throws Exception {
    if (isRemovedProxyChoice(proxyName)) {
      return false;
    }
    ensureInitializedResilient(context);
    boolean changed = applyProxySelectionLocked(proxyName);
    if (changed) {
      context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
              .edit()
              .putString(KEY_SELECTED_PROXY, proxyName)
              .apply();
    }
    return changed;
  }

  /** Attempts to restore a verified previous choice of any node or group. */
  public static synchronized boolean restoreSelectedProxy(Context context) throws Exception {
    ensureInitializedResilient(context);
    return restoreSelectedProxyLocked(context);
  }

  /**
   * Passes the arguments straight through; being synchronized keeps it from running during a reset
   * or reload.
   */
  public static synchronized int startTunnel(VpnService service, int tunFd, String tunPeer,
                                             String socksAddr, String udpgwAddr, String ipv6) {
    return NativeCore.startTun(service, tunFd, tunPeer, socksAddr, udpgwAddr, ipv6);
  }

  public static synchronized void stopTunnel() {
    NativeCore.stopTun();
  }

  /**
   * Returns the selected proxy's native delay. -1 means unavailable and -2
   * means timeout/unreachable. All positive values are real measurements.
   */
  public static synchronized int getSelectedProxyDelay(Context context) throws Exception {
    // Searches fixed group names first, then the core's own groups, without duplicates. The first
    // non-group entry whose display name matches the stored selection with a positive delay wins.
    // A delay of 65535 or more returns -2. No stored selection, or no match with a usable delay,
    // returns -1.
    ensureInitializedResilient(context);
    String selected = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_SELECTED_PROXY, "");
    if (selected == null || selected.isEmpty()) {
      return -1;
    }
    Set<String> groupNames = new LinkedHashSet<>();
    groupNames.add("极光加速");
    groupNames.add("極光加速");
    groupNames.add("WWW加速");
    groupNames.add("SELECT");
    groupNames.add("GLOBAL");
    try {
      String groupsJson = NativeCore.queryGroupNames(false);
      JSONArray dynamicGroups = groupsJson == null
              ? null : new JSONArray(groupsJson);
      if (dynamicGroups != null) {
        for (int index = 0; index < dynamicGroups.length(); index++) {
          String name = dynamicGroups.optString(index, "");
          if (!name.isEmpty()) {
            groupNames.add(name);
          }
        }
      }
    } catch (Throwable e) {
      Log.w(TAG, "Unable to enumerate delay groups (" + e.getClass().getSimpleName() + ")");
    }

    for (String groupName : groupNames) {
      JSONObject group = queryGroupLocked(groupName);
      if (group == null) {
        continue;
      }
      JSONArray proxies = group.optJSONArray("proxies");
      if (proxies == null) {
        continue;
      }
      for (int index = 0; index < proxies.length(); index++) {
        JSONObject proxy = proxies.optJSONObject(index);
        if (proxy == null || proxy.optBoolean("isGroup", false)) {
          continue;
        }
        if (sameDisplayProxyName(proxy.optString("name", ""), selected)) {
          // A matching entry with delay 0 or less does not end the search; later entries and
          // groups are still checked.
          int delay = proxy.optInt("delay", 0);
          if (delay >= 65535) {
            return -2;
          }
          if (delay > 0) {
            return delay;
          }
        }
      }
    }
    return -1;
  }

  public static void clearSelectedProxy(Context context) {
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_SELECTED_PROXY)
            .apply();
  }

  /**
   * Any stored value other than "global", including a missing one, is treated as "rule".
   */
  public static String getTunnelMode(Context context) {
    String value = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_TUNNEL_MODE, "rule");
    return "global".equals(value) ? "global" : "rule";
  }

  /**
   * Snapshots the override slot, writes the new mode and reloads the config. It then checks that
   * the core reports that mode before saving it and re-applying the selection. On any failure the
   * old override is written back, or "{}" when it was empty, and the config reloaded, with that
   * reload's error ignored. The original exception is then rethrown.
   */
  public static synchronized void setTunnelMode(Context context, String mode) throws Exception {
    if (!"rule".equals(mode) && !"global".equals(mode)) {
      throw new IllegalArgumentException("Unsupported tunnel mode");
    }
    ensureInitializedResilient(context);
    String previous = NativeCore.readOverride(SESSION_OVERRIDE_SLOT);
    try {
      writeTunnelModeOverrideLocked(context, mode);
      String error = NativeCore.loadConfig(profileDir(context).getAbsolutePath());
      if (error != null && !error.isEmpty()) {
        throw new Exception(error);
      }
      String stateJson = NativeCore.queryTunnelState();
      JSONObject state = stateJson == null
              ? null : new JSONObject(stateJson);
      if (state == null || !mode.equals(state.optString("mode"))) {
        throw new Exception("Tunnel mode was not applied");
      }
      context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
              .edit()
              .putString(KEY_TUNNEL_MODE, mode)
              .apply();
      restoreSelectedProxyLocked(context);
      Log.i(TAG, "Tunnel mode switched to " + mode);
    } catch (Exception e) {
      NativeCore.writeOverride(SESSION_OVERRIDE_SLOT,
              previous == null || previous.isEmpty() ? "{}" : previous);
      NativeCore.loadConfig(profileDir(context).getAbsolutePath());
      restoreSelectedProxyLocked(context);
      throw e;
    }
  }

  /**
   * Merges mode into the existing override JSON so other keys are kept; an unparseable override is
   * replaced by an object holding only mode.
   */
  private static void writeTunnelModeOverrideLocked(Context context, String mode)
          throws Exception {
    String raw = NativeCore.readOverride(SESSION_OVERRIDE_SLOT);
    JSONObject object;
    try {
      object = raw == null || raw.isEmpty() ? new JSONObject() : new JSONObject(raw);
    } catch (Throwable ignored) {
      object = new JSONObject();
    }
    object.put("mode", mode);
    NativeCore.writeOverride(SESSION_OVERRIDE_SLOT, object.toString());
  }

  /**
   * A stored removed choice is deleted from preferences rather than applied; an empty selection
   * returns false without touching the core.
   */
  private static boolean restoreSelectedProxyLocked(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    String selected = prefs.getString(KEY_SELECTED_PROXY, "");
    if (isRemovedProxyChoice(selected)) {
      clearSelectedProxy(context);
      Log.i(TAG, "Removed legacy automatic proxy choice");
      return false;
    }
    if (selected.isEmpty()) {
      return false;
    }
    boolean restored = applyProxySelectionLocked(selected);
    Log.i(TAG, "Preferred proxy " + (restored ? "restored" : "unavailable"));
    return restored;
  }

  private static boolean isRemovedProxyChoice(String name) {
    // Exactly these two names count as removed choices.
    return "自动选择".equals(name) || "故障转移".equals(name);
  }

  private static boolean applyProxySelectionLocked(String selected) {
    // GLOBAL is checked first, then the core's own groups. Candidates are tried in order: the
    // exact stored name, each tagged variant, then real node names whose display name matches. The
    // first candidate confirmed in at least one selector group ends the search, and it is applied
    // to every selector group that lists it.
    Set<String> groupNames = new LinkedHashSet<>();
    groupNames.add("GLOBAL");
    try {
      String groupsJson = NativeCore.queryGroupNames(false);
      JSONArray dynamicGroups = groupsJson == null
              ? null : new JSONArray(groupsJson);
      if (dynamicGroups != null) {
        for (int index = 0; index < dynamicGroups.length(); index++) {
          String name = dynamicGroups.optString(index, "");
          if (!name.isEmpty()) {
            groupNames.add(name);
          }
        }
      }
    } catch (Throwable e) {
      Log.w(TAG, "Unable to enumerate selector groups (" + e.getClass().getSimpleName() + ")");
    }

    Set<String> candidates = new LinkedHashSet<>();
    candidates.add(selected);
    for (String prefix : LEGACY_PROXY_PREFIXES) {
      candidates.add(prefix + selected);
    }

    // Group data is captured once before any patch and reused for every candidate.
    Map<String, JSONObject> groups = new LinkedHashMap<>();
    for (String groupName : groupNames) {
      JSONObject group = queryGroupLocked(groupName);
      if (group == null) {
        continue;
      }
      groups.put(groupName, group);
      JSONArray proxies = group.optJSONArray("proxies");
      if (proxies == null) {
        continue;
      }
      for (int index = 0; index < proxies.length(); index++) {
        JSONObject proxy = proxies.optJSONObject(index);
        if (proxy == null || proxy.optBoolean("isGroup", false)) {
          continue;
        }
        String proxyName = proxy.optString("name", "");
        if (sameDisplayProxyName(proxyName, selected)) {
          candidates.add(proxyName);
        }
      }
    }

    for (String candidate : candidates) {
      boolean appliedAnywhere = false;
      for (Map.Entry<String, JSONObject> entry : groups.entrySet()) {
        String groupName = entry.getKey();
        if (!isSelectorGroup(entry.getValue()) || !groupContainsProxy(entry.getValue(), candidate)) {
          continue;
        }
        try {
          NativeCore.patchSelector(groupName, candidate);
          JSONObject selectedGroup = queryGroupLocked(groupName);
          // A patch counts only when re-querying the group shows "now" equal to the candidate.
          if (selectedGroup != null && candidate.equals(selectedGroup.optString("now", ""))) {
            appliedAnywhere = true;
          } else {
            Log.w(TAG, "Selector did not confirm requested proxy");
          }
        } catch (Throwable e) {
          Log.w(TAG, "Unable to update selector " + groupName + " ("
                  + e.getClass().getSimpleName() + ")");
        }
      }
      if (appliedAnywhere) {
        Log.i(TAG, "Proxy selection verified in dynamic selector groups");
        return true;
      }
    }
    return false;
  }

  private static boolean isSelectorGroup(JSONObject group) {
    return "selector".equalsIgnoreCase(group.optString("type", ""));
  }

  private static JSONObject queryGroupLocked(String name) {
    try {
      // "Default" is passed as given; an empty reply or any error yields null.
      String json = NativeCore.queryGroup(name, "Default");
      return json == null || json.isEmpty() ? null : new JSONObject(json);
    } catch (Throwable e) {
      Log.w(TAG, "Unable to inspect selector " + name + " ("
              + e.getClass().getSimpleName() + ")");
      return null;
    }
  }

  /**
   * Exact name match against every entry, group entries included.
   */
  private static boolean groupContainsProxy(JSONObject group, String proxyName) {
    JSONArray proxies = group.optJSONArray("proxies");
    if (proxies == null) {
      return false;
    }
    for (int index = 0; index < proxies.length(); index++) {
      JSONObject proxy = proxies.optJSONObject(index);
      if (proxy != null && proxyName.equals(proxy.optString("name", ""))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Strips leading bracket tags whose ']' is at most 24 characters in, then compares ignoring
   * case. Example: "[ss][Hy2] Tokyo" becomes "Tokyo" and matches "tokyo". A '[' without a ']'
   * within that range stops the stripping.
   */
  private static boolean sameDisplayProxyName(String name, String selected) {
    if (name.equals(selected)) {
      return true;
    }
    String displayName = name.trim();
    while (displayName.startsWith("[")) {
      int end = displayName.indexOf(']');
      if (end < 1 || end > 24) {
        break;
      }
      displayName = displayName.substring(end + 1).trim();
    }
    return displayName.equals(selected.trim()) || displayName.equalsIgnoreCase(selected.trim());
  }

  /**
   * Finds the selected subscription node and returns its server:port endpoint.
   */
  public static String findProxyEndpoint(Context context, String selectedName) {
    if (selectedName == null || selectedName.isEmpty()) {
      return null;
    }
    try {
      String[] lines = new String(readContents(configFile(context)),
              StandardCharsets.UTF_8).split("\\r?\\n");
      Pattern server = Pattern.compile("(?:^|[,\\s{])server\\s*:\\s*[\\\"']?([^,\\\"'\\s}]+)");
      Pattern port = Pattern.compile("(?:^|[,\\s{])port\\s*:\\s*[\\\"']?(\\d+)");
      for (int index = 0; index < lines.length; index++) {
        String line = lines[index];
        if (!line.contains("name:") || !line.contains(selectedName)) {
          continue;
        }
        StringBuilder proxy = new StringBuilder(line);
        for (int next = index + 1; next < lines.length && next <= index + 12; next++) {
          String value = lines[next];
          if (value.trim().startsWith("- name:")) {
            break;
          }
          proxy.append('\n').append(value);
        }
        Matcher serverMatcher = server.matcher(proxy);
        Matcher portMatcher = port.matcher(proxy);
        if (serverMatcher.find() && portMatcher.find()) {
          return serverMatcher.group(1) + ":" + portMatcher.group(1);
        }
      }
    } catch (Throwable e) {
      Log.w(TAG, "Unable to inspect proxy endpoint (" + e.getClass().getSimpleName() + ")");
    }
    return null;
  }

  /** Returns true when the last successful config sync is within the limit. */
  public static boolean isProfileFresh(Context context, long maxAgeMillis) {
    // Also false when the profile was never synced (stored 0) or the clock is behind the stored
    // time, giving a negative age.
    if (!hasUsableProfile(context)) {
      return false;
    }
    long syncedAt = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getLong(KEY_PROFILE_SYNCED_AT, 0);
    long age = System.currentTimeMillis() - syncedAt;
    return syncedAt > 0 && age >= 0 && age <= maxAgeMillis;
  }

  /**
   * Unlike the failure reset, a NativeCore.reset error propagates here, and ensureInitialized runs
   * once with no retry.
   */
  public static synchronized void reload(Context context) throws Exception {
    reloadLocked(context);
  }

  private static void reloadLocked(Context context) throws Exception {
    try {
      NativeCore.stopHttp();
    } catch (Throwable ignored) {
    }
    try {
      stopTunnel();
    } catch (Throwable ignored) {
    }
    initialized = false;
    NativeCore.reset();
    ensureInitialized(context);
  }

  /**
   * Best-effort teardown: each step swallows its own error so the later steps still run. It is
   * reentrant when called from other synchronized methods of this class.
   */
  private static synchronized void resetAfterFailedInitialization() {
    try {
      NativeCore.stopHttp();
    } catch (Throwable ignored) {
    }
    try {
      stopTunnel();
    } catch (Throwable ignored) {
    }
    initialized = false;
    try {
      NativeCore.reset();
    } catch (Throwable ignored) {
    }
  }

  /**
   * A length mismatch or a missing file returns false without reading; otherwise bytes are
   * compared in 32 KiB chunks.
   */
  private static boolean sameContents(File file, byte[] expected) throws Exception {
    if (!file.exists() || file.length() != expected.length) {
      return false;
    }
    FileInputStream input = new FileInputStream(file);
    try {
      byte[] buffer = new byte[32 * 1024];
      int offset = 0;
      int read;
      while ((read = input.read(buffer)) != -1) {
        for (int index = 0; index < read; index++) {
          if (buffer[index] != expected[offset + index]) {
            return false;
          }
        }
        offset += read;
      }
      return offset == expected.length;
    } finally {
      input.close();
    }
  }

  /**
   * Allocates the full file length up front, hence the size cap, and throws if fewer bytes arrive
   * than the length promised.
   */
  private static byte[] readContents(File file) throws Exception {
    if (file.length() < 0 || file.length() > MAX_PROFILE_BYTES) {
      throw new Exception("Configuration file is too large");
    }
    FileInputStream input = new FileInputStream(file);
    try {
      byte[] output = new byte[(int) file.length()];
      int offset = 0;
      while (offset < output.length) {
        int read = input.read(output, offset, output.length - offset);
        if (read < 0) {
          break;
        }
        offset += read;
      }
      if (offset != output.length) {
        throw new Exception("Unable to back up config.yaml");
      }
      return output;
    } finally {
      input.close();
    }
  }

  /**
   * Writes and fsyncs a sibling ".installing" file, then renames it over the target, so readers
   * see either the old or the new file. The temporary file is deleted if the rename fails.
   */
  private static void writeAtomically(File file, byte[] bytes) throws Exception {
    File parent = file.getParentFile();
    if (!parent.exists() && !parent.mkdirs()) {
      throw new Exception("Unable to create configuration directory");
    }
    File temporary = new File(parent, file.getName() + ".installing");
    FileOutputStream output = new FileOutputStream(temporary);
    try {
      output.write(bytes);
      output.getFD().sync();
    } finally {
      output.close();
    }
    try {
      Os.rename(temporary.getAbsolutePath(), file.getAbsolutePath());
    } catch (Exception e) {
      temporary.delete();
      throw new Exception("Unable to install " + file.getName(), e);
    }
  }

  public static synchronized boolean isInitialized() {
    return initialized;
  }

  /**
   * Hot-reloads mihomo rule providers and rule geodata, avoiding a full core
   * reset (which would tear down the active tunnel). When the core is not
   * running, the update is picked up at the next start.
   */
  public static synchronized void hotReloadRuleData(Context context) throws Exception {
    if (!initialized) {
      Log.i(TAG, "Rule data update staged for next core start");
      return;
    }
    // Reloads in place with the current override slot, so the saved tunnel mode still applies; the
    // selection is then re-applied.
    String error = NativeCore.loadConfig(profileDir(context).getAbsolutePath());
    if (error != null && !error.isEmpty()) {
      throw new Exception(error);
    }
    restoreSelectedProxyLocked(context);
    Log.i(TAG, "Rule data hot reload completed");
  }

  /**
   * Only clears the flag without resetting the core, so the next ensureInitialized will call
   * NativeCore.init and loadConfig again.
   */
  public static synchronized void markStopped() {
    initialized = false;
  }
}
