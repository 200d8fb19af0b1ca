/*
 * Shows one magazine issue as a swipeable pager of single pages in portrait or spreads in
 * landscape, with a toolbar title, a download percentage and a three-item circular menu for grid,
 * share and download. When the view is created, it reuses issue data already held by the retained
 * fragment or requests it remotely. If the request fails or there is no network, it falls back to
 * an XML copy stored on the device, and otherwise asks the host activity to show a no-connection
 * dialog. setupMagazineMobileFull then derives the page count from orientation and any preview
 * page list, and builds the pager adapter. The static
 * MagazineViewerActivity.storeOnThisDeviceState flag is read and written here, and the builder
 * setters have to run before the view is created.
 */
package com.jaltetix.fragment.reader;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;
import android.widget.Toast;

import com.jaltetix.JaltetixApplication;
import com.jaltetix.R;
import com.jaltetix.activity.MagazineViewerActivity;
import com.jaltetix.activity.SubscribeActivity;
import com.jaltetix.adapter.ImagePagerAdapter;
import com.jaltetix.analytics.JaltetixAnalytics;
import com.jaltetix.asynctask.StoreResOnThisDeviceTask;
import com.jaltetix.asynctask.StoreXmlOnThisDeviceTask;
import com.jaltetix.constants.JaltetixConsts;
import com.jaltetix.customview.DeactivatableViewPager;
import com.jaltetix.customview.circular_menu.CircularMenu;
import com.jaltetix.customview.circular_menu.CircularMenuItem;
import com.jaltetix.data.magazinedata.Magazine;
import com.jaltetix.data.magazinedata.SubscriptionPackage;
import com.jaltetix.data.magazinedata.magazinemobilefull.Full_MagazineMobileFull;
import com.jaltetix.data.magazinedata.magazinemobilefull.MagazineMobileFull;
import com.jaltetix.dataparser.JaltetixXmlWrapper;
import com.jaltetix.fragment.ThumbnailGridViewerFragment;
import com.jaltetix.fragment.dialog.MessageDialogFragment;
import com.jaltetix.interfaces.BackPressedListener;
import com.jaltetix.interfaces.DialogFragmentListener;
import com.jaltetix.interfaces.TabPageVisibilityListener;
import com.jaltetix.manager.apiconnectionmanager.RemoteApiManager;
import com.jaltetix.manager.apiconnectionmanager.RetrofitCallback;
import com.jaltetix.manager.resourcemanager.MagazineResInfo;
import com.jaltetix.manager.resourcemanager.impl.MagazineResourceManager;
import com.jaltetix.utils.DeviceUtils;
import com.jaltetix.utils.DrawableUtils;
import com.jaltetix.utils.FragmentUtils;
import com.jaltetix.utils.MagazineUtils;
import com.jaltetix.utils.NetworkUtils;
import com.jaltetix.utils.metrics.DeviceMetricsUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Response;

public class MagazineViewerFragment extends Fragment implements TabPageVisibilityListener {

    /**
     * Length of the slide animation for the toolbar and circular menu when a change is animated;
     * unanimated changes use zero instead.
     */
    private final int TITLE_MENU_DURATION_MILLI = 400;
    private static final String CURRENT_PAGE_POS = "CURRENT_PAGE_POS";
    /**
     * Bundle key for the static store-on-device flag, so that the flag survives process-level
     * state restore together with the page position.
     */
    private static final String KEY_STORE_STATE = "key_store_state";

    /**
     * Handler on the thread that creates the fragment, normally the main thread, used to post
     * dialog and menu-hide work so it runs after the current callback returns.
     */
    private final Handler mHandler = new Handler();

    private View mToolbarWrapper;
    private CircularMenu magazineMenu;
    /**
     * Starts true because the toolbar and menu begin on screen; the retained instance keeps it
     * across rotation, and onViewCreated re-hides the bars when it is false.
     */
    private boolean mIsMenuVisible = true;
    private boolean mIsCropEnabled = false;
    /**
     * True while a remote issue request is pending; requestMobileFull returns early while it is
     * set, so repeated calls never stack requests.
     */
    private boolean mInProgress;

