/*
 * Turns proxy subscription text and panel-rendered profiles into complete proxy-client YAML
 * profiles, working line by line on the text rather than through a YAML parser. Each entry point
 * first normalizes the bytes with normalize and removes repeated proxy entries with
 * deduplicateProxyEntries. upgrade strips the subscription's runtime sections, puts a fixed
 * runtime header in front, and puts fixed rule-providers and rules sections after, all routed to a
 * policy group picked from the subscription. acceptPanelManagedProfile instead checks that a
 * rendered profile is complete and rewrites only its remote data settings to local ones.
 * proxySummaries reads the proxies section to list real nodes by name and type.
 */
package com.sytavio;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Builds Mihomo configuration profiles from subscription and panel content. */
public final class MihomoConfigUpgrader {
    /**
     * Written into the second comment line of the header that upgrade generates.
     */
    public static final String REVISION = "2026.07-v4-duplicate-proxy-guard";
    /**
     * Holds the same sixteen asset names, in the same order, as the second column of
     * RULE_PROVIDERS.
     */
    public static final String[] RULESET_ASSETS = {
            "private", "cn", "category-ads-all", "category-ai-!cn", "openai", "anthropic",
            "google-gemini", "xai", "perplexity", "cursor", "github-copilot", "deepseek",
            "google", "apple", "microsoft", "github",
    };
    /**
     * Each pair is {provider id, asset base name}. The id is the name the RULE-SET rules in
     * appendRules refer to, and the asset names the local file, so {"claude", "anthropic"} becomes
     * provider claude reading ./ruleset/anthropic.mrs.
     */
    private static final String[][] RULE_PROVIDERS = {
            {"private", "private"}, {"cn", "cn"}, {"ads", "category-ads-all"},
            {"ai-global", "category-ai-!cn"}, {"openai", "openai"}, {"claude", "anthropic"},
            {"gemini", "google-gemini"}, {"grok", "xai"}, {"perplexity", "perplexity"},
            {"cursor", "cursor"}, {"copilot", "github-copilot"}, {"deepseek", "deepseek"},
            {"google", "google"}, {"apple", "apple"}, {"microsoft", "microsoft"},
            {"github", "github"},
    };
    /**
     * Top-level sections that preserveSubscriptionContent removes from a subscription. The
     * generated header, rule-providers and rules take their place, and keys the header never
     * writes, such as port or secret, end up absent. proxies, proxy-groups and proxy-providers are
     * not in the set, so they pass through.
     */
    private static final Set<String> REPLACED_TOP_LEVEL_KEYS = new HashSet<>(Arrays.asList(
            "port", "socks-port", "redir-port", "tproxy-port", "mixed-port", "allow-lan",
            "bind-address", "authentication", "skip-auth-prefixes", "lan-allowed-ips",
            "lan-disallowed-ips", "mode", "log-level", "ipv6", "external-controller",
            "external-controller-tls", "external-controller-unix", "external-ui",
            "external-ui-name", "external-ui-url", "secret", "unified-delay",
            "tcp-concurrent", "interface-name", "routing-mark", "keep-alive-idle",
            "keep-alive-interval", "disable-keep-alive", "find-process-mode",
            "global-client-fingerprint", "global-ua", "etag-support", "profile",
            "geodata-mode", "geodata-loader", "geo-auto-update", "geo-update-interval",
            "geox-url", "sniffer", "tun", "dns", "rule-providers", "rules", "ntp"));
    /**
     * Matches a comma-led ws-path field inside a flow mapping, with a single-quoted, double-quoted
     * or bare value. A bare value stops at the next comma or closing brace, so in "{..., ws-path:
     * /x, ws-opts: {...}}" only ", ws-path: /x" is removed.
     */
    private static final Pattern INLINE_WS_PATH = Pattern.compile(
            ",\\s*ws-path\\s*:\\s*(?:'[^']*'|\"[^\"]*\"|[^,}]+)", Pattern.CASE_INSENSITIVE);
    /**
     * The name key must follow the line start, a comma, a brace or whitespace, so a key such as
     * hostname does not match. Groups 1 and 2 hold quoted values and group 3 holds a bare value. A
     * bare value runs to the next comma or brace and may carry a trailing " # comment", which
     * callers cut off.
     */
    private static final Pattern GROUP_NAME = Pattern.compile(
            "(?:^|[,{\\s])name\\s*:\\s*(?:'([^']+)'|\"([^\"]+)\"|([^,}]+))",
            Pattern.CASE_INSENSITIVE);
    /**
     * A dash may also come before the key, so "- type: ss" on an entry's first line matches. A
     * bare value stops at whitespace or '#', so a trailing comment never becomes part of the type.
     */
    private static final Pattern PROXY_TYPE = Pattern.compile(
            "(?:^|[,{\\s-])type\\s*:\\s*(?:'([^']+)'|\"([^\"]+)\"|([^,}\\s#]+))",
            Pattern.CASE_INSENSITIVE);

