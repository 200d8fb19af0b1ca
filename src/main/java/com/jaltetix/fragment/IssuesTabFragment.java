/*
 * Shows the issues of one magazine set as a scrolling list beside a detail pane for the selected
 * issue, with its cover, title, description, read and subscribe buttons, an optional banner and an
 * optional blurred copy of the cover. onCreate builds a Retrofit loader for the set id, and
 * onActivityCreated either starts it through onReTry or redisplays a list already held. onSuccess
 * and onFailure lead to displayResult or the empty-state view, and displayResult picks an issue
 * through onIssueClicked, which fills the pane. The instance is retained across configuration
 * changes, so the list and selection survive while views are rebound, and saved state carries the
 * position and orientation flags. Bought and subscribed ids from MagazineResInfo are reloaded on
 * resume and on a local broadcast, and they decide whether the subscribe button shows.
 */
package com.jaltetix.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.transition.AutoTransition;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindColor;
import butterknife.BindDimen;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.jaltetix.constants.IntentConstants;
import com.jaltetix.constants.JCSIPConsts;
import com.jaltetix.glide.utils.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.bumptech.glide.request.target.Target;
import com.jaltetix.JaltetixApplication;
import com.jaltetix.R;
import com.jaltetix.activity.FragmentChangeActivity;
import com.jaltetix.activity.MagazineViewerActivity;
import com.jaltetix.activity.SubscribeActivity;
import com.jaltetix.adapter.MagazineIssueAdapter;
import com.jaltetix.blurry.Blurry;
import com.jaltetix.customview.ProgressViewStub;
import com.jaltetix.customview.viewpagerindicator.CircleRecyclerViewIndicator;
import com.jaltetix.data.Banners;
import com.jaltetix.data.magazinedata.Magazine;
import com.jaltetix.data.magazinedata.magazinelist.Full_MagazineList;
import com.jaltetix.fragment.dialog.NoConnectionDialog;
import com.jaltetix.interfaces.DialogFragmentListener;
import com.jaltetix.interfaces.IActivityCallbacks;
import com.jaltetix.interfaces.IMagazinePrivacyCheckListener;
import com.jaltetix.interfaces.IPrivateMagazineResultListener;
import com.jaltetix.interfaces.IShowLibrary;
import com.jaltetix.interfaces.OnReTryConnectionListener;
import com.jaltetix.interfaces.OnToolbarTitleListener;
import com.jaltetix.loader.LoaderCallback;
import com.jaltetix.loader.RetrofitLoader;
import com.jaltetix.loader.RetrofitLoaderManager;
import com.jaltetix.manager.JAppSettings;
import com.jaltetix.manager.apiconnectionmanager.RemoteApiManager;
import com.jaltetix.manager.resourcemanager.MagazineResInfo;
import com.jaltetix.utils.DeviceUtils;
import com.jaltetix.utils.FragmentUtils;
import com.jaltetix.utils.LogUtils;
import com.jaltetix.utils.MagazineUtils;
import com.jaltetix.utils.NetworkUtils;
import com.jaltetix.utils.VersionUtils;
import com.jaltetix.utils.metrics.DeviceMetricsUtils;

import java.util.List;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Response;

