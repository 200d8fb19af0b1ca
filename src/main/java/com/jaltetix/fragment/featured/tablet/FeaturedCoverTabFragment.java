/*
 * Loads the featured magazine list for the tablet layout, which has an issue strip, a page
 * indicator and a selected-magazine detail. Only the first view creation of an instance starts the
 * request. Later views restore the spinner through isInProgress and refill the strip from the
 * stored list once layout has run. When offline, retry replaces any existing NoConnectionDialog,
 * found by tag, with a new one. The same "filter_update_id_set" broadcast reloads bought and
 * subscription ids and refreshes the buttons.
 */
package com.jaltetix.fragment.featured.tablet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewTreeObserver;

import com.jaltetix.R;
import com.jaltetix.activity.FragmentChangeActivity;
import com.jaltetix.constants.JCSIPConsts;
import com.jaltetix.constants.JaltetixConsts;
import com.jaltetix.data.magazinedata.Magazine;
import com.jaltetix.data.magazinedata.magazinelist.Full_MagazineList;
import com.jaltetix.fragment.CoverTabFragment;
import com.jaltetix.fragment.dialog.NoConnectionDialog;
import com.jaltetix.interfaces.DialogFragmentListener;
import com.jaltetix.interfaces.IShowLibrary;
import com.jaltetix.interfaces.OnReTryConnectionListener;
import com.jaltetix.interfaces.OnToolbarTitleListener;
import com.jaltetix.manager.apiconnectionmanager.RemoteApiManager;
import com.jaltetix.manager.apiconnectionmanager.RetrofitCallback;
import com.jaltetix.utils.FragmentUtils;
import com.jaltetix.utils.NetworkUtils;

import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class FeaturedCoverTabFragment extends CoverTabFragment implements OnReTryConnectionListener {
    private RemoteApiManager remoteApiManager;
    private OnToolbarTitleListener toolBarTitleCallback;
    private DialogFragmentListener mDialogFragmentCallback;
    private Call<Full_MagazineList> mMagazinesCall;
    /**
     * True until the first onViewCreated; later view recreations reuse the stored list instead of
     * requesting it again.
     */
    private boolean isFirstStart = true;
    /**
     * Kept on the fragment rather than the view, so a recreated view can be filled from it; it is
     * null until a successful response.
     */
    protected List<Magazine> magazines;

    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadBoughtMagazineIds();
            loadSubscriptionSetIds();
            setButtonVisibility();
        }
    };

    public static FeaturedCoverTabFragment newFragment() {
        return new FeaturedCoverTabFragment();

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The toolbar listener is taken only from a FragmentChangeActivity host and may stay null.
        // DialogFragmentListener is required from any host, and a failed cast is rethrown with the
        // context and the original exception text.
        try {
            if (context instanceof FragmentChangeActivity) {
                toolBarTitleCallback = (OnToolbarTitleListener) context;
            }
            mDialogFragmentCallback = (DialogFragmentListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mMessageReceiver,
                new IntentFilter("filter_update_id_set"));
        remoteApiManager = new RemoteApiManager();
    }

    @Override
    public void onReTry() {
        reTryFeaturedMagazine();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setSelectedType(0);
        // The title goes into the layout's own text view, and the toolbar title is cleared to an
        // empty string.
        tvIssuesTitle.setText(getResources().getString(R.string.title_featured_magazines));
        if (toolBarTitleCallback != null) {
            toolBarTitleCallback.onToolbarTitleChanged("");
        }
        // If a request is still pending when the view is rebuilt, the spinner is shown again;
        // getFeaturedMagazines sets this flag before enqueueing.
        if (isInProgress) {
            mProgressViewStub.showProgress(true);
        }
        // setMagazines waits for the first layout pass, and the listener removes itself, so it
        // runs once per view. If no list has arrived yet, the null check in setMagazines makes it
        // do nothing.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                setMagazines();
            }
        });

        if (isFirstStart) {
            isFirstStart = false;
            // Starts the request through the retry path, so the first load also gets the offline
            // dialog handling.
            onReTry();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.findItem(R.id.menu_search).setVisible(false);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDetach() {
        toolBarTitleCallback = null;
        mDialogFragmentCallback = null;
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        // Cancels a pending request so its callback does not reach a destroyed fragment.
        if(mMagazinesCall!=null) {
            mMagazinesCall.cancel();
        }
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }


    /**
     * The position indexes the stored list, so a click needs a loaded list with at least position
     * + 1 items; true marks this as a user selection, while setMagazines passes false.
     */
    @Override
    public void onIssueClicked(int position) {
        setUpSelectedMagazine(magazines.get(position), position, true);
    }

    private void reTryFeaturedMagazine() {
        if (NetworkUtils.isConnected()) {
            getFeaturedMagazines();
        } else if (getActivity()!=null){
            // An existing dialog is removed by tag before a new one is shown, so repeated offline
            // retries leave only one dialog.
            mProgressViewStub.hideProgress();
            FragmentUtils.removeByTag(getActivity(), NoConnectionDialog.TAG, false);
            FragmentUtils.showDialog(getActivity(), NoConnectionDialog.newFragment(this), NoConnectionDialog.TAG);
        }
    }

    private void getFeaturedMagazines() {
        isInProgress = true;
        mMagazinesCall = remoteApiManager.getFeaturedMagazineList(JaltetixConsts.FEATURED_LOAD_MAGAZINES_COUNT);
        mMagazinesCall.enqueue(new RetrofitCallback<Full_MagazineList>(mDialogFragmentCallback) {

            @Override
            public void onResponse(Call<Full_MagazineList> call, Response<Full_MagazineList> response) {
                super.onResponse(call, response);

                // Without isAllowed(), isInProgress stays true, and a later view would show the
                // spinner again.
                if (isAllowed()) {
                    isInProgress = false;
                    mProgressViewStub.showProgress(false);

                    if (response != null && response.body() != null && response.body().getResponse() != null) {
                        isInProgress = false;
                        if (response.body().getResponse().getStatus() != JCSIPConsts.STATUS_NO_MAGAZINE) {
                            magazines = response.body().getResponse().getMagazineList();
                            setMagazines();
                            showContent();
                        } else {
                            showNoMagazine();
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<Full_MagazineList> call, Throwable t) {
                // Clears the pending flag and shows the empty state without the isAllowed() check.
                isInProgress = false;
                mProgressViewStub.showProgress(false);
                showNoMagazine();
            }
        });
    }

    /**
     * Fills the adapter, selects the item at selectedPos and sizes the indicator. For example,
     * with 5 magazines and selectedPos 2, the third item is selected and the indicator gets 5
     * dots; selectedPos must be below the list size.
     */
    private void setMagazines() {
        if (magazines != null) {
            showContent();
            mIssuesAdapter.setMagazines(magazines);
            setUpSelectedMagazine(magazines.get(selectedPos), selectedPos, false);
            indicator.setCount(magazines.size());
        }
    }

    public void onDialogDismiss() {

    }

    @Override
    public void onDismiss() {
        // Navigation happens only if the host implements IShowLibrary; otherwise dismissing does
        // nothing.
        if (getActivity() instanceof IShowLibrary) {
            ((IShowLibrary) getActivity()).navigateToLibrary();
        }
    }
}