    private MihomoConfigUpgrader() {
    }

    /** Returns true when the profile contains every section expected from the panel's Mihomo template. */
    public static boolean isPanelManagedProfile(byte[] input) {
        // Null or empty input gives false before anything is decoded.
        if (input == null || input.length == 0) return false;
        String profile = normalize(input);
        // All five sections must be present as column-0 keys, and each literal marker must appear
        // somewhere in the text. The && chain stops at the first check that fails.
        return containsTopLevelKey(profile, "tun")
                && containsTopLevelKey(profile, "sniffer")
                && containsTopLevelKey(profile, "dns")
                && containsTopLevelKey(profile, "rule-providers")
                && containsTopLevelKey(profile, "rules")
                && profile.contains("fake-ip-range6: fdfe:dcba:9876::1/64")
                && profile.contains("GeoLite2-ASN.mmdb")
                && profile.contains("ai-global:")
                && profile.contains("ai-extra:")
                && profile.contains("openai:")
                && profile.contains("github-copilot.mrs");
    }

    /** Validates a rendered panel profile and localizes only external provider/data URLs. */
    public static byte[] acceptPanelManagedProfile(byte[] input) {
        // Duplicates are removed before validation, so the checks and the output both see the
        // deduplicated text. There is no separate empty check here: empty input fails the panel
        // check just below.
        String profile = deduplicateProxyEntries(normalize(input));
        // The text is encoded again only because isPanelManagedProfile takes bytes. Normalizing it
        // a second time there changes nothing, because line endings and the BOM are already
        // handled.
        if (!isPanelManagedProfile(profile.getBytes(StandardCharsets.UTF_8))) {
            throw new IllegalArgumentException("Xboard Mihomo profile is incomplete");
        }
        // A profile must have proxy-groups and at least one of proxies or proxy-providers.
        if (!containsTopLevelKey(profile, "proxy-groups")
                || (!containsTopLevelKey(profile, "proxies") && !containsTopLevelKey(profile, "proxy-providers"))) {
            throw new IllegalArgumentException("Xboard Mihomo profile has no proxies or groups");
        }
        // A placeholder that is still present means the template variables were never substituted.
        if (profile.contains("$app_name")) {
            throw new IllegalArgumentException("Xboard Mihomo template was not rendered");
        }
        // Trimming and adding one '\n' gives exactly one trailing newline, whatever the line
        // passes produced.
        return (localizeExternalData(profile).trim() + '\n').getBytes(StandardCharsets.UTF_8);
    }