    private String[] mCropableMagazineSetIds;
    private ImagePagerAdapter adapter;
    private String magazineId, appId;

    /**
     * Items are pages in portrait and spreads in landscape: the cover alone at item 0, then pairs
     * of pages.
     */
    DeactivatableViewPager pager;
    /**
     * Written only when restoring after recreation; it holds the saved item, converted to the
     * index space of the new orientation.
     */
    int currentPagePos;
    /**
     * Non-null only for a payable issue that has a preview list; null means every page is shown.
     * Touch, grid and unlock logic all test it.
     */
    private List<Integer> previewPagePositions;
    /**
     * thumbnailListCount is the number of pages (or preview pages) that can be shown, while
     * pageCount is the number of pager items derived from it for the current orientation.
     * seletectPosition is the last selected pager item.
     */
    private int pageCount, seletectPosition, actionBarHeight, thumbnailListCount;
    /**
     * Vertical distance the circular menu slides to go off screen: three menu paddings plus the
     * menu radius.
     */
    private float initialMenuY;
    /**
     * Highest download percentage shown so far; lower reports are ignored so the label never moves
     * backwards.
     */
    private double downloadsPercent;
    private TextView tvPercent;

    // interface
    private DialogFragmentListener mDialogFragmentCallback;
    private PageFragment.CallBack mActivityCallBack;

    private View layoutRoot;
    private TextView tvTitle;
    private String layoutType;

    /**
     * Loaded issue data; null until the first successful remote or offline load. The retained
     * instance keeps it across recreation.
     */
    private MagazineMobileFull mMagazineMobileFull;
    private Magazine magazine;
    private String mSubscriptionStatus;
    private ArrayList<SubscriptionPackage> iapSubscriptionPackages;
    private double inAppPrice;
    /**
     * Held so onDestroy can cancel the request if it is still pending.
     */
    private Call<Full_MagazineMobileFull> mMagazineMobileCall;
    private boolean storeMagazineXmlState;
    private Set<String> mBoughtMagazineIds;
    /**
     * When true, requestMobileFull skips the network and goes straight to the no-connection
     * dialog.
     */
    private boolean mNeedRequestForNetworkDialog;


