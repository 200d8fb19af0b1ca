package com.jaltetix.fragment.explore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;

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

/** Search (job B6): a blank query sends nothing; a query is sent and an empty answer shows "no result". */
@RunWith(RobolectricTestRunner.class)
public class SearchFragmentTest {

    private static HttpServer sServer;
    private static final List<String> sRequests = new CopyOnWriteArrayList<>();

    /** Hosts the results as SearchActivity does and records its callbacks. */
    public static class Host extends FragmentActivity implements SearchFragment.SearchActivityCallBack {
        final List<String> mCalls = new CopyOnWriteArrayList<>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout frame = new FrameLayout(this);
            frame.setId(android.R.id.content + 1);
            setContentView(frame);
            getSupportFragmentManager().beginTransaction().add(frame.getId(), new SearchFragment(), "search").commitNow();
        }

        @Override
        public void onResultScrolled() {
            mCalls.add("scrolled");
        }

        @Override
        public void hideProgress() {
            mCalls.add("hideProgress");
        }

        @Override
        public void showNoResultView(boolean show) {
            mCalls.add("noResult " + show);
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        // Records every request; answers "no magazine".
        sServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        sServer.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = exchange.getRequestBody();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            sRequests.add(URLDecoder.decode(exchange.getRequestURI().getRawQuery() + " " + body.toString("UTF-8"), "UTF-8"));
            byte[] reply = "<Envelope><Response><Status>2201</Status></Response></Envelope>".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/xml");
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        sServer.start();
        System.setProperty(ServerConfig.PROPERTY, "http://127.0.0.1:" + sServer.getAddress().getPort());
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty(ServerConfig.PROPERTY);
        sServer.stop(0);
    }

    @Test
    public void searchWithAnEmptyQuerySendsNothing() throws Exception {
        Host host = Robolectric.setupActivity(Host.class);
        SearchFragment fragment = (SearchFragment) host.getSupportFragmentManager().findFragmentByTag("search");

        fragment.getSearchMagazines("   ");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(fragment.isInProgress());
        assertEquals("[hideProgress, noResult false]", host.mCalls.toString());

        host.mCalls.clear();
        fragment.getSearchMagazines("colours");
        assertTrue(fragment.isInProgress());
        for (int i = 0; i < 100 && host.mCalls.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals("[hideProgress, noResult true]", host.mCalls.toString());
        assertEquals(1, sRequests.size());
        assertTrue(sRequests.get(0), sRequests.get(0).contains("<keywords>colours</keywords>"));
    }
}