    /** Prepends the runtime baseline, replacing runtime sections while keeping the subscription's own content. */
    public static byte[] upgrade(byte[] input) {
        // Unlike proxySummaries, empty input here is an error rather than an empty result.
        if (input == null || input.length == 0) throw new IllegalArgumentException("Subscription is empty");
        // The deduplicated length is also used below to size the output buffer.
        String deduplicated = deduplicateProxyEntries(normalize(input));
        String profile = preserveSubscriptionContent(deduplicated);
        // This check runs after the replaced sections are stripped. A subscription whose proxy
        // content sat only under replaced keys is rejected here.
        if (!containsTopLevelKey(profile, "proxy-groups")
                || (!containsTopLevelKey(profile, "proxies") && !containsTopLevelKey(profile, "proxy-providers"))) {
            throw new IllegalArgumentException("Subscription has no proxies or proxy groups");
        }
        // This throws when the proxy-groups section yields no group name, so nothing is built for
        // such input.
        String policyGroup = resolvePolicyGroup(profile);
        // The extra 12,000 characters give room for the fixed header, providers and rules, so the
        // buffer rarely needs to grow.
        StringBuilder out = new StringBuilder(deduplicated.length() + 12_000);
        // The order matters: header, then the subscription body, then rule-providers and rules.
        // The subscription's own copies of these keys were removed, so each section appears once.
        appendRuntimeHeader(out);
        out.append('\n').append(profile.trim()).append("\n\n");
        appendRuleProviders(out, policyGroup);
        appendRules(out, policyGroup);
        return out.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Returns {name, TYPE} pairs for entries under the proxies key, keeping the first entry for
     * each name. For example "- {name: HK, type: ss}" followed by another entry named HK gives one
     * pair {"HK", "SS"}. Entries of type direct, reject and the like, and entries with no name,
     * are left out.
     */
    public static List<String[]> proxySummaries(byte[] input) {
        List<String[]> summaries = new ArrayList<>();
        if (input == null || input.length == 0) return summaries;
        // The limit of -1 keeps trailing empty strings, so line positions match the text.
        String[] lines = normalize(input).split("\\n", -1);
        Set<String> seen = new HashSet<>();
        boolean inProxies = false;
        for (int index = 0; index < lines.length; index++) {
            String key = topLevelKey(lines[index]);
            // Any top-level key switches the state. Indented lines, column-0 comments and column-0
            // dashes return null and leave it as it was.
            if (key != null) inProxies = "proxies".equals(key);
            if (!inProxies || !isYamlListItem(lines[index])) continue;
            // The entry runs over the following lines until a column-0 line or a dash line at the
            // same indent. Blank lines are taken into the entry.
            int itemIndent = leadingSpaces(lines[index]);
            int end = index + 1;
            while (end < lines.length) {
                String line = lines[end];
                if (line.trim().isEmpty()) {
                    end++;
                    continue;
                }
                // A top-level line or a sibling list item ends the current proxy entry.
                int indent = leadingSpaces(line);
                if (indent == 0 || indent == itemIndent && isYamlListItem(line)) break;
                end++;
            }
            String name = proxyItemName(lines, index, end);
            String type = proxyItemValue(PROXY_TYPE, lines, index, end);
            // seen.add only runs when the first two checks pass, so a nameless or non-node entry
            // does not reserve a name.
            if (name != null && isRealNodeType(type) && seen.add(name)) {
                summaries.add(new String[]{name, type.toUpperCase()});
            }
            // Setting index to end - 1 lets the loop's increment resume at the line that ended the
            // entry, so that line is examined too.
            index = end - 1;
        }
        return summaries;
    }

    public static boolean hasProxyNodes(byte[] input) {
        // This builds the full summary list only to test whether it is empty.
        return !proxySummaries(input).isEmpty();
    }

    /**
     * Turns CRLF and lone CR into LF and drops one leading BOM. Invalid UTF-8 sequences become
     * replacement characters when decoded.
     */
    private static String normalize(byte[] input) {
        String text = new String(input, StandardCharsets.UTF_8).replace("\r\n", "\n").replace('\r', '\n');
        return text.startsWith("\uFEFF") ? text.substring(1) : text;
    }

    /**
     * Removes proxy entries whose name repeats an earlier entry, keeping the first occurrence.
     */
    private static String deduplicateProxyEntries(String profile) {
        // Lines are copied verbatim and each one gets a '\n', so "a\nb" becomes "a\nb\n" and "a\n"
        // becomes "a\n\n". Callers trim later.
        String[] lines = profile.split("\\n", -1);
        StringBuilder out = new StringBuilder(profile.length());
        Set<String> seen = new HashSet<>();
        boolean inProxies = false;
        int index = 0;
        while (index < lines.length) {
            String line = lines[index];
            String key = topLevelKey(line);
            if (key != null) inProxies = "proxies".equals(key);
            if (!inProxies || !isYamlListItem(line)) {
                out.append(line).append('\n');
                index++;
                continue;
            }

            int itemIndent = leadingSpaces(line);
            int itemEnd = index + 1;
            while (itemEnd < lines.length) {
                String next = lines[itemEnd];
                if (next.trim().isEmpty()) {
                    itemEnd++;
                    continue;
                }
                int nextIndent = leadingSpaces(next);
                // Same boundary rule as in proxySummaries. The two must agree for the summaries to
                // match what survives deduplication.
                if (nextIndent == 0 || (nextIndent == itemIndent && isYamlListItem(next))) break;
                itemEnd++;
            }

            String name = proxyItemName(lines, index, itemEnd);
            // An entry with no name is never treated as a duplicate, so it is always kept.
            boolean duplicate = name != null && !seen.add(name);
            if (!duplicate) {
                // A dropped entry takes its trailing blank lines with it, because the scan above
                // included them.
                for (int copy = index; copy < itemEnd; copy++) out.append(lines[copy]).append('\n');
            }
            index = itemEnd;
        }
        return out.toString();
    }

    /**
     * Dashes at any indent count as entries, column 0 included.
     */
    private static boolean isYamlListItem(String line) {
        if (line == null) return false;
        String trimmed = line.trim();
        // "-foo" is not an item; only a bare dash or a dash followed by a space is.
        return "-".equals(trimmed) || trimmed.startsWith("- ");
    }

    private static String proxyItemName(String[] lines, int start, int end) {
        return proxyItemValue(GROUP_NAME, lines, start, end);
    }

    /**
     * Returns the first match within lines [start, end), trimmed and, when unquoted, with a
     * trailing " #" comment cut off, so "HK 01 # fast" gives "HK 01". An empty value or no match
     * gives null.
     */
    private static String proxyItemValue(Pattern pattern, String[] lines, int start, int end) {
        // Only the first line in the range that matches is used. A later line is never tried, even
        // if that first value comes out empty and null is returned.
        for (int index = start; index < end; index++) {
            Matcher named = pattern.matcher(lines[index]);
            if (!named.find()) continue;
            String name = named.group(1) != null ? named.group(1)
                    : named.group(named.group(2) != null ? 2 : 3);
            if (name == null) return null;
            String value = name.trim();
            // A comment is cut only from a bare value, so a quoted value such as 'A # B' stays
            // whole.
            int comment = named.group(3) != null ? value.indexOf(" #") : -1;
            if (comment >= 0) value = value.substring(0, comment).trim();
            return value.isEmpty() ? null : value;
        }
        return null;
    }

    private static boolean isRealNodeType(String type) {
        // A null or blank type means not a node.
        if (type == null || type.trim().isEmpty()) return false;
        String value = type.trim().toLowerCase();
        // The comparison ignores case, so "DIRECT" is excluded just like "direct".
        return !"direct".equals(value) && !"reject".equals(value) && !"reject-drop".equals(value)
                && !"pass".equals(value) && !"compatible".equals(value);
    }

    private static String preserveSubscriptionContent(String profile) {
        String[] lines = profile.split("\\n", -1);
        List<String> out = new ArrayList<>();
        boolean skippingReplacedSection = false;
        boolean inProxies = false;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            String key = topLevelKey(line);
            // The key line itself is dropped, and the proxies state is cleared because a new
            // section has begun.
            if (key != null && REPLACED_TOP_LEVEL_KEYS.contains(key)) {
                skippingReplacedSection = true;
                inProxies = false;
                continue;
            }
            if (skippingReplacedSection) {
                // A skipped section runs until the next non-blank line at column 0 that is not one
                // of its list items; a column-0 comment also ends it. Blank lines inside or right
                // after it are dropped with it.
                if (!line.trim().isEmpty() && leadingSpaces(line) == 0 && !isYamlListItem(line)) {
                    // The line that ends skipping then falls through and is handled like any other
                    // line. A line whose key is itself replaced never gets here, because the check
                    // above catches it first.
                    skippingReplacedSection = false;
                } else {
                    continue;
                }
            }
            // The proxies state is updated only for lines that are kept, after the skip logic.
            if (key != null) inProxies = "proxies".equals(key);

            // Remove an inline ws-path field from proxy lines that also carry ws-opts.
            if (inProxies && line.contains("ws-path:") && line.contains("ws-opts:")) {
                // Example: "- {name: a, ws-path: /p, ws-opts: {path: /p}}" becomes "- {name: a,
                // ws-opts: {path: /p}}".
                line = INLINE_WS_PATH.matcher(line).replaceAll("");
            }
            out.add(line);
        }

        StringBuilder builder = new StringBuilder(profile.length());
        // Trailing spaces and tabs are removed from every kept line, and each line gets a '\n',
        // which again adds one newline at the end.
        for (String line : out) {
            while (line.endsWith(" ") || line.endsWith("\t")) line = line.substring(0, line.length() - 1);
            builder.append(line).append('\n');
        }
        return builder.toString();
    }

