/*
 * Stand-in for the NAS that takes the reports, which no machine here has: a plain HTTP server (JDK
 * only) that stores each PUT body under its path in a folder and answers 201. Started with a user
 * and password, it answers 401 to a request that lacks them.
 * Start: java stubs/de/talnonor/melder/stubs/UploadServer.java PORT FOLDER [USER PASSWORD]
 */
package de.talnonor.melder.stubs;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Base64;

public final class UploadServer {

    public static HttpServer start(int port, Path folder, String user, String pass) throws IOException {
        Path root = folder.toAbsolutePath().normalize();
        String auth = user == null ? null : "Basic " + Base64.getEncoder()
            .encodeToString((user + ":" + pass).getBytes(StandardCharsets.UTF_8));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            try {
                Path target = root.resolve(ex.getRequestURI().getPath().substring(1)).normalize();
                if (auth != null && !auth.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                    ex.sendResponseHeaders(401, -1);
                } else if (!ex.getRequestMethod().equals("PUT") || !target.startsWith(root)) {
                    ex.sendResponseHeaders(400, -1);
                } else {
                    Files.createDirectories(target.getParent());
                    Files.copy(ex.getRequestBody(), target, StandardCopyOption.REPLACE_EXISTING);
                    ex.sendResponseHeaders(201, -1);
                }
            } finally {
                ex.close();
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        boolean auth = args.length > 3;
        start(Integer.parseInt(args[0]), Path.of(args[1]), auth ? args[2] : null, auth ? args[3] : null);
        System.out.println("Upload-Server auf http://127.0.0.1:" + args[0] + "/ speichert in " + args[1]);
    }
}
