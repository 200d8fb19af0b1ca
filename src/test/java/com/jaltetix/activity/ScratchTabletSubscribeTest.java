package com.jaltetix.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.jaltetix.R;
import com.jaltetix.data.magazinedata.Magazine;
import com.jaltetix.factory.ServerConfig;
import com.jaltetix.manager.apiconnectionmanager.RemoteApiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import stubs.publisher.PublisherServer;

/** SCRATCH: tablet purchase screen look (deleted before the report). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xlarge-land")
public class ScratchTabletSubscribeTest {
    @Test
    public void tablet() throws Exception {
        PublisherServer server = PublisherServer.start();
        System.setProperty(ServerConfig.PROPERTY, server.getBaseUrl());
        Magazine magazine = new RemoteApiManager().getMagazineMetaData("1001").execute().body()
                .getResponse().getGetMagazineMetaData().getMagazine();
        Intent intent = new Intent();
        Activity list = Robolectric.buildActivity(Activity.class).setup().get();
        SubscribeActivity.launch(list, magazine, 2, true);
        SubscribeActivity a = Robolectric.buildActivity(SubscribeActivity.class, shadowOf(list).getNextStartedActivityForResult().intent).setup().get();
        for (int i = 0; i < 60; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(25); }
        View holder = a.findViewById(R.id.dialog_holder);
        System.out.println("HOLDER " + (holder == null ? "null" : holder.getVisibility()));
        View root = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream("/tmp/billing-tablet.png")) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
        server.stop();
        assertEquals(View.VISIBLE, holder.getVisibility());
    }
}