    /**
     * The header is fixed text except for REVISION. It ends inside the dns section with no blank
     * line, so upgrade adds '\n' before the subscription body. Its dns fake-ip-range6 line has the
     * exact text that isPanelManagedProfile looks for.
     */
    private static void appendRuntimeHeader(StringBuilder out) {
        out.append("# 极光加速 · Mihomo 2026 完整配置\n")
                .append("# 自动生成版本: ").append(REVISION).append('\n')
                .append("mixed-port: 7890\n")
                .append("allow-lan: false\n")
                .append("bind-address: 127.0.0.1\n")
                .append("mode: rule\n")
                .append("log-level: info\n")
                .append("ipv6: true\n")
                .append("unified-delay: true\n")
                .append("tcp-concurrent: true\n")
                .append("keep-alive-idle: 600\n")
                .append("keep-alive-interval: 15\n")
                .append("global-ua: clash.meta\n")
                .append("external-controller: 127.0.0.1:9090\n")
                .append("profile:\n")
                .append("  store-selected: true\n")
                .append("  store-fake-ip: true\n\n")
                .append("geodata-mode: true\n")
                .append("geodata-loader: memconservative\n")
                .append("geo-auto-update: false\n\n")
                .append("tun:\n")
                .append("  enable: true\n")
                .append("  stack: mixed\n")
                .append("  auto-route: true\n")
                .append("  auto-detect-interface: true\n")
                .append("  strict-route: true\n")
                .append("  mtu: 9000\n")
                .append("  dns-hijack:\n")
                .append("    - any:53\n")
                .append("    - tcp://any:53\n")
                .append("  inet6-address:\n")
                .append("    - fdfe:dcba:9876::1/126\n")
                .append("  endpoint-independent-nat: false\n\n")
                .append("sniffer:\n")
                .append("  enable: true\n")
                .append("  force-dns-mapping: true\n")
                .append("  parse-pure-ip: true\n")
                .append("  override-destination: false\n")
                .append("  sniff:\n")
                .append("    HTTP:\n")
                .append("      ports: [80, 8080-8880]\n")
                .append("      override-destination: true\n")
                .append("    TLS:\n")
                .append("      ports: [443, 8443]\n")
                .append("    QUIC:\n")
                .append("      ports: [443, 8443]\n")
                .append("  skip-domain:\n")
                .append("    - \"Mijia Cloud\"\n")
                .append("    - \"+.push.apple.com\"\n\n")
                .append("dns:\n")
                .append("  enable: true\n")
                .append("  cache-algorithm: arc\n")
                .append("  prefer-h3: false\n")
                .append("  respect-rules: true\n")
                .append("  use-hosts: true\n")
                .append("  use-system-hosts: true\n")
                .append("  ipv6: true\n")
                .append("  enhanced-mode: fake-ip\n")
                .append("  fake-ip-range: 198.18.0.1/16\n")
                .append("  fake-ip-range6: fdfe:dcba:9876::1/64\n")
                .append("  fake-ip-filter-mode: rule\n")
                .append("  fake-ip-filter:\n")
                .append("    - RULE-SET,private,real-ip\n")
                .append("    - RULE-SET,cn,real-ip\n")
                .append("    - GEOSITE,private,real-ip\n")
                .append("    - GEOSITE,cn,real-ip\n")
                .append("    - GEOSITE,connectivity-check,real-ip\n")
                .append("    - DOMAIN,localhost,real-ip\n")
                .append("    - MATCH,fake-ip\n")
                .append("  default-nameserver:\n")
                .append("    - 223.5.5.5\n")
                .append("    - 119.29.29.29\n")
                .append("  nameserver:\n")
                .append("    - https://dns.alidns.com/dns-query\n")
                .append("    - https://doh.pub/dns-query\n")
                .append("    - tls://223.5.5.5:853\n")
                .append("  fallback:\n")
                .append("    - https://1.1.1.1/dns-query\n")
                .append("    - https://dns.google/dns-query\n")
                .append("    - tls://8.8.8.8:853\n")
                .append("  fallback-lazy-query: true\n")
                .append("  proxy-server-nameserver:\n")
                .append("    - https://dns.alidns.com/dns-query\n")
                .append("    - https://doh.pub/dns-query\n")
                .append("  direct-nameserver:\n")
                .append("    - https://dns.alidns.com/dns-query\n")
                .append("    - tls://223.5.5.5:853\n")
                .append("  direct-nameserver-follow-policy: true\n")
                .append("  nameserver-policy:\n")
                .append("    \"geosite:cn,private,apple-cn,microsoft@cn\":\n")
                .append("      - https://dns.alidns.com/dns-query\n")
                .append("      - https://doh.pub/dns-query\n")
                .append("    \"rule-set:cn\":\n")
                .append("      - https://dns.alidns.com/dns-query\n")
                .append("      - https://doh.pub/dns-query\n")
                .append("    \"geosite:category-ai-!cn,google,github\":\n")
                .append("      - https://1.1.1.1/dns-query\n")
                .append("      - tls://8.8.8.8:853\n")
                .append("  fallback-filter:\n")
                .append("    geoip: true\n")
                .append("    geoip-code: CN\n")
                .append("    ipcidr:\n")
                .append("      - 240.0.0.0/4\n")
                .append("      - 0.0.0.0/32\n")
                .append("      - 127.0.0.1/32\n");
    }

