/*
 * Draws a circular menu anchored near the bottom-left corner of the view: a small round toggle
 * button that, when tapped, animates open into a larger disc holding the registered items as
 * 45-degree slices. onSizeChanged derives the collapsed and expanded rectangles from the view
 * height, the radius and the bottom padding. One ValueAnimator then interpolates either the
 * growing menu disc or the shrinking toggle disc, and onDraw paints whichever state mIsMenuVisible
 * selects. onTouchEvent turns a down-then-up on the toggle into a state flip plus animation, and a
 * down-then-up near an item into that item's callback.
 */
package com.jaltetix.customview.circular_menu;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.annotation.ColorInt;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.ArrayMap;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.jaltetix.R;
import com.jaltetix.utils.DrawableUtils;

import java.util.Map;

public class CircularMenu extends View {

    /**
     * Angles are in degrees, measured clockwise from the positive x axis as Canvas does. Each item
     * slice spans 45, so the first covers 250 to 295, the second 295 to 340, and so on.
     */
    private static final int ANGLE_START = 250;
    private static final int ANGLE_SWEEP = 45;
    private static final int ANGLE_360 = 360;
    /**
     * The toggle's radius is the menu radius divided by this, so a radius of 100 px gives a 33 px
     * toggle radius after int truncation.
     */
    private static final int OPEN_BUTTON_SCALE_FACTOR = 3;
    /**
     * Extra pixels added on every side of an item's bounds when hit-testing taps.
     */
    public static final int SLOP = 50;
    private static final int ANIM_DURATION = 300;

    private int mPaddingBottom;
    private float mMenuRadius;
    @ColorInt
    private final int mDefaultColor;
    @ColorInt
    private int mMenuColor;
    private Paint mPaint;
    private float mAnchorX;
    private AnimatableRectF mOriginalMenuRect;
    private AnimatableRectF mOriginalCenterRect;
    /**
     * Distances from the expanded menu rect's center to each of its edges, used to grow the disc
     * outward during the open animation. mOrigDiffTop is negative because the top lies above the
     * center, which is why the animator adds it.
     */
    private float mOrigDiffLeft, mOrigDiffTop, mOrigDiffRight, mOrigDiffBottom;

    private boolean mIsAnimating;
    private boolean mIsMenuTogglePressed;
    private boolean mIsMenuItemPressed;
    /**
     * mIsMenuVisible holds the expanded or collapsed state and decides what onDraw paints. It
     * starts false, so the menu first appears collapsed.
     */
    private boolean mIsMenuVisible;

    private Map<String, CircularMenuItem> mMenuItems = new ArrayMap<>();

    /**
     * Gaps between each edge of the expanded menu rect and the toggle rect, used to shrink the
     * disc down to the toggle during the close animation.
     */
    private float mOrigDiffCenterLeft, mOrigDiffCenterTop, mOrigDiffCenterRight, mOrigDiffCenterBottom;
    private ValueAnimator mRevealAnim;

    private AnimatableRectF mCenterRect = new AnimatableRectF();

    private AnimatableRectF mMenuRect = new AnimatableRectF();
    /**
     * Separate from mIsMenuVisible, this only gates touch handling. When it is false, onTouchEvent
     * ignores every event without passing it to the superclass, while drawing is unaffected.
     */
    private boolean mMenuVisible = true;

    private RectF mExtendedRect = new RectF();
    private CircularMenuItem mPressedMenuItem;
    private Point mViewAnchorPoints;

    public CircularMenu(Context context) {
        // Construction from code always throws; the view must be inflated from XML with
        // attributes.
        super(context);
        throw new RuntimeException("Inflate " + CircularMenu.class.getCanonicalName() + " from XML.");
    }

    public CircularMenu(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircularMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        mDefaultColor = ContextCompat.getColor(getContext(), android.R.color.holo_orange_light);

        TypedArray a = null;
        try {
            a = context.obtainStyledAttributes(attrs, R.styleable.CircularMenu, 0, defStyleAttr);
            // The radius defaults to 100 px.
            mMenuColor = a.getColor(R.styleable.CircularMenu_menuColor, mDefaultColor);
            mPaddingBottom = a.getDimensionPixelSize(R.styleable.CircularMenu_menuPaddingBottom, 0);
            mMenuRadius = a.getDimensionPixelSize(R.styleable.CircularMenu_menuRadius, 100);
        } finally {
            if (a != null) {
                a.recycle();
            }
        }

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(mMenuColor);
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);

