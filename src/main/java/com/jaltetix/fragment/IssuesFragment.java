/*
 * Shows the issues of one magazine set in a two-column grid, with the selected issue as a
 * full-width header row and, when the has_banner resource is set, a banner row above it. Issues
 * are fetched from the remote API one page at a time, using a running offset, and each page is
 * appended to a list the retained fragment keeps across view recreations. The Read and Subscribe
 * buttons follow the selected issue and the bought and subscription id sets. Those sets are
 * reloaded on resume, on dialog dismissal and when a local broadcast arrives.
 */
package com.jaltetix.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.FrameLayout;

import com.jaltetix.JaltetixApplication;
import com.jaltetix.R;
import com.jaltetix.activity.FragmentChangeActivity;
import com.jaltetix.activity.MagazineViewerActivity;
import com.jaltetix.activity.SubscribeActivity;
import com.jaltetix.adapter.EndlessRecyclerViewScrollListener;
import com.jaltetix.adapter.IssuesAdapter;
import com.jaltetix.constants.IntentConstants;
import com.jaltetix.constants.JCSIPConsts;
import com.jaltetix.customview.ProgressViewStub;
import com.jaltetix.data.Banners;
import com.jaltetix.data.magazinedata.Magazine;
import com.jaltetix.data.magazinedata.SubscriptionPackage;
import com.jaltetix.data.magazinedata.magazinelist.Full_MagazineList;
import com.jaltetix.fragment.dialog.NoConnectionDialog;
import com.jaltetix.fragment.explore.SelectedIssueFragment;
import com.jaltetix.interfaces.DialogFragmentListener;
import com.jaltetix.interfaces.IActivityCallbacks;
import com.jaltetix.interfaces.IMagazinePrivacyCheckListener;
import com.jaltetix.interfaces.IPrivateMagazineResultListener;
import com.jaltetix.interfaces.IShowLibrary;
import com.jaltetix.interfaces.OnReTryConnectionListener;
import com.jaltetix.interfaces.OnToolbarTitleListener;
import com.jaltetix.manager.JAppSettings;
import com.jaltetix.manager.apiconnectionmanager.RemoteApiManager;
import com.jaltetix.manager.apiconnectionmanager.RetrofitCallback;
import com.jaltetix.manager.resourcemanager.MagazineResInfo;
import com.jaltetix.utils.FragmentUtils;
import com.jaltetix.utils.LogUtils;
import com.jaltetix.utils.MagazineUtils;
import com.jaltetix.utils.NetworkUtils;
import com.jaltetix.utils.metrics.DeviceMetricsUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class IssuesFragment extends Fragment implements View.OnClickListener, OnReTryConnectionListener, IActivityCallbacks, IPrivateMagazineResultListener {

    public static final String KEY_SET_ID = "key_set_id";
    public static final String KEY_MAGAZINE = "key_magazine";

    /**
     * Local broadcast action that makes this fragment reload the bought and subscription id sets
     * and recompute button visibility.
     */
    public static final String FILTER_UPDATE_ID_SET = "filter_update_id_set";

    private RemoteApiManager remoteApiManager = new RemoteApiManager();
    /**
     * Stays null until the first view is created. After the first non-empty page, element 0 is the
     * header magazine and the fetched issues follow it. Because the instance is retained, a
     * recreated view reuses this list instead of reloading it.
     */
    private List<Magazine> otherIssues;
    private List<SubscriptionPackage> iapSubscriptionPackages;
    private double inAppPrice;
    private RecyclerView recyclerView;
    private IssuesAdapter issuesAdapter;
    private ViewStub mViewStubNoMagazine;
    /**
     * Set by the scroll listener before a page load and cleared in displayResult, so only one
     * scroll-triggered load runs at a time.
     */
    private boolean loading;

    private DialogFragmentListener mDialogFragmentCallback;

    @Nullable
    String mSetId;

    private Magazine selectedMagazine;
    private String selectedMagazineId;
    private String mSubscriptionStatus;
    private String layoutType;
    private int mLatestIssueState;
    /**
     * Number of fetched issues received so far, not counting the header, sent as the offset of the
     * next page request.
     */
    private int mOffset;

    private Button btnRead, btnSubscribe;
    private View mButtonsContainer;
    private ProgressViewStub mProgressViewStub;
    /**
     * True until the first non-empty page arrives; that page adds the header entry and hides the
     * progress view.
     */
    private boolean isFirstTime;

    private Call<Full_MagazineList> mIssuesCall;
    private Call<Banners> mBannerCall;
    /**
     * Cached banner url, so a recreated view reuses it instead of issuing another banner call.
     */
    private String mBannerUrl;

    private Set<String> mBoughtMagazineIds;
    private Set<String> mSubscriptionSetIds;

    private JAppSettings mJAppSettings;

    private int columnCount;

    /**
     * Item clicks use the position the adapter reports as an index into otherIssues, then push a
     * SelectedIssueFragment onto the back stack.
     */
    private final IssuesAdapter.OnItemClickListener mOnIssueClickListener = new IssuesAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(int position) {
            if (getActivity() != null) {
                FragmentUtils.add(getActivity(), R.id.content_frame, SelectedIssueFragment.newFragment(otherIssues.get(position)), true, "content");
            }
        }

        @Override
        public void onHeaderClick() {
            readMagazine();
        }
    };

    /**
     * Only non-null values are put in the bundle, so onCreate sees KEY_MAGAZINE and KEY_SET_ID
     * only when they were given. The bundle itself is always set.
     */
    private static IssuesFragment newFragment(@Nullable Magazine magazine, @Nullable String setId) {
        IssuesFragment fragment = new IssuesFragment();
        Bundle args = new Bundle();
        if (magazine != null) {
            args.putParcelable(KEY_MAGAZINE, magazine);
        }

        if (setId != null) {
            args.putString(KEY_SET_ID, setId);
        }
        fragment.setArguments(args);
        return fragment;
    }

    public static IssuesFragment newFragment(Magazine magazine) {
        return newFragment(magazine, null);
    }

    public static IssuesFragment newFragment(String setId) {
        return newFragment(null, setId);
    }

    public static IssuesFragment newFragment() {
        return newFragment(null, null);
    }

    /**
     * The host is cast here because it is handed to the RetrofitCallback of each issue request. A
     * host that does not implement DialogFragmentListener fails at attach time.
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
     * With setRetainInstance(true) this runs once per instance across configuration changes, so
     * the receiver is registered once and matched by the unregister in onDestroy. A magazine
     * argument also becomes the selected magazine here, and its set id later takes precedence over
     * mSetId.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        setRetainInstance(true);
        isFirstTime = true;
        mJAppSettings = JaltetixApplication.getAppComponent().getJAppSettings();

        final Bundle arguments = getArguments();
        if(arguments != null) {
            if(arguments.containsKey(KEY_MAGAZINE)) {
                setSelectedMagazine((Magazine) arguments.getParcelable(KEY_MAGAZINE));
            }

            mSetId = arguments.getString(KEY_SET_ID, null);
        }

        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mMessageReceiver,
                new IntentFilter(FILTER_UPDATE_ID_SET));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.redesign_issues_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        btnRead = view.findViewById(R.id.btn_read);
        btnSubscribe = view.findViewById(R.id.btn_subscribe);

        mButtonsContainer = view.findViewById(R.id.layout_button);

        btnRead.setOnClickListener(this);
        btnSubscribe.setOnClickListener(this);

        // The buttons stay hidden until setScreenAttr runs after a non-empty result.
        mButtonsContainer.setVisibility(View.GONE);

        recyclerView = view.findViewById(R.id.rv_issues);
        mViewStubNoMagazine = view.findViewById(R.id.view_stub_no_magazine);
        FrameLayout frameLayout = view.findViewById(R.id.layout_root);
        mProgressViewStub = ProgressViewStub.create(frameLayout);

        // This must come before the setData calls below, because it creates issuesAdapter.
        setupRecyclerView();

        // A null list means this instance has never loaded, so loading starts from offset 0.
        // Otherwise the retained list is shown again as empty or filled.
        if (otherIssues == null) {
            otherIssues = new ArrayList<>();
            issuesAdapter.setData(otherIssues);
            mProgressViewStub.showProgress();
            onReTry();
        } else {
            issuesAdapter.setData(otherIssues);
            if (otherIssues.isEmpty()) {
                showNoMagazine();
            } else {
                setScreenAttr();
            }
        }
    }

    /**
     * The id sets are refreshed before setButtonVisibility because the payable checks read them.
     */
    @Override
    public void onResume() {
        super.onResume();
        loadBoughtMagazineIds();
        loadSubscriptionSetIds();
        setButtonVisibility();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setBackButtonIfItCorrect();
    }

    /**
     * The back icon is shown only when the fragment was opened for a non-empty set id and the host
     * is a FragmentChangeActivity.
     */
    private void setBackButtonIfItCorrect() {
        if (!TextUtils.isEmpty(mSetId) && (getActivity() instanceof FragmentChangeActivity)) {
            ((FragmentChangeActivity) getActivity()).setToolbarIcon(R.drawable.ic_back);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) { // hide the search item on this screen
        final MenuItem searchItem = menu.findItem(R.id.menu_search);
        if (searchItem != null)  {
            searchItem.setVisible(false);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void setupRecyclerView() {
        columnCount = 2;
        final int screenPadding = getResources().getDimensionPixelOffset(R.dimen.screen_padding);
        final boolean hasBanner = getResources().getBoolean(R.bool.has_banner);

        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), columnCount);
        // Content items take one column; every other row, such as the header or banner, spans both
        // columns. If the adapter is not an IssuesAdapter, -1 is returned.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter instanceof IssuesAdapter) {
                    return ((IssuesAdapter) adapter).isContentItem(position) ? 1 : columnCount;
                }
                return -1;
            }
        });
        recyclerView.setLayoutManager(gridLayoutManager);
        // With a banner, row 0 is the banner and row 1 the header, so grid items start at position
        // 2 and even positions sit on the left. Without one, row 0 is the header, and case 1 falls
        // through to default, so odd positions sit on the left. For example, with screenPadding
        // 16, a left item gets (0, 8, 8, 8) and a right item (8, 8, 0, 8).
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                int position = parent.getChildAdapterPosition(view);
                switch (position) {
                    case 0:
                        if (hasBanner) {
                            outRect.set(screenPadding, 0, screenPadding, screenPadding / 2);
                        } else {
                            outRect.set(screenPadding, screenPadding / 2, screenPadding, screenPadding / 2);
                        }
                        break;
                    case 1:
                        if (hasBanner) {
                            outRect.set(screenPadding, screenPadding / 2, screenPadding, screenPadding / 2);
                            break;
                        }
                    default: {
                        boolean isLeftSideElement = hasBanner ? position % 2 == 0 : position % 2 == 1;
                        outRect.set(isLeftSideElement ? 0 : screenPadding / 2, screenPadding / 2, isLeftSideElement ?
                                screenPadding / 2 : 0, screenPadding / 2);
                    }
                }
            }
        });

        // The adapter gets a banner listener only when the banner resource is enabled; otherwise
        // it gets null.
        IssuesAdapter.OnBannerClickListener onBannerClickListener = null;
        if (hasBanner) {
            onBannerClickListener = new IssuesAdapter.OnBannerClickListener() {
                @Override
                public void onBannerClick() {
                    IssuesFragment.this.onBannerClick();
                }
            };
        }

        issuesAdapter = new IssuesAdapter(mOnIssueClickListener, onBannerClickListener);
        recyclerView.setAdapter(issuesAdapter);

        // When the scroll listener asks for more items, the next page is requested at the current
        // offset, unless a load is already marked as running.
        recyclerView.addOnScrollListener(new EndlessRecyclerViewScrollListener(gridLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                if (!loading) {
                    loading = true;
                    if (otherIssues != null) {
                        loadIssues(mOffset);
                    }
                }
            }
        });

        if (hasBanner) {
            executeBannerCall();
        }
    }

    /**
     * Index 0 is the header magazine. It becomes the selection, and payment opens only if its set
     * is still subscribable under the cached subscription ids.
     */
    private void onBannerClick() {
        selectedMagazine = otherIssues.get(0);
        if (MagazineUtils.isMagazineSubscribable(selectedMagazine, mSubscriptionSetIds)) {
            navigateToPayment();
        }
    }

    /**
     * A cached url is handed straight to the adapter. Otherwise the device name and image scale
     * are picked by tablet detection, and the adapter is updated only on a successful response.
     */
    private void executeBannerCall() {
        if (mBannerUrl == null) {
            final String device;
            final String banner;
            if (DeviceMetricsUtils.isTablet()) {
                device = "iPad";
                banner = "2x";
            } else {
                device = "iPhone";
                banner = "3x";
            }

            mBannerCall = remoteApiManager.getBanner(device, banner, getString(R.string.app_id));
            mBannerCall.enqueue(new Callback<Banners>() {
                @Override
                public void onResponse(final Call<Banners> call, final Response<Banners> response) {
                    if (response != null && response.isSuccessful()) {
                        mBannerUrl = response.body().getBannerUrl();
                        issuesAdapter.setBannerLoaded(mBannerUrl);
                    }
                }

                @Override
                public void onFailure(Call<Banners> call, Throwable t) {
                    LogUtils.e("Error fetching banner url: " + t.getMessage());
                }
            });
        } else {
            issuesAdapter.setBannerLoaded(mBannerUrl);
        }
    }

    /**
     * Returns true for every back press.
     */
    @Override
    public boolean onBackPressed() {
        return true;
    }

    /**
     * Handles only viewer and subscribe results that carry data. A magazineSet purchase hides
     * Subscribe, a magazine purchase sets the Read label in upper case, and true is returned for
     * any product type in those results.
     */
    @Override
    public boolean onDelegateActivityResult(int requestCode, int resultCode, Intent data) {
        if ((requestCode == MagazineViewerActivity.REQUEST_MAGAZINE_VIEWER || requestCode == SubscribeActivity.REQUEST_SUBSCRIBE) && data != null) {
            String productType = data.getStringExtra("product_type");

            if ("magazineSet".equals(productType)) {
                btnSubscribe.setVisibility(View.GONE);
            } else if ("magazine".equals(productType)) {
                btnRead.setText(getResources().getString(R.string.read).toUpperCase());
            }
            return true;
        }

        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_read: {
                readMagazine();
                break;
            }
            case R.id.btn_subscribe: {
                navigateToPayment();
                break;
            }
        }
    }

    /**
     * Also the retry callback of NoConnectionDialog; it resumes from the current offset rather
     * than from 0.
     */
    @Override
    public void onReTry() {
        loadIssues(mOffset);
    }

    /**
     * Any NoConnectionDialog already shown is removed before a new one is shown, so at most one is
     * on screen.
     */
    private void loadIssues(int offset) {
        if (NetworkUtils.isConnected()) {
            getIssues(offset);
        } else {
            FragmentUtils.removeByTag(getActivity(), NoConnectionDialog.TAG, false);
            FragmentUtils.showDialog(getActivity(), NoConnectionDialog.newFragment(this), NoConnectionDialog.TAG);
        }
    }

    /**
     * The set id comes from the selected magazine, else from mSetId, else from the app_set_id
     * resource when the chosen value is empty. Only the latest call is kept in mIssuesCall, so
     * onDestroy cancels only that one.
     */
    private void getIssues(int offset) {
        String selectedMagazineSetId;

        if(selectedMagazine != null) {
            selectedMagazineSetId = selectedMagazine.getSetID();
        } else {
            selectedMagazineSetId = mSetId;
        }

        final String setId = TextUtils.isEmpty(selectedMagazineSetId) ? getString(R.string.app_set_id) : selectedMagazineSetId;
        mIssuesCall = remoteApiManager.getSingleMagazineIssueList(setId, offset);
        mIssuesCall.enqueue(new RetrofitCallback<Full_MagazineList>(mDialogFragmentCallback) {
            @Override
            public void onResponse(Call<Full_MagazineList> call, Response<Full_MagazineList> response) {
                super.onResponse(call, response);
                if (isAllowed()) {
                    // A missing body, a missing response, or the no-magazine status is handled as
                    // an empty result.
                    if (response == null || response.body() == null || response.body().getResponse() == null || response.body().getResponse().getStatus() == JCSIPConsts.STATUS_NO_MAGAZINE) {
                        displayResult(null);
                    } else {
                        displayResult(response.body().getResponse().getMagazineList());
                    }
                }
            }

            @Override
            public void onFailure(Call<Full_MagazineList> call, Throwable t) {
                displayResult(null);
                LogUtils.e("Error loading magazines: " + t.getMessage());
            }
        });
    }

    /**
     * For example, on a first page of 10 issues with a banner, firstNewIndex is 0 and the list
     * grows to 11 (header plus 10). With an adapter count of 12, bannerRows is 1, so positions 1
     * to 11 are notified. On a later page of 10, firstNewIndex is 11 and the list grows to 21, so
     * 10 items are notified from position 12.
     */
    private void displayResult(List<Magazine> result) {
        loading = false;
        if (result != null && !result.isEmpty()) {

            mJAppSettings.inspectMagazinesStatus(result);
            // The index is read before anything is added, so it marks where this page's new
            // entries begin in otherIssues.
            final int firstNewIndex = isFirstTime ? 0 : otherIssues.size();
            if (selectedMagazine == null) {
                setSelectedMagazine(result.get(0));
            }

            if (isFirstTime) {
                mProgressViewStub.hideProgress();
                otherIssues.add(0, selectedMagazine);
                isFirstTime = false;
            }

            otherIssues.addAll(result);

            // Only fetched issues advance the offset; the header entry is excluded.
            mOffset += result.size();

            // The new entries (on the first page also the header) are notified at their adapter
            // positions, which follow the banner row when there is one.
            final int bannerRows = recyclerView.getAdapter().getItemCount() - otherIssues.size();
            recyclerView.getAdapter().notifyItemRangeInserted(firstNewIndex + bannerRows, otherIssues.size() - firstNewIndex);

            setScreenAttr();
            hideNoMagazine();
        } else {
            // An empty page clears loading and hides progress. The no-magazine view appears only
            // when nothing has been loaded yet, so an empty later page leaves the list as it is.
            mProgressViewStub.hideProgress();
            if (otherIssues != null && otherIssues.isEmpty()) {
                showNoMagazine();
            }
        }
    }

    /**
     * The title comes from the first list entry, the header magazine. On tablets an empty title is
     * sent instead.
     */
    private void setScreenAttr() {
        mButtonsContainer.setVisibility(View.VISIBLE);
        if (getActivity() instanceof OnToolbarTitleListener) {
            ((OnToolbarTitleListener) getActivity()).onToolbarTitleChanged(DeviceMetricsUtils.isTablet() ? "" : otherIssues.get(0).getSetTitle());
        }
    }

    /**
     * Launches the viewer with the values cached by setSelectedMagazine.
     */
    @Override
    public void onPrivateMagazinePasswordCheckSuccess() {
        MagazineViewerActivity.launch(getContext(), selectedMagazineId, layoutType, inAppPrice, mSubscriptionStatus, mLatestIssueState, iapSubscriptionPackages, true);
    }

    /**
     * Same refresh as onResume, so the buttons reflect purchases made while a dialog was open.
     */
    public void onDialogDismiss() {
        loadBoughtMagazineIds();
        loadSubscriptionSetIds();
        setButtonVisibility();
    }

    /**
     * The issue must be non-null. Its id, price, packages, status, layout and latest issue state
     * are cached for the viewer launch. The visibility update does nothing before the view exists,
     * because btnRead is still null.
     */
    public void setSelectedMagazine(Magazine issue) {
        selectedMagazine = issue;
        selectedMagazineId = issue.getId();
        iapSubscriptionPackages = issue.getIapSubscriptionPackages();
        inAppPrice = issue.getInAppPrice();
        mSubscriptionStatus = issue.getSubscriptionStatus();
        layoutType = issue.getLayoutType();
        mLatestIssueState = issue.getLatestIssueState();
        setButtonVisibility();
    }

    /**
     * Needs a selected magazine. A password-protected issue is handed to the host's privacy check
     * along with this listener. If the host does not implement the check interface, nothing
     * happens.
     */
    public void readMagazine() {
        if (selectedMagazine.isPasswordProtected()) {
            if(getActivity() instanceof IMagazinePrivacyCheckListener) {
                ((IMagazinePrivacyCheckListener)getActivity()).checkMagazinePrivacy(this, selectedMagazineId);
            }
        } else {
            onPrivateMagazinePasswordCheckSuccess();
        }
    }

    private void navigateToPayment() {
        SubscribeActivity.launch(getActivity(), selectedMagazine, IntentConstants.PAYMENT_FROM_SUBSCRIPTION, true);
    }

    /**
     * Read is always shown, and its label is reset to the plain string. Subscribe is shown only if
     * the issue is payable under the bought ids or its set is subscribable under the subscription
     * ids.
     */
    private void setButtonVisibility() {
        if (btnRead != null && selectedMagazine != null) {
            boolean isIssuePayable = MagazineUtils.isIssuePayable(selectedMagazine, mBoughtMagazineIds);
            boolean isMagazinePayable = MagazineUtils.isMagazineSubscribable(selectedMagazine, mSubscriptionSetIds);

            boolean isPayable = isIssuePayable || isMagazinePayable;

            btnRead.setVisibility(View.VISIBLE);
            btnRead.setText(getString(R.string.read));

            btnSubscribe.setVisibility(isPayable ? View.VISIBLE : View.GONE);
        }
    }

    private void loadBoughtMagazineIds() {
        mBoughtMagazineIds = MagazineResInfo.getInstance().getBoughtIds();
    }

    private void loadSubscriptionSetIds() {
        mSubscriptionSetIds = MagazineResInfo.getInstance().getSubscriptionIds();
    }

    /**
     * A host implementing IShowLibrary is asked to show the library; otherwise nothing happens.
     */
    @Override
    public void onDismiss() {
        if (getActivity() instanceof IShowLibrary) {
            ((IShowLibrary) getActivity()).navigateToLibrary();
        }
    }

    /**
     * The callback is cleared so the detached host is no longer referenced.
     */
    @Override
    public void onDetach() {
        mDialogFragmentCallback = null;
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        // Pending requests are cancelled so their callbacks do not touch a destroyed fragment.
        if (mBannerCall != null) {
            mBannerCall.cancel();
        }

        if (mIssuesCall != null) {
            mIssuesCall.cancel();
        }

        // Hide the progress.
        mProgressViewStub.hideProgress();

        // Matches the single registration in onCreate.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mMessageReceiver);

        super.onDestroy();
    }

    /**
     * Making the stub visible inflates it the first time and later shows what it inflated.
     */
    private void showNoMagazine() {
        if (mViewStubNoMagazine != null) {
            mViewStubNoMagazine.setVisibility(View.VISIBLE);
        }
    }

    private void hideNoMagazine() {
        if (mViewStubNoMagazine != null) {
            mViewStubNoMagazine.setVisibility(View.GONE);
        }
    }

    /**
     * Receives FILTER_UPDATE_ID_SET broadcasts and repeats the onResume refresh of the id sets and
     * buttons.
     */
    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadBoughtMagazineIds();
            loadSubscriptionSetIds();
            setButtonVisibility();
        }
    };
}
