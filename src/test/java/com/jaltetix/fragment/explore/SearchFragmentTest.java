/*
 * Runs the search screen against a local HttpServer on a loopback port chosen by the system. Its
 * address is published through the ServerConfig.PROPERTY system property, so the app's requests
 * reach it. Every request whose decoded query and body contain a keywords element is recorded in
 * sRequests. The test first waits past the typing pause with an empty field and expects no request
 * and an untouched no-result stub. It then sets a query and waits until the stub has been
 * inflated.
 */
package com.jaltetix.fragment.explore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewStub;

import com.jaltetix.R;
import com.jaltetix.activity.SearchActivity;
import com.jaltetix.factory.ServerConfig;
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
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Search: the empty field sends nothing; a typed query is sent after the typing pause and
 * an empty answer shows "no result".
 */
@RunWith(RobolectricTestRunner.class)
public class SearchFragmentTest {

    /**
     * The server, and the request list below, are shared by all tests in the class. The list is
     * filled from the server's own handler thread, hence the CopyOnWriteArrayList.
     */
    private static HttpServer sServer;
    private static final List<String> sRequests = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        // Records the search requests; answers every request "no magazine".
        sServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        sServer.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = exchange.getRequestBody();
            byte[] buffer = new byte[4096];
            // Copies the request body in 4096-byte chunks until read stops returning data.
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            // The raw query and the body are joined and decoded as one string. The keyword check
            // and the later assertion then see plain XML whether the app put it in the URL or in
            // the form body.
            String request = URLDecoder.decode(exchange.getRequestURI().getRawQuery() + " " + body.toString("UTF-8"), "UTF-8");
            // Only search requests are kept, so other calls the screen makes to the same server do
            // not count toward the expected totals.
            if (request.contains("<keywords>")) {
                sRequests.add(request);
            }
            byte[] reply = "<Envelope><Response><Status>2201</Status></Response></Envelope>".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/xml");
            // The reply length is passed up front, so the response goes out with a fixed
            // Content-Length.
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        sServer.start();
        // Port 0 asked for any free port, so the real port is read back from the bound address.
        System.setProperty(ServerConfig.PROPERTY, "http://127.0.0.1:" + sServer.getAddress().getPort());
    }

    @AfterClass
    public static void stopServer() {
        // The property is cleared before stopping, so nothing later in the same JVM is pointed at
        // a server that is gone.
        System.clearProperty(ServerConfig.PROPERTY);
        sServer.stop(0);
    }

    @Test
    public void searchWithAnEmptyQuerySendsNothing() throws Exception {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        SearchFragment fragment = (SearchFragment) search.getSupportFragmentManager().findFragmentById(R.id.explore_search_container);
        RecyclerView results = search.findViewById(R.id.rv_search_result);

        // The field's empty text reaches the results once the typing pause has passed.
        waitUntil(() -> false, 1500);
        assertFalse(fragment.isInProgress());
        assertEquals(0, sRequests.size());
        // The no-result view is still the ViewStub, so nothing has inflated it yet.
        assertTrue(search.findViewById(R.id.search_no_result) instanceof ViewStub);

        ((SearchView) search.findViewById(R.id.searchview)).setQuery("colours", false);
        // Inflating the stub removes it from the hierarchy, so the id stops finding a ViewStub
        // once the empty answer has been shown; the wait allows up to five seconds.
        waitUntil(() -> !(search.findViewById(R.id.search_no_result) instanceof ViewStub), 5000);
        assertEquals(1, sRequests.size());
        assertTrue(sRequests.get(0), sRequests.get(0).contains("<keywords>colours</keywords>"));
        assertEquals(0, results.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, search.findViewById(R.id.search_no_result).getVisibility());
    }

    /**
     * Polls every 50 ms of real time and idles the main looper each round, so work that background
     * network threads post can run. At the deadline it returns without failing and leaves the
     * verdict to the caller's assertions. A last idle runs anything posted after the final check.
     */
    private static void waitUntil(BooleanSupplier done, long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