        // One animator serves both directions. It always runs from fraction 0 to 1, and the
        // listener reads mIsMenuVisible, already flipped by the tap, to decide which rect to move.
        mRevealAnim = ValueAnimator.ofFloat(0f, 1f);
        mRevealAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Float fraction = (Float) animation.getAnimatedValue();

                // Closing: the toggle disc shrinks from the full menu rect at fraction 0 to the
                // toggle rect at 1. For example, left goes from menu.left to menu.left +
                // (toggle.left - menu.left) = toggle.left.
                if (!mIsMenuVisible) {
                    mCenterRect.setLeft(mOriginalMenuRect.left + mOrigDiffCenterLeft * fraction);
                    mCenterRect.setTop(mOriginalMenuRect.top + mOrigDiffCenterTop * fraction);
                    mCenterRect.setRight(mOriginalMenuRect.right - mOrigDiffCenterRight * fraction);
                    mCenterRect.setBottom(mOriginalMenuRect.bottom - mOrigDiffCenterBottom * fraction);
                } else {
                    // Opening: the menu rect grows from a zero-size point at the menu center to
                    // the full rect. At fraction 1, left = centerX - (centerX - left) = left, and
                    // top = centerY + (top - centerY) = top.
                    mMenuRect.setLeft(mOriginalMenuRect.centerX() - mOrigDiffLeft * fraction);
                    mMenuRect.setTop(mOriginalMenuRect.centerY() + mOrigDiffTop * fraction);
                    mMenuRect.setRight(mOriginalMenuRect.centerX() + mOrigDiffRight * fraction);
                    mMenuRect.setBottom(mOriginalMenuRect.centerY() + mOrigDiffBottom * fraction);
                }
                invalidate();
            }
        });
        mRevealAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                // While this is true, onTouchEvent hands every event to the superclass, so taps
                // during the 300 ms reveal do nothing here.
                mIsAnimating = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                mIsAnimating = false;
                invalidate();
            }
        });
        mRevealAnim.setDuration(ANIM_DURATION);
        mRevealAnim.setInterpolator(new FastOutSlowInInterpolator());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isInEditMode()) {
            return;
        }

        if (mIsMenuVisible) {
            // Clipping to the animating rect hides item icons that lie outside the disc while it
            // is still growing.
            canvas.clipRect(mMenuRect);
            canvas.drawArc(mMenuRect, ANGLE_START, ANGLE_360, true, mPaint);

            if (mMenuItems.size() > 0) {
                float start = ANGLE_START;
                for (CircularMenuItem menuItem : mMenuItems.values()) {
                    // Each item's slice and icon position are recomputed every frame from the
                    // current menu rect, because that rect changes during the animation.
                    menuItem.setMenuPath(mOriginalCenterRect, mMenuRect, start, ANGLE_SWEEP, mMenuRadius, mViewAnchorPoints);
                    menuItem.getIcon().draw(canvas);
                    start += ANGLE_SWEEP;
                }
            }
        } else {
            canvas.drawArc(mCenterRect, ANGLE_START, ANGLE_360, true, mPaint);
        }

        drawCenterIcon(canvas, mPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Both rects depend on getHeight(), so they can only be computed once the view has a size.
        mOriginalMenuRect = getRadialMenuRect(false);
        mOrigDiffLeft = mOriginalMenuRect.centerX() - mOriginalMenuRect.left;
        mOrigDiffTop = mOriginalMenuRect.top - mOriginalMenuRect.centerY();
        mOrigDiffRight = mOriginalMenuRect.right - mOriginalMenuRect.centerX();
        mOrigDiffBottom = mOriginalMenuRect.bottom - mOriginalMenuRect.centerY();

        mOriginalCenterRect = getRadialMenuRect(true);

        mOrigDiffCenterLeft = mOriginalCenterRect.left - mOriginalMenuRect.left;
        mOrigDiffCenterTop = mOriginalCenterRect.top - mOriginalMenuRect.top;
        mOrigDiffCenterRight = mOriginalMenuRect.right - mOriginalCenterRect.right;
        mOrigDiffCenterBottom = mOriginalMenuRect.bottom - mOriginalCenterRect.bottom;

        mCenterRect.left = mOriginalCenterRect.left;
        mCenterRect.top = mOriginalCenterRect.top;
        mCenterRect.right = mOriginalCenterRect.right;
        mCenterRect.bottom = mOriginalCenterRect.bottom;

        // While the menu is collapsed or animating, mMenuRect is left alone so a running reveal
        // keeps its frames; otherwise the open animation is what sets it.
        if (!mIsMenuVisible || mIsAnimating) {
            return;
        }

        mMenuRect.left = mOriginalMenuRect.left;
        mMenuRect.top = mOriginalMenuRect.top;
        mMenuRect.right = mOriginalMenuRect.right;
        mMenuRect.bottom = mOriginalMenuRect.bottom;

        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;

        if (!mMenuVisible) {
            return handled;
        }

        if (isEnabled() && !mIsAnimating) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Only DOWN and UP are acted on, and handled stays false for other actions. Under
            // Android's dispatch rules, returning false on a DOWN that misses the toggle and every
            // item means this view gets no further events of that gesture.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mPressedMenuItem = null;
                    if (mOriginalCenterRect.contains(x, y)) {
                        mIsMenuTogglePressed = true;
                        handled = true;
                    } else if (mIsMenuVisible && mMenuItems.size() > 0) {
                        for (CircularMenuItem menuItem : mMenuItems.values()) {
                            RectF bounds = menuItem.getBounds();
                            boolean isClicked = isMenuItemClicked(bounds, x, y);
                            if (isClicked) {
                                mPressedMenuItem = menuItem;
                                mIsMenuItemPressed = handled = true;
                                break;
                            }
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // A tap counts only if the finger also lifts inside the toggle rect. The flag
                    // is flipped before start() so the first animator frame already sees the new
                    // state.
                    if (mIsMenuTogglePressed && mOriginalCenterRect.contains(x, y)) {
                        mIsMenuTogglePressed = false;
                        mIsMenuVisible = !mIsMenuVisible;
                        mRevealAnim.start();
                    }

                    if (mIsMenuItemPressed && mPressedMenuItem != null) {
                        RectF bounds = mPressedMenuItem.getBounds();
                        boolean isClicked = isMenuItemClicked(bounds, x, y);
                        // The callback fires only when the finger lifts within the slop-extended
                        // bounds of the item pressed on DOWN.
                        if (isClicked) {
                            CircularMenuItem.OnCircularMenuPressed callback = mPressedMenuItem.getCallback();
                            if (callback != null) {
                                callback.onMenuItemPressed();
                            }

                            mIsMenuItemPressed = false;
                            invalidate();
                        }
                    }
                    break;
            }
        } else {
            handled = super.onTouchEvent(event);
        }
        return handled;
    }

    public void addMenuItem(String id, CircularMenuItem menuItem) {
        mMenuItems.put(id, menuItem);
        invalidate();
    }

    private AnimatableRectF getRadialMenuRect(boolean asCenter) {
        int left;
        int right;
        int top;
        int bottom;

        // Example with radius 100, height 500 and no padding: anchorX is 50 and radius/3 is 33.
        // The toggle rect is (17, 434, 83, 500) and the menu rect is (-50, 367, 150, 567), both
        // centered on the anchor point (50, 467), so the menu grows around the toggle.
        mAnchorX = mMenuRadius / 2;
        if (asCenter) {
            left = (int) (mAnchorX - (int) (mMenuRadius / OPEN_BUTTON_SCALE_FACTOR));
            right = (int) (mAnchorX + (int) (mMenuRadius / OPEN_BUTTON_SCALE_FACTOR));
            top = getHeight() - (int) (mMenuRadius / OPEN_BUTTON_SCALE_FACTOR) * 2 - mPaddingBottom;
            bottom = getHeight() - mPaddingBottom;
        } else {
            left = (int) (mAnchorX - (int) mMenuRadius);
            right = (int) (mAnchorX + (int) mMenuRadius);
            top = getHeight() - (int) mMenuRadius - (int) (mMenuRadius / OPEN_BUTTON_SCALE_FACTOR) - mPaddingBottom;
            bottom = getHeight() + (int) mMenuRadius - (int) (mMenuRadius / OPEN_BUTTON_SCALE_FACTOR) - mPaddingBottom;
        }

        // Every call also refreshes mAnchorX and mViewAnchorPoints, which onDraw passes to the
        // items.
        mViewAnchorPoints = new Point((int) mAnchorX, getHeight() - (int) (mMenuRadius / OPEN_BUTTON_SCALE_FACTOR) - mPaddingBottom);

        Rect rect = new Rect(left, top, right, bottom);
        return new AnimatableRectF(rect);
    }

    private void drawCenterIcon(Canvas canvas, Paint paint) {
        Bitmap bmpCenter = DrawableUtils.getBitmap(getContext(), R.drawable.ic_menu);
        // The bitmap is centered on the same anchor point, (anchorX, height - radius/3 - padding).
        canvas.drawBitmap(bmpCenter, mAnchorX - bmpCenter.getWidth() / 2, getHeight() - (int) (mMenuRadius / OPEN_BUTTON_SCALE_FACTOR) - bmpCenter.getHeight() / 2 - mPaddingBottom, paint);
    }

    public boolean isMenuItemClicked(RectF rectF, int x, int y) {
        // Example: bounds (100, 100, 140, 140) become (50, 50, 190, 190), so a tap at (60, 180)
        // still counts.
        mExtendedRect = new RectF(rectF.left - SLOP, rectF.top - SLOP, rectF.right + SLOP, rectF.bottom + SLOP);
        return mExtendedRect.contains(x, y);
    }

    public boolean hideMenuWithAnimation() {
        boolean hiddenWithAnimation = false;

        if (mIsMenuVisible) {
            // Closes the menu by replaying a tap on the toggle: a synthetic DOWN then UP at a
            // point 10 px inside the toggle rect's top-left corner go through dispatchTouchEvent
            // and onTouchEvent like a real tap, so the close animation runs. The return value
            // reflects only that the menu was expanded when this was called.
            long downTime = SystemClock.uptimeMillis();
            long eventTime = SystemClock.uptimeMillis() + 20;
            float x = mOriginalCenterRect.left + 10;
            float y = mOriginalCenterRect.top + 10;
            int metaState = 0;
            MotionEvent motionEventDown = MotionEvent.obtain(
                    downTime,
                    eventTime,
                    MotionEvent.ACTION_DOWN,
                    x,
                    y,
                    metaState
            );
            dispatchTouchEvent(motionEventDown);

            MotionEvent motionEventUp = MotionEvent.obtain(
                    downTime,
                    eventTime,
                    MotionEvent.ACTION_UP,
                    x,
                    y,
                    metaState
            );
            dispatchTouchEvent(motionEventUp);

            hiddenWithAnimation = true;
        }

        return hiddenWithAnimation;
    }

    public void hideMenu() {
        // Collapses at once without the reveal animation; onDraw then paints mCenterRect as it
        // currently stands.
        if (mIsMenuVisible) {
            mIsMenuVisible = false;
            invalidate();
        }
    }

    public void setMenuVisible(boolean menuVisible) {
        mMenuVisible = menuVisible;
    }

    @SuppressLint("ParcelCreator")
    public class AnimatableRectF extends RectF {

        public AnimatableRectF() {
        }

        public AnimatableRectF(float left, float top, float right, float bottom) {
            super(left, top, right, bottom);
        }

        public AnimatableRectF(RectF r) {
            super(r);
        }

        public AnimatableRectF(Rect r) {
            super(r);
        }

        public void setTop(float top) {
            this.top = top;
        }

        public void setBottom(float bottom) {
            this.bottom = bottom;
        }

        public void setRight(float right) {
            this.right = right;
        }

        public void setLeft(float left) {
            this.left = left;
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // Only the four flags are saved, because onSizeChanged rebuilds the rects after a restore.
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        ss.isMenuTogglePressed = mIsMenuTogglePressed;
        ss.isMenuVisible = mIsMenuVisible;
        ss.isMenuItemPressed = mIsMenuItemPressed;
        ss.isAnimating = mIsAnimating;
        return ss;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        mIsMenuTogglePressed = ss.isMenuTogglePressed;
        mIsMenuVisible = ss.isMenuVisible;
        mIsMenuItemPressed = ss.isMenuItemPressed;
        // A new view has no running reveal, so a saved animating flag would block every touch.
        mIsAnimating = ss.isAnimating && mRevealAnim.isRunning();
    }

    /**
     * The four flags are written as single bytes and read back in the same order, so the Parcel
     * constructor and writeToParcel must change together.
     */
    static class SavedState extends BaseSavedState {
        boolean isMenuTogglePressed;
        boolean isMenuVisible;
        boolean isMenuItemPressed;
        boolean isAnimating;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            this.isMenuTogglePressed = in.readByte() != 0;
            this.isMenuVisible = in.readByte() != 0;
            this.isMenuItemPressed = in.readByte() != 0;
            this.isAnimating = in.readByte() != 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeByte((byte) (this.isMenuTogglePressed ? 1 : 0));
            out.writeByte((byte) (this.isMenuVisible ? 1 : 0));
            out.writeByte((byte) (this.isMenuItemPressed ? 1 : 0));
            out.writeByte((byte) (isAnimating ? 1 : 0));
        }

        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
