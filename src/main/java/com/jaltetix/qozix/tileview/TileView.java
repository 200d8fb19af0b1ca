package com.jaltetix.qozix.tileview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.OverScroller;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.bumptech.glide.request.target.Target;
import com.jaltetix.data.magazinedata.activedata.ActiveDataParent;
import com.jaltetix.glide.models.GlideImage;
import com.jaltetix.glide.utils.Glide;
import com.jaltetix.interfaces.PageImageLoadListener;
import com.jaltetix.qozix.layouts.FixedLayout;
import com.jaltetix.qozix.layouts.ScalingLayout;
import com.jaltetix.qozix.tileview.active.ActiveEventListener;
import com.jaltetix.qozix.tileview.active.active2.ActiveDataManager;
import com.jaltetix.qozix.tileview.detail.DetailLevel;
import com.jaltetix.qozix.tileview.detail.DetailManager;
import com.jaltetix.qozix.tileview.tiles.Tile;
import com.jaltetix.utils.LogUtils;
import com.jaltetix.utils.metrics.DeviceMetricsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A zoomable, pannable page (or two-page spread) of an issue. It shows the page image ("downsample")
 * stretched over the content, loads the zoom tiles of its {@link DetailLevel} for the viewport once
 * zoomed in past its minimum scale, and hosts the media element and active data (sound) layers.
 * All images load through the Glide instance (2) so resources stored for offline reading
 * are found. Taps reach listeners in content coordinates at the current scale (touch + scroll).
 */
public class TileView extends ViewGroup {

    /**
     * Size, scale, viewport and detail level of this page, shared with the tile math and the layers.
     */
    public DetailManager detailManager = new DetailManager();

    private final String mLayoutType;
    private final boolean mIsCroppable;

    private final ScalingLayout mPageImageLayer;
    private final ScalingLayout mTileLayer;
    private final ScalingLayout mScalingViewGroupLayer;

    private double mMinScale = 0;
    private double mMaxScale = Double.MAX_VALUE;
    private double mInitialScale;
    private int mMagazineScaleWidth;
    private int mMagazineScaleHeight;

    private final List<SimpleTileViewEventListener> mTileViewEventListeners = new ArrayList<>();
    private final List<PageImageLoadListener> mImageLoadListeners = new ArrayList<>();
    private ActiveDataManager mActiveDataManager;

    /** Page images by URL. */
    private final Map<String, PageImage> mPageImages = new HashMap<>();
    private boolean mPageImagesRequested;
    private boolean mIsDestroyed;
    private final Map<Tile, Tile> mTilesInView = new HashMap<>();

    private final GestureDetector mGestureDetector;
    private final ScaleGestureDetector mScaleGestureDetector;
    private final OverScroller mScroller;
    private boolean mIsDragging;
    private boolean mIsFlinging;
    private boolean mIsScaling;

