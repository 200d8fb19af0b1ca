package com.jaltetix.activity;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.jaltetix.R;

/**
 * The menu of SlidingFragmentActivity, behind the content. The content lies over the menu and
 * moves right by the menu's width to show it.
 */
public class SlidingMenu extends FrameLayout {

    /** A drag may start at the content's left edge only. */
    public static final int TOUCHMODE_MARGIN = 0;
    /** A drag may start anywhere on the content. */
    public static final int TOUCHMODE_FULLSCREEN = 1;
    /** The menu doesn't follow drags. */
    public static final int TOUCHMODE_NONE = 2;

    /** Told when the menu starts to open. */
    public interface OnOpenListener {
        void onOpen();
    }

    private static final int ANIMATION_DURATION_MS = 250;

    private final FrameLayout mBehindContainer;
    private final FrameLayout mAboveContainer;
    private final int mMenuWidth;
    private final int mTouchMargin;
    private final int mTouchSlop;

    private OnOpenListener mOnOpenListener;
    private int mTouchModeAbove = TOUCHMODE_MARGIN;
    private boolean mSlidingEnabled = true;
    private boolean mMenuShowing;

    private float mDownX;
    private float mDownTranslation;
    private boolean mDragging;

    public SlidingMenu(Context context) {
        super(context);
        mMenuWidth = getResources().getDimensionPixelSize(R.dimen.sliding_menu_width);
        mTouchMargin = getResources().getDimensionPixelSize(R.dimen.sliding_menu_touch_margin);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        mBehindContainer = new FrameLayout(context);
        mBehindContainer.setId(R.id.sliding_menu_behind);
        addView(mBehindContainer, new LayoutParams(mMenuWidth, LayoutParams.MATCH_PARENT,
                Gravity.START));

        mAboveContainer = new FrameLayout(context);
        mAboveContainer.setId(R.id.sliding_menu_above);
        TypedArray background = context.obtainStyledAttributes(
                new int[]{android.R.attr.windowBackground});
        mAboveContainer.setBackground(background.getDrawable(0));
        background.recycle();
        // The content takes the touches that fall on it, so none reach the menu beneath.
        mAboveContainer.setClickable(true);
        addView(mAboveContainer, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
        updateBehindVisibility();
    }

    ViewGroup getAboveContainer() {
        return mAboveContainer;
    }

    ViewGroup getBehindContainer() {
        return mBehindContainer;
    }

    /** One of TOUCHMODE_MARGIN, TOUCHMODE_FULLSCREEN, TOUCHMODE_NONE. */
    public void setTouchModeAbove(int touchMode) {
        if (touchMode != TOUCHMODE_MARGIN && touchMode != TOUCHMODE_FULLSCREEN
                && touchMode != TOUCHMODE_NONE) {
            throw new IllegalArgumentException("Not a touch mode: " + touchMode);
        }
        mTouchModeAbove = touchMode;
    }

    public void setOnOpenListener(OnOpenListener listener) {
        mOnOpenListener = listener;
    }

    /** Whether the menu follows drags; calls still open and close it. */
    public void setSlidingEnabled(boolean enabled) {
        mSlidingEnabled = enabled;
    }

    public boolean isMenuShowing() {
        return mMenuShowing;
    }

    public void toggle() {
        if (mMenuShowing) {
            showContent();
        } else {
            showMenu();
        }
    }

    /** Opens the menu, animated. */
    public void showMenu() {
        setMenuShowing(true, true);
    }

    /** Closes the menu, animated. */
    public void showContent() {
        showContent(true);
    }

    public void showContent(boolean animate) {
        setMenuShowing(false, animate);
    }

    private void setMenuShowing(boolean showing, boolean animate) {
        boolean opening = showing && !mMenuShowing;
        mMenuShowing = showing;
        float target = showing ? mMenuWidth : 0;
        mAboveContainer.animate().cancel();
        if (showing) {
            mBehindContainer.setVisibility(VISIBLE);
        }
        if (animate) {
            mAboveContainer.animate().translationX(target).setDuration(ANIMATION_DURATION_MS)
                    .withEndAction(this::updateBehindVisibility).start();
        } else {
            mAboveContainer.setTranslationX(target);
            updateBehindVisibility();
        }
        if (opening && mOnOpenListener != null) {
            mOnOpenListener.onOpen();
        }
    }

    /** The menu is hidden while the content covers it, so it takes no focus or touches. */
    private void updateBehindVisibility() {
        mBehindContainer.setVisibility(mMenuShowing || mAboveContainer.getTranslationX() > 0
                ? VISIBLE : INVISIBLE);
    }

    /** True where a drag of the content may start: by touch mode, or anywhere while open. */
    private boolean canStartDrag(float x) {
        if (!mSlidingEnabled) {
            return false;
        }
        if (mMenuShowing) {
            return x >= mAboveContainer.getTranslationX();
        }
        switch (mTouchModeAbove) {
            case TOUCHMODE_FULLSCREEN:
                return true;
            case TOUCHMODE_MARGIN:
                return x <= mTouchMargin;
            default:
                return false;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownTranslation = mAboveContainer.getTranslationX();
                mDragging = false;
                // A tap on the content beside an open menu closes the menu.
                return mSlidingEnabled && mMenuShowing && mDownX >= mDownTranslation;
            case MotionEvent.ACTION_MOVE:
                if (canStartDrag(mDownX) && Math.abs(event.getX() - mDownX) > mTouchSlop) {
                    mDragging = true;
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mSlidingEnabled) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownTranslation = mAboveContainer.getTranslationX();
                return canStartDrag(mDownX);
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && Math.abs(event.getX() - mDownX) > mTouchSlop) {
                    mDragging = true;
                }
                if (mDragging) {
                    mAboveContainer.animate().cancel();
                    float translation = mDownTranslation + event.getX() - mDownX;
                    mAboveContainer.setTranslationX(Math.max(0, Math.min(mMenuWidth, translation)));
                    mBehindContainer.setVisibility(VISIBLE);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mDragging) {
                    // The menu settles on the side it was dragged past half way to.
                    setMenuShowing(mAboveContainer.getTranslationX() > mMenuWidth / 2f, true);
                } else if (mMenuShowing) {
                    showContent();
                }
                mDragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                setMenuShowing(mMenuShowing, true);
                mDragging = false;
                return true;
            default:
                return true;
        }
    }
}