    /**
     * Every table entry becomes a local file provider with domain behavior in mrs format. For
     * example {"grok", "xai"} writes a grok provider with path ./ruleset/xai.mrs. The inline
     * ai-extra provider comes after them, and the section ends with a blank line before rules.
     */
    private static void appendRuleProviders(StringBuilder out, String policyGroup) {
        out.append("rule-providers:\n");
        for (String[] provider : RULE_PROVIDERS) {
            String id = provider[0];
            String asset = provider[1];
            out.append("  ").append(id).append(":\n")
                    .append("    type: file\n")
                    .append("    behavior: domain\n")
                    .append("    format: mrs\n")
                    .append("    path: ./ruleset/").append(asset).append(".mrs\n");
        }
        out.append("  ai-extra:\n")
                .append("    type: inline\n")
                .append("    behavior: domain\n")
                .append("    payload:\n")
                .append("      - \"+.openrouter.ai\"\n")
                .append("      - \"+.openrouter.com\"\n")
                .append("      - \"+.grok.com\"\n")
                .append("      - \"+.x.ai\"\n")
                .append("      - \"+.pplx.ai\"\n")
                .append("      - \"+.cursor.sh\"\n")
                .append("      - \"+.cursor.com\"\n")
                .append("      - \"+.githubcopilot.com\"\n")
                .append("      - \"+.deepseek.com\"\n\n");
    }

