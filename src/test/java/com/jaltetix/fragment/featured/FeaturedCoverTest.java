/*
 * Launches the main activity and waits in real time for the featured pager's adapter to receive
 * its covers; exactly two are expected. It then jumps to the second page without animation and
 * taps Read. The activity's next started intent must target MagazineViewerActivity with the second
 * issue's id.
 */
package com.jaltetix.fragment.featured;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.jaltetix.PublisherTestBase;
import com.jaltetix.R;
import com.jaltetix.activity.FragmentChangeActivity;
import com.jaltetix.activity.MagazineViewerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Featured covers on phones: after a page change Read opens the issue of the page now
 * shown (the pager makes a page primary before it reports it selected).
 */
@RunWith(RobolectricTestRunner.class)
public class FeaturedCoverTest extends PublisherTestBase {

    @Test
    public void readAfterAPageChangeOpensTheIssueShown() throws Exception {
        FragmentChangeActivity activity = Robolectric.buildActivity(FragmentChangeActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.explore_pager);
        // Up to 100 rounds of 50 ms, about five seconds; the loop stops as soon as the adapter
        // reports any page.
        for (int i = 0; i < 100 && pager.getAdapter().getCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(2, pager.getAdapter().getCount());

        pager.setCurrentItem(1, false);
        // Idling after the page change lets the pager's queued work run before the click, so Read
        // acts on page 1.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.btn_read).performClick();
        Intent reader = shadowOf(activity).getNextStartedActivity();
        assertEquals(MagazineViewerActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals("1002", reader.getStringExtra("MAGAZINE_ID"));
    }
}
