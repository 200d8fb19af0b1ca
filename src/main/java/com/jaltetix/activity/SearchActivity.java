/*
 * Runs a search screen that feeds queries to the SearchFragment declared in the layout. Queries
 * come from typed text, debounced through an Rx subscription made in onResume and dropped in
 * onPause, and from the keyboard's search action. loadSearchMagazines checks connectivity first.
 * When connected, it shows progress, records the query for retry and asks the fragment. When
 * offline, it hides progress and shows a single no-connection dialog. onResultScrolled clears
 * focus and hides the keyboard, and touches, cancel and pause all call it.
 */
package com.jaltetix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.SearchView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jakewharton.rxbinding.support.v7.widget.RxSearchView;
import com.jaltetix.R;
import com.jaltetix.customview.ProgressViewStub;
import com.jaltetix.customview.customfont.CustomFontUtils;
import com.jaltetix.fragment.dialog.NoConnectionDialog;
import com.jaltetix.fragment.explore.SearchFragment;
import com.jaltetix.interfaces.OnReTryConnectionListener;
import com.jaltetix.utils.FragmentUtils;
import com.jaltetix.utils.KeyboardUtils;
import com.jaltetix.utils.NetworkUtils;

import java.util.concurrent.TimeUnit;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public class SearchActivity extends ParentSupportDialogActivity implements SearchFragment.SearchActivityCallBack, OnReTryConnectionListener {

    protected ViewStub vStubNoResult;
    private SearchFragment mSearchFragment;
    private SearchView mSearchView;
    private View mCancelView;
    private ProgressViewStub mProgressViewStub;
    /**
     * Last query sent while connected, reused by onReTry; starts empty, so a retry before any
     * search sends an empty query.
     */
    private String mSearchValue = "";
    private Subscription mSubscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityOrientation();
        setContentView(R.layout.search_explore_layout);
        mSearchFragment = (SearchFragment) getSupportFragmentManager().findFragmentById(R.id.explore_search_container);
        mSearchView = (SearchView) findViewById(R.id.searchview);
        mCancelView = findViewById(R.id.tv_cancel);
        vStubNoResult = (ViewStub) findViewById(R.id.search_no_result);
        FrameLayout frame = (FrameLayout) findViewById(R.id.root_layout);
        mProgressViewStub = ProgressViewStub.create(frame);
        initialize();

        // A fresh start forces the keyboard up; a recreated activity leaves the keyboard mode
        // alone and hides the keyboard instead.
        if (savedInstanceState == null) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        } else {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
            onResultScrolled();
        }

        // Returning true consumes every touch on the root frame, and each one hides the keyboard.
        frame.setOnTouchListener((v, event) -> {
            onResultScrolled();
            return true;
        });
    }

    private void initialize() {
        mCancelView.setOnTouchListener((v, event) -> {
            onResultScrolled();
            // Finish is posted, so it runs after this touch event has been handled.
            new Handler().post(this::finish);
            return true;
        });
        mSearchView.onActionViewExpanded();
        // The SearchView's inner EditText is found through the appcompat id so its font, colours
        // and padding can be styled.
        EditText searchEditText = (EditText) mSearchView.findViewById(android.support.v7.appcompat.R.id.search_src_text);
        CustomFontUtils.applyCustomFont(searchEditText, this, 0);

        searchEditText.setTextColor(getResources().getColor(R.color.color8));
        searchEditText.setHintTextColor(getResources().getColor(R.color.color8_40));

        searchEditText.setPadding(0, 0, 0, 0);
        searchEditText.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            onResultScrolled();
            boolean result = false;
            // The search key is ignored while the fragment is still loading; returning false then
            // leaves the action unhandled.
            if (actionId == EditorInfo.IME_ACTION_SEARCH && !mSearchFragment.isInProgress()) {
                result = true;
                loadSearchMagazines(mSearchView.getQuery().toString());
            }
            return result;
        });
    }

    private void setRxSearchViewBinding() {
        // A query is sent only after 1000 ms without a text change, so quickly typing "cat" gives
        // one request for "cat". Typed text is trimmed here, unlike the search-key path.
        mSubscription = RxSearchView.queryTextChanges(mSearchView)
                .debounce(1000, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(searchValue -> loadSearchMagazines(searchValue.toString().trim()));
    }

    @Override
    protected void onResume() {
        super.onResume();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
        setRxSearchViewBinding();
        // Brings the progress view back when a search was still running while the activity was
        // away.
        if (mSearchFragment.isInProgress()) {
            mProgressViewStub.showProgress();
        }
    }

    @Override
    public void onReTry() {
        loadSearchMagazines(mSearchValue);
    }

    private void loadSearchMagazines(String searchValue) {
        if (NetworkUtils.isConnected()) {
            mProgressViewStub.showProgress();
            mSearchValue = searchValue;
            mSearchFragment.getSearchMagazines(searchValue);
        } else {
            hideProgress();
            // Any earlier no-connection dialog is removed first, so only one is shown.
            FragmentUtils.removeByTag(this, NoConnectionDialog.TAG, true);
            FragmentUtils.showDialog(this, NoConnectionDialog.newFragment(this), NoConnectionDialog.TAG);
        }
    }

    @Override
    public void onResultScrolled() {
        mSearchView.clearFocus();
        KeyboardUtils.closeKeyBoard(this, mSearchView);
    }

    @Override
    public void hideProgress() {
        mProgressViewStub.hideProgress();
    }

    @Override
    protected void onPause() {
        // During a configuration change the keyboard is left as it is; any other pause hides it.
        if (!isChangingConfigurations()) {
            onResultScrolled();
        }
        // Each onResume makes a new subscription, so each pause must drop it to keep queries from
        // firing in the background.
        mSubscription.unsubscribe();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        vStubNoResult = null;
    }

    @Override
    public void onDismiss() {
        // CLEAR_TOP brings an existing FragmentChangeActivity forward and clears the activities
        // above it; the extra asks it for the library.
        Intent intent = new Intent(this, FragmentChangeActivity.class);
        intent.putExtra("request_show_library", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public void showNoResultView(boolean show) {
        if (show) {
            // The stub found in onCreate is normally non-null, so the first VISIBLE call below
            // inflates it through ViewStub.setVisibility. Later calls toggle the inflated view.
            if (vStubNoResult == null) {
                vStubNoResult = (ViewStub) findViewById(R.id.search_no_result);
                vStubNoResult.inflate();
            }
            vStubNoResult.setVisibility(View.VISIBLE);
        } else if (vStubNoResult != null) {
            vStubNoResult.setVisibility(View.GONE);
        }
    }
}