    public TileView(Context context, String layoutType, boolean isCroppable) {
        super(context);
        mLayoutType = layoutType;
        mIsCroppable = isCroppable;
        setClipChildren(true);

        mPageImageLayer = new ScalingLayout(context);
        addView(mPageImageLayer);
        mTileLayer = new ScalingLayout(context);
        addView(mTileLayer);
        // Media elements are hit-tested through onTap, so touches never go to them.
        mScalingViewGroupLayer = new ScalingLayout(context) {
            @Override
            public boolean dispatchTouchEvent(MotionEvent ev) {
                return false;
            }
        };
        addView(mScalingViewGroupLayer);

        mScroller = new OverScroller(context);
        mGestureDetector = new GestureDetector(context, new GestureListener());
        mScaleGestureDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    // ---------------------------------------------------------------- sizes

    public void setSize(int width, int height) {
        detailManager.setSize(width, height);
        requestLayout();
    }

    public void setPageWidth(int pageWidth) {
        detailManager.setPageWidth(pageWidth);
    }

    public void setPageHeight(int pageHeight) {
        detailManager.setPageHeight(pageHeight);
    }

    public void setPageSize(int width, int height) {
        detailManager.setPageSize(width, height);
    }

    public void setMagazineSize(int width, int height) {
        detailManager.setMagazineSize(width, height);
    }

    /**
     * Size of one magazine page at the zoom level of the content: a single_spread page is shown as
     * blocks of this height (scaled to the content width).
     */
    public void setMagazineScaleSize(int width, int height) {
        mMagazineScaleWidth = width;
        mMagazineScaleHeight = height;
    }

    // ---------------------------------------------------------------- detail levels

    public void addDetailLevel(float scale, String layoutType, int position, int pageCount, String blockPattern, String downsample,
                               String singlePattern, String magazineId, String title, int tileWidth, int tileHeight, long lastModified) {
        detailManager.addDetailLevel(new DetailLevel(detailManager, scale, layoutType, position, pageCount, blockPattern, downsample,
                singlePattern, magazineId, title, tileWidth, tileHeight, lastModified));
    }

    public void addDetailLevel(float scale, String layoutType, int position, int pageCount, String blockPattern, String downsample,
                               String magazineId, int tileWidth, int tileHeight, long lastModified) {
        detailManager.addDetailLevel(new DetailLevel(detailManager, scale, layoutType, position, pageCount, blockPattern, downsample,
                magazineId, tileWidth, tileHeight, lastModified));
    }

    /**
     * A spread: the first page (position1) on the left half, the second (position2) on the right.
     */
    public void addDetailLevel(float scale, String layoutType, int position1, int position2, int pageCount, String blockPattern1,
                               String blockPattern2, String downsample1, String downsample2, String magazineId, int tileWidth,
                               int tileHeight, long lastModified) {
        detailManager.addDetailLevel(new DetailLevel(detailManager, scale, layoutType, position1, position2, pageCount, blockPattern1,
                blockPattern2, downsample1, downsample2, magazineId, tileWidth, tileHeight, lastModified));
    }

    // ---------------------------------------------------------------- scale

    /**
     * The scale that fits the content into the reader's area (display width, display height less
     * status and action bars): whole content, or filling the area when the issue is croppable.
     */
    public double getMinimumScale() {
        return getFitScale(detailManager.getWidth(), detailManager.getHeight());
    }

    /**
     * The scale of the detail level: tiles are then drawn at their own size.
     */
    public double getMaximumScale() {
        return Math.max(getDetailLevelScale(), getMinimumScale());
    }

    /**
     * For a single_spread page: fits one magazine page of the given size, the rest of a tall page
     * is reached by scrolling.
     */
    public double getSinglePageMinimumScale(int width, int height) {
        return getFitScale(width, height);
    }

    public double getSinglePageMaximumScale(int width, int height) {
        return Math.max(getDetailLevelScale(), getSinglePageMinimumScale(width, height));
    }

    private double getFitScale(int width, int height) {
        if (width <= 0 || height <= 0) {
            return detailManager.getScale();
        }
        double scaleX = DeviceMetricsUtils.getDisplayWidth() / (double) width;
        double scaleY = DeviceMetricsUtils.getDisplayHeightMinusStatusAction() / (double) height;
        return mIsCroppable ? Math.max(scaleX, scaleY) : Math.min(scaleX, scaleY);
    }

    private double getDetailLevelScale() {
        DetailLevel level = detailManager.getCurrentDetailLevel();
        return level != null ? level.getScale() : detailManager.getScale();
    }

    public void setScaleLimits(double min, double max) {
        mMinScale = min;
        mMaxScale = max;
        setScale(detailManager.getScale());
    }

    public void setInitialScale(double initialScale) {
        mInitialScale = initialScale;
    }

    public double getInitialMinScale() {
        return mInitialScale;
    }

    public double getScale() {
        return detailManager.getScale();
    }

    /**
     * Sets the scale within the limits, keeping the top-left content point in place.
     */
    public void setScale(double scale) {
        applyScale(scale, 0, 0);
    }

    /**
     * Scales about a focus point given in this view's coordinates, keeping the content under it in
     * place on screen.
     */
    private void applyScale(double scale, float focusX, float focusY) {
        double oldScale = detailManager.getScale();
        double newScale = Math.max(mMinScale, Math.min(mMaxScale, scale));
        double contentX = (focusX + getScrollX()) / oldScale;
        double contentY = (focusY + getScrollY()) / oldScale;
        // The view is centred in its parent and grows with the content, so the focus is kept in
        // parent coordinates.
        float focusInParentX = getLeft() + focusX;
        float focusInParentY = getTop() + focusY;

        detailManager.setScale(newScale);
        double relativeScale = getRelativeScale();
        mPageImageLayer.setScale(relativeScale);
        mTileLayer.setScale(relativeScale);
        mScalingViewGroupLayer.setScale(newScale);

        int newWidth = getFittedSize(getScaledWidth(), getParentSize(true));
        int newHeight = getFittedSize(getScaledHeight(), getParentSize(false));
        int newLeft = (getParentSize(true) - newWidth) / 2;
        int newTop = (getParentSize(false) - newHeight) / 2;
        int scrollX = (int) Math.round(contentX * newScale - (focusInParentX - newLeft));
        int scrollY = (int) Math.round(contentY * newScale - (focusInParentY - newTop));
        scrollToConstrained(scrollX, scrollY, newWidth, newHeight);
        requestLayout();
        invalidate();
        updateViewport(newWidth, newHeight);
        if (!mIsScaling) {
            renderTiles();
        }
    }

    private double getRelativeScale() {
        DetailLevel level = detailManager.getCurrentDetailLevel();
        return level != null ? level.getRelativeScale() : detailManager.getScale();
    }

    private int getScaledWidth() {
        return (int) (detailManager.getWidth() * detailManager.getScale());
    }

    private int getScaledHeight() {
        return (int) (detailManager.getHeight() * detailManager.getScale());
    }

    private int getParentSize(boolean horizontal) {
        ViewParent parent = getParent();
        if (parent instanceof View) {
            View p = (View) parent;
            int size = horizontal ? p.getWidth() - p.getPaddingLeft() - p.getPaddingRight() : p.getHeight() - p.getPaddingTop() - p.getPaddingBottom();
            if (size > 0) {
                return size;
            }
        }
        return horizontal ? getWidth() : getHeight();
    }

    private static int getFittedSize(int scaled, int available) {
        return available > 0 ? Math.min(scaled, available) : scaled;
    }

    /**
     * How far the content can scroll to the right.
     */
    public int getLimitX() {
        return Math.max(0, getScaledWidth() - getWidth());
    }

    private int getLimitY() {
        return Math.max(0, getScaledHeight() - getHeight());
    }

    private void scrollToConstrained(int x, int y, int viewWidth, int viewHeight) {
        int limitX = Math.max(0, getScaledWidth() - viewWidth);
        int limitY = Math.max(0, getScaledHeight() - viewHeight);
        scrollTo(Math.max(0, Math.min(limitX, x)), Math.max(0, Math.min(limitY, y)));
    }

    private void updateViewport(int viewWidth, int viewHeight) {
        detailManager.updateViewport(getScrollX(), getScrollY(), getScrollX() + viewWidth, getScrollY() + viewHeight);
    }

    @Override
    protected int computeHorizontalScrollRange() {
        return getScaledWidth();
    }

    @Override
    protected int computeVerticalScrollRange() {
        return getScaledHeight();
    }

    // ---------------------------------------------------------------- layout

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int scaledWidth = getScaledWidth();
        int scaledHeight = getScaledHeight();
        int childWidthSpec = MeasureSpec.makeMeasureSpec(scaledWidth, MeasureSpec.EXACTLY);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(scaledHeight, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childWidthSpec, childHeightSpec);
        }
        setMeasuredDimension(resolveSize(scaledWidth, widthMeasureSpec), resolveSize(scaledHeight, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int scaledWidth = getScaledWidth();
        int scaledHeight = getScaledHeight();
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(0, 0, scaledWidth, scaledHeight);
        }
        scrollToConstrained(getScrollX(), getScrollY(), r - l, b - t);
        updateViewport(r - l, b - t);
        requestPageImages();
        renderTiles();
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * Adds a view (a media element) to the layer drawn at the current scale; it is placed by its
     * FixedLayout.LayoutParams in unscaled content pixels.
     */
    public void addScalingViewGroup(View view) {
        mScalingViewGroupLayer.addView(view);
    }

    // ---------------------------------------------------------------- page images and tiles

    /**
     * Starts loading the page image(s) once: a page, the two halves of a spread, or the stacked
     * blocks of a single_spread page.
     */
    private void requestPageImages() {
        DetailLevel level = detailManager.getCurrentDetailLevel();
        if (mPageImagesRequested || level == null || detailManager.getWidth() <= 0 || detailManager.getHeight() <= 0) {
            return;
        }
        mPageImagesRequested = true;
        int width = detailManager.getWidth();
        int height = detailManager.getHeight();

        if ("single_spread".equals(mLayoutType) && level.getSinglePattern() != null) {
            List<String> blockUrls = level.getSinglePageURLs();
            int blockHeight = blockUrls.size() > 1 && mMagazineScaleWidth > 0
                    ? (int) Math.ceil(mMagazineScaleHeight * (width / (double) mMagazineScaleWidth))
                    : (int) Math.ceil(height / (double) blockUrls.size());
            for (int i = 0; i < blockUrls.size(); i++) {
                int top = i * blockHeight;
                int bottom = i == blockUrls.size() - 1 ? height : Math.min(height, top + blockHeight);
                loadPageImage(blockUrls.get(i), 0, top, width, bottom - top, level.getPosition1(), i, blockUrls);
            }
        } else if (level.getPatternLeftPage() != null) {
            int half = width / 2;
            if (level.getPosition1() >= 0) {
                loadPageImage(level.getDownsample1(), 0, 0, half, height, level.getPosition1(), -1, null);
            }
            if (level.getPosition2() >= 0 && level.getPosition2() < level.getPageCount()) {
                loadPageImage(level.getDownsample2(), half, 0, width - half, height, level.getPosition2(), -1, null);
            }
        } else {
            loadPageImage(level.getDownsample1(), 0, 0, width, height, level.getPosition1(), -1, null);
        }
    }

    private void loadPageImage(String url, int left, int top, int width, int height, int pageIndex, int blockIndex, List<String> blockUrls) {
        ImageView imageView = new ImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        mPageImageLayer.addView(imageView, new FixedLayout.LayoutParams(width, height, left, top));
        PageImage pageImage = new PageImage(url, imageView, pageIndex, blockIndex, blockUrls);
        mPageImages.put(url, pageImage);
        pageImage.load();
    }

    private void notifyPageImageLoaded(PageImage pageImage) {
        for (PageImageLoadListener listener : new ArrayList<>(mImageLoadListeners)) {
            if (pageImage.mBlockUrls == null) {
                listener.onPageLoadCompleted(pageImage.mPageIndex);
            } else {
                listener.onSinglePageLoadCompleted(pageImage.mPageIndex, pageImage.mBlockIndex);
                if (areLoaded(pageImage.mBlockUrls)) {
                    listener.onPageLoadCompleted(pageImage.mPageIndex);
                }
            }
        }
    }

    private boolean areLoaded(List<String> urls) {
        for (String url : urls) {
            PageImage pageImage = mPageImages.get(url);
            if (pageImage == null || !pageImage.mIsLoaded) {
                return false;
            }
        }
        return true;
    }

    private boolean isFinishing() {
        return mIsDestroyed || (getContext() instanceof Activity && ((Activity) getContext()).isFinishing());
    }

    /**
     * One page image (or block of a single_spread page) and the state of its load.
     */
    private class PageImage {

        private final String mUrl;
        private final ImageView mImageView;
        private final int mPageIndex;
        private final int mBlockIndex;
        private final List<String> mBlockUrls;
        private Target<GlideDrawable> mTarget;
        private boolean mIsLoaded;
        private boolean mIsFailed;

        PageImage(String url, ImageView imageView, int pageIndex, int blockIndex, List<String> blockUrls) {
            mUrl = url;
            mImageView = imageView;
            mPageIndex = pageIndex;
            mBlockIndex = blockIndex;
            mBlockUrls = blockUrls;
        }

        void load() {
            mIsFailed = false;
            mTarget = new GlideDrawableImageViewTarget(mImageView) {
                @Override
                public void onLoadCleared(Drawable placeholder) {
                    super.onLoadCleared(placeholder);
                    // The Glide instance is shared: when another user cancels all its
                    // requests (the download service does on start), this page loads again, also
                    // when it was already shown.
                    if (mTarget == this && !mIsFailed && !isFinishing()) {
                        post(() -> {
                            if (mTarget == this && !isFinishing()) {
                                load();
                            }
                        });
                    }
                }
            };
            Glide.with(getContext(), 2)
                    .load(new GlideImage(mUrl, detailManager.getCurrentDetailLevel().getMagazineId()))
                    .dontAnimate()
                    .listener(new RequestListener<GlideImage, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, GlideImage model, Target<GlideDrawable> target, boolean isFirstResource) {
                            LogUtils.e("Page image not loaded: " + mUrl);
                            mIsFailed = true;
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, GlideImage model, Target<GlideDrawable> target,
                                                       boolean isFromMemoryCache, boolean isFirstResource) {
                            mIsLoaded = true;
                            notifyPageImageLoaded(PageImage.this);
                            return false;
                        }
                    })
                    .into(mTarget);
        }
    }

    /**
     * Shows the zoom tiles that meet the viewport while zoomed in past the minimum scale, and drops
     * those that left it. At the minimum scale the page image is enough.
     */
    private void renderTiles() {
        DetailLevel level = detailManager.getCurrentDetailLevel();
        if (level == null || getWidth() == 0 || getHeight() == 0 || detailManager.getScale() <= mMinScale) {
            clearTiles();
            return;
        }
        Set<Tile> wanted = new HashSet<>(level.getIntersections());
        for (Iterator<Map.Entry<Tile, Tile>> it = mTilesInView.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Tile, Tile> entry = it.next();
            if (!wanted.contains(entry.getKey())) {
                entry.getValue().destroy();
                it.remove();
            }
        }
        for (Tile tile : wanted) {
            if (!mTilesInView.containsKey(tile)) {
                tile.render(getContext(), mTileLayer);
                mTilesInView.put(tile, tile);
            }
        }
    }

    private void clearTiles() {
        for (Tile tile : mTilesInView.values()) {
            tile.destroy();
        }
        mTilesInView.clear();
    }

    /**
     * The page is the one shown: a page image that failed to load (e.g. offline) is tried again.
     */
    public void setSelectedPosition(int selectedPosition) {
        for (PageImage pageImage : mPageImages.values()) {
            if (pageImage.mIsFailed) {
                pageImage.load();
            }
        }
    }

    // ---------------------------------------------------------------- listeners and active data

    public void addTileViewEventListener(SimpleTileViewEventListener listener) {
        mTileViewEventListeners.add(listener);
    }

    public void addImageLoadListener(PageImageLoadListener listener) {
        mImageLoadListeners.add(listener);
    }

    /**
     * Draws the active data (sound players) of the page on layers above the page.
     */
    public void drawActiveData(List<ActiveDataParent> activeDatas, ActiveEventListener listener, boolean isVisible) {
        if (mActiveDataManager == null) {
            mActiveDataManager = new ActiveDataManager(this, getContext(), detailManager);
        }
        mActiveDataManager.addActiveDataEventListener(listener);
        mActiveDataManager.drawActiveDatas(activeDatas, isVisible);
    }

    public void clearActiveDatas() {
        if (mActiveDataManager != null) {
            mActiveDataManager.clear();
        }
    }

    public void onPause(boolean isConfigurationChanged) {
        mScroller.forceFinished(true);
        removeCallbacks(mFlingRunnable);
        if (mActiveDataManager != null) {
            mActiveDataManager.onPause(isConfigurationChanged);
        }
    }

    public void onPageSelected(boolean isConfigurationChanged, int position) {
        if (mActiveDataManager != null) {
            mActiveDataManager.onPageSelected(isConfigurationChanged, position);
        }
    }

    /**
     * Cancels the image loads and drops the images, layers and listeners.
     */
    public void destroy() {
        mIsDestroyed = true;
        mScroller.forceFinished(true);
        removeCallbacks(mFlingRunnable);
        clearTiles();
        for (PageImage pageImage : mPageImages.values()) {
            com.bumptech.glide.Glide.clear(pageImage.mImageView);
        }
        mPageImages.clear();
        mPageImageLayer.removeAllViews();
        mScalingViewGroupLayer.removeAllViews();
        mTileViewEventListeners.clear();
        mImageLoadListeners.clear();
    }

    // ---------------------------------------------------------------- gestures

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleGestureDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (mIsDragging && !mIsFlinging) {
                onScrollComplete();
            }
            mIsDragging = false;
        }
        return true;
    }

    /**
     * Moves a fling on, one animation frame at a time, and completes the scroll when it stops.
     */
    private final Runnable mFlingRunnable = new Runnable() {
        @Override
        public void run() {
            boolean isMoving = mScroller.computeScrollOffset();
            scrollToConstrained(mScroller.getCurrX(), mScroller.getCurrY(), getWidth(), getHeight());
            notifyScrollChanged();
            if (isMoving && !mScroller.isFinished()) {
                postOnAnimation(this);
            } else {
                mIsFlinging = false;
                onScrollComplete();
            }
        }
    };

    private void notifyScrollChanged() {
        updateViewport(getWidth(), getHeight());
        for (SimpleTileViewEventListener listener : new ArrayList<>(mTileViewEventListeners)) {
            listener.onScrollChanged(getScrollX(), getScrollY());
        }
    }

    /**
     * After a drag, fling or zoom: tiles for the new viewport, hotspot highlights, and the
     * listeners (media elements become active).
     */
    private void onScrollComplete() {
        updateViewport(getWidth(), getHeight());
        renderTiles();
        if (mActiveDataManager != null) {
            mActiveDataManager.onScrollComplete(new Point(getScrollX(), getScrollY()));
        }
        Rect visibleArea = detailManager.getComputedViewport();
        for (SimpleTileViewEventListener listener : new ArrayList<>(mTileViewEventListeners)) {
            listener.onScrollCompleteFromGestureDetector(new Rect(visibleArea));
        }
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            if (!mScroller.isFinished()) {
                mScroller.forceFinished(true);
                removeCallbacks(mFlingRunnable);
                mIsFlinging = false;
            }
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            int x = (int) (e.getX() + getScrollX());
            int y = (int) (e.getY() + getScrollY());
            for (SimpleTileViewEventListener listener : new ArrayList<>(mTileViewEventListeners)) {
                listener.onTap(x, y);
            }
            if (mActiveDataManager != null) {
                mActiveDataManager.processHit(new Point(x, y));
            }
            return true;
        }

        /**
         * Zooms in twice as far about the tap, or back to the minimum once at the maximum.
         */
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            int x = (int) (e.getX() + getScrollX());
            int y = (int) (e.getY() + getScrollY());
            for (SimpleTileViewEventListener listener : new ArrayList<>(mTileViewEventListeners)) {
                listener.onDoubleTap(x, y);
            }
            double scale = detailManager.getScale();
            applyScale(scale < mMaxScale ? scale * 2 : mMinScale, e.getX(), e.getY());
            onScrollComplete();
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (mIsScaling) {
                return false;
            }
            mIsDragging = true;
            scrollToConstrained(getScrollX() + (int) distanceX, getScrollY() + (int) distanceY, getWidth(), getHeight());
            notifyScrollChanged();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (mIsScaling) {
                return false;
            }
            mIsFlinging = true;
            mScroller.fling(getScrollX(), getScrollY(), (int) -velocityX, (int) -velocityY, 0, getLimitX(), 0, getLimitY());
            postOnAnimation(mFlingRunnable);
            return true;
        }
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            mIsScaling = true;
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            applyScale(detailManager.getScale() * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            mIsScaling = false;
            onScrollComplete();
        }
    }

    /**
     * Listener for the page's gestures; every method does nothing unless overridden. Coordinates are
     * content coordinates at the current scale.
     */
    public static class SimpleTileViewEventListener {

        public void onTap(int x, int y) {
        }

        public void onDoubleTap(int x, int y) {
        }

        public void onScrollChanged(int l, int t) {
        }

        public void onScrollCompleteFromGestureDetector(Rect visibleArea) {
        }
    }
}
