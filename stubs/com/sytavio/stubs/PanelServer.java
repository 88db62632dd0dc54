package com.sytavio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the subscription panel, which can't be had here: a small HTTP server on 127.0.0.1
 * that serves the remote configuration document at /config and, under /api/v1, the JSON API that
 * ApiClient calls. Its seed data (site, plans, servers, notices, payment methods, app version and
 * one account) comes from stubs/panel-data.json; all that users create lives in memory. Billing is
 * a plain stand-in: checkout answers with a payment link and the order stays unpaid.
 */
public final class PanelServer {
  private static final String API = "/api/v1/";
  private static final int PENDING = 0;
  private static final int CANCELLED = 2;
  private static final int TICKET_CLOSED = 1;

  private final HttpServer server;
  private final JSONObject data;
  private final SecureRandom random = new SecureRandom();
  private final Map<String, JSONObject> accounts = new LinkedHashMap<>();
  private final Map<String, JSONObject> sessions = new LinkedHashMap<>();
  private final Map<String, String> emailCodes = new LinkedHashMap<>();
  private final Map<String, JSONObject> inviteCodes = new LinkedHashMap<>();
  private final List<JSONObject> orders = new ArrayList<>();
  private final List<JSONObject> tickets = new ArrayList<>();

  private PanelServer(JSONObject data) throws Exception {
    this.data = data;
    JSONArray seed = data.getJSONArray("accounts");
    for (int index = 0; index < seed.length(); index++) {
      JSONObject account = seed.getJSONObject(index);
      account.put("token", randomHex(16)).put("uuid", UUID.randomUUID().toString());
      accounts.put(account.getString("email"), account);
    }
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  /** The seed data of the data file stubs/panel-data.json. */
  public static JSONObject seedData() throws Exception {
    return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs", "panel-data.json")),
            StandardCharsets.UTF_8));
  }

  /** Starts the panel on a free port of 127.0.0.1. */
  public static PanelServer start(JSONObject data) throws Exception {
    return new PanelServer(data);
  }

  public String origin() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  /** The address of the remote configuration document, for the jgjs.remote_config setting. */
  public String configAddress() {
    return origin() + "/config";
  }

  /** The last verification code "sent" to an address, or null. */
  public synchronized String sentCode(String email) {
    return emailCodes.get(email);
  }

  public void stop() {
    server.stop(0);
  }

  private static final class PanelError extends Exception {
    final int status;
    final JSONObject body;

    PanelError(int status, String message) throws Exception {
      super(message);
      this.status = status;
      this.body = new JSONObject().put("message", message);
    }

    static PanelError invalid(String field, String message) throws Exception {
      PanelError error = new PanelError(422, message);
      error.body.put("errors", new JSONObject().put(field, new JSONArray().put(message)));
      return error;
    }
  }

  private void handle(HttpExchange exchange) throws IOException {
    int status = 200;
    String type = "application/json";
    String body;
    try {
      Object result;
      synchronized (this) {
        result = route(exchange);
      }
      if (result instanceof String) {
        type = "text/yaml; charset=utf-8";
      }
      body = result.toString();
    } catch (PanelError e) {
      status = e.status;
      body = e.body.toString();
    } catch (Exception e) {
      status = 500;
      body = "{\"message\":\"Internal error\"}";
    }
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream output = exchange.getResponseBody()) {
      output.write(bytes);
    }
  }

  private Object route(HttpExchange exchange) throws Exception {
    String path = exchange.getRequestURI().getPath();
    Map<String, String> form = parse(exchange.getRequestURI().getRawQuery());
    form.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
    if ("/config".equals(path)) {
      return new JSONObject().put("api", origin());
    }
    if (!path.startsWith(API)) {
      throw new PanelError(404, "Not found");
    }
    path = path.substring(API.length());
    if (path.startsWith("user/")) {
      JSONObject account = sessions.get(exchange.getRequestHeaders().getFirst("Authorization"));
      if (account == null) {
        throw new PanelError(403, "Not logged in or session expired");
      }
      return ok(user(path, form, account));
    }
    switch (path) {
      case "passport/comm/sendEmailVerify":
        // No mail goes out here, where a panel would mail the code: it is printed to standard
        // output and kept for sentCode and checkCode.
        String code = String.format("%06d", random.nextInt(1_000_000));
        emailCodes.put(validEmail(form), code);
        System.out.println("[panel] verification code for " + form.get("email") + ": " + code);
        return ok(true);
      case "passport/auth/register":
        return ok(register(form));
      case "passport/auth/forget":
        JSONObject account = accounts.get(form.get("email"));
        checkCode(form);
        if (account == null) {
          throw new PanelError(400, "This email is not registered");
        }
        account.put("password", validPassword(form));
        return ok(true);
      case "passport/auth/login":
        account = accounts.get(form.getOrDefault("email", ""));
        if (account == null || !account.getString("password").equals(form.get("password"))) {
          throw new PanelError(400, "Incorrect email or password");
        }
        return ok(session(account));
      case "guest/comm/config":
        return ok(data.getJSONObject("site"));
      case "guest/comm/official-site":
        if (data.optString("official_site").isEmpty()) {
          throw new PanelError(404, "Not found");
        }
        return ok(new JSONObject().put("url", data.getString("official_site")));
      case "client/app/getVersion":
        byToken(form);
        return ok(data.getJSONObject("app_version"));
      case "client/subscribe":
        return profile(byToken(form));
      default:
        throw new PanelError(404, "Not found");
    }
  }

  private Object user(String path, Map<String, String> form, JSONObject account) throws Exception {
    switch (path) {
      case "user/getSubscribe":
        return new JSONObject().put("plan_id", account.opt("plan_id")).put("plan", plan(account.opt("plan_id")))
                .put("token", account.get("token")).put("uuid", account.get("uuid"))
                .put("email", account.get("email")).put("u", account.get("u")).put("d", account.get("d"))
                .put("transfer_enable", account.get("transfer_enable"))
                .put("expired_at", account.opt("expired_at"))
                .put("subscribe_url", origin() + API + "client/subscribe?token=" + account.get("token"));
      case "user/info":
        JSONObject info = new JSONObject(account.toString());
        info.remove("password");
        info.remove("traffic_log");
        return info;
      case "user/server/fetch":
        return servers(account);
      case "user/notice/fetch":
        return data.getJSONArray("notices");
      case "user/stat/getTrafficLog":
        return account.getJSONArray("traffic_log");
      case "user/plan/fetch":
        return data.getJSONArray("plans");
      case "user/order/save":
        JSONObject plan = plan(form.get("plan_id"));
        String period = form.getOrDefault("period", "");
        if (plan == null || !period.endsWith("_price") || plan.isNull(period)) {
          throw new PanelError(400, "This payment period cannot be purchased");
        }
        String tradeNo = System.currentTimeMillis() + randomHex(4);
        orders.add(new JSONObject().put("trade_no", tradeNo).put("email", account.get("email"))
                .put("plan_id", plan.get("id")).put("period", period)
                .put("total_amount", plan.get(period)).put("status", PENDING)
                .put("created_at", System.currentTimeMillis() / 1000));
        return tradeNo;
      case "user/order/fetch":
        return owned(orders, account);
      case "user/order/getPaymentMethod":
        return data.getJSONArray("payment_methods");
      case "user/order/checkout":
        JSONObject order = pendingOrder(form, account);
        if (!hasId(data.getJSONArray("payment_methods"), form.get("method"))) {
          throw new PanelError(400, "Payment method is not available");
        }
        return origin() + "/pay/" + order.get("trade_no");
      case "user/order/cancel":
        pendingOrder(form, account).put("status", CANCELLED);
        return true;
      case "user/ticket/save":
        if (form.getOrDefault("subject", "").isEmpty() || form.getOrDefault("message", "").isEmpty()) {
          throw PanelError.invalid("subject", "Subject and message are required");
        }
        JSONObject ticket = new JSONObject().put("id", tickets.size() + 1)
                .put("email", account.get("email")).put("subject", form.get("subject"))
                .put("level", Integer.parseInt(form.getOrDefault("level", "0")))
                .put("status", 0).put("message", new JSONArray());
        tickets.add(ticket);
        return message(ticket, form);
      case "user/ticket/fetch":
        if (form.containsKey("id")) {
          return ticket(form, account);
        }
        JSONArray list = owned(tickets, account);
        for (int index = 0; index < list.length(); index++) {
          list.put(index, new JSONObject(list.getJSONObject(index).toString()));
          list.getJSONObject(index).remove("message");
        }
        return list;
      case "user/ticket/reply":
        ticket = ticket(form, account);
        if (ticket.getInt("status") == TICKET_CLOSED) {
          throw new PanelError(400, "The ticket is closed and cannot be replied to");
        }
        return message(ticket, form);
      case "user/ticket/close":
        ticket(form, account).put("status", TICKET_CLOSED);
        return true;
      case "user/invite/save":
        String code = randomHex(4);
        inviteCodes.put(code, account);
        return true;
      case "user/invite/fetch":
        JSONArray codes = new JSONArray();
        for (Map.Entry<String, JSONObject> entry : inviteCodes.entrySet()) {
          if (entry.getValue() == account) {
            codes.put(new JSONObject().put("code", entry.getKey()).put("status", 0));
          }
        }
        return new JSONObject().put("codes", codes).put("stat", new JSONArray().put(invited(account).length()));
      case "user/invite/details":
        return invited(account);
      case "user/getQuickLoginUrl":
        return origin() + "/#/login?verify=" + randomHex(16) + "&redirect="
                + URLEncoder.encode(form.getOrDefault("redirect", "dashboard"), "UTF-8");
      default:
        throw new PanelError(404, "Not found");
    }
  }

  private JSONObject register(Map<String, String> form) throws Exception {
    String email = validEmail(form);
    if (accounts.containsKey(email)) {
      throw PanelError.invalid("email", "This email is already registered");
    }
    String password = validPassword(form);
    checkCode(form);
    String invite = form.getOrDefault("invite_code", "");
    if (!invite.isEmpty() && !inviteCodes.containsKey(invite)) {
      throw new PanelError(400, "Invalid invitation code");
    }
    JSONObject account = new JSONObject().put("email", email).put("password", password)
            .put("token", randomHex(16)).put("uuid", UUID.randomUUID().toString())
            .put("plan_id", JSONObject.NULL).put("transfer_enable", 0).put("u", 0).put("d", 0)
            .put("balance", 0).put("created_at", System.currentTimeMillis() / 1000)
            .put("traffic_log", new JSONArray());
    if (!invite.isEmpty()) {
      account.put("invited_by", inviteCodes.get(invite).get("email"));
    }
    accounts.put(email, account);
    emailCodes.remove(email);
    return session(account);
  }

  private JSONObject session(JSONObject account) throws Exception {
    String authorization = "Bearer " + randomHex(20);
    sessions.put(authorization, account);
    return new JSONObject().put("token", account.get("token")).put("auth_data", authorization);
  }

  /** The account's Clash profile: one node per server of its plan and one select group. */
  private String profile(JSONObject account) throws Exception {
    JSONArray servers = servers(account);
    StringBuilder yaml = new StringBuilder("proxies:\n");
    StringBuilder members = new StringBuilder();
    String secret = JSONObject.quote(account.getString("uuid"));
    for (int index = 0; index < servers.length(); index++) {
      JSONObject server = servers.getJSONObject(index);
      String name = JSONObject.quote(server.getString("name"));
      yaml.append("  - name: ").append(name).append('\n')
              .append("    server: ").append(server.getString("host")).append('\n')
              .append("    port: ").append(server.getInt("port")).append('\n');
      switch (server.getString("type")) {
        case "shadowsocks":
          yaml.append("    type: ss\n    cipher: ").append(server.getString("cipher"))
                  .append("\n    password: ").append(secret).append('\n');
          break;
        case "vless":
          yaml.append("    type: vless\n    uuid: ").append(secret).append("\n    tls: true\n")
                  .append("    servername: ").append(server.getString("server_name")).append('\n')
                  .append("    reality-opts:\n      public-key: ").append(server.getString("public_key"))
                  .append("\n      short-id: \"").append(server.getString("short_id")).append("\"\n");
          break;
        default:
          yaml.append("    type: trojan\n    password: ").append(secret).append('\n')
                  .append("    sni: ").append(server.getString("server_name")).append('\n');
      }
      members.append("      - ").append(name).append('\n');
    }
    return yaml.append("proxy-groups:\n  - name: ").append(JSONObject.quote(data.getString("subscribe_group")))
            .append("\n    type: select\n    proxies:\n").append(members).toString();
  }

  private JSONArray servers(JSONObject account) throws Exception {
    JSONArray all = data.getJSONArray("servers");
    JSONArray available = new JSONArray();
    for (int index = 0; index < all.length(); index++) {
      JSONArray plans = all.getJSONObject(index).getJSONArray("plan_ids");
      if (!account.isNull("plan_id") && hasId(plans, account.get("plan_id"))) {
        available.put(all.getJSONObject(index));
      }
    }
    return available;
  }

  private JSONObject plan(Object id) throws Exception {
    JSONArray plans = data.getJSONArray("plans");
    for (int index = 0; index < plans.length(); index++) {
      if (String.valueOf(plans.getJSONObject(index).get("id")).equals(String.valueOf(id))) {
        return plans.getJSONObject(index);
      }
    }
    return null;
  }

  private static boolean hasId(JSONArray items, Object id) throws Exception {
    for (int index = 0; index < items.length(); index++) {
      Object item = items.get(index);
      Object value = item instanceof JSONObject ? ((JSONObject) item).get("id") : item;
      if (String.valueOf(value).equals(String.valueOf(id))) {
        return true;
      }
    }
    return false;
  }

  private static JSONArray owned(List<JSONObject> items, JSONObject account) throws Exception {
    JSONArray owned = new JSONArray();
    for (JSONObject item : items) {
      if (item.get("email").equals(account.get("email"))) {
        owned.put(item);
      }
    }
    return owned;
  }

  private JSONObject pendingOrder(Map<String, String> form, JSONObject account) throws Exception {
    for (JSONObject order : orders) {
      if (order.get("trade_no").equals(form.get("trade_no")) && order.get("email").equals(account.get("email"))
              && order.getInt("status") == PENDING) {
        return order;
      }
    }
    throw new PanelError(400, "Order does not exist or has been paid");
  }

  private JSONObject ticket(Map<String, String> form, JSONObject account) throws Exception {
    for (JSONObject ticket : tickets) {
      if (String.valueOf(ticket.get("id")).equals(form.get("id")) && ticket.get("email").equals(account.get("email"))) {
        return ticket;
      }
    }
    throw new PanelError(400, "Ticket does not exist");
  }

  private static JSONObject message(JSONObject ticket, Map<String, String> form) throws Exception {
    if (form.getOrDefault("message", "").isEmpty()) {
      throw PanelError.invalid("message", "Message is required");
    }
    ticket.getJSONArray("message").put(new JSONObject().put("message", form.get("message"))
            .put("is_me", true).put("created_at", System.currentTimeMillis() / 1000));
    return ticket;
  }

  private JSONArray invited(JSONObject inviter) throws Exception {
    JSONArray invited = new JSONArray();
    for (JSONObject account : accounts.values()) {
      if (inviter.get("email").equals(account.opt("invited_by"))) {
        invited.put(new JSONObject().put("email", account.get("email")).put("created_at", account.get("created_at")));
      }
    }
    return invited;
  }

  private JSONObject byToken(Map<String, String> form) throws Exception {
    for (JSONObject account : accounts.values()) {
      if (account.get("token").equals(form.get("token"))) {
        return account;
      }
    }
    throw new PanelError(403, "Token is invalid");
  }

  private void checkCode(Map<String, String> form) throws Exception {
    String code = emailCodes.get(form.get("email"));
    if (code == null || !code.equals(form.get("email_code"))) {
      throw new PanelError(400, "Incorrect email verification code");
    }
  }

  private static String validEmail(Map<String, String> form) throws Exception {
    String email = form.getOrDefault("email", "");
    if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
      throw PanelError.invalid("email", "The email format is incorrect");
    }
    return email;
  }

  private static String validPassword(Map<String, String> form) throws Exception {
    String password = form.getOrDefault("password", "");
    if (password.length() < 8) {
      throw PanelError.invalid("password", "The password must be at least 8 characters");
    }
    return password;
  }

  private static JSONObject ok(Object data) throws Exception {
    return new JSONObject().put("data", data);
  }

  private String randomHex(int bytes) {
    byte[] value = new byte[bytes];
    random.nextBytes(value);
    StringBuilder hex = new StringBuilder();
    for (byte b : value) {
      hex.append(String.format("%02x", b));
    }
    return hex.toString();
  }

  private static Map<String, String> parse(String encoded) throws Exception {
    Map<String, String> values = new LinkedHashMap<>();
    if (encoded == null || encoded.isEmpty()) {
      return values;
    }
    for (String pair : encoded.split("&")) {
      int equals = pair.indexOf('=');
      String key = equals < 0 ? pair : pair.substring(0, equals);
      values.put(URLDecoder.decode(key, "UTF-8"),
              equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
    }
    return values;
  }
}
