package com.jaltetix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import com.jaltetix.R;
import com.jaltetix.data.magazinedata.magazinelist.Full_MagazineList;
import com.jaltetix.datastorage.SharedPreferenceUtils;
import com.jaltetix.fragment.settings.MagazinesPasswordFragment;
import com.jaltetix.interfaces.IMagazinePrivacyCheckListener;
import com.jaltetix.interfaces.IPrivateMagazineResultListener;
import com.jaltetix.interfaces.OnRecyclerScrollListener;
import com.jaltetix.manager.apiconnectionmanager.RemoteApiManager;
import com.jaltetix.utils.FragmentUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Base for issue-list screens. Issues are fetched in pages, and the offset moves forward by 5
 * after each page that arrives.
 */
public class ParentIssuesActivity extends ParentSupportDialogActivity implements OnRecyclerScrollListener,
        IMagazinePrivacyCheckListener {

    protected TextView tvToolBarTitle;
    protected Toolbar toolBar;
    protected FragmentTransaction fTrans;
    protected int offset;

    private RemoteApiManager remoteApiManager;
    private String mSetId;
    private Call<Full_MagazineList> mMagazinesCall;
    private Callback<Full_MagazineList> mMagazineListCallback;
    private ViewStub mViewStubNoMagazine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.issues_layout);
        remoteApiManager = new RemoteApiManager();

        tvToolBarTitle = (TextView) findViewById(R.id.toolbar_title);
        toolBar = (Toolbar) findViewById(R.id.toolbar);
    }

    @Nullable
    @Override
    public Intent getSupportParentActivityIntent() {
        return super.getSupportParentActivityIntent();
    }

    @Override
    public void onScrolled() {
        // Fetches the next page with the set id and callback stored by the last
        // loadMagazineIssues. Both are null if that method has not run yet.
        loadMagazineIssues(mSetId, mMagazineListCallback);
    }

    @Override
    public void onDestroy() {
        // Only the most recent call is in flight. Cancelling it keeps its callback from firing after
        // the activity is gone.
        if (mMagazinesCall != null) {
            mMagazinesCall.cancel();
        }
        super.onDestroy();
    }

    /**
     * The issues' Read on a password-protected issue, as in FragmentChangeActivity: an issue opened
     * before passes; otherwise the password page opens unless a dialog is already shown.
     */
    @Override
    public void checkMagazinePrivacy(IPrivateMagazineResultListener listener, String magID) {
        if (SharedPreferenceUtils.wasMagazineAccessed(magID)) {
            listener.onPrivateMagazinePasswordCheckSuccess();
        } else if (FragmentUtils.findByTag(this, "settings") == null) {
            addDialogFragment(MagazinesPasswordFragment.newFragment(listener, magID), 0, true);
        }
    }

    protected void showNoMagazine() {
        // A ViewStub can inflate only once. After that, setVisibility on the kept stub applies to
        // the inflated layout. If the stub is not found, the field stays null and the lookup is
        // tried again next time.
        if (mViewStubNoMagazine == null) {
            mViewStubNoMagazine = (ViewStub) findViewById(R.id.view_stub_no_magazine);
            if (mViewStubNoMagazine != null) {
                mViewStubNoMagazine.inflate();
            }
        } else {
            mViewStubNoMagazine.setVisibility(View.VISIBLE);
        }
    }

    protected void loadMagazineIssues(final String setId, Callback<Full_MagazineList> magazineListCallback) {
        mSetId = setId;
        mMagazineListCallback = magazineListCallback;
        getMagazineIssues(setId, magazineListCallback);
    }

    protected void getMagazineIssues(final String setId, final Callback<Full_MagazineList> magazineListCallback) {
        // A request still in flight for the same offset is replaced, not left running.
        if (mMagazinesCall != null) {
            mMagazinesCall.cancel();
        }
        mMagazinesCall = remoteApiManager.getSingleMagazineIssueList(setId, offset);
        mMagazinesCall.enqueue(new Callback<Full_MagazineList>() {
            @Override
            public void onResponse(Call<Full_MagazineList> call, Response<Full_MagazineList> response) {
                // Only a page that arrived moves the offset on (0, 5, 10 and so on), so a failed
                // page is asked for again.
                if (response.isSuccessful()) {
                    offset += 5;
                }
                magazineListCallback.onResponse(call, response);
            }

            @Override
            public void onFailure(Call<Full_MagazineList> call, Throwable t) {
                magazineListCallback.onFailure(call, t);
            }
        });
    }

    protected void replaceFragment(Fragment fragment, String fragmentTagName, int container, boolean addToStack) {
        fTrans = getSupportFragmentManager().beginTransaction();
        fTrans.replace(container, fragment, fragmentTagName);
        if (addToStack) {
            fTrans.addToBackStack(null);
        }
        fTrans.commit();
    }
}
