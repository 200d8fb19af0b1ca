/*
 * Runs the two-tab library screen, with one tab for all magazines and one for magazines on this
 * device, and a login panel shown to users who are not logged in. onViewCreated wires the pager
 * and starts the first load. loadMagazines then picks a path from selectedTab. The all-magazines
 * path first fetches the server list through Retrofit when a user exists and the network is up,
 * and both paths finish in LoadMyLibraryMagazinesTask. That task reports back through
 * updateMagazines or updateOnThisDeviceMagazines. Results go into allTabsMagazines, which the
 * pager adapter also holds, and an update is applied only if its tab is still the selected one.
 */
package com.jaltetix.fragment.mylibrary;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jaltetix.JaltetixApplication;
import com.jaltetix.R;
import com.jaltetix.activity.FragmentChangeActivity;
import com.jaltetix.adapter.libraryadapter.MyLibraryPagerAdapter;
import com.jaltetix.asynctask.LoadMyLibraryMagazinesTask;
import com.jaltetix.constants.JaltetixConsts;
import com.jaltetix.customview.NonSwipeableViewPager;
import com.jaltetix.customview.ProgressViewStub;
import com.jaltetix.data.magazinedata.Magazine;
import com.jaltetix.data.magazinedata.magazinelist.Full_MagazineList;
import com.jaltetix.datastorage.SharedPreferenceUtils;
import com.jaltetix.fragment.NavigationMenuFragment;
import com.jaltetix.fragment.dialog.MessageDialogFragment;
import com.jaltetix.fragment.dialog.NoConnectionDialog;
import com.jaltetix.fragment.settings.CreateAccountFragment;
import com.jaltetix.fragment.settings.LoginFragment;
import com.jaltetix.fragment.settings.utils.AccountLogin;
import com.jaltetix.interfaces.DialogFragmentListener;
import com.jaltetix.interfaces.IActivityCallbacks;
import com.jaltetix.interfaces.LibraryLoadListener;
import com.jaltetix.interfaces.NoInternetConnectionListener;
import com.jaltetix.interfaces.OnReTryConnectionListener;
import com.jaltetix.interfaces.SocialCompleteListener;
import com.jaltetix.interfaces.UserInfoLoadListener;
import com.jaltetix.manager.JAppSettings;
import com.jaltetix.manager.apiconnectionmanager.RemoteApiManager;
import com.jaltetix.manager.apiconnectionmanager.RetrofitCallback;
import com.jaltetix.utils.DeviceUtils;
import com.jaltetix.utils.FragmentUtils;
import com.jaltetix.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Acts as listener for pager pages, login results, network retries and delete-confirmation
 * dialogs, so most of its public methods are callbacks rather than entry points.
 */