    /** Drops geox-url, disables geo auto-update and turns HTTP rule providers into local file providers. */
    private static String localizeExternalData(String profile) {
        // A line-based pass that keeps two states: skipping a geox-url block, and being inside
        // rule-providers.
        StringBuilder out = new StringBuilder(profile.length());
        // Line endings are handled again so the method gives the same result when given
        // unnormalized text.
        String[] lines = profile.replace("\r\n", "\n").replace('\r', '\n').split("\n", -1);
        boolean skippingGeoxUrl = false;
        boolean inRuleProviders = false;
        for (String line : lines) {
            String trimmed = line.trim();
            // A line counts as top-level when it is non-blank and starts with neither a space nor
            // a tab. A column-0 comment counts too, so it ends both states.
            boolean topLevel = !line.startsWith(" ") && !line.startsWith("\t") && !trimmed.isEmpty();
            if (topLevel) {
                // The geox-url block ends at the next top-level line that is not another bare
                // geox-url header.
                if (skippingGeoxUrl && !"geox-url:".equals(trimmed)) skippingGeoxUrl = false;
                // This is reset on every top-level line and is true only for the exact line
                // "rule-providers:".
                inRuleProviders = "rule-providers:".equals(trimmed);
                if ("geox-url:".equals(trimmed)) {
                    skippingGeoxUrl = true;
                    continue;
                }
            }
            if (skippingGeoxUrl) continue;
            // The match is on the exact trimmed text, wherever that line sits.
            if ("geo-auto-update: true".equals(trimmed)) {
                out.append("geo-auto-update: false\n");
            } else if (inRuleProviders && "type: http".equals(trimmed)) {
                out.append(line.substring(0, line.length() - trimmed.length()))
                        .append("type: file\n");
            } else if (inRuleProviders && (trimmed.startsWith("url:")
                    || trimmed.startsWith("interval:") || trimmed.startsWith("proxy:"))) {
                // Rule providers drop their remote url, interval and proxy settings.
            } else {
                // Lines not matched above are copied unchanged, so proxies, groups and rules pass
                // through as rendered.
                out.append(line).append('\n');
            }
        }
        return out.toString();
    }

