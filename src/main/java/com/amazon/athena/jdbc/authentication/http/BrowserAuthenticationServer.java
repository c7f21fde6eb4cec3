/*
 * Catches the browser redirect of a sign-in on a loopback-only HTTP listener bound to a fixed
 * port, replying with a short page and handing the query back through a future.
 */
package com.amazon.athena.jdbc.authentication.http;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.awt.Desktop;
import java.io.IOException;
import java.net.*;
import java.util.*;
import java.util.concurrent.*;

import com.sun.net.httpserver.HttpServer;
import org.apache.http.client.utils.URLEncodedUtils;

public record BrowserAuthenticationServer(int port, String path) {
    private static final byte[] PAGE = "Signed in.".getBytes(UTF_8);

    // Opens the URI in the browser and gives the query parameters of the first request on the path.
    public Map<String, String> authenticate(Desktop desktop, URI uri, int timeoutSeconds) throws IOException {
        var answer = new CompletableFuture<Map<String, String>>();
        var server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(path, exchange -> {
            Map<String, String> query = new HashMap<>();
            // A query name that appears twice keeps its last value.
            URLEncodedUtils.parse(exchange.getRequestURI(), UTF_8).forEach(pair -> query.put(pair.getName(), pair.getValue()));
            exchange.sendResponseHeaders(200, PAGE.length);
            exchange.getResponseBody().write(PAGE);
            exchange.close();
            // The future completes only after the response is sent, so the browser gets its page;
            // completions from later requests are ignored.
            answer.complete(query);
        });
        // The listener starts before the browser opens, so an immediate redirect cannot arrive
        // before the port is bound.
        server.start();
        try {
            desktop.browse(uri);
            return answer.get(timeoutSeconds, TimeUnit.SECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            throw new IOException("No sign-in answer on port " + port + " within " + timeoutSeconds + " seconds", e);
        } finally {
            // stop(0) closes at once on success, timeout or error, freeing the port for the next
            // sign-in.
            server.stop(0);
        }
    }
}
