/*
 * Robolectric tests place a SlidingMenu in a plain Activity, lay it out at 480x800 and read the
 * above view's translationX to see where the menu stands. drag feeds a synthetic touch gesture,
 * and settle advances the main looper 500 ms so that animations finish before the asserts. The
 * open listener counts openings in mOpenCount, and the tests compare that count after toggles,
 * direct calls and drags.
 */
package com.jaltetix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.jaltetix.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The side menu behind the launcher's content: it opens and closes by call and by a
 * drag from the left edge, tells its listener when it opens, and follows no drag while sliding is
 * off (a dialog is shown).
 */
@RunWith(RobolectricTestRunner.class)
public class SlidingMenuTest {

    private SlidingMenu mMenu;
    private View mAbove;
    private int mMenuWidth;
    /**
     * Starts at zero for each test because JUnit makes a new instance per test method.
     */
    private int mOpenCount;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        mMenu = new SlidingMenu(activity);
        activity.setContentView(mMenu);
        // Measuring and laying out by hand gives the views real sizes without a drawn frame, so
        // the edge margin and the menu width apply to the touch events.
        mMenu.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        mMenu.layout(0, 0, 480, 800);
        mAbove = mMenu.findViewById(R.id.sliding_menu_above);
        // An open menu moves the above view right by exactly this width.
        mMenuWidth = activity.getResources().getDimensionPixelSize(R.dimen.sliding_menu_width);
        // In margin mode only a touch near the left edge starts a drag, which the drag test relies
        // on.
        mMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        mMenu.setOnOpenListener(() -> mOpenCount++);
    }

    private void settle() {
        // idleFor runs the queued main-looper tasks while moving the clock 500 ms forward.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Sends DOWN at fromX, five MOVEs in equal steps 10 ms apart, then UP at 60 ms, all at y 400;
     * drag(5, 400) moves through 84, 163, 242, 321 and 400.
     */
    private void drag(float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        mMenu.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 400, 0));
        for (int i = 1; i <= 5; i++) {
            float x = fromX + (toX - fromX) * i / 5;
            mMenu.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, 400, 0));
        }
        mMenu.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, toX, 400, 0));
        settle();
    }

    @Test
    public void sideMenuOpensAndClosesByToggle() {
        mMenu.toggle();
        settle();
        assertTrue(mMenu.isMenuShowing());
        assertEquals(mMenuWidth, mAbove.getTranslationX(), 0.5f);
        assertEquals(View.VISIBLE, mMenu.findViewById(R.id.sliding_menu_behind).getVisibility());
        assertEquals(1, mOpenCount);

        mMenu.toggle();
        settle();
        assertFalse(mMenu.isMenuShowing());
        assertEquals(0f, mAbove.getTranslationX(), 0.5f);
        assertEquals(View.INVISIBLE, mMenu.findViewById(R.id.sliding_menu_behind).getVisibility());

        // showMenu followed at once by showContent(false), with no settle, must still leave the
        // view at 0, and the listener fires for this brief opening, which brings the count to 2.
        mMenu.showMenu();
        mMenu.showContent(false);
        assertFalse(mMenu.isMenuShowing());
        assertEquals(0f, mAbove.getTranslationX(), 0.5f);
        assertEquals(2, mOpenCount);
    }

    @Test
    public void sideMenuFollowsDragFromEdgeOnlyWhileSlidingEnabled() {
        // A touch that starts at x 200 is outside the edge margin, so the gesture is ignored.
        drag(200, 440);
        assertFalse("a drag away from the edge leaves the menu closed", mMenu.isMenuShowing());

        drag(5, 400);
        assertTrue(mMenu.isMenuShowing());
        assertEquals(1, mOpenCount);

        // A tap on the content beside the open menu closes it.
        drag(mMenuWidth + 20, mMenuWidth + 20);
        // A DOWN and UP at the same x, to the right of the open menu, counts as a tap on the
        // content.
        assertFalse(mMenu.isMenuShowing());

        mMenu.setSlidingEnabled(false);
        drag(5, 400);
        assertFalse(mMenu.isMenuShowing());
        // toggle takes effect without a settle, since isMenuShowing is checked right away.
        mMenu.toggle();
        assertTrue("calls still open the menu while sliding is off", mMenu.isMenuShowing());
    }
}
