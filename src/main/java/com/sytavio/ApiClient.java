/*
 * Wraps a remote panel's HTTP JSON API under /api/v1 for login, registration, orders, tickets,
 * invites and subscription download. The API origin is not built in: fetchAndSaveApiOrigin
 * downloads a small JSON configuration, validates its api, api_base or base_url value, and caches
 * it both in SecureStore and in the volatile apiOrigin field; the authorization string is cached
 * the same way. Most public calls go through request, which retries GETs on transport errors. It
 * calls requestOnceAt, which attaches authorization and on 401/403 retries once with the Bearer
 * prefix toggled. That calls performRequestAt, which does a single form-encoded exchange and turns
 * failures into ApiException or IOException. Every connection is opened on a non-VPN network when
 * the device has one.
 */
package com.sytavio;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ApiClient {
    private static final String TAG = "JGJS.ApiClient";
    private static final String PREFS = "jgjs_account";
    private static final String KEY_AUTH = "auth_data";
    private static final String KEY_API = "api_origin";
    private static final String API_PATH_V1 = "/api/v1";
    /**
     * Per-response byte caps enforced by readAll; the profile cap is larger because subscription
     * profiles can be big, while the configuration document is expected to be small.
     */
    private static final int MAX_API_RESPONSE_BYTES = 4 * 1024 * 1024;
    private static final int MAX_PROFILE_BYTES = 16 * 1024 * 1024;
    private static final int MAX_REMOTE_CONFIG_BYTES = 256 * 1024;
    /**
     * Shared retry count for GET API calls, profile downloads and first-time origin fetches;
     * waitBeforeRetry also uses it to skip sleeping after the last attempt.
     */
    private static final int GET_ATTEMPTS = 3;
    private static final int LOGIN_ATTEMPTS = 2;
    private static final int CONNECT_TIMEOUT_MS = 25_000;
    private static final int READ_TIMEOUT_MS = 45_000;
    private static final int PROFILE_READ_TIMEOUT_MS = 90_000;
    private static final int REMOTE_CONFIG_CONNECT_TIMEOUT_MS = 8_000;
    private static final int REMOTE_CONFIG_READ_TIMEOUT_MS = 10_000;
    /**
     * Each byte of REMOTE_CONFIG is combined with this mask in remoteConfigAddress to produce the
     * configuration address.
     */
    private static final int REMOTE_CONFIG_XOR = 0x5a;
    private static final byte[] REMOTE_CONFIG = new byte[]{
            50, 46, 46, 42, 41, 96, 117, 117, 57, 52,
            107, 105, 98, 116, 53, 41, 41, 119, 57, 52,
            119, 50, 59, 52, 61, 32, 50, 53, 47, 116,
            59, 54, 51, 35, 47, 52, 57, 41, 116, 57,
            53, 55, 117, 57, 53, 52, 60, 51, 61, 116,
            48, 41, 53, 52
    };

    private final SecureStore secureStore;
    private final ConnectivityManager connectivityManager;
    /**
     * Both fields are read without locking from any thread; volatile makes writes from saveAuth,
     * logout and the synchronized origin methods visible to other threads.
     */
    private volatile String apiOrigin;
    private volatile String auth;

    /**
     * Restores the cached origin and authorization, keeping only values that pass validation and
     * deleting stored entries that fail it, so the fields hold either null or a usable value.
     */
    public ApiClient(Context context) {
        Context appContext = context.getApplicationContext();
        secureStore = new SecureStore(appContext, PREFS);
        connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        String storedApiOrigin = secureStore.get(KEY_API);
        // Trailing slashes are stripped so that the path prefix and endpoint paths, which begin
        // with a slash, can be appended directly.
        apiOrigin = validApiOrigin(storedApiOrigin) ? trimTrailingSlashes(storedApiOrigin) : null;
        if (storedApiOrigin != null && apiOrigin == null) {
            secureStore.remove(KEY_API);
        }
        String storedAuth = secureStore.get(KEY_AUTH);
        auth = usableAuthorization(storedAuth) ? storedAuth.trim() : null;
        if (storedAuth != null && auth == null) {
            secureStore.remove(KEY_AUTH);
        }
    }

    public String getAuth() {
        return auth;
    }

    public boolean isLoggedIn() {
        return usableAuthorization(getAuth());
    }

    /**
     * Blank or unusable values clear the stored authorization instead of saving it; for example
     * "Bearer " with nothing after it ends in logout.
     */
    public void saveAuth(String value) {
        String candidate = value == null ? "" : value.trim();
        if (candidate.isEmpty()) {
            logout();
            return;
        }
        if (!usableAuthorization(candidate)) {
            logout();
            return;
        }
        // The value is persisted before the field is updated, so a failing store leaves the
        // in-memory authorization unchanged.
        secureStore.put(KEY_AUTH, candidate);
        auth = candidate;
    }

    public void logout() {
        auth = null;
        secureStore.remove(KEY_AUTH);
    }

    public JSONObject login(String email, String password) throws Exception {
        Map<String, String> body = new LinkedHashMap<>();
        body.put("email", email == null ? "" : email.trim());
        body.put("password", password);
        // The configuration is re-fetched on every login even when an origin is cached;
        // refreshApiOrigin falls back to the cached origin if that fetch fails.
        String configuredOrigin = refreshApiOrigin();
        IOException lastTransport = null;
        // Login runs its own loop over requestOnceAt rather than using request, so the POST can be
        // retried LOGIN_ATTEMPTS times with an origin refresh between tries.
        for (int i = 1; i <= LOGIN_ATTEMPTS; i++) {
            try {
                JSONObject json = requestOnceAt(configuredOrigin, API_PATH_V1, "/passport/auth/login", "POST", body, false);
                Object data = json.opt("data");
                // Authorization is searched in data first, then the top-level object, then data
                // itself when the server sends it as a bare string.
                JSONObject dataObject = (data instanceof JSONObject) ? (JSONObject) data : new JSONObject();
                String authorization = authorizationFrom(dataObject);
                if (authorization.isEmpty()) {
                    authorization = authorizationFrom(json);
                }
                if (authorization.isEmpty() && data instanceof String) {
                    authorization = ((String) data).trim();
                }
                if (authorization.isEmpty()) {
                    // This IOException is caught by the transport handler below, so a response
                    // missing authorization is retried like a network failure.
                    throw new IOException("XBoard login response is missing authorization");
                }
                saveAuth(authorization);
                return dataObject;
            } catch (ApiException e) {
                throw e;
            } catch (IOException e) {
                lastTransport = e;
                if (i < LOGIN_ATTEMPTS) {
                    configuredOrigin = refreshApiOrigin();
                    waitBeforeLoginRetry(i);
                }
            }
        }
        throw new IOException("Login service is temporarily unavailable", lastTransport);
    }

    public JSONObject getGuestConfig() throws Exception {
        return requireObject(request("/guest/comm/config", "GET", null, false));
    }

    /**
     * Tries the dedicated endpoint first; a 404/405 or any transport failure falls back to the
     * guest configuration, while other API errors propagate.
     */
    public String getOfficialSite() throws Exception {
        try {
            JSONObject json = requireObject(request("/guest/comm/official-site", "GET", null, false));
            // The two sources are read with opposite key preference: url before app_url here,
            // app_url before url in the fallback.
            return validateHttpUrl(json.optString("url", json.optString("app_url", "")), false,
                    "Official site response is invalid");
        } catch (ApiException e) {
            if (e.statusCode == 404 || e.statusCode == 405) {
                return getOfficialSiteFromGuestConfig();
            }
            throw e;
        } catch (IOException e) {
            return getOfficialSiteFromGuestConfig();
        }
    }

    private String getOfficialSiteFromGuestConfig() throws Exception {
        JSONObject json = getGuestConfig();
        return validateHttpUrl(json.optString("app_url", json.optString("url", "")), false,
                "Official site response is invalid");
    }

    public JSONObject getAppVersion(String token) throws Exception {
        if (token == null || token.trim().isEmpty()) {
            throw new IOException("Subscription token is unavailable");
        }
        // The token is trimmed and URL-encoded because it is placed in the query string.
        return requireObject(request("/client/app/getVersion?token=" + URLEncoder.encode(token.trim(), "UTF-8"), "GET", null, false));
    }

    public void sendEmailVerify(String email) throws Exception {
        Map<String, String> body = new LinkedHashMap<>();
        body.put("email", email);
        // recaptcha_data is always sent as an empty string.
        body.put("recaptcha_data", "");
        request("/passport/comm/sendEmailVerify", "POST", body, false);
    }

    public void registerAccount(String email, String password, String code, String invite) throws Exception {
        Map<String, String> body = new LinkedHashMap<>();
        body.put("email", email);
        body.put("password", password);
        // re_password repeats the password because the endpoint expects a confirmation field.
        body.put("re_password", password);
        body.put("email_code", code);
        body.put("invite_code", invite == null ? "" : invite);
        body.put("recaptcha_data", "");
        request("/passport/auth/register", "POST", body, false);
    }

    public void resetPassword(String email, String password, String code) throws Exception {
        Map<String, String> body = new LinkedHashMap<>();
        body.put("email", email);
        body.put("password", password);
        body.put("re_password", password);
        body.put("email_code", code);
        request("/passport/auth/forget", "POST", body, false);
    }

    public JSONObject getSubscribe() throws Exception {
        return requireObject(request("/user/getSubscribe", "GET", null, true));
    }

    public JSONArray getServers() throws Exception {
        return requireArray(request("/user/server/fetch", "GET", null, true));
    }

    public JSONArray getNotices() throws Exception {
        return requireArray(request("/user/notice/fetch", "GET", null, true));
    }

    public JSONArray getPlans() throws Exception {
        return requireArray(request("/user/plan/fetch", "GET", null, true));
    }

    public JSONArray getOrders() throws Exception {
        return requireArray(request("/user/order/fetch", "GET", null, true));
    }

    public JSONArray getTrafficLogs() throws Exception {
        return requireArray(request("/user/stat/getTrafficLog", "GET", null, true));
    }

    /**
     * The order number may come back as a bare string or as trade_no inside an object; an empty
     * trade_no counts as missing.
     */
    public String saveOrder(int planId, String period) throws Exception {
        Map<String, String> body = new LinkedHashMap<>();
        body.put("plan_id", String.valueOf(planId));
        body.put("period", period);
        Object data = requireData(request("/user/order/save", "POST", body, true));
        if (data instanceof String) {
            return (String) data;
        }
        if (data instanceof JSONObject) {
            String tradeNo = ((JSONObject) data).optString("trade_no", "");
            if (!tradeNo.isEmpty()) {
                return tradeNo;
            }
        }
        throw new IOException("Order number is unavailable");
    }

    public JSONArray getPaymentMethods() throws Exception {
        return requireArray(request("/user/order/getPaymentMethod", "GET", null, true));
    }

    public JSONObject checkoutOrder(String tradeNo, int methodId) throws Exception {
        Map<String, String> body = new LinkedHashMap<>();
        body.put("trade_no", tradeNo);
        body.put("method", String.valueOf(methodId));
        // Returns the whole response rather than its data, so callers read the checkout result
        // fields themselves.
        return request("/user/order/checkout", "POST", body, true);
    }

    public void cancelOrder(String tradeNo) throws Exception {
        Map<String, String> body = new LinkedHashMap<>();
        body.put("trade_no", tradeNo);
        request("/user/order/cancel", "POST", body, true);
    }

    public JSONObject getAccountInfo() throws Exception {
        return requireObject(request("/user/info", "GET", null, true));
    }

    public JSONArray getTickets() throws Exception {
        return requireArray(request("/user/ticket/fetch", "GET", null, true));
    }

    public JSONObject getTicket(long ticketId) throws Exception {
        return requireObject(request("/user/ticket/fetch?id=" + ticketId, "GET", null, true));
    }

    public void saveTicket(String subject, int level, String message) throws Exception {
        Map<String, String> body = new LinkedHashMap<>();
        body.put("subject", subject);
        body.put("level", String.valueOf(level));
        body.put("message", message);
        request("/user/ticket/save", "POST", body, true);
    }

    public void replyTicket(long ticketId, String message) throws Exception {
        Map<String, String> body = new LinkedHashMap<>();
        body.put("id", String.valueOf(ticketId));
        body.put("message", message);
        request("/user/ticket/reply", "POST", body, true);
    }

    public void closeTicket(long ticketId) throws Exception {
        Map<String, String> body = new LinkedHashMap<>();
        body.put("id", String.valueOf(ticketId));
        request("/user/ticket/close", "POST", body, true);
    }

    public JSONObject getInviteInfo() throws Exception {
        return requireObject(request("/user/invite/fetch", "GET", null, true));
    }

    /**
     * Accepts data as an array, as an object wrapping a data or list array, or as a single object
     * wrapped into a one-element array; any other data type yields an empty array.
     */
    public JSONArray getInviteDetails() throws Exception {
        Object data = requireData(request("/user/invite/details", "GET", null, true));
        if (data instanceof JSONArray) return (JSONArray) data;
        if (data instanceof JSONObject) {
            JSONObject object = (JSONObject) data;
            JSONArray nested = object.optJSONArray("data");
            if (nested == null) nested = object.optJSONArray("list");
            if (nested != null) return nested;
            JSONArray single = new JSONArray();
            single.put(object);
            return single;
        }
        return new JSONArray();
    }

    public void generateInviteCode() throws Exception {
        // Sent as GET, so request may repeat it up to GET_ATTEMPTS times on transport errors.
        request("/user/invite/save", "GET", null, true);
    }

    public String getQuickLoginUrl(String redirect) throws Exception {
        Map<String, String> body = new LinkedHashMap<>();
        body.put("redirect", redirect);
        JSONObject json;
        try {
            json = request("/user/getQuickLoginUrl", "POST", body, true);
        } catch (ApiException e) {
            // Only 404/405 from the user path switch to the passport path; the retry carries the
            // same body and authorization.
            if (e.statusCode == 404 || e.statusCode == 405) {
                json = request("/passport/auth/getQuickLoginUrl", "POST", body, true);
            } else {
                throw e;
            }
        }
        Object data = requireData(json);
        if (data instanceof String) {
            return validateHttpUrl((String) data, false, "Quick login URL is invalid");
        }
        if (data instanceof JSONObject) {
            JSONObject object = (JSONObject) data;
            // Within an object the url key wins, with data as the fallback key.
            String url = object.optString("url", object.optString("data", ""));
            if (!url.isEmpty()) {
                return validateHttpUrl(url, false, "Quick login URL is invalid");
            }
        }
        throw new IOException("Quick login URL is unavailable");
    }

    public byte[] downloadProfileBytes(String token) throws Exception {
        if (token == null || token.trim().isEmpty()) {
            throw new IOException("Subscription token is unavailable");
        }
        // The origin is resolved once and reused for every attempt; it is not refreshed between
        // retries.
        String origin = ensureApiOrigin();
        String encodedToken = URLEncoder.encode(token.trim(), "UTF-8");
        IOException lastError = null;
        for (int attempt = 1; attempt <= GET_ATTEMPTS; attempt++) {
            try {
                byte[] bytes = downloadXboardProfile(origin, encodedToken);
                Log.i(TAG, "XBoard clash.meta subscription profile downloaded");
                return bytes;
            } catch (ProfileResponseException e) {
                lastError = e;
                Log.w(TAG, "XBoard subscription rejected (" + e.reason + ")");
                // Non-retryable rejections, such as a 404 or a body that is not a profile, stop
                // the loop at once without waiting.
                if (!e.retryable) {
                    break;
                }
            } catch (IOException e) {
                lastError = e;
                Log.w(TAG, "XBoard subscription transport failed ("
                        + e.getClass().getSimpleName() + ")");
            }
            // Returns immediately after the final attempt, so the last failure is reported without
            // an extra delay.
            waitBeforeRetry(attempt);
        }
        throw new IOException("Subscription service is temporarily unavailable", lastError);
    }

    /**
     * The token arrives already URL-encoded; redirects are followed here, unlike the JSON API
     * calls.
     */
    private byte[] downloadXboardProfile(String origin, String token) throws IOException {
        String address = origin + API_PATH_V1 + "/client/subscribe?token=" + token + "&flag=clash.meta";
        HttpURLConnection connection = open(address, CONNECT_TIMEOUT_MS, PROFILE_READ_TIMEOUT_MS);
        try {
            connection.setInstanceFollowRedirects(true);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("User-Agent", "clash.meta");
            connection.setRequestProperty("Accept", "application/yaml, text/yaml, text/plain, */*");
            connection.setRequestProperty("Cache-Control", "no-cache");
            int status = connection.getResponseCode();
            // The error stream is read for 4xx/5xx so the body is drained under the same size cap
            // before the status is judged.
            byte[] body = readAll(status >= 400 ? connection.getErrorStream() : connection.getInputStream(),
                    MAX_PROFILE_BYTES);
            if (status < 200 || status >= 300) {
                // Timeouts (408), rate limits (429) and server errors are retryable; for example
                // 503 retries while 404 stops.
                boolean retryable = status == 408 || status == 429 || status >= 500;
                throw new ProfileResponseException("HTTP " + status, retryable);
            }
            String text = new String(body, StandardCharsets.UTF_8);
            // A profile must be at least 20 characters and contain a proxies: or proxy-providers:
            // key; anything else is rejected as non-retryable.
            if (text.length() < 20 || (!text.contains("proxies:") && !text.contains("proxy-providers:"))) {
                throw new ProfileResponseException("invalid Clash profile", false);
            }
            return body;
        } finally {
            connection.disconnect();
        }
    }

    private JSONObject request(String path, String method, Map<String, String> body, boolean authenticated)
            throws Exception {
        // Only GETs are repeated, so a POST such as order creation is never sent twice by this
        // loop.
        int attempts = "GET".equals(method) ? GET_ATTEMPTS : 1;
        String origin = ensureApiOrigin();
        IOException transport = null;
        for (int attempt = 1; attempt <= attempts; attempt++) {
            try {
                return requestOnceAt(origin, API_PATH_V1, path, method, body, authenticated);
            } catch (ApiException e) {
                throw e;
            } catch (IOException e) {
                transport = e;
                if (attempt < attempts) {
                    waitBeforeRetry(attempt);
                }
            }
        }
        throw new IOException("Service is temporarily unavailable", transport);
    }

    /**
     * Checks the cached authorization before any network work, so an authenticated call without a
     * login fails with "Not logged in".
     */
    private JSONObject requestOnceAt(String origin, String prefix, String path, String method, Map<String, String> body,
                                     boolean authenticated) throws Exception {
        String authorization = null;
        if (authenticated) {
            authorization = getAuth();
            if (!usableAuthorization(authorization)) {
                throw new IOException("Not logged in");
            }
        }
        try {
            return performRequestAt(origin, prefix, path, method, body, authorization);
        } catch (ApiException e) {
            if (!authenticated || (e.statusCode != 401 && e.statusCode != 403)) {
                throw e;
            }
            // Example: a stored "abc" rejected with 401 is retried once as "Bearer abc"; a stored
            // "Bearer abc" is retried as "abc".
            String alternate = alternateAuthorization(authorization);
            if (!usableAuthorization(alternate) || alternate.equals(authorization)) {
                throw e;
            }
            JSONObject retried = performRequestAt(origin, prefix, path, method, body, alternate);
            // The alternate form is saved only after the server accepts it, so later calls start
            // with the working form.
            saveAuth(alternate);
            return retried;
        }
    }

    private JSONObject performRequestAt(String origin, String prefix, String path, String method, Map<String, String> body,
                                        String authorization) throws Exception {
        HttpURLConnection connection = null;
        try {
            connection = open(origin + prefix + path);
            // Redirects are never followed here; any 3xx below becomes a transport IOException.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            if (authorization != null) {
                connection.setRequestProperty("Authorization", authorization);
            }
            if (body != null) {
                byte[] encoded = encodeForm(body).getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // Fixed-length streaming sends the exact encoded byte count as Content-Length
                // instead of buffering or chunking.
                connection.setFixedLengthStreamingMode(encoded.length);
                OutputStream output = connection.getOutputStream();
                try {
                    output.write(encoded);
                } finally {
                    output.close();
                }
            }
            int status = connection.getResponseCode();
            if (status >= 300 && status < 400) {
                throw new IOException("Service returned an unexpected redirect");
            }
            byte[] responseBytes = readAll(status >= 400 ? connection.getErrorStream() : connection.getInputStream(),
                    MAX_API_RESPONSE_BYTES);
            String response = new String(responseBytes, StandardCharsets.UTF_8);
            JSONObject json;
            try {
                json = new JSONObject(response);
            } catch (JSONException e) {
                if (status < 200 || status >= 300) {
                    throw new ApiException(status, "Panel request failed (HTTP " + status + ")");
                }
                throw new IOException("Server returned invalid JSON (HTTP " + status + ")", e);
            }
            // A 2xx response whose status field is "fail" is treated as a server rejection too, so
            // ApiException can carry status 200.
            if (status < 200 || status >= 300 || "fail".equals(json.optString("status"))) {
                throw new ApiException(status, responseMessage(json, status));
            }
            return json;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Toggles the Bearer prefix, matched case-insensitively: "Bearer xyz" becomes "xyz", "xyz"
     * becomes "Bearer xyz", and null or blank becomes "".
     */
    private static String alternateAuthorization(String authorization) {
        String normalized = authorization == null ? "" : authorization.trim();
        if (normalized.regionMatches(true, 0, "Bearer ", 0, 7)) {
            return normalized.substring(7).trim();
        }
        return normalized.isEmpty() ? "" : "Bearer " + normalized;
    }

    private static String authorizationFrom(JSONObject json) {
        if (json == null) {
            return "";
        }
        // Keys are checked in this order and the first non-blank value wins.
        String[] keys = new String[]{"auth_data", "authorization", "token"};
        for (String key : keys) {
            String value = json.optString(key, "").trim();
            if (!value.isEmpty()) {
                return value;
            }
        }
        return "";
    }

    /**
     * Synchronized with refreshApiOrigin, so threads that find no origin fetch the configuration
     * one at a time and later ones reuse the saved value.
     */
    private synchronized String ensureApiOrigin() throws Exception {
        if (apiOrigin != null && !apiOrigin.isEmpty()) {
            return apiOrigin;
        }
        return fetchAndSaveApiOrigin(GET_ATTEMPTS);
    }

    /**
     * With a valid cached origin, only one fetch is attempted and any failure falls back to the
     * cached value; with no usable origin, GET_ATTEMPTS fetches are tried and the failure
     * propagates.
     */
    private synchronized String refreshApiOrigin() throws Exception {
        String current = validApiOrigin(apiOrigin) ? apiOrigin : null;
        try {
            return fetchAndSaveApiOrigin(current == null ? GET_ATTEMPTS : 1);
        } catch (Exception e) {
            if (current != null && !current.isEmpty()) {
                return current;
            }
            throw e;
        }
    }

    private String fetchAndSaveApiOrigin(int attempts) throws Exception {
        byte[] bytes = null;
        IOException transport = null;
        // Only IOExceptions are retried; bytes stays null when every attempt fails.
        for (int attempt = 1; attempt <= attempts; attempt++) {
            try {
                HttpURLConnection config = open(remoteConfigAddress(), REMOTE_CONFIG_CONNECT_TIMEOUT_MS,
                        REMOTE_CONFIG_READ_TIMEOUT_MS);
                config.setInstanceFollowRedirects(true);
                config.setRequestMethod("GET");
                bytes = executeBytes(config, MAX_REMOTE_CONFIG_BYTES);
                break;
            } catch (IOException e) {
                transport = e;
                if (attempt < attempts) {
                    waitBeforeRetry(attempt);
                }
            }
        }
        if (bytes == null) {
            throw new IOException("Unable to load service configuration", transport);
        }
        String response = new String(bytes, StandardCharsets.UTF_8);
        JSONObject config;
        try {
            config = new JSONObject(response);
        } catch (JSONException e) {
            throw new IOException("Service configuration is invalid", e);
        }
        // The origin is taken from api, then api_base, then base_url, using the first non-blank
        // value.
        String value = config.optString("api", "").trim();
        if (value.isEmpty()) value = config.optString("api_base", "").trim();
        if (value.isEmpty()) value = config.optString("base_url", "").trim();
        // Validated in origin mode, which rejects a query or fragment, and then stripped of
        // trailing slashes before being persisted.
        value = trimTrailingSlashes(validateHttpUrl(value, true, "Remote API configuration is invalid"));
        secureStore.put(KEY_API, value);
        apiOrigin = value;
        return value;
    }

    private HttpURLConnection open(String address) throws IOException {
        return open(address, CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS);
    }

    private HttpURLConnection open(String address, int connectTimeout, int readTimeout) throws IOException {
        URL url = new URL(address);
        HttpURLConnection connection = (HttpURLConnection) openOutsideVpn(url);
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        connection.setUseCaches(false);
        // Redirects are disabled by default; callers that want them, such as the profile and
        // configuration downloads, re-enable them afterwards.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("User-Agent", "JGJS-Android/5.3.2");
        return connection;
    }

    // Opens the connection on a non-VPN internet network, preferring a validated one.
    private URLConnection openOutsideVpn(URL url) throws IOException {
        // Without a ConnectivityManager the connection falls through to the default network.
        if (connectivityManager != null) {
            Network selected = null;
            boolean sawVpn = false;
            Network[] networks = connectivityManager.getAllNetworks();
            for (Network network : networks) {
                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                if (capabilities == null) {
                    continue;
                }
                // A VPN is remembered even though VPN networks are skipped, to decide the failure
                // case below.
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    sawVpn = true;
                }
                if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) {
                    continue;
                }
                // The first validated non-VPN internet network is used at once; otherwise the
                // first unvalidated candidate is kept as a fallback.
                if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                    return network.openConnection(url);
                }
                if (selected == null) {
                    selected = network;
                }
            }
            if (selected != null) {
                return selected.openConnection(url);
            }
            // When a VPN exists but no direct network qualifies, the call fails instead of opening
            // on the default network.
            if (sawVpn) {
                throw new IOException("Direct network is temporarily unavailable");
            }
        }
        return url.openConnection();
    }

    // Decodes the XOR-masked address of the remote service configuration.
    private static String remoteConfigAddress() {
        // The jgjs.remote_config system property, when set, replaces the built-in address.
        String configured = System.getProperty("jgjs.remote_config");
        if (configured != null) {
            return configured;
        }
        // The masking is reversed byte by byte; & 0xff turns the signed byte into 0–255 before
        // applying the mask.
        char[] chars = new char[REMOTE_CONFIG.length];
        for (int i = 0; i < REMOTE_CONFIG.length; i++) {
            chars[i] = (char) ((REMOTE_CONFIG[i] & 0xff) ^ REMOTE_CONFIG_XOR);
        }
        return new String(chars);
    }

    private static byte[] executeBytes(HttpURLConnection connection, int responseLimit) throws IOException {
        try {
            int status = connection.getResponseCode();
            // The redirect check only applies when following is disabled; with following enabled,
            // a 3xx that was not followed still fails the 2xx check below.
            if (status >= 300 && status < 400 && !connection.getInstanceFollowRedirects()) {
                throw new IOException("Service returned an unexpected redirect");
            }
            byte[] bytes = readAll(status >= 400 ? connection.getErrorStream() : connection.getInputStream(),
                    responseLimit);
            if (status < 200 || status >= 300) {
                throw new IOException("Service returned HTTP " + status);
            }
            return bytes;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Delays are 1 s after the first attempt and 2.5 s after the second; none after attempt
     * GET_ATTEMPTS or later.
     */
    private static void waitBeforeRetry(int attempt) throws IOException {
        if (attempt >= GET_ATTEMPTS) return;
        long delayMs = attempt == 1 ? 1_000L : 2_500L;
        try {
            Thread.sleep(delayMs);
        } catch (InterruptedException e) {
            // The interrupt flag is restored and the interruption becomes an IOException, which
            // escapes the retry loops because they call this from inside their catch blocks or
            // after them.
            Thread.currentThread().interrupt();
            throw new IOException("Request interrupted", e);
        }
    }

    private static void waitBeforeLoginRetry(int attempt) throws IOException {
        // The first login retry waits 1.2 s; with LOGIN_ATTEMPTS at 2 the 2.5 s branch is never
        // reached.
        long delayMs = attempt == 1 ? 1_200L : 2_500L;
        try {
            Thread.sleep(delayMs);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Login interrupted", e);
        }
    }

    /**
     * Picks the first non-blank text from message, then a string error, then the first entry under
     * the first name returned by errors.names(), and falls back to a generic text with the status.
     */
    private static String responseMessage(JSONObject json, int status) {
        String message = json.optString("message", "").trim();
        if (!message.isEmpty()) {
            return message;
        }
        Object error = json.opt("error");
        if (error instanceof String && !((String) error).trim().isEmpty()) {
            return ((String) error).trim();
        }
        JSONObject errors = json.optJSONObject("errors");
        if (errors != null) {
            JSONArray names = errors.names();
            if (names != null && names.length() > 0) {
                Object first = errors.opt(names.optString(0));
                if (first instanceof JSONArray && ((JSONArray) first).length() > 0) {
                    String value = ((JSONArray) first).optString(0, "").trim();
                    if (!value.isEmpty()) {
                        return value;
                    }
                } else if (first instanceof String && !((String) first).trim().isEmpty()) {
                    return ((String) first).trim();
                }
            }
        }
        return "Panel request failed (HTTP " + status + ")";
    }

    /**
     * A null stream, as getErrorStream can return, yields an empty array; the stream is always
     * closed.
     */
    private static byte[] readAll(InputStream input, int limit) throws IOException {
        if (input == null) return new byte[0];
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                // Comparing size against limit minus count avoids int overflow. Example: with the
                // 4 MiB limit (4,194,304), size 4,190,000 and count 8,192 gives 4,190,000 >
                // 4,186,112, so the read fails; a body of exactly the limit is accepted.
                if (output.size() > limit - count) {
                    throw new IOException("Service response is too large");
                }
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        } finally {
            input.close();
        }
    }

    /**
     * Any non-blank value is usable unless it starts with "Bearer " (any case) and nothing follows
     * the prefix.
     */
    private static boolean usableAuthorization(String value) {
        if (value == null) return false;
        String trimmed = value.trim();
        if (trimmed.isEmpty()) return false;
        if (!trimmed.regionMatches(true, 0, "Bearer ", 0, 7)) {
            return true;
        }
        return !trimmed.substring(7).trim().isEmpty();
    }

    private static boolean validApiOrigin(String value) {
        try {
            validateHttpUrl(value, true, "Invalid API origin");
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Accepts only http or https with a non-empty host and no user info; origin mode also forbids
     * a query and a fragment but allows a path. toURI adds a URI syntax check, every failure is
     * rethrown as IOException with the caller's message, and the trimmed input is returned
     * unchanged.
     */
    private static String validateHttpUrl(String value, boolean origin, String message) throws IOException {
        String trimmed = value == null ? "" : value.trim();
        try {
            URL parsed = new URL(trimmed);
            parsed.toURI();
            String scheme = parsed.getProtocol();
            boolean valid = ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))
                    && parsed.getHost() != null && !parsed.getHost().isEmpty()
                    && parsed.getUserInfo() == null
                    && (!origin || (parsed.getQuery() == null && parsed.getRef() == null));
            if (!valid) throw new IllegalArgumentException("Invalid HTTP URL");
            return trimmed;
        } catch (Exception e) {
            throw new IOException(message, e);
        }
    }

    private static String trimTrailingSlashes(String value) {
        String trimmed = value == null ? "" : value.trim();
        while (trimmed.endsWith("/")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        return trimmed;
    }

    /**
     * Fields keep the map's insertion order, and null values are sent as empty strings.
     */
    private static String encodeForm(Map<String, String> body) throws Exception {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : body.entrySet()) {
            if (builder.length() > 0) builder.append('&');
            builder.append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                    .append('=')
                    .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
        }
        return builder.toString();
    }

    /**
     * A missing or JSON null data field fails with the server's message when present; it raises
     * IOException, not ApiException, even after a successful HTTP exchange.
     */
    private static Object requireData(JSONObject json) throws Exception {
        Object data = json.opt("data");
        if (data == null || data == JSONObject.NULL) {
            throw new IOException(json.optString("message", "Response data is empty"));
        }
        return data;
    }

    private static JSONObject requireObject(JSONObject json) throws Exception {
        Object data = requireData(json);
        if (data instanceof JSONObject) return (JSONObject) data;
        throw new IOException("Expected an object response");
    }

    /**
     * Accepts a bare array or an object holding an array under the first matching key in this
     * list.
     */
    private static JSONArray requireArray(JSONObject json) throws Exception {
        Object data = requireData(json);
        if (data instanceof JSONArray) return (JSONArray) data;
        if (data instanceof JSONObject) {
            JSONObject object = (JSONObject) data;
            String[] keys = new String[]{"data", "list", "servers", "plans", "notices", "orders", "details", "tickets"};
            for (String key : keys) {
                JSONArray array = object.optJSONArray(key);
                if (array != null) return array;
            }
        }
        throw new IOException("Expected an array response");
    }

    /**
     * Signals that the server answered with a rejection: an error status, a non-JSON error body,
     * or status "fail". Callers rethrow it instead of retrying, and statusCode drives the 401/403
     * and 404/405 fallbacks.
     */
    public static final class ApiException extends IOException {
        private static final long serialVersionUID = 1L;
        public final int statusCode;

        public ApiException(int statusCode, String message) {
            super(message);
            this.statusCode = statusCode;
        }
    }

    /**
     * Carries a short reason for logging and whether downloadProfileBytes may try again.
     */
    private static final class ProfileResponseException extends IOException {
        final String reason;
        final boolean retryable;

        ProfileResponseException(String reason, boolean retryable) {
            super(reason);
            this.reason = reason;
            this.retryable = retryable;
        }
    }
}
