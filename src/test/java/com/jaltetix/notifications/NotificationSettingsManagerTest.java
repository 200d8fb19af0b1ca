/*
 * Tests when the push token is registered with the publisher by counting registration requests on
 * their way to a PublisherServer. A loopback HttpServer relay sits in front of the server, and the
 * app is pointed at it through the ServerConfig system property. The relay counts requests whose
 * decoded path, query and body contain "<CREATEIOSUSER>" and forwards every request unchanged. The
 * single test then checks the count after a new token, after an unforced sendToken, and after a
 * forced one.
 */
package com.jaltetix.notifications;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.jaltetix.factory.ServerConfig;
import com.jaltetix.notifications.firebase.FirebaseMessagingService;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.publisher.PublisherServer;

/**
 * The push token: a new token from the messaging service is stored and registered with
 * the publisher once; a later unforced send does nothing, and the send after a login registers it
 * again. The publisher stand-in is reached through a counting relay in front of it.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationSettingsManagerTest {

    private static PublisherServer sServer;
    private static HttpServer sRelay;
    /**
     * The counter is static and never reset, so the expected counts 1, 1 and 2 assume this is the
     * class's only test.
     */
    private static final AtomicInteger sTokenSends = new AtomicInteger();

    @BeforeClass
    public static void startServers() throws Exception {
        sServer = PublisherServer.start();
        // Port 0 lets the system pick a free loopback port, which is read back below to build the
        // base URL the app uses.
        sRelay = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        sRelay.createContext("/", exchange -> {
            byte[] body = readAll(exchange.getRequestBody());
            // Path, query and body are joined and URL-decoded together so the marker is found
            // whether the request carries it in the query or form-encoded in the body.
            String request = URLDecoder.decode(exchange.getRequestURI().getRawPath() + "?"
                    + exchange.getRequestURI().getRawQuery() + " " + new String(body, "UTF-8"), "UTF-8");
            if (request.contains("<CREATEIOSUSER>")) {
                sTokenSends.incrementAndGet();
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(sServer.getBaseUrl()
                    + exchange.getRequestURI()).openConnection();
            connection.setRequestMethod(exchange.getRequestMethod());
            // Method, every header value and any non-empty body are copied onto the request to the
            // real server, so it sees the same request the app sent.
            for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
                for (String value : header.getValue()) {
                    connection.addRequestProperty(header.getKey(), value);
                }
            }
            if (body.length > 0) {
                connection.setDoOutput(true);
                connection.getOutputStream().write(body);
            }
            int code = connection.getResponseCode();
            // For status 400 and above HttpURLConnection keeps the body in the error stream, which
            // may be null, and an empty array is used then.
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            byte[] answer = in == null ? new byte[0] : readAll(in);
            String type = connection.getContentType();
            if (type != null) {
                exchange.getResponseHeaders().set("Content-Type", type);
            }
            // A length of -1 tells HttpServer the response has no body, because a length of 0
            // would mean chunked encoding instead.
            exchange.sendResponseHeaders(code, answer.length == 0 ? -1 : answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        sRelay.start();
        // The property points the app at the relay rather than the server, so every request passes
        // the counter. It is cleared in stopServers.
        System.setProperty(ServerConfig.PROPERTY, "http://127.0.0.1:" + sRelay.getAddress().getPort());
    }

    @AfterClass
    public static void stopServers() {
        System.clearProperty(ServerConfig.PROPERTY);
        sRelay.stop(0);
        sServer.stop();
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // read() returns -1 at end of stream, which ends the loop, and each chunk of up to 4096
        // bytes is appended in order.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Idles the main looper for about a second, so that requests and their callbacks finish. */
    private static void settle() throws InterruptedException {
        // Forty rounds of idle plus a 25 ms sleep give background requests time to answer and
        // their posted callbacks a chance to run on the main looper.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    @Test
    public void pushTokenIsSentOnceAndAgainAfterLogin() throws Exception {
        Intent newToken = new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN)
                .putExtra(FirebaseMessagingService.EXTRA_TOKEN, "push-token-1");
        Robolectric.buildService(FirebaseMessagingService.class, newToken).create().startCommand(0, 1);
        settle();
        // The new-token intent alone stores the token and registers it with the publisher once.
        assertEquals(1, sTokenSends.get());

        NotificationSettingsManager.getInstance().sendToken(false);
        settle();
        // The unforced send after a token has already been sent makes no request, so the count
        // stays at 1.
        assertEquals(1, sTokenSends.get());

        // what a login does (LoginFragment)
        NotificationSettingsManager.getInstance().sendToken(true);
        settle();
        assertEquals(2, sTokenSends.get());
    }
}