public class IssuesTabFragment extends Fragment implements
                                                OnReTryConnectionListener,
                                                LoaderCallback<Full_MagazineList>,
                                                MagazineIssueAdapter.OnIssueClickListener, IActivityCallbacks,
                                                IPrivateMagazineResultListener {

    public static final String TAG_ISSUES_TAB_FRAGMENT = "key_issues_tab_fragment";
    public static final String BUNDLE_POS = "bundle_pos";
    public static final String BUNDLE_ORIENTATION_CHANGE = "bundle_orientation";
    public static final String BUNDLE_LEAVING_ACTIVITY_AT_LANDSCAPE = "bundle_leaving";
    public static final String BUNDLE_SET_ID = "bundle_set_id";
    private MagazineIssueAdapter mAdapter;
    /**
     * Index of the selected issue, or -1 for none; onIssueClicked ignores a position equal to it
     * unless mIsOrientationChanged is set.
     */
    private int mCurrentPos = -1;
    /**
     * Cleared by the first onActivityCreated; on later calls with no list yet, the loader is also
     * started directly.
     */
    private boolean mIsFirstTime = true;
    /**
     * When true, displayResult reselects mCurrentPos instead of issue 0, and onIssueClicked redoes
     * even an unchanged position.
     */
    private boolean mIsOrientationChanged;
    private List<Magazine> mMagazines;
    private Magazine mSelectedMagazine;
    private RequestManager mGlide;
    private IssueLoader mIssuesLoader;
    private ViewStub mViewStubNoMagazine;
    private ProgressViewStub mProgressViewStub;
    private DialogFragmentListener mDialogFragmentCallback;
    private Set<String> mBoughtMagazineIds;
    private Set<String> mSubscriptionSetIds;
    /**
     * Stays false until the first selection, so the first fill of the detail pane is not animated.
     */
    private boolean mIsIssueClickedCalled;
    private Unbinder mUnbinder;
    /**
     * Banner URL kept after the first successful request; while it is set, getBanner makes no
     * network call.
     */
    private String mBannerUrl;
    private Call<Banners> mBannerCall;
    /**
     * Only the banner request target is kept, so onDestroyView can clear it.
     */
    private Target mTarget;
    @ColorInt
    private int colorBlur;
    private boolean mEnabledBlur;
    @Nullable
    private String mSetId;
    /**
     * Starts at the largest float so the first computed size always wins; after that it can only
     * shrink, and both buttons share it.
     */
    private float mButtonFinalFontSize = Float.MAX_VALUE;
    private JAppSettings mJAppSettings;


    /**
     * A null or empty set id makes onCreate load the app's default set id instead, and it also
     * leaves the toolbar icon unchanged.
     */
    public static IssuesTabFragment newFragment(@Nullable String setId) {
        IssuesTabFragment fragment = new IssuesTabFragment();
        Bundle args = new Bundle();
        args.putString(BUNDLE_SET_ID, setId);
        fragment.setArguments(args);
        return fragment;
    }

    public static IssuesTabFragment newFragment() {
        return newFragment(null);
    }

    /**
     * Runs before onCreate, which hands this callback to the loader; a host that does not
     * implement the interface fails here with a ClassCastException that names it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mDialogFragmentCallback = (DialogFragmentListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement DialogFragmentListener");
        }
    }

    /**
     * onViewCreated has already run, so the progress stub exists when onReTry uses it and
     * mIsOrientationChanged holds the saved value, which the check below may still set to true.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setBackButtonIfItCorrect();

        //Detect an orientation change that happened while the activity was left in the background.
        if (savedInstanceState != null && savedInstanceState.containsKey(BUNDLE_LEAVING_ACTIVITY_AT_LANDSCAPE)) {
            if (savedInstanceState.getBoolean(BUNDLE_LEAVING_ACTIVITY_AT_LANDSCAPE) != DeviceUtils.isLandscape(getContext())) {
                mIsOrientationChanged = true;
            }
        }

        if (mMagazines == null) {
            onReTry();
        } else {
            displayResult(mMagazines);
        }

        if (mIsFirstTime) {
            mIsFirstTime = false;
        } else if (mMagazines == null) {
            mIssuesLoader.startLoading();
        }
    }

    /**
     * The back icon is set only for a specific set id and only in a FragmentChangeActivity.
     */
    private void setBackButtonIfItCorrect() {
        if (!TextUtils.isEmpty(mSetId) && getActivity() instanceof FragmentChangeActivity) {
            ((FragmentChangeActivity)getActivity()).setToolbarIcon(R.drawable.ic_back);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        // Because the instance is retained, mMagazines and mCurrentPos survive a rotation, and
        // onActivityCreated can redisplay the list without loading it again.
        setRetainInstance(true);
        mJAppSettings = JaltetixApplication.getAppComponent().getJAppSettings();
        //Get the arguments passed.
        Bundle args = getArguments();
        if (args != null) {
            mSetId = args.getString(BUNDLE_SET_ID, null);
        }
        mBoughtMagazineIds = MagazineResInfo.getInstance().getBoughtIds();


        // For example, with no argument the loader asks for the app_set_id string resource; with
        // "42" it asks for "42".
        String setIdToLoad = TextUtils.isEmpty(mSetId) ? getResources().getString(R.string.app_set_id) : mSetId;
        final RemoteApiManager apiManager = new RemoteApiManager();
        // The loader gets the host's dialog callback set in onAttach, and offset 0 for
        // getSingleMagazineIssueList.
        mIssuesLoader = new IssueLoader(getContext(), apiManager, mDialogFragmentCallback,
                setIdToLoad, 0);


        mGlide = Glide.with(JaltetixApplication.getContext(), 1);
        colorBlur = ContextCompat.getColor(getContext(), R.color.blur_transparent);
        mEnabledBlur = getResources().getBoolean(R.bool.enable_blur);

        //Reload the purchase state every time the set ids are updated
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mMessageReceiver, new IntentFilter("filter_update_id_set"));
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.cover_tab_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Views are bound again on every view creation; onDestroyView releases them, so bound
        // fields are valid only between the two.
        mUnbinder = ButterKnife.bind(this, view);
        mIsOrientationChanged = savedInstanceState != null && savedInstanceState.getBoolean(BUNDLE_ORIENTATION_CHANGE);
        // On a retained instance the list is still held, so the saved index can restore the
        // selected magazine at once.
        mCurrentPos = savedInstanceState != null ? savedInstanceState.getInt(BUNDLE_POS) : -1;
        if (-1 != mCurrentPos && mMagazines != null) {
            mSelectedMagazine = mMagazines.get(mCurrentPos);
        }
        // A portrait page lays the issue list out horizontally; any other orientation lays it out
        // vertically.
        boolean isPortrait = JaltetixApplication.getPageOrientation() == Configuration.ORIENTATION_PORTRAIT;

        final int orientation;

        if(isPortrait){
            orientation = RecyclerView.HORIZONTAL;
        } else{
            orientation = RecyclerView.VERTICAL;
        }

        mAdapter = new MagazineIssueAdapter(getContext(), this, false);

        if (mMagazines != null) {
            mAdapter.setData(mMagazines);
        }

        recycler.setLayoutManager(new LinearLayoutManager(getContext(), orientation, false));
        // The first item gets no leading gap, and every other item gets half a margin on each
        // side, so neighbours are a full margin apart: with a margin of 16 the first item has
        // offsets 0 and 8, the second 8 and 8, and the gap between them is 16.
        recycler.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(final Rect outRect, final View view, RecyclerView parent, RecyclerView.State state) {

                final int position = parent.getChildAdapterPosition(view);

                if(orientation == RecyclerView.HORIZONTAL) {
                    outRect.set(position == 0 ? 0 : (recyclerItemMargin / 2), 0, recyclerItemMargin / 2, 0);
                }else{
                    outRect.set(0, position == 0 ? 0 : (recyclerItemMargin / 2), 0, recyclerItemMargin / 2);
                }

            }
        });
        recycler.setAdapter(mAdapter);
        //Update the toolbar title (on a phone, the set's title once the issues are there)
        if (getActivity() instanceof OnToolbarTitleListener) {
            ((OnToolbarTitleListener) getActivity()).onToolbarTitleChanged(DeviceMetricsUtils.isTablet() || mMagazines == null ? "" : mMagazines.get(0).getSetTitle());
        }

        indicator.setRecyclerView(recycler);
        indicator.setOrientation(orientation);
        indicator.notifyDataSetChanged();

        mViewStubNoMagazine = getView().findViewById(R.id.view_stub_no_magazine);
        FrameLayout frame = view.findViewById(R.id.frame);
        // The stub index is computed from the frame's current child count, so it depends on the
        // layout's child order.
        mProgressViewStub = ProgressViewStub.create(frame, frame.getChildCount() - 2);

        if (isPortrait) {
            //Global listener that is listening for every layout change and we use this to determine the best font-size for button.
            view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    if (subscribeButton != null && subscribeButton.getWidth() > 0 && subscribeButton.getLineCount() > 1) {
                        setFontSizeToButton(subscribeButton);
                    }
                    if (btnRead != null && btnRead.getWidth() > 0 && btnRead.getLineCount() > 1) {
                        setFontSizeToButton(btnRead);
                    }
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloaded on every resume so the subscribe button reflects purchases or subscriptions
        // made in other screens.
        loadBoughtMagazineIds();
        loadSubscriptionSetIds();
        setButtonVisibility();
    }

    @Override
    public void onDestroyView() {
        mUnbinder.unbind();
        // Clearing the banner request keeps Glide from delivering into an image view that has just
        // been unbound.
        if(mTarget != null) {
            Glide.clear(mTarget);
            mTarget = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        mDialogFragmentCallback = null;
        super.onDetach();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Hide the search item
        menu.findItem(R.id.menu_search).setVisible(false);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saving clears the flag; the value for the next view creation is whether the activity is
        // now changing configuration.
        mIsOrientationChanged = false;
        outState.putInt(BUNDLE_POS, mCurrentPos);
        outState.putBoolean(BUNDLE_ORIENTATION_CHANGE, getActivity().isChangingConfigurations());
        // The landscape flag is stored only when the activity is going to the background, neither
        // finishing nor rotating, so onActivityCreated can compare it with the orientation on
        // return.
        if(!getActivity().isFinishing() && !getActivity().isChangingConfigurations()) {
            outState.putBoolean(BUNDLE_LEAVING_ACTIVITY_AT_LANDSCAPE, DeviceUtils.isLandscape(getContext()));
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onReTry() {
        // When connected, the loader with id 1 runs and reports back to onSuccess or onFailure;
        // otherwise any old no-connection dialog is removed first so only one is shown, and only
        // in a FragmentChangeActivity.
        if (NetworkUtils.isConnected()) {
            mProgressViewStub.showProgress(true);
            RetrofitLoaderManager.init(getLoaderManager(), 1, mIssuesLoader, this);
        } else {
            if(getActivity() != null && getActivity() instanceof FragmentChangeActivity) {
                FragmentUtils.removeByTag(getActivity(), NoConnectionDialog.TAG, false);
                FragmentUtils.showDialog(getActivity(), NoConnectionDialog.newFragment(this), NoConnectionDialog.TAG);
            }
        }
    }

    @OnClick(R.id.banner_wrapper)
    public void onBannerClicked() {
        // A banner tap opens payment only when the selected issue's set can still be subscribed
        // to.
        if (MagazineUtils.isMagazineSubscribable(mSelectedMagazine, mSubscriptionSetIds)) {
            navigateToPayment(mSelectedMagazine);
        }
    }

    /**
     * On a tablet the request asks for "iPad" and "2x" banners, otherwise "iPhone" and "3x"; once
     * a URL is held, it is shown again without the transition.
     */
    private void getBanner() {
        if (mBannerUrl == null) {
            boolean isTablet = DeviceMetricsUtils.isTablet();
            RemoteApiManager remoteApiManager = new RemoteApiManager();
            mBannerCall = remoteApiManager.getBanner(isTablet ? "iPad" : "iPhone", isTablet ? "2x" : "3x", getString(R.string.app_id));
            mBannerCall.enqueue(new retrofit2.Callback<Banners>() {
                @Override
                public void onResponse(Call<Banners> call, Response<Banners> response) {
                    if (response != null && response.isSuccessful()) {
                        mBannerUrl = response.body().getBannerUrl();
                        // Without views (rebuilt after a rotation) displayResult shows the kept URL.
                        if (getView() != null) {
                            showBanner(true);
                        }
                    }
                }

                @Override
                public void onFailure(Call<Banners> call, Throwable t) {
                    LogUtils.e("Error fetching banner url: " + t.getMessage());
                }
            });
        } else {
            showBanner(false);
        }
    }

    private void showBanner(boolean withAnimation) {
        // withAnimation is read inside the target, so the layout change that shows the banner is
        // animated only for a freshly fetched URL on KitKat or later.
        mTarget = mGlide.load(mBannerUrl).into(new GlideDrawableImageViewTarget(banner) {
            @Override
            @SuppressLint("NewApi")
            protected void setResource(GlideDrawable resource) {
                if (withAnimation && VersionUtils.isHigherEqualToKitKat()) {
                    Transition transition = new AutoTransition();
                    // The transition lasts the platform's short animation time and eases with a
                    // fast-out, slow-in curve.
                    transition.setDuration(Resources.getSystem().getInteger(android.R.integer.config_shortAnimTime));
                    transition.setInterpolator(new FastOutSlowInInterpolator());
                    TransitionManager.beginDelayedTransition(layoutContent, transition);
                }
                super.setResource(resource);
            }
        });
    }

    @Override
    public void onFailure(Exception ex) {
        // A failed load hides the progress and shows the empty-state view, and nothing is retried
        // until onReTry runs again.
        mProgressViewStub.showProgress(false);
        showNoMagazine();
        LogUtils.i("Error retrieving magazines: " + ex.getMessage());
    }

    @Override
    public void onSuccess(Full_MagazineList listResult) {
        mProgressViewStub.showProgress(false);
        // A null result, a null response, status 2201 or a response without a list (another error
        // status) or with an empty one all show the empty-state view instead of the list.
        if (listResult == null || listResult.getResponse() == null || listResult.getResponse().getStatus() == JCSIPConsts.STATUS_NO_MAGAZINE
                || listResult.getResponse().getMagazineList() == null || listResult.getResponse().getMagazineList().isEmpty()) {
            showNoMagazine();
        } else {
            displayResult(listResult.getResponse().getMagazineList());
        }
    }

    /**
     * Called both after a load and from onActivityCreated with the held list, so with has_banner
     * set the banner is requested or reshown on each call.
     */
    private void displayResult(List<Magazine> result) {
        if (getResources().getBoolean(R.bool.has_banner)) {
            getBanner();
        }
        mProgressViewStub.showProgress(false);

        // The list is replaced only when it differs by equals, so redisplaying the held list skips
        // the adapter refresh and the status check.
        if (result != null && !result.equals(mMagazines)) {
            layoutContent.setVisibility(View.VISIBLE);
            mMagazines = result;
            invalidate();
            mJAppSettings.inspectMagazinesStatus(mMagazines);
        }
        // For example, after a rotation with mCurrentPos 3 the flag is set, so issue 3 is
        // reselected; without the flag, onIssueClicked(0) selects the first issue, and does
        // nothing if issue 0 is already selected.
        if (mIsOrientationChanged && mMagazines != null) {
            // A rotation before any selection falls back to the first issue.
            mCurrentPos = mCurrentPos == -1 ? 0 : mCurrentPos;
            layoutContent.setVisibility(View.VISIBLE);
            indicator.setCurrentItem(mCurrentPos);
            mAdapter.setSelectedMagazine(mCurrentPos);
            onIssueClicked(mCurrentPos);
            mIsOrientationChanged = false;
        } else {
            onIssueClicked(0);
        }
    }

    private void showNoMagazine() {
        // The stub is null until onViewCreated, so a result that arrives before that does not show
        // the empty view.
        if (mViewStubNoMagazine != null) {
            mViewStubNoMagazine.setVisibility(View.VISIBLE);
        }
    }

    private void invalidate() {
        mAdapter.setData(mMagazines);
        mAdapter.notifyDataSetChanged();
    }

    @OnClick({R.id.view_image, R.id.btn_subscribe, R.id.btn_read})
    public void onButtonsPressed(View view) {
        // The cover and the read button both open the issue; a password-protected issue opens only
        // after the host's privacy check calls onPrivateMagazinePasswordCheckSuccess, and nothing
        // happens if the host lacks IMagazinePrivacyCheckListener.
        switch (view.getId()) {
            case R.id.view_image:
            case R.id.btn_read:
                if(mSelectedMagazine.isPasswordProtected()) {
                    if(getActivity() instanceof IMagazinePrivacyCheckListener) {
                        ((IMagazinePrivacyCheckListener) getActivity()).
                                checkMagazinePrivacy(this, mSelectedMagazine.getId());
                    }
                } else {
                    onPrivateMagazinePasswordCheckSuccess();
                }
                break;
            case R.id.btn_subscribe:
                navigateToPayment(mSelectedMagazine);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onBackPressed() {
        boolean isDefaultBackPressed = true;
        if (FragmentUtils.findByTag(getActivity(), TAG_ISSUES_TAB_FRAGMENT) != null) {
            FragmentUtils.pop(getActivity());
            isDefaultBackPressed = false;
        }
        return isDefaultBackPressed;
    }

    @Override
    public boolean onDelegateActivityResult(int requestCode, int resultCode, Intent data) {
        boolean isActivityResultConsumed = false;
        if ((requestCode == MagazineViewerActivity.REQUEST_MAGAZINE_VIEWER || requestCode == SubscribeActivity.REQUEST_SUBSCRIBE) && data != null) {
            String productType = data.getStringExtra("product_type");
            if ("magazineSet".equals(productType)) {
                // A bought set hides the subscribe button; a bought single issue only resets the
                // read label.
                subscribeButton.setVisibility(View.INVISIBLE);
            } else if ("magazine".equals(productType)) {
                btnRead.setText(getResources().getString(R.string.read).toUpperCase());
            }
            isActivityResultConsumed = true;
        }
        return isActivityResultConsumed;
    }


    @Override
    public void onPrivateMagazinePasswordCheckSuccess() {
        // Every detail of the selected issue is passed on, so it must be set, which a click after
        // onIssueClicked ensures.
        MagazineViewerActivity.launch(getContext(), mSelectedMagazine.getId(), mSelectedMagazine.getLayoutType(),
                mSelectedMagazine.getInAppPrice(), mSelectedMagazine.getSubscriptionStatus(),
                mSelectedMagazine.getLatestIssueState(), mSelectedMagazine.getIapSubscriptionPackages(), true);
    }

    private void navigateToPayment(Magazine magazine) {
        SubscribeActivity.launch(getActivity(), magazine, IntentConstants.PAYMENT_FROM_SUBSCRIPTION, true);
    }

    private boolean isSubscribeable(Magazine magazine) {
        // The same rule as setButtonVisibility: the issue can still be bought or its set can
        // still be subscribed to.
        return MagazineUtils.isIssuePayable(magazine, mBoughtMagazineIds) || MagazineUtils.isMagazineSubscribable(magazine, mSubscriptionSetIds);
    }

    /**
     * A static nested class, so it holds no reference to the fragment that may be rebuilt around
     * it.
     */
    private static class IssueLoader extends RetrofitLoader<Full_MagazineList, RemoteApiManager> {

        private String setId;
        private int offset;

        IssueLoader(Context context, RemoteApiManager apiManager, DialogFragmentListener dialogFragmentCallback, String setId, int offset) {
            super(context, apiManager, dialogFragmentCallback);
            this.setId = setId;
            this.offset = offset;
        }

        @Override
        public Response<Full_MagazineList> call(RemoteApiManager apiManager) throws Exception {
            // Runs the request synchronously and returns the raw Response to the RetrofitLoader
            // base class.
            return apiManager.getSingleMagazineIssueList(setId, offset).execute();
        }
    }

    @Override
    public void onDestroy() {
        // A banner request still in flight is cancelled so its callback does not run on a
        // destroyed fragment.
        if (mBannerCall != null) {
            mBannerCall.cancel();
        }

        //Unregister receiver
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mMessageReceiver);

        super.onDestroy();


    }

    /**
     * Refreshes purchase and subscription state the same way onResume does whenever the id sets
     * change. Without views the buttons are set by onResume once the views are back.
     */
    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadBoughtMagazineIds();
            loadSubscriptionSetIds();
            if (getView() != null) {
                setButtonVisibility();
            }
        }
    };

    @Override
    @SuppressLint("NewApi")
    public void onIssueClicked(int position) {
        // Position -1 is ignored, and so is a repeat of the current position unless a rotation
        // forces a refresh.
        if (position != -1 && (position != mCurrentPos || mIsOrientationChanged)) {

            // After the first selection, text and button changes in the description layout animate
            // on KitKat or later.
            if (mIsIssueClickedCalled && VersionUtils.isHigherEqualToKitKat()) {
                TransitionManager.beginDelayedTransition(magazineDescriptionLayout);
            }
            mCurrentPos = position;
            mSelectedMagazine = mMagazines.get(mCurrentPos);
            btnRead.setVisibility(View.VISIBLE);
            // The subscribe button uses INVISIBLE rather than GONE, so it keeps its space and the
            // layout does not shift between issues.
            subscribeButton.setVisibility(isSubscribeable(mSelectedMagazine) ? View.VISIBLE : View.INVISIBLE);
            indicator.setCurrentItem(position);
            magazineTitle.setText(mSelectedMagazine.getTitle());
            magazineDescription.setText(mSelectedMagazine.getDesc());
            mAdapter.setSelectedMagazine(position);
            mIsIssueClickedCalled = true;
            // The cover is loaded as a bitmap so the same image can be passed to the blur before
            // it is shown.
            mGlide.load(mSelectedMagazine.getFirstPageMr()).asBitmap().into(new BitmapImageViewTarget(cover) {
                @Override
                protected void setResource(Bitmap resource) {
                    if (mEnabledBlur) {
                        setBlurredBackground(resource);
                    }
                    super.setResource(resource);
                }
            });
        }
    }

    private void setBlurredBackground(Bitmap resource) {
        // The bitmap can arrive after the fragment lost its context or views, so the blur is
        // skipped then.
        if (getContext() != null && getView() != null) {
            Blurry.with(getContext())
                    .radius(25)
                    .sampling(1)
                    .color(colorBlur)
                    .async()
                    .capture(resource)
                    .bmpInto(getView().findViewById(R.id.blurring_view));
        }
    }

    private void loadBoughtMagazineIds() {
        mBoughtMagazineIds = MagazineResInfo.getInstance().getBoughtIds();
    }


    private void loadSubscriptionSetIds() {
        mSubscriptionSetIds = MagazineResInfo.getInstance().getSubscriptionIds();
    }

    private void setButtonVisibility() {
        // Does nothing until an issue is selected; the read label is reset to upper case every
        // time, undoing any change from onDelegateActivityResult.
        if (mSelectedMagazine != null) {
            boolean mIssuePayable = MagazineUtils.isIssuePayable(mSelectedMagazine, mBoughtMagazineIds);
            boolean mMagazineSubscribable = MagazineUtils.isMagazineSubscribable(mSelectedMagazine, mSubscriptionSetIds);
            boolean shouldBuy = mIssuePayable || mMagazineSubscribable;
            btnRead.setVisibility(View.VISIBLE);
            btnRead.setText(getString(R.string.read).toUpperCase());
            subscribeButton.setVisibility(shouldBuy ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public void onDismiss() {
        // When the host implements IShowLibrary, a dismissal sends the user to the library.
        if (getActivity() instanceof IShowLibrary) {
            ((IShowLibrary) getActivity()).navigateToLibrary();
        }
    }

    /**
     * Calculating best size for button for one line and set to button.
     */
    private void setFontSizeToButton(Button button) {
        // For example, a 300 px wide button with 15 characters gives 300 / 15 * 0.5 = 10.
        float size = (button.getWidth() / ((float) button.length())) * .5f; //Using 0.5f ratio for font-size to align text.
        // Keeping the smaller value means a later, wider result never enlarges text that already
        // had to shrink.
        mButtonFinalFontSize = Math.min(size, mButtonFinalFontSize); //Both buttons get the same font-size.

        if (subscribeButton != null) {
            subscribeButton.setTextSize(mButtonFinalFontSize);
        }

        if (btnRead != null) {
            btnRead.setTextSize(mButtonFinalFontSize);
        }
    }

    @ColorInt
    @BindColor(R.color.blur_transparent)
    int blurTransparent;
    /**
     * Used by the recycler item decoration for the gap between issues.
     */
    @BindDimen(R.dimen.redesign_recycle_margin)
    int recyclerItemMargin;
    /**
     * The views below are valid only while bound, from onViewCreated until onDestroyView.
     */
    @BindView(R.id.btn_subscribe)
    Button subscribeButton;
    @BindView(R.id.btn_read)
    Button btnRead;
    @BindView(R.id.rv_featured)
    RecyclerView recycler;
    @BindView(R.id.indicator)
    CircleRecyclerViewIndicator indicator;
    @BindView(R.id.tv_issues_title)
    TextView allIssuesTextView;
    @BindView(R.id.banner_wrapper)
    ImageView banner;
    @BindView(R.id.view_image)
    ImageView cover;
    @BindView(R.id.tv_date)
    TextView magazineDate;
    @BindView(R.id.tv_description)
    TextView magazineDescription;
    @BindView(R.id.tv_title)
    TextView magazineTitle;
    @BindView(R.id.layout_content)
    ViewGroup layoutContent;
    @BindView(R.id.magazine_description)
    ViewGroup magazineDescriptionLayout;
}