    /**
     * Handed to the thumbnail grid, which calls back with the chosen page index when it closes;
     * this restores the toolbar title and moves the pager to the matching item.
     */
    private final BackPressedListener mBackPressedListener = new BackPressedListener() {
        @Override
        public void onBackPressed(int selectedPos) {
            showMagazineViewerTitle();
            int finalPagePosition;

            // The grid reports a page index. In portrait it is used as is. In landscape the
            // cover stands alone and later pages pair up (1,2), (3,4), so page 3 or 4 maps to
            // spread 2.
            if (JaltetixApplication.getPageOrientation() == Configuration.ORIENTATION_PORTRAIT)
                finalPagePosition = selectedPos;
            else {
                // Uses integer division, so in landscape page 3 gives 3/2+1 = 2 and page 4 gives
                // 4/2 = 2.
                if (selectedPos % 2 == 1)
                    finalPagePosition = (selectedPos / 2) + 1;
                else
                    finalPagePosition = selectedPos / 2;
            }

            pager.setCurrentItem(finalPagePosition);
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof DialogFragmentListener) {
            mDialogFragmentCallback = (DialogFragmentListener) context;
        }
        if (context instanceof PageFragment.CallBack) {
            mActivityCallBack = (PageFragment.CallBack) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBoughtMagazineIds = MagazineResInfo.getInstance().getBoughtIds();
        // The fragment is kept across configuration changes, so loaded data, the adapter and the
        // menu state survive rotation and onViewCreated can skip a second request.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.inner_magazine_view_layout, container, false);

        // Off-screen offset for the circular menu, used by the hide and show animations.
        initialMenuY = getResources().getDimension(R.dimen.menu_padding) * 3 + getResources().getDimension(R.dimen.menu_radius);
        actionBarHeight = DeviceMetricsUtils.getActionBarHeight();
        mCropableMagazineSetIds = getResources().getStringArray(R.array.crop_magazine_set_ids);

        // activity's title
        mToolbarWrapper = getActivity().findViewById(R.id.toolbar_wrapper);
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        tvTitle = (TextView) toolbar.findViewById(R.id.tv_title);
        tvPercent = (TextView) toolbar.findViewById(R.id.tv_percent);

        // get info from resource
        appId = getResources().getString(R.string.app_id);

        layoutRoot = view.findViewById(R.id.layout_root);

        // define (enable/disable) crop
        mIsCropEnabled = getResources().getBoolean(R.bool.enable_crop);

        // init menu items
        Drawable gridIcon = DrawableUtils.getDrawable(getContext(), R.drawable.ic_menu_grid);
        Drawable shareIcon = DrawableUtils.getDrawable(getContext(), R.drawable.ic_menu_share);
        Drawable downloadIcon = DrawableUtils.getDrawable(getContext(), R.drawable.ic_menu_download);

        // The tags "1" to "3" double as the keys under which the items are registered in the menu
        // just below.
        CircularMenuItem gridItem = CircularMenuItem.getInstance(gridIcon, gridIcon.getIntrinsicWidth(), "1");
        CircularMenuItem shareItem = CircularMenuItem.getInstance(shareIcon, shareIcon.getIntrinsicWidth(), "2");
        CircularMenuItem downloadItem = CircularMenuItem.getInstance(downloadIcon, downloadIcon.getIntrinsicWidth(), "3");

        // create menu
        magazineMenu = (CircularMenu) view.findViewById(R.id.radial_menu);
        magazineMenu.addMenuItem(gridItem.getTag(), gridItem);
        magazineMenu.addMenuItem(shareItem.getTag(), shareItem);
        magazineMenu.addMenuItem(downloadItem.getTag(), downloadItem);

        // listeners
        gridItem.setOnCircularMenuPressed(this::gridMenuAction);
        shareItem.setOnCircularMenuPressed(this::shareMenuAction);
        downloadItem.setOnCircularMenuPressed(this::downloadMenuAction);

        // create pager
        pager = (DeactivatableViewPager) view.findViewById(R.id.explore_pager);
        pager.addOnPageChangeListener(pageChangeListener);
        pager.setOnTouchListener(pagerTouchListener);
        // Only on recreation: the saved item belongs to the old orientation and has to be
        // converted once the pager has laid out.
        if (savedInstanceState != null) {
            pager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removed at once so the restore runs on the first layout only and not on
                    // every later layout pass.
                    pager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    currentPagePos = savedInstanceState.getInt(CURRENT_PAGE_POS);
                    pager.post(() -> {
                        //correct the position depending on the orientation
                        if (JaltetixApplication.getPageOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
                            // Converts a saved portrait page to a landscape spread, e.g. page 3 or
                            // 4 becomes spread 2.
                            if (currentPagePos % 2 == 1)
                                currentPagePos = (currentPagePos / 2) + 1;
                            else
                                currentPagePos = currentPagePos / 2;
                        } else
                            currentPagePos = currentPagePos * 2 - 1;

                        pager.setCurrentItem(currentPagePos, false);
                    });
                }
            });
        }
        // Stays disabled until issue data is set up, so the menu actions never run with null issue
        // data.
        magazineMenu.setEnabled(false);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // A retained instance after rotation already has the data, so only the pager is rebuilt;
        // otherwise a request starts.
        if (mMagazineMobileFull != null) {
            setupMagazineMobileFull();
        } else {
            requestMobileFull();
        }
        // Applies the retained hidden state to the new views with no animation.
        if (!mIsMenuVisible)
            hideTitle_Menu(false);
    }

    /**
     * Entry point for loading issue data; it also runs when called from outside, e.g. to retry.
     * Order of checks: a pending request, then the forced dialog, then connectivity, which goes
     * straight to the offline fallback.
     */
    public void requestMobileFull() {
        if (mInProgress) return;

        if (mNeedRequestForNetworkDialog) {
            // Posted rather than called directly, so the dialog is shown after the current call
            // returns.
            mHandler.post(() -> mActivityCallBack.showNoConnectionDialog());
            return;
        }

        if (!NetworkUtils.isConnected()) {
            onErrorRequestMobileFull();
            return;
        }

        // Set before the call is enqueued so that a second call made in the meantime returns
        // early.
        mInProgress = true;
        mActivityCallBack.showProgress();

        mMagazineMobileCall = new RemoteApiManager().getMagazineMobileFull(magazineId);
        mMagazineMobileCall.enqueue(new RetrofitCallback<Full_MagazineMobileFull>(mDialogFragmentCallback) {
            @Override
            public void onResponse(Call<Full_MagazineMobileFull> call, Response<Full_MagazineMobileFull> response) {
                super.onResponse(call, response);

                // The flag is cleared and progress is hidden before the isAllowed() check, so the
                // spinner goes away even when the result is then ignored.
                mInProgress = false;
                mActivityCallBack.hideProgress();

                if (!isAllowed())
                    return;
                if (response != null && response.body() != null && response.body().getResponse() != null) {
                    MagazineMobileFull magazineMobileFull = response.body().getResponse().getMagazineMobileFull();
                    // success response
                    if (magazineMobileFull != null && magazineMobileFull.getStatus() == 0) {
                        mMagazineMobileFull = magazineMobileFull;
                        // magazine
                        Magazine magazine = magazineMobileFull.getMagazine();
                        // additional params from request from user into magazine model
                        // inAppPrice
                        magazine.setInAppPrice(inAppPrice);
                        // subscription status
                        magazine.setSubscriptionStatus(mSubscriptionStatus);
                        magazine.setIapSubscriptionPackages(iapSubscriptionPackages);
                        magazineMobileFull.setMagazine(magazine);

                        setupMagazineMobileFull();

                        // Runs after setup so the pager shows at once, while the resources are
                        // saved to the device by the background task; the setter's flag tells it
                        // whether to store the XML.
                        new StoreResOnThisDeviceTask(getActivity(), magazineMobileFull, storeMagazineXmlState).execute();
                    } else {
                        onErrorRequestMobileFull();
                    }
                } else {
                    onErrorRequestMobileFull();
                }
            }

            @Override
            public void onFailure(Call<Full_MagazineMobileFull> call, Throwable t) {
                mInProgress = false;
                mActivityCallBack.hideProgress();

                onErrorRequestMobileFull();
            }
        });
    }

    /**
     * Fallback for every failed load: if the issue is recorded as stored on the device and its XML
     * parses, the stored copy is shown; otherwise the host shows a no-connection dialog.
     */
    private void onErrorRequestMobileFull() {
        if (isStoredOnThisDevice(magazineId)) {
            MagazineMobileFull magazineMobileFull = getOfflineMagazineMobileFull();
            if (magazineMobileFull != null) {
                mMagazineMobileFull = magazineMobileFull;
                setupMagazineMobileFull();
                return;
            }
        }
        mHandler.post(() -> mActivityCallBack.showNoConnectionDialog());
    }

    public void setNeedRequestForNetworkDialog(boolean value) {
        mNeedRequestForNetworkDialog = value;
    }

    /**
     * Besides answering, this overwrites the static storeOnThisDeviceState flag that
     * downloadMenuAction later reads.
     */
    private boolean isStoredOnThisDevice(String magazineId) {
        Set<String> onThisDeviceIdList = MagazineResInfo.getInstance().getOnThisDeviceIds();
        MagazineViewerActivity.storeOnThisDeviceState = onThisDeviceIdList.contains(magazineId);
        return MagazineViewerActivity.storeOnThisDeviceState;
    }

    @Nullable
    private MagazineMobileFull getOfflineMagazineMobileFull() {
        MagazineResourceManager magazineResourceManager = MagazineResourceManager.getInstance();
        Set<String> onThisDeviceIds = magazineResourceManager.getOnThisDeviceMagazineIds();
        return onThisDeviceIds.contains(magazineId)
                ? JaltetixXmlWrapper.getMagazineMobileFull(magazineResourceManager.getMagazineXml(magazineId)) : null;
    }

    /**
     * The setters return this so they can be chained after construction; magazineId is needed
     * before onViewCreated, which starts the request.
     */
    public MagazineViewerFragment setMagazineId(String magazineId) {
        this.magazineId = magazineId;
        return this;
    }

    public MagazineViewerFragment setInAppPrice(double inAppPrice) {
        this.inAppPrice = inAppPrice;
        return this;
    }

    public MagazineViewerFragment setSubscriptionStatus(String subscriptionStatus) {
        mSubscriptionStatus = subscriptionStatus;
        return this;
    }

    public MagazineViewerFragment setIapSubscriptionPackages(ArrayList<SubscriptionPackage> iapSubscriptionPackages) {
        this.iapSubscriptionPackages = iapSubscriptionPackages;
        return this;
    }

    public MagazineViewerFragment setStoreMagazineXmlState(boolean storeMagazineXmlState) {
        this.storeMagazineXmlState = storeMagazineXmlState;
        return this;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            // Restores the static flag when the process was recreated, since a static field does
            // not survive that on its own.
            MagazineViewerActivity.storeOnThisDeviceState = savedInstanceState.getBoolean(KEY_STORE_STATE);
        }
    }

    public boolean isInProgress() {
        return mInProgress;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the pager item in the current orientation's index space; onCreateView converts it
        // on restore.
        outState.putInt(CURRENT_PAGE_POS, pager.getCurrentItem());
        outState.putBoolean(KEY_STORE_STATE, MagazineViewerActivity.storeOnThisDeviceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only reacts to request code 1414 once data has loaded: bought ids are re-read to unlock
        // a purchased preview, and when online the resources are stored again without the XML
        // flag.
        if (requestCode == 1414 && mMagazineMobileFull != null) {
            updateMagazineMobileFull();
            if (NetworkUtils.isConnected()) {
                new StoreResOnThisDeviceTask(getActivity(), mMagazineMobileFull, false).execute();
            }
        }
    }

    @Override
    public void changeTabPageIndicatorVisibility() {
        // A first tap only closes an open circular menu; the toolbar and menu bar are toggled only
        // when hideMenuWithAnimation returns false.
        if (!magazineMenu.hideMenuWithAnimation()) {
            if (mIsMenuVisible)
                hideTitle_Menu(true);
            else
                displayTitle_Menu(true);
        }
    }

    @Override
    public void hideTabPageIndicatorVisibility() {
        if (mIsMenuVisible)
            hideTitle_Menu(true);
    }

    @Override
    public void closeCircleMenu() {
        magazineMenu.hideMenuWithAnimation();
    }

    /**
     * Builds the pager from mMagazineMobileFull and needs it to be non-null. It returns early if
     * the fragment is detached or has no view, because an async response can arrive after that.
     */
    private void setupMagazineMobileFull() {

        if (!isAdded() || getView() == null)
            return;

        magazineMenu.setEnabled(true);
        layoutRoot.setVisibility(View.VISIBLE);

        // for pager creating
        magazine = mMagazineMobileFull.getMagazine();
        layoutType = magazine.getLayoutType();

        // pass title for toolbar
        String issueTitle = magazine.getTitle();

        // check whether magazine can be cropable
        boolean isIssueCroppable = isCroppable(magazine.getSetID());
        // The crop flag is stored on the shared magazine model, so page fragments reading it see
        // the same value.
        mMagazineMobileFull.getMagazine().setCroppable(isIssueCroppable);

        // set title
        tvTitle.setText(issueTitle);

        // get pageCount
        thumbnailListCount = magazine.getPageCount();

        // if it is a preview issue - get preview pages list
        if (MagazineUtils.isIssuePayable(magazine, mBoughtMagazineIds)) {
            // A payable issue with a preview list shows only its preview pages, so the count
            // shrinks to the list size; a null list keeps the full page count.
            previewPagePositions = MagazineUtils.getPreviewPagePositions(magazine.getPreviewPages());
            if (previewPagePositions != null)
                thumbnailListCount = previewPagePositions.size();
        }

        // define pageCount depending on orientation
        int orientation = Configuration.ORIENTATION_LANDSCAPE;
        if (JaltetixApplication.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            orientation = Configuration.ORIENTATION_LANDSCAPE;
            // One cover item plus one item per pair, e.g. 10 pages give 10/2+1 = 6 items: 0,
            // (1,2), (3,4), (5,6), (7,8) and 9.
            pageCount = (thumbnailListCount / 2) + 1;
        } else if (JaltetixApplication.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            orientation = Configuration.ORIENTATION_PORTRAIT;
            pageCount = thumbnailListCount;
        }

        // setup pager adapter
        adapter = new ImagePagerAdapter(getFragmentManager(), pageCount, layoutType);
        adapter.addTabPageIndicatorListener(this);
        adapter.setMagazineMobileFull(mMagazineMobileFull);
        if (previewPagePositions != null)
            adapter.setPreviewPagePositions(previewPagePositions); // pass preview pages list (if this is preview issue)
        pager.setAdapter(adapter);
        // Keeps one page on each side of the current item alive.
        pager.setOffscreenPageLimit(1);
        // Records the orientation the adapter was built for; the back listener and restore code
        // convert indices with this value.
        JaltetixApplication.setPageOrientation(orientation);
    }

    /**
     * Called after a purchase result. If the issue is no longer payable, it drops the preview
     * limit, grows the adapter to the full page count and jumps to where the preview ended.
     */
    private void updateMagazineMobileFull() {
        mBoughtMagazineIds = MagazineResInfo.getInstance().getBoughtIds();
        // Acts only on a preview that the refreshed bought ids make no longer payable, for example
        // after a purchase.
        if (previewPagePositions != null && !MagazineUtils.isIssuePayable(magazine, mBoughtMagazineIds)) {

            // the last preview page
            int prevPageLastNumber = previewPagePositions.get(previewPagePositions.size() - 1);

            previewPagePositions = null;
            thumbnailListCount = magazine.getPageCount();
            // Resets the shown download progress so that new percentages reported for the full
            // issue are not rejected as lower.
            downloadsPercent = 0;

            adapter.setPreviewPagePositions(null);

            // update count
            int delayTime = 0;
            int orientation = JaltetixApplication.getContext().getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                delayTime = 700;
                pageCount = (thumbnailListCount / 2) + 1;
                // Converts the page to the spread that holds it, e.g. page 5 gives ceil(2.5) = 3
                // and page 4 gives 2.
                prevPageLastNumber = (int) Math.ceil(prevPageLastNumber / 2.0);
            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                pageCount = thumbnailListCount;
            }
            adapter.setSize(pageCount);
            final int finalPrevPageLastNumber = prevPageLastNumber;
            // Posted even in portrait, with zero delay there, so the jump runs after
            // adapter.setSize has returned; in landscape it waits 700 ms.
            pager.postDelayed(() -> {
                if (pager != null) {
                    pager.setCurrentItem(finalPrevPageLastNumber, false);
                }
            }, delayTime);
        }
    }

    /**
     * Progress reports can be for any issue, so those for other ids are ignored, as are values not
     * above the current one.
     */
    public void updateCurrentMagazineDownloadsPercent(String storedMagazineId, float percent) {
        if (!storedMagazineId.equals(magazineId)) return;
        if (percent <= downloadsPercent) return;

        downloadsPercent = percent;

        StringBuilder percentLabel;

        // At 100 percent or more the label is cleared instead of showing a full value.
        if (downloadsPercent >= 100)
            // clear previous value
            percentLabel = new StringBuilder("");
        else {
            // get percentage value
            String percentText = String.format(Locale.getDefault(), "%.1f", downloadsPercent);
            percentLabel = new StringBuilder(percentText).append("%");
        }

        // view to display percentage
        if (tvPercent != null) {
            tvPercent.setText(percentLabel);
        }
    }

    /**
     * Restores the issue title and shows the percent view again, e.g. when the grid is closed;
     * nothing happens before data has loaded.
     */
    public void showMagazineViewerTitle() {
        if (mMagazineMobileFull != null) {
            String issueTitle = mMagazineMobileFull.getMagazine().getTitle();
            tvTitle.setText(issueTitle);
            tvPercent.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause() {
        if (adapter != null) {
            PageFragment currentFragment = adapter.getCurrentFragment();
            if (currentFragment != null) {
                // Passes whether the activity is only rotating, so the page can react differently
                // to a rotation and to a real pause.
                currentFragment.onPauseInActivity(getActivity().isChangingConfigurations());
            }
        }
        super.onPause();
    }

    private View.OnTouchListener pagerTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Only the finger-up event is checked, so one gesture triggers payment at most once.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                boolean isSwipeToRight = pager.detectSwipeToRight(event);

                // swiping past the last preview page opens the payment screen
                if (seletectPosition == pageCount - 1 && isSwipeToRight && previewPagePositions != null) {
                    navigateToPayment();
                }
            }
            // Returning false lets the pager still handle the touch and scroll normally.
            return false;
        }
    };

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            if (adapter != null) {
                // Stored for the touch listener, which compares it with the last item.
                seletectPosition = position;

                PageFragment currentFragment = adapter.getCurrentFragment();
                if (currentFragment != null) {
                    // Resets the zoom of the newly selected page before telling it that it is
                    // selected.
                    currentFragment.setMinimumScale();
                    currentFragment.onPageSelected(getActivity().isChangingConfigurations(), position);
                }

                int trackPageNumber;
                if (JaltetixApplication.isOrientationPortrait()) {
                    trackPageNumber = position;
                } else {
                    // Tracks the first page of a spread, e.g. spread 3 is tracked as page 5, and
                    // the cover stays 0.
                    trackPageNumber = position != 0 ? position * 2 - 1 : 0;
                }

                JaltetixAnalytics.trackPageView(trackPageNumber);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Any drag or settle closes an open circular menu.
            magazineMenu.hideMenuWithAnimation();
        }
    };

    private void navigateToPayment() {
        // Opens the subscription screen for the current issue; it needs magazine to be set, which
        // happens in setupMagazineMobileFull.
        SubscribeActivity.launch(getContext(), magazine, 1, true);
    }

    public void showDialog(DialogFragment dialogFragment) {
        dialogFragment.show(getFragmentManager(), "");
    }

    /**
     * Opens the thumbnail grid unless one tagged "thumbnail" is already present, so repeated taps
     * never stack grids.
     */
    final void gridMenuAction() {
        final int selectedTabPosition = pager.getCurrentItem();
        ThumbnailGridViewerFragment thumbnailGridFragment = (ThumbnailGridViewerFragment) FragmentUtils.findByTag(getActivity(), "thumbnail");
        if (thumbnailGridFragment == null) {

            // The grid needs an ArrayList, so the list is passed as is when it already is one and
            // copied otherwise; null stays null for full issues.
            ArrayList<Integer> previewPages = previewPagePositions == null ? null :
                    (previewPagePositions instanceof ArrayList) ? (ArrayList<Integer>) previewPagePositions : new ArrayList<>(previewPagePositions);

            thumbnailGridFragment = ThumbnailGridViewerFragment.newFragment(mMagazineMobileFull, JaltetixConsts.MAGAZINE_READER, previewPages,
                    selectedTabPosition, mBackPressedListener, DeviceUtils.isLandscape(getContext()));
            FragmentUtils.add(getActivity(), R.id.fragment_container, thumbnailGridFragment, true, "thumbnail");
        }

        // Closes the menu right away, without animation, after the grid has been added.
        mHandler.post(() -> magazineMenu.hideMenu());
    }

    // Download issue
    final void downloadMenuAction() {
        // A payable issue opens payment instead of downloading.
        if (MagazineUtils.isIssuePayable(magazine, mBoughtMagazineIds)) {
            // launch payment screen if the issue is not free for user
            navigateToPayment();
            mHandler.post(() -> magazineMenu.hideMenu());
        } else {
            // store xml
            if (!MagazineViewerActivity.storeOnThisDeviceState) {
                // The static flag is set before the task starts, so a second tap shows the
                // already-saved dialog instead of starting another save.
                MagazineViewerActivity.storeOnThisDeviceState = true;
                Toast.makeText(getContext(), getResources().getString(R.string.message_saved_to_library), Toast.LENGTH_SHORT).show();
                new StoreXmlOnThisDeviceTask((MagazineViewerActivity) getActivity(), mMagazineMobileFull, magazine.getId()).execute();
            } else {
                showDialogFragment(JaltetixConsts.BLUE_DIALOG, getString(R.string.message_magazine_already_saved), getString(R.string.hmmm));
            }
            mHandler.post(() -> magazineMenu.hideMenuWithAnimation());
        }
    }

    // Share issue
    final void shareMenuAction() {
        // Without loaded data the share screen is skipped, but the menu still closes.
        if (mMagazineMobileFull != null) {
            shareFragment(mMagazineMobileFull);
        }

        mHandler.post(() -> magazineMenu.hideMenu());
    }


    private void shareFragment(MagazineMobileFull magazineMobileFull) {
        // The "share" tag keeps a second share fragment from being added while one is present.
        Fragment fragment = FragmentUtils.findByTag(getActivity(), "share");
        if (fragment == null) {
            FragmentUtils.add(getActivity(), R.id.fragment_container, ShareFragment.newFragment(magazineMobileFull, pager.getCurrentItem()), true, "share");
        }
    }

    /**
     * Shows the shared MessageDialogFragment instance with the given type, description and title;
     * it returns without changes when that instance is already added.
     */
    private void showDialogFragment(int dialogType, String description, String title) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.addToBackStack(null);

        DialogFragment downloadDialogFragment = MessageDialogFragment.getInstance();
        if (downloadDialogFragment.isAdded()) {
            return;
        }

        ((MessageDialogFragment) downloadDialogFragment).setDialogType(dialogType);
        ((MessageDialogFragment) downloadDialogFragment).setDescription(description);
        ((MessageDialogFragment) downloadDialogFragment).setTitle(title);

        downloadDialogFragment.show(ft, MessageDialogFragment.TAG);
    }

    /**
     * Because && binds tighter than ||, this is true when crop is enabled in resources, the set id
     * is listed, or the title check or app id matches and the volume passes isHuffingtonNewIssues.
     */
    private boolean isCroppable(String magazineSetID) {
        String huffingtonAppID = "10";
        return mIsCropEnabled || isMagazineCropable(magazineSetID) || ((magazine.getTitle() != null && magazine.getTitle().contains("Huffington")) || appId.equals(huffingtonAppID))
                && MagazineUtils.isHuffingtonNewIssues(magazine.getVolume());
    }

    /**
     * Null set ids and an empty or missing id array give false instead of failing.
     */
    private boolean isMagazineCropable(@Nullable String magazineSetID) {
        return mCropableMagazineSetIds != null && mCropableMagazineSetIds.length != 0 &&
                magazineSetID != null && Arrays.asList(mCropableMagazineSetIds).contains(magazineSetID);
    }

    /**
     * Slides the toolbar down from above by its height and the menu up from its off-screen offset
     * back into place.
     */
    private void displayTitle_Menu(boolean isDuration) {
        mIsMenuVisible = true;
        magazineMenu.setMenuVisible(true);
        animateView(mToolbarWrapper, -actionBarHeight, 0, false, isDuration);
        animateView(magazineMenu, initialMenuY, 0, false, isDuration);
    }

    /**
     * Slides the toolbar up by its height and the menu down off screen; the menu's animation then
     * closes the circular menu when it ends.
     */
    private void hideTitle_Menu(boolean isDuration) {
        mIsMenuVisible = false;
        magazineMenu.setMenuVisible(false);
        animateView(mToolbarWrapper, 0, -actionBarHeight, false, isDuration);
        animateView(magazineMenu, 0, initialMenuY, true, isDuration);
    }

    /**
     * Moves the view only through the animation: fillAfter keeps it at the end offset and the view
     * stays VISIBLE, so a hidden bar is drawn off screen and its layout position is unchanged. A
     * zero duration applies the end state at once.
     */
    private void animateView(View v, float fromYDelta, float toYDelta, boolean hideMenu, boolean isDuration) {
        TranslateAnimation anim = new TranslateAnimation(0, 0, fromYDelta, toYDelta);
        anim.reset();
        if (isDuration) {
            anim.setDuration(TITLE_MENU_DURATION_MILLI);
        } else {
            anim.setDuration(0);
        }
        anim.setFillAfter(true);
        anim.setFillEnabled(true);
        if (hideMenu) {
            anim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    magazineMenu.hideMenu();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
        v.startAnimation(anim);
        v.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels a pending issue request so its callback does not run for a destroyed fragment.
        if (mMagazineMobileCall != null) {
            mMagazineMobileCall.cancel();
        }
    }
}
