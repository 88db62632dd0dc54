/*
 * Exercises ApiClient end to end against a local PanelServer that each test starts with seed data.
 * Starting a panel sets the jgjs.remote_config system property to the panel's config address, and
 * ApiClient resolves its API origin from that address; tearDown stops the panel and clears the
 * property. The origin and authorization are kept in the jgjs_account SecureStore, so a new
 * ApiClient on the same context sees an earlier client's origin and login. Helpers log in with the
 * seeded account and extract the status code from an expected ApiException.
 */
package com.sytavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;
import com.sytavio.stubs.PanelServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    /**
     * These credentials must match an account in PanelServer.seedData; loggedIn and several tests
     * depend on them.
     */
    private static final String EMAIL = "demo@sytavio.example";
    private static final String PASSWORD = "demo-password";
    private Context context;
    private PanelServer panel;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        startPanel(PanelServer.seedData());
    }

    /**
     * Starting a panel also changes where ApiClient looks up its origin, so a test that restarts
     * the panel with other data must go through this method again.
     */
    private void startPanel(JSONObject data) throws Exception {
        panel = PanelServer.start(data);
        System.setProperty("jgjs.remote_config", panel.configAddress());
    }

    @After
    public void tearDown() {
        panel.stop();
        System.clearProperty("jgjs.remote_config");
    }

    private ApiClient loggedIn() throws Exception {
        ApiClient client = new ApiClient(context);
        client.login(EMAIL, PASSWORD);
        return client;
    }

    /**
     * Returns the status of the ApiException the call must throw. assertThrows fails the test if
     * the call returns normally or throws another type.
     */
    private static int status(ThrowingRunnable call) {
        return assertThrows(ApiClient.ApiException.class, call::run).statusCode;
    }

    /**
     * The client calls throw checked exceptions, and this interface lets them be passed as lambdas
     * or method references.
     */
    private interface ThrowingRunnable {
        void run() throws Exception;
    }

    @Test
    public void apiOriginComesFromRemoteConfigurationAndIsCached() throws Exception {
        assertEquals("Sytavio", new ApiClient(context).getGuestConfig().getString("app_name"));
        // The second client gets an unreachable config address on port 1. It still reaches the
        // panel only because the first client stored the resolved origin.
        System.setProperty("jgjs.remote_config", "http://127.0.0.1:1/config");
        assertEquals("Sytavio", new ApiClient(context).getGuestConfig().getString("app_name"));
    }

    @Test
    public void invalidStoredOriginIsDropped() throws Exception {
        SecureStore store = new SecureStore(context, "jgjs_account");
        store.put("api_origin", "ftp://127.0.0.1/panel");
        ApiClient client = new ApiClient(context);
        assertNull(store.get("api_origin"));
        client.getGuestConfig();
        assertEquals(panel.origin(), store.get("api_origin"));
    }

    @Test
    public void loginKeepsAuthorizationUntilLogout() throws Exception {
        ApiClient client = new ApiClient(context);
        assertFalse(client.isLoggedIn());
        // Spaces around the email are tolerated, since login succeeds with the padded address.
        assertTrue(client.login(" " + EMAIL + " ", PASSWORD).has("auth_data"));
        assertTrue(client.isLoggedIn());
        assertTrue(client.getAuth().startsWith("Bearer "));
        // A fresh client reads the same Bearer value, which shows the authorization was persisted
        // and not only held in memory.
        assertEquals(client.getAuth(), new ApiClient(context).getAuth());
        client.logout();
        assertFalse(client.isLoggedIn());
        // Logout also removes the stored authorization, so a new client starts logged out.
        assertFalse(new ApiClient(context).isLoggedIn());
    }

    @Test
    public void wrongPasswordSurfacesPanelMessageWithoutRetry() throws Exception {
        long startedAt = System.currentTimeMillis();
        ApiClient.ApiException error = assertThrows(ApiClient.ApiException.class,
                () -> new ApiClient(context).login(EMAIL, "wrong-password"));
        assertEquals(400, error.statusCode);
        assertEquals("Incorrect email or password", error.getMessage());
        // Finishing within 1.2 s is how the test checks that a 400 response is not retried after a
        // delay.
        assertTrue(System.currentTimeMillis() - startedAt < 1_200);
    }

    @Test
    public void bareTokenIsRetriedWithBearerAndSaved() throws Exception {
        String bearer = loggedIn().getAuth();
        ApiClient client = new ApiClient(context);
        // Saves the token without its "Bearer " prefix. The successful call, and the prefixed
        // value a new client then reads, show that the client retried with the prefix and stored
        // that form.
        client.saveAuth(bearer.substring("Bearer ".length()));
        assertEquals(EMAIL, client.getAccountInfo().getString("email"));
        assertEquals(bearer, new ApiClient(context).getAuth());
        client.saveAuth("Bearer unknown-session");
        // An unknown Bearer session gets 403 from the panel.
        assertEquals(403, status(client::getAccountInfo));
    }

    @Test
    public void callWithoutLoginFailsBeforeRequest() {
        // The missing login is detected before any request is sent, and it arrives as the cause of
        // an IOException.
        IOException error = assertThrows(IOException.class, () -> new ApiClient(context).cancelOrder("1"));
        assertEquals("Not logged in", error.getCause().getMessage());
    }

    @Test
    public void guestConfigAndOfficialSite() throws Exception {
        ApiClient client = new ApiClient(context);
        assertEquals(1, client.getGuestConfig().getInt("is_email_verify"));
        assertEquals("https://www.sytavio.example", client.getOfficialSite());
    }

    @Test
    public void officialSiteFallsBackToGuestConfigOn404() throws Exception {
        // Restarts the panel without an official_site entry, so the client has to fall back to
        // site.app_url from the guest config.
        panel.stop();
        JSONObject data = PanelServer.seedData();
        data.remove("official_site");
        data.getJSONObject("site").put("app_url", "https://fallback.sytavio.example");
        startPanel(data);
        assertEquals("https://fallback.sytavio.example", new ApiClient(context).getOfficialSite());
    }

    @Test
    public void appVersionNeedsKnownToken() throws Exception {
        ApiClient client = loggedIn();
        String token = client.getSubscribe().getString("token");
        // The app version is looked up with the subscription token, and an unknown token gets 403.
        assertEquals("5.3.2", client.getAppVersion(token).getString("android_version"));
        assertEquals(403, status(() -> client.getAppVersion("unknown")));
    }

    @Test
    public void registrationAndPasswordReset() throws Exception {
        ApiClient client = new ApiClient(context);
        String email = "new@sytavio.example";
        client.sendEmailVerify(email);
        // A wrong verification code gives 400. The right code with a five-character password gives
        // 422 and the panel's validation message.
        assertEquals(400, status(() -> client.registerAccount(email, "new-password", "000000x", null)));
        ApiClient.ApiException invalid = assertThrows(ApiClient.ApiException.class,
                () -> client.registerAccount(email, "short", panel.sentCode(email), null));
        assertEquals(422, invalid.statusCode);
        assertEquals("The password must be at least 8 characters", invalid.getMessage());
        client.registerAccount(email, "new-password", panel.sentCode(email), null);
        client.login(email, "new-password");
        assertEquals(email, client.getAccountInfo().getString("email"));
        // A new code is requested for the reset. Afterwards the old password is refused with 400
        // and only the new one logs in.
        client.sendEmailVerify(email);
        client.resetPassword(email, "other-password", panel.sentCode(email));
        assertEquals(400, status(() -> client.login(email, "new-password")));
        client.login(email, "other-password");
    }

    @Test
    public void subscriptionProfileDownload() throws Exception {
        ApiClient client = loggedIn();
        JSONObject subscribe = client.getSubscribe();
        assertEquals(1, subscribe.getInt("plan_id"));
        // The downloaded profile carries the subscription's uuid as a node password and parses
        // into two node summaries.
        String profile = new String(client.downloadProfileBytes(subscribe.getString("token")),
                StandardCharsets.UTF_8);
        assertTrue(profile.contains("    password: \"" + subscribe.getString("uuid") + "\"\n"));
        assertEquals(2, MihomoConfigUpgrader.proxySummaries(profile.getBytes(StandardCharsets.UTF_8)).size());
    }

    @Test
    public void nonProfileBodyIsRefused() throws Exception {
        // This separate server answers every path with a JSON envelope instead of a YAML profile.
        // Storing its address as the origin directly makes ApiClient talk to it.
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", exchange -> {
            byte[] body = "{\"message\":\"maintenance\",\"data\":null}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        other.start();
        try {
            new SecureStore(context, "jgjs_account").put("api_origin",
                    "http://127.0.0.1:" + other.getAddress().getPort());
            long startedAt = System.currentTimeMillis();
            IOException error = assertThrows(IOException.class,
                    () -> new ApiClient(context).downloadProfileBytes("token"));
            // The body must be rejected as not a Clash profile, and the 1 s bound checks that the
            // rejection is not retried.
            assertEquals("invalid Clash profile", error.getCause().getMessage());
            assertTrue("not retried", System.currentTimeMillis() - startedAt < 1_000);
        } finally {
            other.stop(0);
        }
    }

    @Test
    public void serversNoticesTrafficAndAccount() throws Exception {
        ApiClient client = loggedIn();
        // Index 1 of the server list is JP 01, and the account info must not expose a password
        // field.
        assertEquals("JP 01", client.getServers().getJSONObject(1).getString("name"));
        assertEquals(2, client.getServers().length());
        assertEquals("Welcome", client.getNotices().getJSONObject(0).getString("title"));
        assertEquals(2, client.getTrafficLogs().length());
        assertFalse(client.getAccountInfo().has("password"));
    }

    @Test
    public void plansAndOrders() throws Exception {
        ApiClient client = loggedIn();
        assertEquals("Pro", client.getPlans().getJSONObject(1).getString("name"));
        // Ordering plan 2 for quarter_price is refused with 400, while plan 1 for month_price
        // yields a trade number. Checkout with the first payment method returns the origin plus
        // /pay/ plus that trade number.
        assertEquals(400, status(() -> client.saveOrder(2, "quarter_price")));
        String tradeNo = client.saveOrder(1, "month_price");
        int method = client.getPaymentMethods().getJSONObject(0).getInt("id");
        assertEquals(panel.origin() + "/pay/" + tradeNo,
                client.checkoutOrder(tradeNo, method).getString("data"));
        JSONObject order = client.getOrders().getJSONObject(0);
        // A new order has status 0 and total_amount 1000. Cancelling it moves it to status 2, and
        // cancelling it a second time gives 400.
        assertEquals(0, order.getInt("status"));
        assertEquals(1000, order.getInt("total_amount"));
        client.cancelOrder(tradeNo);
        assertEquals(2, client.getOrders().getJSONObject(0).getInt("status"));
        assertEquals(400, status(() -> client.cancelOrder(tradeNo)));
    }

    @Test
    public void supportTickets() throws Exception {
        ApiClient client = loggedIn();
        // The reply becomes the ticket's second message. After closing, the ticket's status is 1
        // and a further reply is refused with 400.
        client.saveTicket("Slow node", 1, "JP 01 is slow");
        JSONArray tickets = client.getTickets();
        long id = tickets.getJSONObject(0).getLong("id");
        assertEquals("Slow node", tickets.getJSONObject(0).getString("subject"));
        client.replyTicket(id, "Still slow");
        assertEquals("Still slow", client.getTicket(id).getJSONArray("message").getJSONObject(1).getString("message"));
        client.closeTicket(id);
        assertEquals(1, client.getTicket(id).getInt("status"));
        assertEquals(400, status(() -> client.replyTicket(id, "Again")));
    }

    @Test
    public void invitations() throws Exception {
        ApiClient client = loggedIn();
        // The inviter's first code is read back. Registering with a valid email code but the
        // invite code "nope" gives 400, while the real code succeeds and adds the invitee to the
        // inviter's details.
        client.generateInviteCode();
        String code = client.getInviteInfo().getJSONArray("codes").getJSONObject(0).getString("code");
        ApiClient invitee = new ApiClient(context);
        invitee.sendEmailVerify("friend@sytavio.example");
        assertEquals(400, status(() -> invitee.registerAccount("friend@sytavio.example", "friend-password",
                panel.sentCode("friend@sytavio.example"), "nope")));
        invitee.registerAccount("friend@sytavio.example", "friend-password",
                panel.sentCode("friend@sytavio.example"), code);
        assertEquals("friend@sytavio.example", client.getInviteDetails().getJSONObject(0).getString("email"));
    }

    @Test
    public void quickLoginUrlCarriesRedirect() throws Exception {
        // The redirect is URL-encoded, so "/plan" appears as %2Fplan at the end of the quick-login
        // URL.
        String url = loggedIn().getQuickLoginUrl("/plan");
        assertTrue(url, url.startsWith(panel.origin() + "/#/login?verify="));
        assertTrue(url, url.endsWith("&redirect=%2Fplan"));
    }
}
