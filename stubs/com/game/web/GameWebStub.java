/*
 * Stand-in for the game's web and file service (com.game.core.GameUrls' base address, the
 * System property "game.web", default http://127.0.0.1:8081/). It serves what the startup jobs read:
 *   GET /res/version.txt          the resource list (name:version:sizeKB; shuangxiu.apk's line is the APK's version)
 *   GET /res/mapversion/<id>.txt  a map's resource list
 *   GET /res/<file>               a resource file, a .zip pack, or the APK shuangxiu.apk
 * from the files under <root>/res (default stubs/web/res, shipped with the project). A folder named
 * like a .zip or .apk file is served as that folder zipped, so the packs ship as plain files.
 * It also answers the login POSTs (form fields; GameUrls, LoginRequest, LoginController.sendLastInfo):
 *   POST /login       (user, deviceType, width, height, ...)  {"ipq":"<client address>","serverList":[{"serverId":"1",
 *                     "serverName":..,"status":1,"host":"127.0.0.1","port":8000,"isNew":"true"}]}  from <root>/servers.txt
 *                     (one server a line: serverId status isNew name; serverId a number, as the client puts it
 *                     unquoted into its connect packet); host and port of every entry come from the setting
 *                     game.server (host:port, default 127.0.0.1:8000), the game server stand-in (GameServerStub)
 *   POST /saveServer  (user, key = MD5 of user+"9.qq.com", serverId = JSON array of his last avatars)  keeps it for
 *                     the user in memory: {"code":0}; a wrong key answers 403
 *   POST /lastServer  (user)  {"lastSelServerList":[what /saveServer kept for him]}, [] when nothing
 * Anything else answers 404.
 * Start (no build needed): java [-Dgame.server=127.0.0.1:8000] stubs/com/game/web/GameWebStub.java [port [root]]
 * (default 8081 stubs/web, 0 = any free) and point the client at it: -Dgame.web=http://127.0.0.1:<port>/
 */
package com.game.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class GameWebStub {
    /** The setting (System property) that holds the game server's host:port for the server list. */
    public static final String SERVER = "game.server";

    private final HttpServer server;
    private final Path root;
    /** user -> the JSON array of his last avatars, as /saveServer got it. */
    private final Map<String, String> lastServers = new HashMap<>();

    /** Serves root/res on 127.0.0.1:port (0: any free port). */
    public GameWebStub(int port, File root) throws IOException {
        this.root = root.toPath().toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The base address to give the client as game.web. */
    public String getBase() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        GameWebStub stub = new GameWebStub(args.length > 0 ? Integer.parseInt(args[0]) : 8081,
                new File(args.length > 1 ? args[1] : "stubs/web"));
        System.out.println("game web stand-in on " + stub.getBase() + " serving " + stub.root.resolve("res")
                + " (use -Dgame.web=" + stub.getBase() + ")");
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = null;
        int status = 404;
        if ("GET".equals(ex.getRequestMethod()) && path.startsWith("/res/")) {
            Path file = root.resolve(path.substring(1)).normalize();
            if (file.startsWith(root.resolve("res")))
                body = read(file);
        } else if ("POST".equals(ex.getRequestMethod())) {
            Map<String, String> p = params(ex);
            String user = p.getOrDefault("user", ""), text = null;
            status = user.isEmpty() ? 400 : 404;
            synchronized (this) {
                if (user.isEmpty()) {
                    // every login POST names the user
                } else if (path.equals("/login")) {
                    text = "{\"ipq\":" + quote(ex.getRemoteAddress().getAddress().getHostAddress())
                            + ",\"serverList\":" + serverList() + "}";
                } else if (path.equals("/lastServer")) {
                    text = "{\"lastSelServerList\":" + lastServers.getOrDefault(user, "[]") + "}";
                } else if (path.equals("/saveServer")) {
                    String avatars = p.getOrDefault("serverId", "").trim();
                    if (!md5(user + "9.qq.com").equalsIgnoreCase(p.get("key"))) {
                        status = 403;
                    } else if (avatars.startsWith("[") && avatars.endsWith("]")) {
                        lastServers.put(user, avatars);
                        text = "{\"code\":0}";
                    } else {
                        status = 400;
                    }
                }
            }
            if (text != null) {
                body = text.getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            }
        }
        status = body != null ? 200 : status;
        System.out.println("game web stand-in: " + ex.getRequestMethod() + " " + path + " -> " + status);
        ex.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }

    /**
     * The servers of root/servers.txt as the login page reads them (LoginController.showServerList); host and port
     * from the setting game.server.
     */
    private String serverList() throws IOException {
        String[] address = System.getProperty(SERVER, "127.0.0.1:8000").split(":");
        Path file = root.resolve("servers.txt");
        StringBuilder list = new StringBuilder();
        for (String line : Files.isRegularFile(file) ? Files.readAllLines(file) : List.<String>of()) {
            String[] f = line.trim().split("\\s+", 4); // serverId status isNew name
            if (line.trim().startsWith("#") || f.length < 4)
                continue;
            list.append(list.length() == 0 ? "" : ",").append("{\"serverId\":").append(quote(f[0]))
                    .append(",\"serverName\":").append(quote(f[3])).append(",\"status\":").append(Integer.parseInt(f[1]))
                    .append(",\"host\":").append(quote(address[0])).append(",\"port\":").append(Integer.parseInt(address[1]))
                    .append(",\"isNew\":").append(quote(String.valueOf(Boolean.parseBoolean(f[2])))).append('}');
        }
        return "[" + list + "]";
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Query string and form body parameters. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        String all = (query == null ? "" : query) + "&" + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> map = new HashMap<>();
        for (String pair : all.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    /** The file's bytes, a .zip/.apk folder zipped, or null. */
    private static byte[] read(Path file) throws IOException {
        if (Files.isRegularFile(file))
            return Files.readAllBytes(file);
        String name = file.getFileName().toString();
        if (!Files.isDirectory(file) || !(name.endsWith(".zip") || name.endsWith(".apk")))
            return null;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        List<Path> files;
        try (Stream<Path> walk = Files.walk(file)) {
            files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Path f : files) {
                zip.putNextEntry(new ZipEntry(file.relativize(f).toString().replace(File.separatorChar, '/')));
                zip.write(Files.readAllBytes(f));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }
}
