package com.jaltetix.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.jaltetix.R;
import com.jaltetix.data.inapppurchase.SubscriptionItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** SCRATCH (billing helper's look at its layouts; deleted before the report). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScratchBillingLayoutTest {
    @Test
    public void render() throws Exception {
        Activity a = Robolectric.buildActivity(android.support.v7.app.AppCompatActivity.class).setup().get();
        a.setTheme(R.style.AppTheme_NoActionBar);
        View v = a.getLayoutInflater().inflate(R.layout.subscriptions_layout, null);
        a.setContentView(v);
        List<SubscriptionItem> items = new ArrayList<>();
        SubscriptionItem s = new SubscriptionItem();
        s.setNameFromCycle(a.getResources(), "1year"); s.setPriceWithSymbol("$20.00"); items.add(s);
        SubscriptionItem i = new SubscriptionItem();
        i.setSingleIssueName(a.getString(R.string.single_issue)); i.setPriceWithSymbol("$3.00"); items.add(i);
        RecyclerView rv = v.findViewById(R.id.rv_subscription);
        rv.setLayoutManager(new LinearLayoutManager(a));
        rv.setAdapter(new BuyMagazineAdapter(items, x -> v.findViewById(R.id.header_label_price).setX(x)));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(360 * 2, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(640 * 2, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap b = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream("/tmp/billing-subscribe.png")) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
    }
}
