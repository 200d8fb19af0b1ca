/*
 * Loads the featured magazine list for the phone cover pager and shows the pages or an empty
 * state. Each view creation checks connectivity and either requests the list through
 * RemoteApiManager with a fixed count or shows a NoConnectionDialog that has this fragment as its
 * listener. The dialog's retry repeats the request, and dismissing it sends the host to the
 * library. A local broadcast on "filter_update_id_set" reloads the bought and subscription ids and
 * refreshes the buttons. The host activity must implement both OnToolbarTitleListener and
 * DialogFragmentListener.
 */
package com.jaltetix.fragment.featured;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jaltetix.R;
import com.jaltetix.activity.FragmentChangeActivity;
import com.jaltetix.blurry.Blurry;
import com.jaltetix.constants.JCSIPConsts;
import com.jaltetix.constants.JaltetixConsts;
import com.jaltetix.data.magazinedata.magazinelist.Full_MagazineList;
import com.jaltetix.fragment.dialog.NoConnectionDialog;
import com.jaltetix.interfaces.DialogFragmentListener;
import com.jaltetix.interfaces.IShowLibrary;
import com.jaltetix.interfaces.OnReTryConnectionListener;
import com.jaltetix.interfaces.OnToolbarTitleListener;
import com.jaltetix.manager.apiconnectionmanager.RemoteApiManager;
import com.jaltetix.manager.apiconnectionmanager.RetrofitCallback;
import com.jaltetix.utils.NetworkUtils;

import retrofit2.Call;
import retrofit2.Response;

public class FeaturedCoverFragment extends CoverFragment implements OnReTryConnectionListener {
    private RemoteApiManager remoteApiManager;
    private OnToolbarTitleListener mCallback;
    private DialogFragmentListener mDialogFragmentCallback;
    private ImageView mBlurringView;
    private Call<Full_MagazineList> mMagazinesCall;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it follows the fragment instance
     * rather than its view; setButtonVisibility is given null here.
     */
    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadBoughtMagazineIds();
            loadSubscriptionSetIds();
            setButtonVisibility(null);
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both casts must succeed; a host missing either interface fails at attach with a message
        // naming both, instead of failing later in onCreateView or in the request callback.
        try {
            mCallback = (OnToolbarTitleListener) context;
            mDialogFragmentCallback = (DialogFragmentListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnToolbarTitleListener and DialogFragmentListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // A retained instance is not recreated on configuration change, so the receiver,
        // remoteApiManager and any pending call stay with it; onCreate and onDestroy then run once
        // for the instance, not once per rotation.
        setRetainInstance(true);
        remoteApiManager = new RemoteApiManager();
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mMessageReceiver,
                new IntentFilter("filter_update_id_set"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        mCallback.onToolbarTitleChanged(getResources().getString(R.string.title_featured_magazines));
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mBlurringView = view.findViewById(R.id.blurring_view);
        // Runs on every view creation, including after a rotation of the retained instance, so the
        // list is requested again each time a view is built.
        loadFeaturedMagazines();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.findItem(R.id.menu_search).setVisible(false);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onReTry() {
        reTryFeaturedMagazine();
    }

    @Override
    public void onDetach() {
        // Nulled so nothing reaches a detached activity; the request callback already holds the
        // DialogFragmentListener it was given when the call was enqueued, not this field.
        mCallback = null;
        mDialogFragmentCallback = null;
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        // Cancelling the pending request stops its callback from updating a destroyed fragment.
        if (mMagazinesCall != null) {
            mMagazinesCall.cancel();
        }
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    /**
     * Blurs the bitmap into the background only when it comes from the selected page. For example,
     * if pages 2 and 3 both deliver bitmaps while selectedPosition is 3, only page 3's bitmap is
     * used. The context check drops bitmaps that arrive after detach. The blur uses radius 25,
     * sampling 1 and a tint color, and runs asynchronously.
     */
    public void setCoverBlurredBackground(Bitmap bmp, int currentPagePosition) {
        if (currentPagePosition == selectedPosition && getContext() != null) {
            Blurry.with(getContext())
                    .radius(25)
                    .sampling(1)
                    .color(getResources().getColor(R.color.blur_transparent))
                    .async()
                    .capture(bmp).bmpInto(mBlurringView);
        }
    }

    private void loadFeaturedMagazines() {
        if (NetworkUtils.isConnected()) {
            getFeaturedMagazines();
        } else {
            showFragmentDialog(NoConnectionDialog.newFragment(this));
        }
    }

    /**
     * Same as the initial load, except that it also hides the progress view when still offline.
     */
    private void reTryFeaturedMagazine() {
        if (NetworkUtils.isConnected()) {
            getFeaturedMagazines();
        } else {
            showFragmentDialog(NoConnectionDialog.newFragment(this));
            mProgressViewStub.showProgress(false);
        }
    }

    private void getFeaturedMagazines() {
        // Stored so onDestroy can cancel it; each request replaces the stored reference.
        mMagazinesCall = remoteApiManager.getFeaturedMagazineList(JaltetixConsts.FEATURED_LOAD_MAGAZINES_COUNT);
        mMagazinesCall.enqueue(new RetrofitCallback<Full_MagazineList>(mDialogFragmentCallback) {

            @Override
            public void onResponse(Call<Full_MagazineList> call, Response<Full_MagazineList> response) {
                super.onResponse(call, response);

                // The UI is changed only when isAllowed() passes. A null body or inner response
                // hides the progress view and leaves the content as it was.
                if (isAllowed()) {
                    mProgressViewStub.showProgress(false);
                    if (response != null && response.body() != null && response.body().getResponse() != null) {
                        // STATUS_NO_MAGAZINE shows the empty state; any other status counts as
                        // success, and the list goes into the inherited magazines field before the
                        // pages are built.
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

            // Failure hides progress and shows the empty state without the isAllowed() check used
            // on success.
            @Override
            public void onFailure(Call<Full_MagazineList> call, Throwable t) {
                mProgressViewStub.showProgress(false);
                showNoMagazine();
            }
        });
    }


    /**
     * Skipped when detached; otherwise the host is assumed to be a FragmentChangeActivity.
     */
    private void showFragmentDialog(DialogFragment fragment) {
        if (getActivity() != null) {
            ((FragmentChangeActivity) getActivity()).showDialog(fragment);
        }
    }

    /**
     * Navigation happens only if the host implements IShowLibrary; otherwise dismissing does
     * nothing.
     */
    @Override
    public void onDismiss() {
        if (getActivity() instanceof IShowLibrary) {
            ((IShowLibrary) getActivity()).navigateToLibrary();
        }
    }
}
