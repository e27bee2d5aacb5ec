/*
 * Stand-in for the game's web and file service (com.game.core.GameUrls' base address, the
 * System property "game.web", default http://127.0.0.1:8081/). It serves what the startup jobs read:
 *   GET /res/version.txt          the resource list (name:version:sizeKB; shuangxiu.apk's line is the APK's version)
 *   GET /res/mapversion/<id>.txt  a map's resource list
 *   GET /res/<file>               a resource file, a .zip pack, or the APK shuangxiu.apk
 * from the files under <root>/res (default stubs/web/res, shipped with the project). A folder named
 * like a .zip or .apk file is served as that folder zipped, so the packs ship as plain files.
 * Anything else answers 404. The login POSTs (login, lastServer, saveServer) are not served here.
 * Start (no build needed): java stubs/com/game/web/GameWebStub.java [port [root]]   (default 8081 stubs/web, 0 = any free)
 * and point the client at it: -Dgame.web=http://127.0.0.1:<port>/
 */
package com.game.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class GameWebStub {
    private final HttpServer server;
    private final Path root;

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
        if ("GET".equals(ex.getRequestMethod()) && path.startsWith("/res/")) {
            Path file = root.resolve(path.substring(1)).normalize();
            if (file.startsWith(root.resolve("res")))
                body = read(file);
        }
        System.out.println("game web stand-in: " + ex.getRequestMethod() + " " + path + " -> " + (body == null ? 404 : 200));
        ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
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
