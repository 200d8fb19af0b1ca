/*
 * Places an interactive element on a two-page spread and tracks whether the user can see it. The
 * constructor parses the comma-separated matrix and mask strings, converts them from page units to
 * zoomed pixels, and then either places the view with layout x/y and view scale or, when the skew
 * terms are non-zero, applies a full matrix through a fill-after animation. Hosts drive visibility
 * through onResume, which tests the element's area against the visible rectangle, and through
 * setPageVisibilityToTheUser and onPause; subclasses react in onChangeElementVisibilityState.
 * SizeDetailBox carries page sizes, the magazine and the callback into each element.
 */
package com.jaltetix.designElements;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.jaltetix.data.magazinedata.Magazine;
import com.jaltetix.data.magazinedata.activedata.ActiveDataParent;
import com.jaltetix.qozix.layouts.FixedLayout;
import com.jaltetix.qozix.layouts.ScalingLayout;

public abstract class MediaElement extends ScalingLayout {

    protected final SizeDetailBox mSizeDetailBox;
    protected boolean mElementVisibilityState;
    protected boolean mPageVisibilityForUser;
    /**
     * Half the scaled width and height; isDrawArea uses them so that an element counts as shown
     * once the visible area reaches its centre.
     */
    private int mWidthVisibleFactor, mHeightVisibleFactor;
    private Matrix mMatrix;
    /**
     * Cached draw area, stored only once it is non-empty.
     */
    private Rect mCurrentElementDrawAreaRect;

    protected float mFactor;
    protected float[] mMatrixValues;
    protected float[] mMaskValues;

    protected int mRealWidth, mRealHeight;

    public MediaElement(Context context, ActiveDataParent activeDataParent, SizeDetailBox sizeDetailBox) {
        super(context);

        mSizeDetailBox = sizeDetailBox;
        mMatrixValues = getSplitValues(activeDataParent.getMatrix());
        mMaskValues = getSplitValues(activeDataParent.getMask());

        // Width adds the magnitudes of mask entries 0 and 4, and height those of entries 1 and 5.
        // For example, entries -50, -30, 50, 30 give 100 by 60.
        int width = Math.round(Math.abs(mMaskValues[0]) + Math.abs(mMaskValues[4]));
        int height = Math.round(Math.abs(mMaskValues[1]) + Math.abs(mMaskValues[5]));

        // Converts page units to zoomed pixels: a zoom width of 1200 over a page width of 600
        // gives 2.0, so a 100 by 60 mask becomes 200 by 120.
        mFactor = (float) (sizeDetailBox.getPageZoomWidth()) / sizeDetailBox.getPageWidth();

        mRealWidth = (int) (width * mFactor);
        mRealHeight = (int) (height * mFactor);

        mWidthVisibleFactor = mRealWidth / 2;
        mHeightVisibleFactor = mRealHeight / 2;

        // Entries 2 and 3 are the skew terms. When both are zero, layout offsets and view scale
        // are enough; otherwise the full matrix is used.
        if (mMatrixValues[2] == 0 && mMatrixValues[3] == 0) {
            startInitializeWithOutTransform(width, height, activeDataParent.getPageIndex());
        } else {
            startInitializeWithTransform(activeDataParent.getPageIndex());
        }
    }

    private void startInitializeWithOutTransform(int width, int height, int index) {

        FixedLayout.LayoutParams params = new FixedLayout.LayoutParams(mRealWidth, mRealHeight);

        // Entries 4 and 5 give the element's centre, so subtracting half the size gives its
        // top-left corner; width / 2 is integer division. A centre of 300 with width 100 and
        // factor 2 gives x = 500.
        float x = (mMatrixValues[4] - width / 2) * mFactor;
        float y = (mMatrixValues[5] - height / 2) * mFactor;

        // Index 1 sits at the spread's left edge; any other index is shifted right by one zoomed
        // page width.
        if (index == 1) {
            params.x = (int) x;
            params.y = (int) y;
        } else {

            params.x = (int) x + mSizeDetailBox.getPageZoomWidth();
            params.y = (int) y;
        }


        // Scale acts about the view's pivot, which is its centre by default, so the centre placed
        // above doesn't move.
        setScaleX(mMatrixValues[0]);
        setScaleY(mMatrixValues[1]);
        setLayoutParams(params);
    }

