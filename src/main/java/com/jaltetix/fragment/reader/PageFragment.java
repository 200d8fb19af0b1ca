/*
 * Shows one pager item of a magazine reader: a single page in portrait, or a two-page spread in
 * landscape for layouts other than "single_spread". onCreateView reads page sizes and URL patterns
 * from the MagazineMobileFull set beforehand, builds a TileView with one detail level and scale
 * limits, and centres it in the page layout. The host calls setMagazineMobileFull,
 * setPreviewPagePosition and setPosition before the view exists, then setPageSelected as pages
 * change. Selection, tile load callbacks and onResume each try to draw the page's hotspots, and
 * isActiveDataDrawn stops repeats until removeActiveDatas clears it. The host activity must
 * implement CallBack, because onAttach casts its context.
 */
package com.jaltetix.fragment.reader;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaltetix.JaltetixApplication;
import com.jaltetix.R;
import com.jaltetix.activity.SubscribeActivity;
import com.jaltetix.constants.ActiveDataType;
import com.jaltetix.constants.JaltetixConsts;
import com.jaltetix.customview.DeactivatableViewPager;
import com.jaltetix.data.magazinedata.Magazine;
import com.jaltetix.data.magazinedata.Page;
import com.jaltetix.data.magazinedata.activedata.ActiveData;
import com.jaltetix.data.magazinedata.activedata.ActiveDataParent;
import com.jaltetix.data.magazinedata.magazinemobilefull.MagazineMobileFull;
import com.jaltetix.designElements.MediaElement;
import com.jaltetix.designElements.MediaElementManager;
import com.jaltetix.fragment.dialog.MessageDialogFragment;
import com.jaltetix.interfaces.PageImageLoadListener;
import com.jaltetix.interfaces.TabPageVisibilityListener;
import com.jaltetix.manager.resourcemanager.MagazineResInfo;
import com.jaltetix.qozix.tileview.TileView;
import com.jaltetix.qozix.tileview.active.ActiveEventListener;
import com.jaltetix.qozix.tileview.detail.DetailLevelPatternParserDefault;
import com.jaltetix.qozix.utils.FormatUtils;
import com.jaltetix.utils.ActiveDataActionUtils;
import com.jaltetix.utils.FragmentUtils;
import com.jaltetix.utils.NetworkUtils;
import com.jaltetix.utils.metrics.DeviceMetricsUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class PageFragment extends Fragment implements PageImageLoadListener, MessageDialogFragment.OnPromptDialogListener {
    /**
     * Turns the magazine's URL suffix patterns into per-page suffixes through pagefullSuffix and
     * parseBlockPage in onCreateView.
     */
    DetailLevelPatternParserDefault mPatternParser = new DetailLevelPatternParserDefault();
    private View imageLayout;
    private TileView mTileView;
    /**
     * Index into magazineMobileFull.getPages(). In preview mode it holds the preview page
     * position, otherwise the adapter position. In landscape it is the spread index that
     * initializeDoublePagePositions expands into two pages.
     */
    private int position;
    /**
     * Set by jumpToPageFromElement and read only by onDialogApproved after the user confirms the
     * jump.
     */
    private int mJumpedPageNumber;
    private MagazineMobileFull magazineMobileFull;
    private TextView tvPageNumber;
    private String mMagazineCoverText;
    private String mMagazineBackText;
    private String layoutType;
    /**
     * Last index passed to setPageSelected. It is compared with position in portrait, and with
     * position * 2 in landscape, to decide whether this fragment is the one being shown.
     */
    private int selectedPosition;
    /**
     * Page indices reported by onPageLoadCompleted. drawUserVisibleData draws hotspots only once
     * the selected page is here, or in landscape the page before it. Repeated loads add
     * duplicates, which contains() is unaffected by.
     */
    private List<Integer> loadedPagePositions = new ArrayList<>();
    /**
     * Set once the page-number label is shown and reset by setPageSelected, so in portrait the
     * label appears once per selection.
     */
    private boolean isPageIndicatorVis;
    private List<TabPageVisibilityListener> pageIndicatorListeners = new ArrayList<>();
    /**
     * -1 means no preview. setPosition then uses the adapter position as the page index.
     */
    private int previewPagePosition = -1;
    /**
     * Raw pager index, kept even in preview mode. Media element lifecycle calls and the preview
     * spread lookup use it.
     */
    private int mCurrentPositionOfAdapter;
    /**
     * Records that setPageSelected chose this page before imageLayout existed, so onCreateView
     * draws the visible data once the TileView is built.
     */
    private boolean drawAfterCreateView;
    /**
     * Computed in onCreateView and applied as the opening and lower-limit scale. setPageSelected
     * reapplies it after FormatUtils formatting.
     */
    private double singlePageMinScale;
    /**
     * True when there is no preview. It selects the arithmetic branch of
     * initializeDoublePagePositions instead of the preview-list lookup.
     */
    private boolean isStartedFromFirstIndex = true;
    private DeactivatableViewPager viewPager;
    private CallBack mCallBack;
    private int mPagesCount;
    /**
     * Guards drawUserVisibleData so hotspots are handed to the TileView only once until
     * removeActiveDatas or setPageSelected clears it.
     */
    private boolean isActiveDataDrawn;
    private Magazine magazine;
    private MediaElementManager mMediaElementManager = new MediaElementManager();
    /**
     * Page indices in preview order; stays null when setPreviewPagePosition was never called.
     */
    private List<Integer> mPreviewPagePositions;
    /* Positions for double page */
    private int landscapeOddPosition;
    /**
     * Right page of the current landscape spread, or -1 when the spread has none.
     */
    private int landscapeEvenPosition;

    /**
     * Registered on each new TileView in onCreateView. It routes taps, double taps and finished
     * scrolls to the media elements and the tab page indicator listeners.
     */
    private TileView.SimpleTileViewEventListener tileViewEventlistener = new TileView.SimpleTileViewEventListener() {
        @Override
        public void onTap(int x, int y) {
            if (mMediaElementManager != null) {
                // A tap that hits a media element is consumed, so only taps elsewhere toggle the
                // tab page indicator.
                boolean isHandled = mMediaElementManager.handleElementClick(x, y);
                if (isHandled) {
                    return;
                }
            }
            if (pageIndicatorListeners != null) {
                for (TabPageVisibilityListener tabPageIndicatorListener : pageIndicatorListeners) {
                    tabPageIndicatorListener.changeTabPageIndicatorVisibility();
                }
            }
        }

        @Override
        public void onScrollChanged(int l, int t) {

        }

        @Override
        public void onScrollCompleteFromGestureDetector(Rect visibleAreaRectangle) {
            if (mMediaElementManager != null) {
                mMediaElementManager.activateElements();
            }
        }

        @Override
        public void onDoubleTap(int x, int y) {
            // A double tap only closes the circle menu; it does not toggle the indicator like a
            // single tap.
            if (pageIndicatorListeners != null) {
                for (TabPageVisibilityListener tabPageIndicatorListener : pageIndicatorListeners) {
                    tabPageIndicatorListener.closeCircleMenu();
                }
            }
        }
    };

    /**
     * Handed to TileView.drawActiveData. The touch coordinates are dropped and only the hotspot
     * reaches eventActiveData.
     */
    private ActiveEventListener activeDataEventListener = (activeData, x, y) -> eventActiveData(activeData);

    /**
     * Passed to media elements through the SizeDetailBox built in onPageLoadCompleted, so their
     * actions come back into this fragment.
     */
    private MediaElement.DesignElementCallback mElementCallback = new MediaElement.DesignElementCallback() {
        @Override
        public void promptNoConnectionFromElement() {
            promptNoConnection();
        }

        @Override
        public void jumpToPageFromElement(int jumpedPageNumber) {
            mJumpedPageNumber = jumpedPageNumber;
            String msg = getResources().getString(R.string.message_jump_to_page) + " #" + mJumpedPageNumber + " ?";

            if (!JaltetixApplication.isOrientationPortrait()) {
                // In landscape, pager items are spreads (cover alone, then pages 2-3, 4-5, ...), so
                // page n is on spread n/2, kept 1-based for onDialogApproved: page 5 gives 3 and
                // page 6 gives 4. The message above was built first, so it still shows the number
                // as given.
                mJumpedPageNumber = mJumpedPageNumber / 2 + 1;
            }
            // The page does not change here. showMessageDialog registers this fragment as the
            // dialog listener, and the jump happens in onDialogApproved after the user confirms.
            showMessageDialog(JaltetixConsts.BLUE_DIALOG, msg);
        }

        @Override
        public void subscriptionFromElement() {
            onSubscriptionHotSpotClick();
        }

        @Override
        public void hideTabPageIndicatorFromElement() {
            if (pageIndicatorListeners != null) {
                for (TabPageVisibilityListener tabPageIndicatorListener : pageIndicatorListeners) {
                    tabPageIndicatorListener.hideTabPageIndicatorVisibility();
                }
            }
        }

        @Override
        public void showProgress() {
            if (mCallBack != null) {
                mCallBack.showProgress();
            }
        }

        @Override
        public void hideProgress() {

        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host does not implement CallBack. onStop sets it to
        // null, and every use checks for null.
        mCallBack = (CallBack) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance survives configuration changes. Fields such as magazineMobileFull,
        // position, preview positions and loadedPagePositions persist across rotation while
        // onCreateView builds a new view and TileView.
        setRetainInstance(true);
    }

    public void setMagazineMobileFull(MagazineMobileFull magazineMobileFull) {
        this.magazineMobileFull = magazineMobileFull;
    }

    /**
     * setPreviewPagePosition must run first for a preview to take effect. For example, preview
     * position 7 with adapter position 2 gives position 7 and mCurrentPositionOfAdapter 2.
     */
    public void setPosition(int position) {
        this.mCurrentPositionOfAdapter = position;
        if (this.previewPagePosition != -1) {
            this.position = this.previewPagePosition;
        } else {
            this.position = position;
        }
    }

    public void setPreviewPagePosition(int previewPagePosition, List<Integer> previewPagePositions) {
        this.previewPagePosition = previewPagePosition;
        // The preview starts from the first index when its second position is 1
        this.isStartedFromFirstIndex = previewPagePositions.get(1) == 1;
        this.mPreviewPagePositions = previewPagePositions;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // onPageLoadCompleted creates media elements only while this list is empty. Clearing it on
        // each view build lets the retained fragment recreate elements for the new TileView.
        mMediaElementManager.getMediaElementList().clear();

        imageLayout = inflater.inflate(R.layout.magazine_page_layout, container, false);
        // The container is cast to DeactivatableViewPager and kept so onDialogApproved can move
        // the pager to a confirmed jump target.
        viewPager = (DeactivatableViewPager) container;
        mMagazineCoverText = getContext().getResources().getString(R.string.magazine_cover);
        mMagazineBackText = getContext().getResources().getString(R.string.magazine_back);
        tvPageNumber = imageLayout.findViewById(R.id.tv_page_number);
        RelativeLayout layout = imageLayout.findViewById(R.id.layout_full_page);
        layout.setOnClickListener(v -> {
            if (pageIndicatorListeners != null) {
                for (TabPageVisibilityListener tabPageIndicatorListener : pageIndicatorListeners) {
                    tabPageIndicatorListener.closeCircleMenu();
                }
            }
        });

        int orientation;
        // Orientation is read from the application configuration and stored globally before sizes
        // are chosen. Later branches in this method switch on the local copy.
        if (JaltetixApplication.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            orientation = Configuration.ORIENTATION_PORTRAIT;
            JaltetixApplication.setPageOrientation(orientation);
        } else {
            orientation = Configuration.ORIENTATION_LANDSCAPE;
            JaltetixApplication.setPageOrientation(orientation);
        }

        if (magazineMobileFull != null) {
            magazine = magazineMobileFull.getMagazine();
            if (magazine != null) {

                int width;
                int height;
                int tileWidth;
                int tileHeight;
                boolean isCroppable;

                isCroppable = magazineMobileFull.getMagazine().isCroppable();
                String base = magazine.getHrUrl().getBase();

                // images
                String pageSuffix;
                // Tablets load the medium page image suffix; phones use the standard one.
                if (DeviceMetricsUtils.isTablet()) {
                    pageSuffix = magazine.getHrUrl().getPageSuffixMedium();
                } else {
                    pageSuffix = magazine.getHrUrl().getPageSuffix();
                }
                String blockSuffix = base + magazine.getHrUrl().getBlockSuffixFixed();
                String name = magazine.getId();
                String title = magazine.getTitle();

                // magazine width and height (zoom level 1)
                int imgWz1 = magazine.getImgWz1();
                int imgHz1 = magazine.getImgHz1();

                // magazine width and height (zoom level 2)
                int imgWz2 = magazine.getImgWz2();
                int imgHz2 = magazine.getImgHz2();

                // current page width and height from json (Page indexes corresponds to position)
                Page page = magazineMobileFull.getPages().get(position);//this position is already correct page position for preview mode also
                int imgL2W = page.getL2Width();
                width = page.getWidth();
                height = page.getHeight();

                // calculate pageVertical size
                int imgHz21;
                // For single_spread, a missing zoom-2 width falls back to the page's L2 width and
                // a missing height to the magazine height. imgHz1 and imgHz21 are then derived
                // from the page aspect ratio. For example, L2 width 1000 with a 600×800 page gives
                // imgHz21 = (int)(1000 * 800 / 600) = 1333.
                if (magazine.getLayoutType() != null && magazine.getLayoutType().equals("single_spread")) {
                    // width and height for single page
                    imgWz2 = imgWz2 == 0 ? imgL2W : imgWz2;
                    height = (height == 0 ? magazine.getHeight() : height);
                    imgHz1 = (imgHz1 == 0 ? (int) (imgL2W * ((double) height / (double) width)) : imgHz1);
                    imgHz21 = (int) (imgL2W * ((double) height / (double) width));
                } else {
                    // Other layouts take the aspect ratio from the magazine-wide width and height
                    // instead of the page's own values.
                    width = magazine.getWidth();
                    height = magazine.getHeight();
                    imgHz21 = (int) (imgL2W * ((double) height / (double) width));
                }

                tileWidth = magazine.getZ2TileWidth();
                tileHeight = magazine.getZ2TileHeight();

                layoutType = magazineMobileFull.getMagazine().getLayoutType();

                mTileView = new TileView(getActivity(), layoutType, isCroppable);

                mTileView.setPageWidth(width);
                mTileView.setPageHeight(height);

                // last modification time of the magazine
                long modifiedTime = magazine.getLastModified();

                int pagesCount = magazine.getPageCount();

                //Portrait orientation
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    // Only single_spread also sets magazine and scaled sizes. The scaled size
                    // falls back to the page's L2 size when the magazine has no zoom-2 width.
                    if (layoutType.equals("single_spread")) {
                        // single size for current page
                        mTileView.setSize(imgL2W, imgHz21);

                        // pageVertical sizes
                        mTileView.setPageSize(width, height);

                        // magazine sizes
                        mTileView.setMagazineSize(imgWz1, imgHz1);

                        // magazine scaled sizes
                        if (magazine.getImgWz2() == 0) {
                            mTileView.setMagazineScaleSize(imgL2W, imgHz21);
                        } else {
                            mTileView.setMagazineScaleSize(magazine.getImgWz2(), magazine.getImgHz2());
                        }
                    } else {
                        // single size for current page only
                        mTileView.setSize(imgL2W, imgHz21);

                        // pageVertical sizes
                        mTileView.setPageSize(width, height);
                    }

                    // types for current page
                    String x2Type = page.getL1Type();
                    //Full page suffix - It's always the current page in mobile
                    String y2Type = page.getL2Type();
                    // The full-page suffix pattern is filled with this page's position, its L2
                    // type and the magazine's modified time. Both branches below share the result.
                    String parsedPageSuffix = mPatternParser.pagefullSuffix(pageSuffix, position, y2Type, modifiedTime);
                    if (layoutType.equals("single_spread")) {
                        String parsedBlockSuffix = mPatternParser.pagefullSuffix(blockSuffix, position, x2Type, modifiedTime);
                        // single_spread passes the block suffix, the bare page suffix, the full
                        // page URL and the title. The other layouts pass a URL parsed by
                        // parseBlockPage with index 0, and no title.
                        mTileView.addDetailLevel(1, layoutType, position, pagesCount, parsedBlockSuffix, parsedPageSuffix, (base + parsedPageSuffix), name, title, tileWidth, tileHeight, modifiedTime);
                    } else {
                        String parsedSuffix = mPatternParser.parseBlockPage(parsedPageSuffix, 0);
                        String parsedBlockSuffix = mPatternParser.pagefullSuffix(blockSuffix, position, x2Type, modifiedTime);
                        mTileView.addDetailLevel(1, layoutType, position, pagesCount, parsedBlockSuffix, (base + parsedSuffix), name, tileWidth, tileHeight, modifiedTime);
                    }
                } else { // landscape mode
                    // double page; single_spread pages get no detail level here
                    if (!layoutType.equals("single_spread")) {

                        // Fills landscapeOddPosition and landscapeEvenPosition, which the suffix
                        // building below and getCurrentPageActiveDatas both read.
                        initializeDoublePagePositions();//We have two positions even and odd for our two page view

                        // A left index of -1 on the cover spread passes this check. A left index
                        // past the page count skips the detail level, and nothing is drawn.
                        if (landscapeOddPosition < pagesCount) {
                            // suffix for left page
                            String parsedSuffixLeftPage = null;
                            String parsedBlockSuffixLeftPage = null;
                            // On the cover spread the left index is -1, so the left suffixes stay
                            // null.
                            if (landscapeOddPosition > 0) {
                                String x1Type = magazineMobileFull.getPages().get(landscapeOddPosition).getL1Type();
                                String y1Type = magazineMobileFull.getPages().get(landscapeOddPosition).getL2Type();
                                parsedBlockSuffixLeftPage = mPatternParser.pagefullSuffix(blockSuffix, landscapeOddPosition, x1Type, modifiedTime);
                                parsedSuffixLeftPage = mPatternParser.pagefullSuffix(pageSuffix, landscapeOddPosition, y1Type, modifiedTime);
                                parsedSuffixLeftPage = mPatternParser.parseBlockPage(parsedSuffixLeftPage, 0);
                            }

                            // suffix for right page
                            String parsedSuffixRightPage = null;
                            String parsedBlockSuffixRightPage = null;
                            String x1Type = "";
                            String y1Type = "";
                            // When the right index is -1 or past the end, the types stay empty
                            // strings, but the suffixes are still built with that index.
                            if (landscapeEvenPosition >= 0 && landscapeEvenPosition <= magazineMobileFull.getPages().size() - 1) {
                                x1Type = magazineMobileFull.getPages().get(landscapeEvenPosition).getL1Type();
                                y1Type = magazineMobileFull.getPages().get(landscapeEvenPosition).getL2Type();
                            }
                            parsedBlockSuffixRightPage = mPatternParser.pagefullSuffix(blockSuffix, landscapeEvenPosition, x1Type, modifiedTime);
                            parsedSuffixRightPage = mPatternParser.pagefullSuffix(pageSuffix, landscapeEvenPosition, y1Type, modifiedTime);
                            parsedSuffixRightPage = mPatternParser.parseBlockPage(parsedSuffixRightPage, 0);

                            // size for double page
                            mTileView.setSize(imgL2W * 2, imgHz21);

                            // pageVertical sizes
                            mTileView.setPageSize(width, height);

                            mTileView.addDetailLevel(1, layoutType, landscapeOddPosition, landscapeEvenPosition,
                                    pagesCount, parsedBlockSuffixLeftPage, parsedBlockSuffixRightPage, (base + parsedSuffixLeftPage), (base + parsedSuffixRightPage), name, tileWidth, tileHeight, modifiedTime);
                        }
                    }
                }

                // set scale limits
                if (layoutType != null && layoutType.equals("single_spread")) {
                    // for single page
                    if (magazine.getImgHz2() == 0) {
                        // Both minimum and maximum scale use the magazine's zoom-2 size when its
                        // height is set. Otherwise they use the derived imgWz2 and imgHz21.
                        singlePageMinScale = mTileView.getSinglePageMinimumScale(imgWz2, imgHz21);
                    } else {
                        singlePageMinScale = mTileView.getSinglePageMinimumScale(magazine.getImgWz2(), magazine.getImgHz2());
                    }
                    double maximumScale;
                    if (magazine.getImgHz2() == 0) {
                        maximumScale = mTileView.getSinglePageMaximumScale(imgWz2, imgHz21);
                    } else {
                        maximumScale = mTileView.getSinglePageMaximumScale(magazine.getImgWz2(), magazine.getImgHz2());
                    }
                    // The page opens at its minimum scale, which is also the lower scale limit.
                    mTileView.setScale(singlePageMinScale);
                    mTileView.setScaleLimits(singlePageMinScale, maximumScale);
                } else {
                    singlePageMinScale = mTileView.getMinimumScale();
                    mTileView.setScale(singlePageMinScale);
                    mTileView.setScaleLimits(mTileView.getMinimumScale(), mTileView.getMaximumScale());
                }
                mTileView.setInitialScale(singlePageMinScale);

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                // The TileView is centred in the full-page layout that also carries the click
                // listener closing the circle menu.
                layout.addView(mTileView, params);

                // add listeners
                mTileView.addTileViewEventListener(tileViewEventlistener);
                mTileView.addImageLoadListener(this);

                // page was selected before its view was created
                if (drawAfterCreateView) {
                    // In landscape the selected index is a page number and the spread holds page
                    // position * 2. For example, selectedPosition 6 matches spread position 3.
                    if ((selectedPosition == position && JaltetixApplication.isOrientationPortrait())
                            || (selectedPosition == (position * 2) && !JaltetixApplication.isOrientationPortrait())) {
                        drawUserVisibleData();
                        mTileView.setSelectedPosition(selectedPosition);
                    }
                }
            }
        }

        return imageLayout;
    }

    private void initializeDoublePagePositions() {
        // Spread k shows pages 2k-1 and 2k. Position 0 gives -1 and 0, so the cover sits alone on
        // the right; position 3 gives 5 and 6. The right index becomes -1 once 2k reaches the page
        // count, taken from the preview list when one exists.
        if (isStartedFromFirstIndex) {//Starting from first page or no preview has been selected
            landscapeOddPosition = position * 2 - 1;

            //If first page, no left page, send -1
            int pageSize;
            if (this.mPreviewPagePositions != null) {
                pageSize = mPreviewPagePositions.size();
            } else {
                pageSize = magazineMobileFull.getPages().size();
            }
            landscapeEvenPosition = (position * 2) >= pageSize ? -1 : position * 2;
        } else {
            // Preview branch: pages are read from mPreviewPagePositions at adapter indices 2k-1
            // and 2k. For example, adapter position 2 with the list [4, 9, 10, 11, 12] gives left
            // 11 and right 12.
            if (mCurrentPositionOfAdapter == 0) {
                landscapeOddPosition = -1;
            } else {
                // take the left page number from the preview positions if there is one
                if (mCurrentPositionOfAdapter * 2 - 1 < mPreviewPagePositions.size()) {
                    landscapeOddPosition = mPreviewPagePositions.get(mCurrentPositionOfAdapter * 2 - 1);
                }
            }
            if (mPreviewPagePositions.size() > (mCurrentPositionOfAdapter * 2)) {
                landscapeEvenPosition = mPreviewPagePositions.get(mCurrentPositionOfAdapter * 2);
            } else {
                landscapeEvenPosition = -1;
            }
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Passes the same class-name tag that showMessageDialog sets, so a jump dialog that
        // outlives view recreation is linked to this fragment again.
        MessageDialogFragment.refreshMessageDialogFragmentListener(getActivity(), this, getClass().getCanonicalName());
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mMediaElementManager != null) {
            mMediaElementManager.onResume(mCurrentPositionOfAdapter);
        }
        // onPause clears hotspots through removeActiveDatas, so resuming draws them again, subject
        // to the loaded-page check.
        drawUserVisibleData();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mMediaElementManager != null) {
            mMediaElementManager.onPause(mCurrentPositionOfAdapter);
        }
        removeActiveDatas();
    }

    /**
     * Called by the host to forward its pause, telling the TileView whether a configuration change
     * caused it.
     */
    public void onPauseInActivity(boolean isConfigurationChanged) {
        mTileView.onPause(isConfigurationChanged);
    }

    @Override
    public void onDestroyView() {
        // Active data is removed before super, while mTileView still exists. The retained
        // fragment builds a new TileView in onCreateView, so this one is released here.
        removeActiveDatas();
        if (mTileView != null) {
            mTileView.destroy();
        }
        super.onDestroyView();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Progress and view-update calls are skipped from here until onAttach sets the callback
        // again.
        mCallBack = null;
    }

    @Override
    public void onDestroy() {
        // Setting the field to null afterwards lets the null checks in removeActiveDatas,
        // setMinimumScale and onPageLoadCompleted skip the destroyed view.
        if (mTileView != null) {
            mTileView.destroy();
        }
        mTileView = null;
        super.onDestroy();
    }

    public void setupPhoneIndicator() {
        // The isPageIndicatorVis test applies only to the portrait clause. Label text is the cover
        // text for position 0, and the back text for the last page in portrait or for a spread
        // index of at least pageCount / 2 in landscape. Any other page shows position + 1; with 20
        // pages in landscape, spread 10 shows the back text and spread 4 shows "5".
        if ((!isPageIndicatorVis && selectedPosition == position && JaltetixApplication.isOrientationPortrait()) ||
                (selectedPosition == position * 2 && !JaltetixApplication.isOrientationPortrait())) {
            String text;
            if (position == 0) {
                text = mMagazineCoverText;
                initPhoneIndicator(text);
            } else {
                if (JaltetixApplication.isOrientationPortrait()) {
                    if (position == magazine.getPageCount() - 1) {
                        text = mMagazineBackText;
                        initPhoneIndicator(text);
                        return;
                    }
                } else if (position >= magazine.getPageCount() / 2) {
                    text = mMagazineBackText;
                    initPhoneIndicator(text);
                    return;
                }

                text = Integer.toString(position + 1);
                initPhoneIndicator(text);
            }

        }
    }

    /**
     * The label is placed a sixth of the display width from the left and a sixth of the usable
     * height from the top. For example, 1080×1800 gives margins of 180 and 300.
     */
    private void initPhoneIndicator(String text) {
        if (tvPageNumber != null) {
            int displayHeight = DeviceMetricsUtils.getDisplayHeightMinusStatusAction();
            int displayWidth = DeviceMetricsUtils.getDisplayWidth();
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(displayWidth / 6, displayHeight / 6, 0, 0);
            tvPageNumber.setVisibility(View.VISIBLE);
            tvPageNumber.setLayoutParams(params);
            tvPageNumber.setText(text);
            setPageNumberAnim();
        }
    }

    /**
     * Marks the label as shown, so setupPhoneIndicator does not show it again in portrait until
     * setPageSelected resets the flag.
     */
    private void setPageNumberAnim() {
        AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
        tvPageNumber.startAnimation(fadeIn);
        tvPageNumber.startAnimation(fadeOut);
        fadeIn.setDuration(600);
        fadeIn.setFillAfter(true);
        fadeOut.setDuration(600);
        fadeOut.setFillAfter(true);
        fadeOut.setStartOffset(300 + fadeIn.getStartOffset());
        isPageIndicatorVis = true;
    }

    public void setMinimumScale() {
        if (mTileView != null) {
            mTileView.setScale(mTileView.getInitialMinScale());
        }
    }

    public void onPageSelected(boolean isConfigurationChanged, int position) {
        mTileView.onPageSelected(isConfigurationChanged, position);
    }

    /**
     * setPageSelected applies this formatted value when the page becomes selected.
     */
    public double getSinglePageMinScale() {
        return FormatUtils.getFormattedValue(singlePageMinScale);
    }

    public String getLayoutType() {
        return layoutType;
    }

    public int getScrollX() {
        return mTileView.getScrollX();
    }

    public int getLimitX() {
        return mTileView.getLimitX();
    }

    public double getMinimumScale() {
        return mTileView.getMinimumScale();
    }

    public double getScale() {
        return mTileView.getScale();
    }

    /**
     * Clearing the flag lets the next drawUserVisibleData hand the hotspots to the TileView again.
     */
    public void removeActiveDatas() {
        isActiveDataDrawn = false;
        if (mTileView != null) mTileView.clearActiveDatas();
    }

    /**
     * Called on each page fragment with the pager's selected index. Non-matching fragments only
     * show their page number.
     */
    public void setPageSelected(int selectedPosition) {
        isActiveDataDrawn = false;
        isPageIndicatorVis = false;
        this.selectedPosition = selectedPosition;
        if ((selectedPosition == position && JaltetixApplication.isOrientationPortrait())
                || (selectedPosition == (position * 2) && !JaltetixApplication.isOrientationPortrait())) {
            // If the view is not built yet, the draw is deferred to the end of onCreateView
            // through drawAfterCreateView.
            if (imageLayout != null) {
                setupPhoneIndicator();
                drawUserVisibleData();
                if (mTileView != null) {
                    mTileView.setSelectedPosition(selectedPosition);
                    mTileView.setScale(getSinglePageMinScale());
                }
                drawAfterCreateView = false;
            } else {
                drawAfterCreateView = true;
            }
        } else {
            // Pages other than the selected one show position + 1 without the cover or back
            // wording. initPhoneIndicator does nothing before tvPageNumber exists.
            initPhoneIndicator(String.valueOf(position + 1));
        }
    }

    /**
     * Scans the page layout's children for the TileView and hands it the current page's hotspots
     * once the right page has loaded. In landscape, a load of selectedPosition or selectedPosition
     * - 1 is enough; for example, selected 6 draws once page 5 or 6 is loaded.
     */
    public void drawUserVisibleData() {
        TileView tvPage;
        if (imageLayout != null) {
            RelativeLayout layout = imageLayout.findViewById(R.id.layout_full_page);
            for (int j = 0; j < layout.getChildCount(); j++) {
                View view = layout.getChildAt(j);
                if (view instanceof TileView) {
                    tvPage = (TileView) layout.getChildAt(j);
                    List<ActiveDataParent> activeDataList = getCurrentPageActiveDatas();
                    if (activeDataList != null && activeDataList.size() > 0) {
                        if (((loadedPagePositions.contains(selectedPosition) && JaltetixApplication.isOrientationPortrait())
                                    || (loadedPagePositions.contains(selectedPosition) && !JaltetixApplication.isOrientationPortrait())
                                    || (loadedPagePositions.contains(selectedPosition - 1) && !JaltetixApplication.isOrientationPortrait())) && !isActiveDataDrawn) {
                            isActiveDataDrawn = true;
                            // isVisible() is passed so the TileView is told whether this fragment
                            // is currently shown.
                            tvPage.drawActiveData(activeDataList, activeDataEventListener, isVisible());
                        }
                    }
                }
            }
        }
    }

    /**
     * In portrait it returns the hotspots of the page at position, tagged 1, and may return null.
     * In landscape it merges the left page tagged 1 and the right page tagged 2 into a new list,
     * skipping -1 and out-of-range indices.
     */
    private List<ActiveDataParent> getCurrentPageActiveDatas() {
        List<ActiveDataParent> activeDataList;
        if (JaltetixApplication.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            Page magazinePage = magazineMobileFull.getPages().get(position);
            activeDataList = getDataFromPage(magazinePage, 1);
        } else {
            activeDataList = new ArrayList<>();
            if (landscapeOddPosition >= 0 && landscapeOddPosition < magazineMobileFull.getMagazine().getPageCount()) {
                Page magazinePage = magazineMobileFull.getPages().get(landscapeOddPosition);
                List<ActiveDataParent> data = getDataFromPage(magazinePage, 1);
                if (data != null) activeDataList.addAll(data);
            }
            if (landscapeEvenPosition >= 0 && landscapeEvenPosition < magazineMobileFull.getMagazine().getPageCount()) {
                Page magazinePage = magazineMobileFull.getPages().get(landscapeEvenPosition);
                List<ActiveDataParent> data = getDataFromPage(magazinePage, 2);
                if (data != null) activeDataList.addAll(data);
            }
        }
        return activeDataList;
    }

    /**
     * Returns the list the page's ActiveData holds and tags each entry with pageType (1 left or
     * single, 2 right) so the TileView can place it. Returns null when the page has no active
     * data.
     */
    private List<ActiveDataParent> getDataFromPage(Page magazinePage, int pageType) {
        List<ActiveDataParent> activeDataList = null;

        ActiveData pageActiveData = magazinePage.getActiveData();
        if (pageActiveData != null) {
            activeDataList = pageActiveData.getList();

            // add page type there to get it in tile view
            if (activeDataList != null) {
                for (ActiveDataParent activeData : activeDataList) {
                    activeData.setPageIndex(pageType);
                }
            }
        }

        return activeDataList;
    }

    public void addTabPageIndicatorListener(List<TabPageVisibilityListener> pageIndicatorListeners) {
        // A null argument is ignored. Otherwise the given list replaces the current one rather
        // than being merged into it.
        if (pageIndicatorListeners != null) this.pageIndicatorListeners = pageIndicatorListeners;
    }

    /**
     * Only Vimeo and YouTube hotspots act here. Both need a connection and otherwise show the
     * no-connection snackbar; other types do nothing.
     */
    private void eventActiveData(ActiveDataParent activeData) {
        if (activeData != null) {
            String basePath = activeData.getLink();
            ActiveDataActionUtils activeDataActionUtils = new ActiveDataActionUtils();

            switch (activeData.getActiveDataType()) {
                case ActiveDataType.VIMEO:
                    if (!NetworkUtils.isConnected()) {
                        promptNoConnection();
                    } else {
                        activeDataActionUtils.popupOnlineVideo(basePath, getActivity(), ActiveDataType.HOTSPOT_POPUP_VIMEO);
                    }
                    break;
                case ActiveDataType.YOUTUBE:
                    if (!NetworkUtils.isConnected()) {
                        promptNoConnection();
                    } else {
                        activeDataActionUtils.popupOnlineVideo(basePath, getActivity(), ActiveDataType.HOTSPOT_POPUP_YOUTUBE);
                    }
                    break;
            }

        }
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        if (mMediaElementManager != null) {
            // Forwards the pager's visibility flag to the media elements registered under this
            // adapter position.
            mMediaElementManager.setPageVisibility(mCurrentPositionOfAdapter, menuVisible);
        }
    }

    @Override
    public void onPageLoadCompleted(int pageIndex) {
        // For single_spread, only the load of this fragment's own page triggers drawing and the
        // label. Other layouts react to every load, covering either half of a spread.
        loadedPagePositions.add(pageIndex);
        if (magazine.getLayoutType() != null && magazine.getLayoutType().equals("single_spread")) {
            if (pageIndex == position) {
                drawUserVisibleData();
                setupPhoneIndicator();
            }
        } else {
            drawUserVisibleData();
            setupPhoneIndicator();
        }

        if (mTileView != null && getActivity() != null && !getActivity().isFinishing()) {
            if (mCallBack != null) {
                mCallBack.updateViewWish(200);
            }
            // Media elements are built only on the first completed load after onCreateView cleared
            // the list.
            if (mMediaElementManager.getMediaElementList().isEmpty()) {
                List<ActiveDataParent> activeDataList = getCurrentPageActiveDatas();
                if (activeDataList != null && !activeDataList.isEmpty()) {
                    // A detail level with a left-page pattern is a two-page spread, so one page's
                    // zoom width is half the total. For example, a 2000-wide spread gives 1000.
                    int pageZoomWidth = mTileView.detailManager.getCurrentDetailLevel().getPatternLeftPage() == null ? mTileView.detailManager.getWidth() : (mTileView.detailManager.getWidth() / 2);
                    MediaElement.SizeDetailBox sizeDetailBox = new MediaElement.SizeDetailBox().setPageWidth(mTileView.detailManager.getPageWidth())
                            .setPageHeight(mTileView.detailManager.getPageHeight())
                            .setTileViewPosX(mTileView.getX())
                            .setTileViewPosY(mTileView.getY())
                            .setTileViewWidth(mTileView.getWidth())
                            .setTileViewHeight(mTileView.getHeight())
                            .setPageZoomWidth(pageZoomWidth)
                            .setPageZoomHeight(mTileView.detailManager.getHeight())
                            .setCurrentPageNumber(this.position + 1)
                            .setMagazine(magazine)
                            .setDesignElementCallback(mElementCallback);
                    mMediaElementManager.drawActiveData(mTileView, activeDataList, sizeDetailBox);
                    // Posted to the current thread's looper, so the first page is activated only
                    // after this callback and drawActiveData have returned.
                    new Handler().post(() -> mMediaElementManager.activateFirstPage());
                }
            }
        }
    }// end of onPageLoadCompleted(int)

    @Override
    public void onSinglePageLoadCompleted(int pagePosition, int pageNumber) {
    }

    private void onSubscriptionHotSpotClick() {
        // A "paid" status shows an already-subscribed dialog when the magazine's set ID is in the
        // stored subscriptions, and otherwise opens payment. "disabled" shows a dialog. Any other
        // status does nothing.
        String subscriptionStatus = magazine.getSubscriptionStatus();
        Set<String> subscribedMagazineSetIDs = MagazineResInfo.getInstance().getSubscriptionIds();
        if ("paid".equals(subscriptionStatus)) {
            if (subscribedMagazineSetIDs.contains(magazine.getSetID())) {
                showHotSpotSubscriptionDialog(2, getString(R.string.subscription_already_subscribed_message), getString(R.string.hmmm));
            } else {
                navigateToPayment();
            }

        } else if ("disabled".equals(subscriptionStatus)) {
            showHotSpotSubscriptionDialog(1, getString(R.string.subscription_disabled_message), getString(R.string.oops));
        }
    }

    private void navigateToPayment() {
        //show Subscription activity
        SubscribeActivity.launch(getContext(), magazine, 1, true);
    }

    private void showHotSpotSubscriptionDialog(int type, String message, String title) {
        // Uses the shared instance from getInstance and sets no listener or unique tag here,
        // unlike showMessageDialog.
        MessageDialogFragment messageDialogFragment = MessageDialogFragment.getInstance();
        messageDialogFragment.setTitle(title);
        messageDialogFragment.setDialogType(type);
        messageDialogFragment.setDescription(message);
        FragmentUtils.add(getActivity(), messageDialogFragment, MessageDialogFragment.TAG);
    }

    private void showMessageDialog(int type, String message) {
        new MessageDialogFragment()
                .setDialogType(type)
                .setDescription(message)
                .setUniqueTag(this.getClass().getCanonicalName())
                .setOnPromptDialogListener(this)
                .showDialog(getActivity().getSupportFragmentManager());
    }

    private void promptNoConnection() {
        // Anchored on the page view, so it fails if called before onCreateView has set
        // imageLayout.
        Snackbar.make(imageLayout, R.string.noinet_description, Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void onDialogApproved() {//Jump to page
        // mJumpedPageNumber is 1-based while pager items are 0-based.
        viewPager.setCurrentItem(mJumpedPageNumber - 1);
    }

    public void setPagesCount(int pagesCount) {
        this.mPagesCount = pagesCount;
    }

    /**
     * Implemented by the host activity. updateViewWish receives a 200 ms delay after each page
     * load, and showProgress is relayed from media elements.
     */
    public interface CallBack {
        void showNoConnectionDialog();

        void updateViewWish(long delay);

        void showProgress();

        void hideProgress();
    }
}
