// Stand-in for the connection-config HTTP server: answers the config request on loopback with the given addresses.
package com.wellara.luban.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Serves GET {@link #PATH}: the config that ConnConfigResponse reads, with the long-connection
 * addresses ("host:port") in single_ips. A test may change {@link #config} before a request, or
 * make requests fail with {@link #failWithStatus} or {@link #answerWith}.
 */
public class ConnConfigServer {
    public static final String PATH = "/conn/config";

    /**
     * The body served while no failure is set; fields as ConnConfigResponse names them.
     */
    public final JsonObject config = new JsonObject();

    /**
     * The query string of every request served, oldest first.
     */
    public final List<String> queries = new CopyOnWriteArrayList<>();

    private volatile int failStatus;
    private volatile String rawBody;
    private HttpServer server;

    public ConnConfigServer(String... connAddresses) {
        JsonArray ips = new JsonArray();
        for (String address : connAddresses) {
            ips.add(address);
        }
        config.addProperty("dm_error", 0);
        config.addProperty("error_msg", "");
        config.addProperty("uaconnect_timeout", 10);
        config.addProperty("heartbeat_interval", 30);
        config.addProperty("handshake_timeout", 10);
        config.addProperty("ua_login_timeout", 10);
        config.addProperty("subscribe_timeout", 10);
        config.addProperty("qos_cache_timeout", 300);
        config.addProperty("qos_ack_interval", 1);
        config.addProperty("sa_backup_connect_timeout", 10);
        config.addProperty("sa_backup_readtimeout", 10);
        config.add("single_ips", ips);
        config.addProperty("link_session", 1);
        config.add("single_backup_uri", new JsonArray());
        config.add("link_ipv6s", new JsonArray());
    }

    /**
     * Listens on loopback at port (0 picks a free one) and returns the port taken.
     */
    public synchronized int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, this::serve);
        server.start();
        return server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /**
     * Answers every later request with this HTTP status and an empty body; 0 serves normally again.
     */
    public void failWithStatus(int status) {
        failStatus = status;
    }

    /**
     * Answers every later request with status 200 and this body (e.g. not JSON); null serves
     * {@link #config} again.
     */
    public void answerWith(String body) {
        rawBody = body;
    }

    private void serve(HttpExchange exchange) throws IOException {
        queries.add(String.valueOf(exchange.getRequestURI().getRawQuery()));
        int status = failStatus != 0 ? failStatus : 200;
        String body = failStatus != 0 ? "" : rawBody != null ? rawBody : config.toString();
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
