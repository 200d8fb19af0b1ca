package com.jaltetix.fragment.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CompoundButton;

import com.jaltetix.R;
import com.jaltetix.datastorage.SharedPreferenceUtils;
import com.jaltetix.factory.ServerConfig;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The notification settings page (job N2): each toggle changes its own setting, which is stored
 * and sent to the publisher with the push token. A small recorder stands where the publisher is,
 * to see what is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationSettingsFragmentTest {

    private final List<String> mRequests = new CopyOnWriteArrayList<>();
    private HttpServer mRecorder;

    @Before
    public void startRecorder() throws Exception {
        mRecorder = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mRecorder.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
            mRequests.add(URLDecoder.decode(exchange.getRequestURI().getRawQuery() + " " + body.toString("UTF-8"), "UTF-8"));
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        mRecorder.start();
        System.setProperty(ServerConfig.PROPERTY, "http://127.0.0.1:" + mRecorder.getAddress().getPort());
    }

    @After
    public void stopRecorder() {
        System.clearProperty(ServerConfig.PROPERTY);
        mRecorder.stop(0);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    @Test
    public void toggleStoresAndSendsItsSetting() throws Exception {
        SharedPreferenceUtils.putNotificationToken("push-token-1");
        AccountValidationTest.Host host = Robolectric.buildActivity(AccountValidationTest.Host.class).setup().get();
        host.addDialogFragment(NotificationSettingsFragment.newFragment(), 0, true);
        idle();
        Fragment page = host.getSupportFragmentManager().findFragmentByTag("settings")
                .getChildFragmentManager().findFragmentByTag("dialog_content");
        RecyclerView list = (RecyclerView) page.getView().findViewById(R.id.rv_notification_settings);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        // Rows: the header, then new issue, subscription expiry, app update.
        CompoundButton expiry = (CompoundButton) list.findViewHolderForAdapterPosition(2)
                .itemView.findViewById(R.id.toggle_button);
        assertTrue("all settings start on", expiry.isChecked());
        expiry.performClick();
        idle();
        assertArrayEquals(new boolean[]{true, false, true}, SharedPreferenceUtils.getNotificationSettingsParams());

        for (int i = 0; i < 60 && mRequests.isEmpty(); i++) {
            Thread.sleep(50);
            idle();
        }
        String sent = String.join("\n", mRequests);
        assertTrue(sent, sent.contains("<NEW_ISSUE>1</NEW_ISSUE><SUBSCRIPTION_EXPIRE>0</SUBSCRIPTION_EXPIRE>"
                + "<APP_UPDATE>1</APP_UPDATE>") && sent.contains("push-token-1"));
    }
}
