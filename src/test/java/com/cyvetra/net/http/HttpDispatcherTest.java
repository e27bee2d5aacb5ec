/*
 * Posts a form through the HttpDispatcher singleton to a local HttpServer that echoes the request
 * method and body. A queue waits for the callback, which may arrive on another thread. A second
 * request, to a path with no handler, must end in onFailure with the URL and the status.
 */
package com.cyvetra.net.http;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;

public class HttpDispatcherTest {

    @Test
    public void postsFormAndReportsFailure() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", ex -> {
            byte[] body = (ex.getRequestMethod() + " " + new String(ex.getRequestBody().readAllBytes(), "UTF-8")).getBytes("UTF-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        final BlockingQueue<String> got = new LinkedBlockingQueue<String>();
        HttpCallback cb = new HttpCallback() {
            public void onSuccess(String result) { got.add("ok " + result); }
            public void onFailure(String url, String errors) { got.add("fail " + url + " " + errors); }
        };
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            // The query string stays in the URL and only the pairs form the body, form-encoded:
            // the space becomes + and the & becomes %26.
            HttpDispatcher.getInstance().send(new HttpRequest(base + "/echo?time=1", cb,
                    Arrays.asList(new BasicNameValuePair("user", "a b&c"), new BasicNameValuePair("width", "800"))));
            assertEquals("ok POST user=a+b%26c&width=800", got.poll(10, TimeUnit.SECONDS));
            // No context is registered for /none, so the server answers 404.
            HttpDispatcher.getInstance().send(new HttpRequest(base + "/none", cb, null));
            String failure = got.poll(10, TimeUnit.SECONDS);
            assertTrue(failure, failure.startsWith("fail " + base + "/none ") && failure.contains("HTTP 404"));
        } finally {
            server.stop(0);
            // Stops the shared dispatcher so the next test starts fresh.
            HttpDispatcher.getInstance().shutdown();
        }
    }
}