public final class MyLibraryFragment extends Fragment implements View.OnClickListener,
        LibraryLoadListener, SocialCompleteListener, UserInfoLoadListener, IActivityCallbacks,
        NoInternetConnectionListener, OnReTryConnectionListener,
        MyLibraryItemFragment.OnLibraryItemActionListener, MessageDialogFragment.OnPromptDialogListener, MessageDialogFragment.OnDismissDialogListener {

    public static final String TAG = MyLibraryFragment.class.getCanonicalName();

    /**
     * Bundle key for selectedTab, written in onSaveInstanceState and read back in onViewCreated.
     */
    private final String KEY_SELECTED_TAB = "key_selected_tab";

    public JAppSettings mJAppSettings;

    private MyLibraryPagerAdapter myLibraryAdapter;
    /**
     * Holds one magazine list per tab, indexed by the tab constants. The same list object is
     * handed to the adapter, so a set() followed by notifyDataSetChanged() refreshes the matching
     * page.
     */
    private List<List<Magazine>> allTabsMagazines;
    private View layoutLogin;
    private TabLayout tabLayout;
    /**
     * Compared directly with pager positions in onPageSelected, so a pager position and a tab
     * constant mean the same tab here.
     */
    private int selectedTab;
    private AccountLogin accountLogin;
    private ViewStub mViewStubNoMagazine;
    private ProgressViewStub mProgressViewStub;
    /**
     * Holds the server list passed into LoadMyLibraryMagazinesTask. It is reset to null at the
     * start of each all-magazines load, so a failed or rejected request passes null instead of an
     * older list.
     */
    private List<Magazine> allServerMagazines = new ArrayList<>();
    private DialogFragmentListener mDialogFragmentCallback;
    private RemoteApiManager remoteApiManager;
    /**
     * Latest library request, kept so onDestroy can cancel it.
     */
    private Call<Full_MagazineList> mMagazinesCall;
    /**
     * Last clicked login control, replayed by onReTry once the connection is back.
     */
    private View mClickedView;
    private boolean mCustomApp;
    /**
     * Set when restore is not available. Together with mCustomApp it hides the login panel even
     * for users who are not logged in.
     */
    private boolean mMagazinesFree;

    public static MyLibraryFragment newFragment() {
        return new MyLibraryFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            mDialogFragmentCallback = (DialogFragmentListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps allTabsMagazines, selectedTab and any in-flight call across
        // configuration changes. onCreate does not run again then, but onViewCreated does and
        // builds a new adapter over the same lists.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        mJAppSettings = JaltetixApplication.getAppComponent().getJAppSettings();
        remoteApiManager = new RemoteApiManager();
        allTabsMagazines = new ArrayList<>();
        // Two empty placeholders, one per tab, so set() at either tab index has a slot before any
        // load returns.
        allTabsMagazines.add(Collections.<Magazine>emptyList());
        allTabsMagazines.add(Collections.<Magazine>emptyList());
        selectedTab = JaltetixConsts.MY_LIBRARY_ALL;
        mCustomApp = getResources().getBoolean(R.bool.custom_app);
        mMagazinesFree = !mJAppSettings.isRestoreAvailable();
        accountLogin = AccountLogin.getInstance();
        // This fragment receives both social and login completion, and Facebook is initialised
        // here, before any social button can be pressed.
        accountLogin.setSocialCompleteListener(this);
        accountLogin.setLoginCompleteListener(this);
        accountLogin.initFacebook();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.library_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        layoutLogin = view.findViewById(R.id.layout_login);
        Button btnLogin = view.findViewById(R.id.btn_submit);
        TextView tvJoinJaltetix = view.findViewById(R.id.tv_join_jaltetix);
        if (tvJoinJaltetix != null) {
            tvJoinJaltetix.setOnClickListener(this);
        }

        ImageButton btnFacebookLogin = view.findViewById(R.id.btn_facebook_login);
        ImageButton btnTwitterLogin = view.findViewById(R.id.btn_twitter_login);
        btnLogin.setOnClickListener(this);
        btnFacebookLogin.setOnClickListener(this);
        btnTwitterLogin.setOnClickListener(this);

        // The panel stays hidden for a logged-in user, or for a custom app whose magazines are
        // free.
        if (SharedPreferenceUtils.isUserLoggedIn() || (mCustomApp && mMagazinesFree)) {
            layoutLogin.setVisibility(View.GONE);
        } else {
            layoutLogin.setVisibility(View.VISIBLE);
        }
        NonSwipeableViewPager viewPager = view.findViewById(R.id.library_pager);

        String[] titles = new String[]{getString(R.string.title_all_magazines), getString(R.string.title_on_this_device)};
        myLibraryAdapter = new MyLibraryPagerAdapter(this, titles, getFragmentManager(), allTabsMagazines);
        viewPager.setAdapter(myLibraryAdapter);

        tabLayout = view.findViewById(R.id.sliding_tabs);
        tabLayout.setupWithViewPager(viewPager);
        // Tabs are shown only when an existing user is recorded; otherwise only the first page is
        // reachable through the tab strip.
        tabLayout.setVisibility(SharedPreferenceUtils.isExitsUser() ? View.VISIBLE : View.GONE);

        // A saved bundle restores the tab; a fresh view always starts on the all-magazines tab.
        if (savedInstanceState != null) {
            selectedTab = savedInstanceState.getInt(KEY_SELECTED_TAB);
        } else {
            selectedTab = JaltetixConsts.MY_LIBRARY_ALL;
        }
        // Each page change hides the empty-state view. A reload happens only when the position
        // differs from selectedTab, so reselecting the current page does not reload it.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                showNoMagazine(false);
                if (selectedTab != position) {
                    selectedTab = position;
                    mProgressViewStub.showProgress();
                    loadMagazines();
                }
            }
        });
        MessageDialogFragment.refreshMessageDialogFragmentListener(getActivity(), this, null);
        FrameLayout frameContainer = view.findViewById(R.id.frame_layout);
        // The progress view is created before the first load because both update callbacks call
        // hideProgress on it.
        mProgressViewStub = ProgressViewStub.create(frameContainer);
        mProgressViewStub.showProgress();
        loadMagazines();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The search item is hidden while the library is shown.
        menu.findItem(R.id.menu_search).setVisible(false);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(KEY_SELECTED_TAB, selectedTab);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onBackPressed() {
        return true;
    }

    @Override
    public boolean onDelegateActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to the Facebook handler first. Only TWITTER_REQUEST_CODE is passed to
        // initControl(), and only that code makes this method return true.
        accountLogin.fbOnActivityResult(requestCode, resultCode, data);
        boolean success = false;
        if (requestCode == JaltetixConsts.TWITTER_REQUEST_CODE) {
            accountLogin.initControl(data);
            success = true;
        }
        return success;
    }


    @Override
    public void onClick(View buttonView) {
        // The view is stored before dispatching so that onReTry can repeat this click after a
        // no-connection dialog.
        mClickedView = buttonView;
        switch (buttonView.getId()) {
            case R.id.btn_submit:
                LoginFragment loginFragment = LoginFragment.newFragment();
                showAccountFragment(loginFragment, NavigationMenuFragment.LOGIN_DIRECTION);
                break;
            case R.id.tv_join_jaltetix:
                CreateAccountFragment createFragment = CreateAccountFragment.newFragment();
                showAccountFragment(createFragment, NavigationMenuFragment.CREATE_ACCOUNT_DIRECTION);
                break;
            case R.id.btn_facebook_login:
                // Social login starts only when online. Otherwise isConnectedToInternet shows the
                // no-connection dialog, whose retry calls onClick with the stored view.
                if (isConnectedToInternet()) {
                    accountLogin.socialFacebookLogin(getActivity());
                }
                break;
            case R.id.btn_twitter_login:
                if (isConnectedToInternet()) {
                    accountLogin.socialTwitterLogin(getActivity());
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onDetach() {
        // Drops the activity reference taken in onAttach.
        mDialogFragmentCallback = null;
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        // View references are cleared because the retained fragment outlives its views;
        // showNoMagazine inflates the stub again after the next view is created.
        layoutLogin = null;
        tabLayout = null;
        mViewStubNoMagazine = null;
        mClickedView = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Cancelled here rather than in onDestroyView, since a retained fragment keeps its request
        // running across view recreation.
        if (mMagazinesCall != null) {
            mMagazinesCall.cancel();
        }
        super.onDestroy();
    }

    /**
     * Results for the all tab are ignored if the user has switched tabs, though progress is still
     * hidden. A null or empty list shows the empty state and leaves the previous list on the page.
     */
    @Override
    public void updateMagazines(List<Magazine> magazines, Set<String> onThisDeviceIds) {
        mProgressViewStub.hideProgress();
        if (selectedTab == JaltetixConsts.MY_LIBRARY_ALL) {
            if (magazines != null && !magazines.isEmpty()) {
                showNoMagazine(false);
                allTabsMagazines.set(JaltetixConsts.MY_LIBRARY_ALL, magazines);
                myLibraryAdapter.notifyDataSetChanged();
            } else {
                showNoMagazine(true);
            }
        }
    }

    /**
     * Unlike the all tab, an empty list is stored, which clears the page, and then the empty state
     * is shown. A null list shows the empty state but keeps the previous list.
     */
    @Override
    public void updateOnThisDeviceMagazines(List<Magazine> magazines, Set<String> onThisDeviceIds) {
        mProgressViewStub.hideProgress();
        if (selectedTab == JaltetixConsts.MY_LIBRARY_ON_THIS_DEVICE) {
            if (magazines != null) {
                allTabsMagazines.set(JaltetixConsts.MY_LIBRARY_ON_THIS_DEVICE, magazines);
                myLibraryAdapter.notifyDataSetChanged();
                if (magazines.size() == 0) {
                    showNoMagazine(true);
                }
            } else {
                showNoMagazine(true);
            }
        }
    }

    /**
     * Runs after an account dialog closes. It recomputes panel and tab visibility from the new
     * login state and reloads the all-magazines data, whichever tab is selected. A user who is not
     * logged in, with no on-device magazines, gets an emptied all tab and the empty-state view.
     */
    public void onDialogDismiss() {
        boolean isLoggedInUser = SharedPreferenceUtils.isUserLoggedIn();
        if (isLoggedInUser || (mCustomApp && mMagazinesFree)) {
            layoutLogin.setVisibility(View.GONE);
        } else {
            layoutLogin.setVisibility(View.VISIBLE);
        }
        loadAllMagazines();
        boolean isExitsUser = SharedPreferenceUtils.isExitsUser();
        tabLayout.setVisibility(isExitsUser ? View.VISIBLE : View.GONE);

        if (!isLoggedInUser && allTabsMagazines.get(JaltetixConsts.MY_LIBRARY_ON_THIS_DEVICE).isEmpty()) {
            showNoMagazine(true);
            allTabsMagazines.set(JaltetixConsts.MY_LIBRARY_ALL, Collections.<Magazine>emptyList());
            myLibraryAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onSocialSuccess() {
        // Progress stays visible while subscription info loads; onUserInfoComplete or onSocialFail
        // hides it.
        mProgressViewStub.showProgress();
        accountLogin.loadSubscriptionInfo();
    }

    @Override
    public void onSocialFail(String errorMessage) {
        mProgressViewStub.hideProgress();
    }

    /**
     * Requires the host activity to be a FragmentChangeActivity; the account screen is added as a
     * dialog fragment in the given direction.
     */
    private void showAccountFragment(Fragment fragment, int direction) {
       ((FragmentChangeActivity)getActivity()).addDialogFragment(fragment, direction, false);
    }

    @Override
    public void onUserInfoComplete(String responseName) {
        mProgressViewStub.hideProgress();
    }

    /**
     * The stub is inflated lazily the first time it is shown and only if a view exists. Later
     * calls toggle visibility, and ViewStub forwards that to the inflated layout.
     */
    public void showNoMagazine(boolean showHide) {
        if (showHide) {
            if (mViewStubNoMagazine == null && getView() != null) {
                mViewStubNoMagazine = getView().findViewById(R.id.view_stub_no_magazine);
                mViewStubNoMagazine.inflate();
            } else if (mViewStubNoMagazine != null) {
                mViewStubNoMagazine.setVisibility(View.VISIBLE);
            }
        } else if (mViewStubNoMagazine != null) {
            mViewStubNoMagazine.setVisibility(View.GONE);
        }
    }

    /**
     * Delegates to the page of the selected tab. It does nothing before the adapter exists or
     * while that page is not available.
     */
    public void refreshLibrary() {
        if (myLibraryAdapter != null) {
            MyLibraryItemFragment item = myLibraryAdapter.getLibraryItem(selectedTab);
            if (item != null) {
                item.refresh();
            }
        }
    }

    /**
     * Tab values other than the two constants load nothing, and the progress overlay stays up.
     */
    private void loadMagazines() {
        switch (selectedTab) {
            case JaltetixConsts.MY_LIBRARY_ALL:
                loadAllMagazines();
                break;
            case JaltetixConsts.MY_LIBRARY_ON_THIS_DEVICE:
                getOnThisDeviceMagazines();
                break;
            default:
                break;
        }
    }

    /**
     * The remote list is fetched only for an existing user with a connection. Otherwise the local
     * task runs at once with a null server list.
     */
    private void loadAllMagazines() {
        allServerMagazines = null;
        if (SharedPreferenceUtils.isExitsUser() && NetworkUtils.isConnected()) {
            getAllMagazines();
        } else {
            getOnThisDeviceMagazines();
        }
    }

    /**
     * The call is stored so onDestroy can cancel it. On failure the local load still runs, with
     * allServerMagazines left at null from loadAllMagazines.
     */
    private void getAllMagazines() {
        mMagazinesCall = remoteApiManager.getLibraryMagazineList();
        mMagazinesCall.enqueue(new RetrofitCallback<Full_MagazineList>(mDialogFragmentCallback) {
            @Override
            public void onResponse(Call<Full_MagazineList> call, Response<Full_MagazineList> response) {
                super.onResponse(call, response);
                // Continues only when isAllowed() is true. A body with status 0 stores the server
                // list, but the local load runs either way, an HTTP error included.
                if (isAllowed()) {
                    if (response.body() != null && response.body().getResponse() != null && response.body().getResponse().getStatus() == 0) {
                        allServerMagazines = response.body().getResponse().getMagazineList();
                    }
                    getOnThisDeviceMagazines();
                }
            }

            @Override
            public void onFailure(Call<Full_MagazineList> call, Throwable t) {
                getOnThisDeviceMagazines();
            }
        });
    }

    /**
     * Runs on every load path. It gets the server list (possibly null) and the current tab, and
     * replies through updateMagazines or updateOnThisDeviceMagazines.
     */
    private void getOnThisDeviceMagazines() {
        new LoadMyLibraryMagazinesTask(allServerMagazines, selectedTab).addLibraryLoadListener(this).execute();
    }

    @Override
    public void onReTry() {
        if (isConnectedToInternet()) {
            FragmentUtils.removeByTag(getActivity(), NoConnectionDialog.TAG, true);
            if (mClickedView != null) {
                onClick(mClickedView);
            }
        }
    }

    @Override
    public void onDismiss() {
        FragmentUtils.removeByTag(getActivity(), NoConnectionDialog.TAG, true);
    }

    @Override
    public void showNoInternetDialog() {
        // Any existing no-connection dialog is removed first, so repeated calls leave a single
        // dialog on screen.
        NoConnectionDialog noConnectionDialog = NoConnectionDialog.newFragment(this);
        FragmentUtils.removeByTag(getActivity(), NoConnectionDialog.TAG, true);
        FragmentUtils.showDialog(getActivity(), noConnectionDialog, NoConnectionDialog.TAG);
    }

    @Override
    public void onDialogApproved() {
        // Forwards the confirmed delete to the selected page, then undoes the orientation lock
        // taken when the dialog opened.
        if (myLibraryAdapter != null && myLibraryAdapter.getLibraryItem(selectedTab) != null) {
            myLibraryAdapter.getLibraryItem(selectedTab).itemDeleteConfirmed();
        }
        DeviceUtils.restoreOrientation(getActivity());
    }

    @Override
    public void onDialogDismissed() {
        // Dismiss and cancel also release the orientation lock, so any outcome of the delete
        // dialog restores rotation.
        DeviceUtils.restoreOrientation(getActivity());
    }

    @Override
    public void onDialogCanceled() {
        DeviceUtils.restoreOrientation(getActivity());
    }

    @Override
    public void onDeleteMagazineClicked() {
        showDeleteMagazineDialog();
    }

    @Override
    public void showProgress() {
        mProgressViewStub.showProgress();
    }

    @Override
    public void hideProgress() {
        mProgressViewStub.hideProgress();
    }

    /**
     * Has a side effect: when offline it shows the no-connection dialog before returning false.
     */
    private boolean isConnectedToInternet() {
        boolean isConnected = NetworkUtils.isConnected();
        if (!isConnected) {
            showNoInternetDialog();
        }
        return isConnected;
    }

    private void showDeleteMagazineDialog() {
        // Orientation is locked before the dialog shows and released in onDialogApproved,
        // onDialogDismissed or onDialogCanceled, which this fragment receives as listener.
        DeviceUtils.lockOrientation(getActivity());
        if (getActivity() != null) {
            new MessageDialogFragment()
                    .setDialogType(1)
                    .setDescription(getString(R.string.message_library_cache_lost))
                    .setTitle(getString(R.string.caution))
                    .setOnPromptDialogListener(this)
                    .setOnDismissDialogListener(this)
                    .setFirstButtonText(getResources().getString(R.string.no))
                    .setSecondButtonText(getResources().getString(R.string.yes))
                    .showDialog(getActivity().getSupportFragmentManager());
        }
    }
}
