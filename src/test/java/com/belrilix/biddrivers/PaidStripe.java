package com.belrilix.biddrivers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Test-only billing that pays: while open, com.stripe.Stripe talks to this loopback responder.
 * Charges and refunds succeed (their form fields and Stripe-Account header are kept in received);
 * everything else, such as tokens, goes on to the Stripe stand-in of the app's settings.
 */
public final class PaidStripe implements AutoCloseable {

    /**
     * Read from resources when the object is built, so the Robolectric application must already
     * exist. close also uses this value.
     */
    private final String standIn = RuntimeEnvironment.getApplication().getString(R.string.stripe_api_base);
    /**
     * Port 0 lets the system pick a free port, and a backlog of 0 means the system default. The
     * actual port is read back after binding.
     */
    private final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    /** Fields of the last request by path ("/v1/charges", "/v1/refunds"); "account" is the Stripe-Account header. */
    public final Map<String, Map<String, String>> received = new HashMap<>();

    public PaidStripe() throws IOException {
        // One handler at the root path receives every request path.
        server.createContext("/", this::answer);
        server.start();
        com.stripe.Stripe.overrideApiBase("http://127.0.0.1:" + server.getAddress().getPort());
    }

    private void answer(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        // The body is read before branching because both branches need it.
        byte[] body = read(ex.getRequestBody());
        int status = 200;
        String json;
        if (path.equals("/v1/charges") || path.equals("/v1/refunds")) {
            Map<String, String> form = new HashMap<>();
            // Splits the urlencoded body on & and each pair at its first =. For example,
            // "amount=500&currency=usd" becomes {amount=500, currency=usd}.
            for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
            }
            // When the header is absent, getFirst returns null, so "account" maps to null.
            form.put("account", ex.getRequestHeaders().getFirst("Stripe-Account"));
            // A later request to the same path replaces the earlier map, so only the last one is
            // kept.
            received.put(path, form);
            // Seconds since the epoch, so the created field is a Unix timestamp and ids differ
            // from second to second.
            long now = System.currentTimeMillis() / 1000;
            json = path.equals("/v1/charges")
                    ? "{\"id\":\"ch_paid" + now + "\",\"object\":\"charge\",\"paid\":true,\"created\":" + now + "}"
                    : "{\"id\":\"re_paid" + now + "\",\"object\":\"refund\",\"created\":" + now + "}";
        } else {
            // getRequestURI carries both path and query. A token request to /v1/tokens goes to
            // standIn + "/v1/tokens".
            HttpURLConnection c = (HttpURLConnection) new URL(standIn + ex.getRequestURI()).openConnection();
            c.setRequestMethod(ex.getRequestMethod());
            // Content-Type is the only request header copied onto the forwarded connection.
            c.setRequestProperty("Content-Type", ex.getRequestHeaders().getFirst("Content-Type"));
            // The output stream is opened only when there is a body to send.
            if (body.length > 0) {
                c.setDoOutput(true);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body);
                }
            }
            // getResponseCode sends the request and waits for the reply.
            status = c.getResponseCode();
            // For statuses of 400 and above, the reply body is on the error stream, so it is read
            // from there.
            json = new String(read(status < 400 ? c.getInputStream() : c.getErrorStream()), StandardCharsets.UTF_8);
        }
        byte[] out = json.getBytes(StandardCharsets.UTF_8);
        // The exact length is sent, so the client knows where the body ends.
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(out);
        }
    }

    /**
     * Copies the stream in 4096-byte chunks until read returns -1, then closes it.
     */
    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0; ) {
            buf.write(b, 0, n);
        }
        in.close();
        return buf.toByteArray();
    }

    /** Points com.stripe.Stripe back at the stand-in. */
    @Override
    public void close() {
        com.stripe.Stripe.overrideApiBase(standIn);
        // A delay of 0 stops the server without waiting for exchanges still in progress.
        server.stop(0);
    }
}