    /**
     * The rules run in a fixed order: the private and panel domains go DIRECT and ad lists go
     * REJECT first. Then come AI, media and major-service lists routed to the policy group, with
     * the apple-cn and microsoft@cn carve-outs to DIRECT placed before their broader lists.
     * Mainland lists and IP data follow, and MATCH sends everything left to the group. Every
     * RULE-SET name used here is an id written by appendRuleProviders.
     */
    private static void appendRules(StringBuilder out, String policyGroup) {
        out.append("rules:\n")
                .append("  - DOMAIN,api.panel.example,DIRECT\n")
                .append("  - DOMAIN-SUFFIX,panel.example,DIRECT\n")
                .append("  - RULE-SET,private,DIRECT\n")
                .append("  - GEOSITE,private,DIRECT\n")
                .append("  - GEOIP,private,DIRECT,no-resolve\n")
                .append("  - RULE-SET,ads,REJECT\n")
                .append("  - GEOSITE,category-ads-all,REJECT\n")
                .append("  - RULE-SET,ai-global,").append(policyGroup).append('\n')
                .append("  - RULE-SET,openai,").append(policyGroup).append('\n')
                .append("  - RULE-SET,claude,").append(policyGroup).append('\n')
                .append("  - RULE-SET,gemini,").append(policyGroup).append('\n')
                .append("  - RULE-SET,grok,").append(policyGroup).append('\n')
                .append("  - RULE-SET,perplexity,").append(policyGroup).append('\n')
                .append("  - RULE-SET,cursor,").append(policyGroup).append('\n')
                .append("  - RULE-SET,copilot,").append(policyGroup).append('\n')
                .append("  - RULE-SET,deepseek,").append(policyGroup).append('\n')
                .append("  - RULE-SET,ai-extra,").append(policyGroup).append('\n')
                .append("  - GEOSITE,category-ai-!cn,").append(policyGroup).append('\n')
                .append("  - GEOSITE,openai,").append(policyGroup).append('\n')
                .append("  - GEOSITE,anthropic,").append(policyGroup).append('\n')
                .append("  - GEOSITE,google-gemini,").append(policyGroup).append('\n')
                .append("  - GEOSITE,xai,").append(policyGroup).append('\n')
                .append("  - GEOSITE,perplexity,").append(policyGroup).append('\n')
                .append("  - GEOSITE,cursor,").append(policyGroup).append('\n')
                .append("  - GEOSITE,github-copilot,").append(policyGroup).append('\n')
                .append("  - GEOSITE,deepseek,").append(policyGroup).append('\n')
                .append("  - RULE-SET,google,").append(policyGroup).append('\n')
                .append("  - GEOSITE,google,").append(policyGroup).append('\n')
                .append("  - GEOSITE,youtube,").append(policyGroup).append('\n')
                .append("  - RULE-SET,github,").append(policyGroup).append('\n')
                .append("  - GEOSITE,github,").append(policyGroup).append('\n')
                .append("  - GEOSITE,netflix,").append(policyGroup).append('\n')
                .append("  - GEOSITE,disney,").append(policyGroup).append('\n')
                .append("  - GEOSITE,spotify,").append(policyGroup).append('\n')
                .append("  - GEOSITE,hbo,").append(policyGroup).append('\n')
                .append("  - GEOSITE,amazon,").append(policyGroup).append('\n')
                .append("  - GEOSITE,primevideo,").append(policyGroup).append('\n')
                .append("  - GEOSITE,tiktok,").append(policyGroup).append('\n')
                .append("  - GEOSITE,bahamut,").append(policyGroup).append('\n')
                .append("  - GEOSITE,apple-cn,DIRECT\n")
                .append("  - RULE-SET,apple,").append(policyGroup).append('\n')
                .append("  - GEOSITE,apple,").append(policyGroup).append('\n')
                .append("  - GEOSITE,microsoft@cn,DIRECT\n")
                .append("  - RULE-SET,microsoft,").append(policyGroup).append('\n')
                .append("  - GEOSITE,microsoft,").append(policyGroup).append('\n')
                .append("  - RULE-SET,cn,DIRECT\n")
                .append("  - GEOSITE,cn,DIRECT\n")
                .append("  - IP-ASN,4134,DIRECT,no-resolve\n")
                .append("  - IP-ASN,4837,DIRECT,no-resolve\n")
                .append("  - IP-ASN,9808,DIRECT,no-resolve\n")
                .append("  - GEOIP,CN,DIRECT,no-resolve\n")
                .append("  - MATCH,").append(policyGroup).append('\n');
    }

