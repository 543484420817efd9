// Stand-in for the promotion server, an ad service that can't be had here: a small HTTPS server on
// loopback that serves the files of a folder. In the waterfall JSON files, {server} stands for its
// own address, so that the video URLs point back at it.
package com.veldanix.promotion.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PromotionServer {
    /** The certificate for localhost; the JVM trusts it through javax.net.ssl.trustStore. */
    private static final String KEY_STORE = "stubs/server/localhost.p12";
    private static final char[] PASSWORD = "changeit".toCharArray();

    private final Path folder;
    private final HttpsServer server;
    /** The X-AppOpen-Enabled header sent with each answer: "true", "false", or null for none. */
    public volatile String appOpen;
    /** The status of each answer, in order. */
    public final List<Integer> statuses = new CopyOnWriteArrayList<>();

    public PromotionServer(Path folder) throws Exception {
        this.folder = folder.toAbsolutePath().normalize();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "https://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Answers with the file at the request's path and its digest as ETag, or 304 with no body when
     * the request's If-None-Match header already names that digest, or 404.
     */
    private void handle(HttpExchange exchange) throws IOException {
        Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
            answer(exchange, 404, null);
            return;
        }
        byte[] body = Files.readAllBytes(file);
        if (file.toString().endsWith(".json")) {
            body = new String(body, StandardCharsets.UTF_8).replace("{server}", url()).getBytes(StandardCharsets.UTF_8);
        }
        String etag;
        try {
            etag = '"' + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(body)) + '"';
        } catch (Exception e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("ETag", etag);
        if (appOpen != null) {
            exchange.getResponseHeaders().set("X-AppOpen-Enabled", appOpen);
        }
        answer(exchange, etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match")) ? 304 : 200, body);
    }

    private void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        statuses.add(status);
        boolean withBody = status == 200;
        exchange.sendResponseHeaders(status, withBody ? body.length : -1);
        if (withBody) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }
}
