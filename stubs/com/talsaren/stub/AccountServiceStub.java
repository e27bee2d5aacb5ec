/*
 * Stand-in for the TalsaRen account service (the cn.example / tw.example / debug.example hosts that
 * com.talsaren.android.TalsaRen calls): /apimob/unionConfig, login, regist, fplay (guest), account (bind),
 * changepwd, and the /pay/mpay pay page, which answers unpaid. Accounts live in memory.
 * It speaks HTTPS, with a certificate of its own for those hosts (made once by the JDK's keytool, in the key store KEY_STORE
 * of the temp folder, password "stand-in"), and serves the paths under any Host, so clients reach it as their HTTPS proxy and trust it:
 *   -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=<port> -Djavax.net.ssl.trustStore=<KEY_STORE>
 *   -Djavax.net.ssl.trustStorePassword=stand-in
 * Start (no build needed): java stubs/com/talsaren/stub/AccountServiceStub.java [port]   (default 8080, 0 = any free)
 * or, once built: java -cp target/classes com.talsaren.stub.AccountServiceStub [port]
 */
package com.talsaren.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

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
    /** The key store of its certificate (cn.example, tw.example, debug.example), made once and kept: clients trust it. */
    public static final File KEY_STORE = new File(System.getProperty("java.io.tmpdir"), "account-stand-in.p12");
    public static final String PASSWORD = "stand-in";

    private final HttpsServer server;
    private final ServerSocket proxy;

    public AccountServiceStub(int port) throws IOException {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls()));
        server.createContext("/", this::handle);
        server.start();
        proxy = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(this::tunnels, "account stand-in proxy");
        accept.setDaemon(true);
        accept.start();
    }

    /**
     * Its TLS side: the key store that keytool made, once. A JVM that finds none makes one under its own name and links it
     * in as KEY_STORE, which fails if another JVM was first: then it uses that one, so a key store once there never changes.
     */
    private static synchronized SSLContext tls() throws IOException {
        try {
            if (!KEY_STORE.exists()) {
                File made = new File(KEY_STORE.getPath() + "." + ProcessHandle.current().pid());
                made.delete();
                Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
                        "-keystore", made.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD, "-alias", "service",
                        "-keyalg", "RSA", "-validity", "3650", "-dname", "CN=cn.example",
                        "-ext", "SAN=dns:cn.example,dns:tw.example,dns:debug.example").inheritIO().start();
                if (keytool.waitFor() != 0)
                    throw new IOException("keytool failed");
                try {
                    Files.createLink(KEY_STORE.toPath(), made.toPath());
                } catch (FileAlreadyExistsException e) {
                    // another JVM made it first
                }
                made.delete();
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(KEY_STORE)) {
                keys.load(in, PASSWORD.toCharArray());
            }
            KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            managers.init(keys, PASSWORD.toCharArray());
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(managers.getKeyManagers(), null, null);
            return tls;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** As the clients' HTTPS proxy: each CONNECT, whatever host it names, becomes a tunnel to the service. */
    private void tunnels() {
        while (!proxy.isClosed()) {
            try {
                Socket client = proxy.accept();
                InputStream in = client.getInputStream();
                boolean connect = readLine(in).startsWith("CONNECT ");
                while (!readLine(in).isEmpty()) {
                    // its headers
                }
                if (!connect) {
                    client.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    client.close();
                    continue;
                }
                Socket service = new Socket("127.0.0.1", server.getAddress().getPort());
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                pipe(in, service);
                pipe(service.getInputStream(), client);
            } catch (IOException e) {
                // closed, or the client went away
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read())
            if (c != '\r')
                line.append((char) c);
        return line.toString();
    }

    /** Copies from one side of a tunnel to the other until it ends, then ends the other. */
    private static void pipe(InputStream from, Socket to) {
        Thread copy = new Thread(() -> {
            try {
                from.transferTo(to.getOutputStream());
            } catch (IOException e) {
                // the tunnel is gone
            }
            try {
                to.close();
            } catch (IOException e) {
                // already closed
            }
        }, "account stand-in tunnel");
        copy.setDaemon(true);
        copy.start();
    }

    public int getPort() {
        return proxy.getLocalPort();
    }

    public void stop() {
        try {
            proxy.close();
        } catch (IOException e) {
            // already closed
        }
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        AccountServiceStub stub = new AccountServiceStub(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("TalsaRen account service stand-in on 127.0.0.1:" + stub.getPort()
                + " (use it as https.proxyHost/https.proxyPort, and trust " + KEY_STORE + ", password " + PASSWORD + ")");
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