    /**
     * Collects names only from dash lines inside proxy-groups, so a name written on a line after
     * the dash is not seen. A preferred name wins if present; otherwise the first group is used.
     * Example: groups [Auto, SELECT, GLOBAL] give SELECT.
     */
    private static String resolvePolicyGroup(String profile) {
        List<String> groups = new ArrayList<>();
        String[] lines = profile.split("\\n");
        boolean inGroups = false;
        for (String line : lines) {
            String key = topLevelKey(line);
            if (key != null) inGroups = "proxy-groups".equals(key);
            if (!inGroups) continue;
            String trimmed = line.trim();
            if (!trimmed.startsWith("-")) continue;

            Matcher matcher = GROUP_NAME.matcher(line);
            if (!matcher.find()) continue;
            String name = matcher.group(1) != null ? matcher.group(1)
                    : matcher.group(matcher.group(2) != null ? 2 : 3);
            // A comment is cut only from a bare value, matching proxyItemValue.
            if (matcher.group(3) != null && name.contains(" #")) name = name.substring(0, name.indexOf(" #"));
            if (name != null && !name.trim().isEmpty()) groups.add(name.trim());
        }
        // These names are checked in this order, so when several are present the earlier one in
        // the list is chosen.
        for (String preferred : new String[]{"极光加速", "極光加速", "SELECT", "GLOBAL"}) {
            if (groups.contains(preferred)) return preferred;
        }
        // This check comes after the preference loop, but an empty list cannot match a preferred
        // name, so the order is harmless.
        if (groups.isEmpty()) throw new IllegalArgumentException("Subscription has no usable proxy group");
        return groups.get(0);
    }

    private static String yamlQuote(String value) {
        // Backslashes are escaped before quotes so the escapes added for quotes are not doubled.
        // For example a"b gives "a\"b".
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /**
     * This is an exact match on keys returned by topLevelKey. A key that appears only nested, or
     * only as a comment, does not count.
     */
    private static boolean containsTopLevelKey(String profile, String key) {
        String[] lines = profile.split("\\n");
        for (String line : lines) {
            if (key.equals(topLevelKey(line))) return true;
        }
        return false;
    }

    private static String topLevelKey(String line) {
        // Only spaces count as indentation here, so a line indented with a tab still counts as
        // column 0.
        if (line == null || line.isEmpty() || leadingSpaces(line) != 0) return null;
        String trimmed = line.trim();
        // Comments and list items at column 0 are not keys.
        if (trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.startsWith("-")) return null;
        int colon = trimmed.indexOf(':');
        if (colon <= 0) return null;
        String key = trimmed.substring(0, colon).trim();
        // Keys with quotes, spaces or other characters give null. So "proxy-groups:" gives
        // proxy-groups, while "'my key': x" gives null.
        return key.matches("[A-Za-z0-9_-]+") ? key : null;
    }

    /**
     * Counts only ' ' characters and stops at the first tab or other character.
     */
    private static int leadingSpaces(String line) {
        int count = 0;
        while (count < line.length() && line.charAt(count) == ' ') count++;
        return count;
    }
}
