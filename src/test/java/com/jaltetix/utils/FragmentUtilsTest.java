/*
 * Builds a bare FragmentActivity with a content frame and pushes pages onto the back stack with
 * FragmentUtils. It then checks that popAll followed by replace leaves a single fragment under the
 * tag and an empty back stack. Transactions are committed asynchronously, so the main looper is
 * idled before every check.
 */
package com.jaltetix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;

import com.jaltetix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The launcher's content switch (FragmentChangeActivity.switchContent) rests on these
 * transactions: pop every pushed page, then replace the content under its tag with no back-stack
 * entry, so back can't return to the old section.
 */
@RunWith(RobolectricTestRunner.class)
public class FragmentUtilsTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void switchContentDropsPushedPagesAndReplacesContent() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout frame = new FrameLayout(activity);
        // The frame takes the id the helpers target, so their transactions have a container.
        frame.setId(R.id.content_frame);
        activity.setContentView(frame);

        FragmentUtils.add(activity, R.id.content_frame, new Fragment(), "content");
        idle();
        // The first add above stays off the back stack; these two pass true and are the two
        // entries counted below.
        FragmentUtils.add(activity, R.id.content_frame, new Fragment(), true, "content");
        FragmentUtils.add(activity, R.id.content_frame, new Fragment(), true, "content");
        idle();
        assertEquals(2, activity.getSupportFragmentManager().getBackStackEntryCount());

        Fragment library = new Fragment();
        // Popping first means the replace below is not layered over the pushed pages.
        FragmentUtils.popAll(activity);
        FragmentUtils.replace(activity, R.id.content_frame, library, "content");
        idle();
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertSame(library, FragmentUtils.findByTag(activity, "content"));
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());

        FragmentUtils.removeByTag(activity, "content", true);
        idle();
        assertNull(FragmentUtils.findByTag(activity, "content"));
        // A null activity yields null instead of a lookup.
        assertNull(FragmentUtils.findByTag(null, "content"));
    }
}
