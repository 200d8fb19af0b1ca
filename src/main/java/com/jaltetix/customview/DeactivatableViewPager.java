/*
 * Extends the support ViewPager to record the x position of each touch-down it sees while
 * intercepting. Callers can then compare a later event against that start point to tell whether
 * the finger moved leftward by more than a few pixels.
 */
package com.jaltetix.customview;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class DeactivatableViewPager extends ViewPager {
    private float initialXValue = 0.f;

    public  DeactivatableViewPager(Context context) {
        super(context);
    }

    public DeactivatableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            initialXValue = ev.getX();
        }
        return super.onInterceptTouchEvent(ev);
    }

    //detect swipe to right
    public boolean detectSwipeToRight(MotionEvent event){
        boolean isSwipeToRight = false;

        try {
            float diffX = event.getX() - initialXValue;
            // A 5 px dead zone ignores jitter. For example, a down at 200 and an event at 190 give
            // a difference of -10, so the result is true.
            if (Math.abs(diffX) > 5) {
                if (diffX < 0){
                    isSwipeToRight = true;
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return isSwipeToRight;
    }
}
