/*
 * Stand-in for the TalsaRen account service (the cn.example / tw.example / debug.example hosts that
 * com.talsaren.android.TalsaRen calls): /apimob/unionConfig, login, regist, fplay (guest), account (bind),
 * changepwd, and the /pay/mpay pay page, which answers unpaid. Accounts live in memory.
 * The paths are served under any Host, so clients reach it as their HTTP proxy:
 *   -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>
 * Start (no build needed): java stubs/com/talsaren/stub/AccountServiceStub.java [port]   (default 8080, 0 = any free)
 * or, once built: java -cp target/classes com.talsaren.stub.AccountServiceStub [port]
 */
package com.talsaren.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class AccountServiceStub {
    /** Error codes (0 = success). */
    static final int MISSING_PARAM = 1, NO_SUCH_USER = 2, WRONG_PASSWORD = 3, NAME_TAKEN = 4, NOT_LOGGED_IN = 5,
            ALREADY_BOUND = 6;

    private static class Account {
        String userId, name, password, token; // password == null: guest not yet bound
    }

    private final Map<String, Account> byName = new HashMap<>();
    private final Map<String, Account> guestsByMobId = new HashMap<>();
    private final Map<String, Account> byToken = new HashMap<>();
    private int nextUserId = 10001;
    private final HttpServer server;

    public AccountServiceStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        AccountServiceStub stub = new AccountServiceStub(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("TalsaRen account service stand-in on 127.0.0.1:" + stub.getPort()
                + " (use it as http.proxyHost/http.proxyPort)");
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> p = params(ex);
        String path = ex.getRequestURI().getPath();
        String body;
        synchronized (this) {
            switch (path) {
            case "/apimob/unionConfig":
                body = "{\"code\":\"0\",\"info\":" + quote("{\"inmobi\":{\"AppId\":\"stub-inmobi-app\"}}") + "}";
                break;
            case "/apimob/login": body = login(p.get("username"), p.get("password")); break;
            case "/apimob/regist": body = regist(p.get("username"), p.get("password")); break;
            case "/apimob/fplay": body = guest(p.get("mob_id")); break;
            case "/apimob/account": body = bind(p.get("sign"), p.get("username"), p.get("password")); break;
            case "/apimob/changepwd":
                body = changePassword(p.get("username"), p.get("oldpwd"), p.get("password"), p.get("sign"));
                break;
            case "/pay/mpay":
                // No payment channel here: the page reports the order unpaid and closes itself.
                send(ex, 200, "text/html", "<html><body><p>Order " + p.get("item") + " (" + p.get("val")
                        + ") was not paid.</p><script>_script_2_java_.doClose();</script></body></html>");
                return;
            default:
                send(ex, 404, "text/plain", "not found");
                return;
            }
        }
        send(ex, 200, "application/json", body);
    }

    private String login(String name, String password) {
        Account a = byName.get(name);
        if (a == null) return fail(NO_SUCH_USER, "user not found");
        if (a.password == null || !a.password.equals(password)) return fail(WRONG_PASSWORD, "wrong password");
        return ok(a, null);
    }

    private String regist(String name, String password) {
        if (empty(name) || empty(password)) return fail(MISSING_PARAM, "username and password required");
        if (byName.containsKey(name)) return fail(NAME_TAKEN, "user name taken");
        return ok(newAccount(name, password), null);
    }

    private String guest(String mobId) {
        if (empty(mobId)) return fail(MISSING_PARAM, "mob_id required");
        Account a = guestsByMobId.get(mobId);
        if (a == null) {
            a = newAccount(null, null);
            guestsByMobId.put(mobId, a);
        }
        return ok(a, a.password == null ? "0" : "1"); // need_bind 0: guest not bound yet
    }

    private String bind(String sign, String name, String password) {
        Account a = sign == null ? null : byToken.get(sign);
        if (a == null) return fail(NOT_LOGGED_IN, "not logged in");
        if (a.password != null) return fail(ALREADY_BOUND, "account already bound");
        if (empty(name) || empty(password)) return fail(MISSING_PARAM, "username and password required");
        if (byName.containsKey(name)) return fail(NAME_TAKEN, "user name taken");
        byName.remove(a.name);
        a.name = name;
        a.password = password;
        byName.put(name, a);
        return ok(a, null);
    }

    private String changePassword(String name, String oldPassword, String newPassword, String sign) {
        Account a = byName.get(name);
        if (a == null || a.password == null) return fail(NO_SUCH_USER, "user not found");
        if (!a.token.equals(sign)) return fail(NOT_LOGGED_IN, "not logged in");
        if (!a.password.equals(oldPassword)) return fail(WRONG_PASSWORD, "wrong old password");
        if (empty(newPassword)) return fail(MISSING_PARAM, "new password required");
        a.password = newPassword;
        return "{\"code\":\"0\",\"message\":\"password changed\"}";
    }

    private Account newAccount(String name, String password) {
        Account a = new Account();
        a.userId = String.valueOf(nextUserId++);
        a.name = name != null ? name : "guest" + a.userId;
        a.password = password;
        byName.put(a.name, a);
        return a;
    }

    /** New session token, then {"code":0,"message":"SUCCESS","data":"{user_id,user_name,sign[,need_bind]}"}. */
    private String ok(Account a, String needBind) {
        if (a.token != null) byToken.remove(a.token);
        a.token = UUID.randomUUID().toString().replace("-", "");
        byToken.put(a.token, a);
        String data = "{\"user_id\":" + quote(a.userId) + ",\"user_name\":" + quote(a.name)
                + ",\"sign\":" + quote(a.token)
                + (needBind == null ? "" : ",\"need_bind\":" + needBind + ",\"expand_user_name\":" + quote(a.name))
                + "}";
        return "{\"code\":0,\"message\":\"SUCCESS\",\"data\":" + quote(data) + "}";
    }

    private static String fail(int code, String message) {
        return "{\"code\":" + code + ",\"message\":" + quote(message) + "}";
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** Query string and form body parameters. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        in.transferTo(buf);
        String query = ex.getRequestURI().getRawQuery();
        String all = (query == null ? "" : query) + "&" + buf.toString(StandardCharsets.UTF_8);
        Map<String, String> map = new HashMap<>();
        for (String pair : all.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