    private void startInitializeWithTransform(int index) {

        // No x or y is set in this branch; the position comes entirely from the matrix.
        setLayoutParams(new FixedLayout.LayoutParams(mRealWidth, mRealHeight));

        int pageOffset = 0;
        // In this branch only index 2 gets the right-page offset; any other index gets none.
        if (index == 2) {
            pageOffset = mSizeDetailBox.getPageZoomWidth();
        }

        // Rearranged into Android's row-major 3x3 order (scale X, skew X, translate X; skew Y,
        // scale Y, translate Y; perspective): entry 3 fills skew X and entry 2 fills skew Y, and
        // only the translation is multiplied by mFactor.
        float[] matrixValues = {
                mMatrixValues[0], mMatrixValues[3], mMatrixValues[4] * mFactor + pageOffset,
                mMatrixValues[2], mMatrixValues[1], mMatrixValues[5] * mFactor,
                0, 0, 1};

        mMatrix = new Matrix();
        mMatrix.setValues(matrixValues);
        // Pre-translating by half the size makes the matrix translation the element's centre, the
        // same convention the untransformed branch uses.
        mMatrix.preTranslate(-mRealWidth / 2f, -mRealHeight / 2f);

        // fillAfter keeps the matrix applied once the animation has run, so the view stays
        // transformed.
        TransformAnimation transformAnimation = new TransformAnimation(mMatrix);
        transformAnimation.setFillAfter(true);
        startAnimation(transformAnimation);
    }

    /**
     * A malformed entry throws NumberFormatException, and the callers read up to entry 5, so each
     * string needs at least six values.
     */
    private float[] getSplitValues(String row) {
        String[] stringsArray = row.split(",");
        float[] array = new float[stringsArray.length];
        for (int i = 0; i < stringsArray.length; i++) {
            array[i] = Float.parseFloat(stringsArray[i]);
        }
        return array;
    }

    public void onResume(Rect visibleAreaRect, int pagePosition) {

        findElementsForActivate(visibleAreaRect);
    }

    /**
     * Hiding the page hides the element first, so subclasses get the element callback before the
     * page callback. The page callback receives the old and new states before the field is
     * updated.
     */
    public final void setPageVisibilityToTheUser(boolean isPageVisible, int pagePosition) {
        if (!isPageVisible)
            setElementVisibilityToTheUser(false);
        onChangePageVisibilityState(mPageVisibilityForUser, isPageVisible);
        mPageVisibilityForUser = isPageVisible;
    }

    /**
     * Acts only while the page is marked visible, so repeated pauses fire no callbacks.
     */
    public void onPause(int pagePosition) {

        if (mPageVisibilityForUser) {
            setPageVisibilityToTheUser(false, pagePosition);
        }
    }

    /**
     * Does nothing unless a subclass overrides it.
     */
    public void clickEvent(int x, int y) {

    }

    /**
     * The callback fires only when the state actually changes, and receives the old and new
     * values.
     */
    private void setElementVisibilityToTheUser(boolean isElementVisible) {
        if (isElementVisible != mElementVisibilityState) {
            onChangeElementVisibilityState(mElementVisibilityState, isElementVisible);
        }
        mElementVisibilityState = isElementVisible;
    }

    protected void onChangePageVisibilityState(boolean fromIsVisible, boolean toIsVisible) {
    }

    protected abstract void onChangeElementVisibilityState(boolean fromIsVisible, boolean toIsVisible);

    /**
     * With a matrix, the unscaled element box is mapped through it, giving the axis-aligned bounds
     * of the transformed shape; otherwise the view's hit rect in parent coordinates is used. An
     * empty result, as before layout, is returned but not cached, so it is worked out again on the
     * next call.
     */
    public final Rect getCurrentElementDrawAreaRect() {
        Rect currentRect;
        if (mCurrentElementDrawAreaRect != null) {
            currentRect = mCurrentElementDrawAreaRect;
        } else {
            currentRect = new Rect();
            if (mMatrix != null) {
                RectF rectF = new RectF(0, 0, mRealWidth, mRealHeight);
                mMatrix.mapRect(rectF);
                rectF.round(currentRect);
                if (!currentRect.isEmpty()) {
                    mCurrentElementDrawAreaRect = currentRect;
                }
            } else {
                getHitRect(currentRect);
                if (!currentRect.isEmpty()) {
                    mCurrentElementDrawAreaRect = currentRect;
                }
            }
        }

        return currentRect;
    }

    public final void findElementsForActivate(Rect visibleAreaRect) {

        if (isDrawArea(visibleAreaRect, getCurrentElementDrawAreaRect())) {
            setElementVisibilityToTheUser(true);
        } else {
            setElementVisibilityToTheUser(false);
        }
    }

