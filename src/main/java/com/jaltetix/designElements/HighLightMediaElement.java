/*
 * Base for tappable media elements that flash a coloured overlay when they come into view. The
 * constructor adds the overlay at almost zero alpha and builds a fade-in followed by a fade-out.
 * MediaElement's element-visibility callback starts that animation, and taps pass through the
 * final clickEvent to the subclass's onHighLightMediaClick. Subclasses can turn the flash off
 * through isAnimateActionEnable or change how long each fade lasts through getHighLightDuration.
 */
package com.jaltetix.designElements;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

import com.jaltetix.R;
import com.jaltetix.data.magazinedata.activedata.ActiveDataParent;

public abstract class HighLightMediaElement extends MediaElement {

    private static final float START_ALPHA = 0.002f;
    private static final float END_ALPHA = 0.7f;
    private static final long HIGH_LIGHT_DELAY = 400L;
    private static final long HIGH_LIGHT_DURATION = 500L;


    private AnimatorSet mAnimatorSet;
    protected final String mLink;


    public HighLightMediaElement(@NonNull Context context, @NonNull ActiveDataParent activeData, @NonNull SizeDetailBox sizeDetailBox) {
        super(context, activeData, sizeDetailBox);

        mLink = activeData.getLink();

        View highLightView = new View(context);
        highLightView.setBackgroundColor(getResources().getColor(R.color.hotspot_highlight_color));
        highLightView.setAlpha(START_ALPHA);
        addView(highLightView);

        createAnimatorSet(highLightView);
    }


    /**
     * With the defaults the flash is a 400 ms delay, a 500 ms fade up to 0.7 alpha and a 500 ms
     * fade back down, 1400 ms in all. getHighLightDuration is called from the constructor, so an
     * override runs before the subclass's own fields are set.
     */
    private void createAnimatorSet(View highLightView) {

        long duration = getHighLightDuration();

        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(highLightView, "alpha", START_ALPHA, END_ALPHA);
        fadeIn.setDuration(duration);

        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(highLightView, "alpha", END_ALPHA, START_ALPHA);
        fadeOut.setDuration(duration);

        mAnimatorSet = new AnimatorSet();

        mAnimatorSet
                .play(fadeOut)
                .after(fadeIn);
        mAnimatorSet.setStartDelay(HIGH_LIGHT_DELAY);
    }

    @Override
    protected void onChangeElementVisibilityState(boolean fromIsVisible, boolean toIsVisible) {
        // isStarted stays true through the start delay and both fades, so coming back into view
        // mid-flash doesn't restart it; once the flash has finished, the next reveal plays it
        // again.
        if (isAnimateActionEnable() && toIsVisible && !mAnimatorSet.isStarted())
            animateActiveLayer();
    }

    protected boolean isAnimateActionEnable() {
        return true;
    }

    private void animateActiveLayer() {
        mAnimatorSet.start();
    }

    @Override
    public final void clickEvent(int x, int y) {
        onHighLightMediaClick(x, y);
    }

    protected long getHighLightDuration() {
        return HIGH_LIGHT_DURATION;
    }

    protected abstract void onHighLightMediaClick(int x, int y);
}