    /**
     * The visible area's left must be at most left plus half the width, and its right at least
     * right minus half the width. For a box 100..300 with half-width 100, this holds when
     * visible.left <= 200 and visible.right >= 200, i.e. the centre is covered. A wider matrix
     * box, such as 100..400, needs visible.left <= 200 and visible.right >= 300.
     */
    protected boolean isDrawArea(Rect visibleAreaRect, Rect currentElement) {
        return visibleAreaRect.left <= (currentElement.left + mWidthVisibleFactor)
                && visibleAreaRect.top <= (currentElement.top + mHeightVisibleFactor)
                && visibleAreaRect.right >= (currentElement.right - mWidthVisibleFactor)
                && visibleAreaRect.bottom >= (currentElement.bottom - mHeightVisibleFactor);

    }

    public interface DesignElementCallback {

        void jumpToPageFromElement(int page);

        void hideTabPageIndicatorFromElement();

        void subscriptionFromElement();

        void promptNoConnectionFromElement();

        void hideProgress();

        void showProgress();
    }

    /**
     * Builder-style holder: every setter returns this, so an instance can be filled in one chain.
     * The MediaElement constructor reads the page width and zoomed page width from it.
     */
    public static class SizeDetailBox {
        private int mTileViewWidth, mTileViewHeight;
        private float mTileViewPosX, mTileViewPosY;
        private int mPageWidth, mPageHeight;
        private int mPageZoomWidth, mPageZoomHeight;
        private Magazine mMagazine;
        private int mCurrentPageNumber;
        private DesignElementCallback mElementCallback;

        public int getTileViewWidth() {
            return mTileViewWidth;
        }

        public SizeDetailBox setTileViewWidth(int tileViewWidth) {
            mTileViewWidth = tileViewWidth;
            return this;
        }

        public int getTileViewHeight() {
            return mTileViewHeight;
        }

        public SizeDetailBox setTileViewHeight(int tileViewHeight) {
            mTileViewHeight = tileViewHeight;
            return this;
        }

        public float getTileViewPosX() {
            return mTileViewPosX;
        }

        public SizeDetailBox setTileViewPosX(float tileViewPosX) {
            mTileViewPosX = tileViewPosX;
            return this;
        }

        public float getTileViewPosY() {
            return mTileViewPosY;
        }

        public SizeDetailBox setTileViewPosY(float tileViewPosY) {
            mTileViewPosY = tileViewPosY;
            return this;
        }

        public int getPageWidth() {
            return mPageWidth;
        }

        public SizeDetailBox setPageWidth(int pageWidth) {
            mPageWidth = pageWidth;
            return this;
        }

        public int getPageHeight() {
            return mPageHeight;
        }

        public SizeDetailBox setPageHeight(int pageHeight) {
            mPageHeight = pageHeight;
            return this;
        }

        public int getPageZoomWidth() {
            return mPageZoomWidth;
        }

        public SizeDetailBox setPageZoomWidth(int pageZoomWidth) {
            mPageZoomWidth = pageZoomWidth;
            return this;
        }

        public int getPageZoomHeight() {
            return mPageZoomHeight;
        }

        public SizeDetailBox setPageZoomHeight(int pageZoomHeight) {
            mPageZoomHeight = pageZoomHeight;
            return this;
        }

        public Magazine getMagazine() {
            return mMagazine;
        }

        public SizeDetailBox setMagazine(Magazine magazine) {
            mMagazine = magazine;
            return this;
        }

        public int getCurrentPageNumber() {
            return mCurrentPageNumber;
        }

        public SizeDetailBox setCurrentPageNumber(int currentPageNumber) {
            mCurrentPageNumber = currentPageNumber;
            return this;
        }

        public DesignElementCallback getDesignElementCallback() {
            return mElementCallback;
        }

        public SizeDetailBox setDesignElementCallback(DesignElementCallback elementCallback) {
            mElementCallback = elementCallback;
            return this;
        }
    }

    /**
     * Has no timing of its own; each frame, and after the end because fillAfter is set, it
     * replaces the view's transformation with the fixed matrix.
     */
    private static class TransformAnimation extends Animation {

        private Matrix mMatrix;
        private TransformAnimation(Matrix matrix) {
            mMatrix = matrix;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            t.setTransformationType(Transformation.TYPE_MATRIX);
            t.getMatrix().set(mMatrix);
        }
    }

}
