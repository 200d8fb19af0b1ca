package com.jaltetix.notifications;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.jaltetix.R;
import com.jaltetix.activity.FragmentChangeActivity;
import com.jaltetix.activity.MagazineViewerActivity;
import com.jaltetix.constants.JCSIPConsts;
import com.jaltetix.constants.JaltetixConsts;
import com.jaltetix.data.magazinedata.Magazine;
import com.jaltetix.data.magazinedata.MagazineMetaData;
import com.jaltetix.fragment.dialog.MessageDialogFragment;
import com.jaltetix.fragment.dialog.NoConnectionDialog;
import com.jaltetix.interfaces.IMagazinePrivacyCheckListener;
import com.jaltetix.interfaces.IPrivateMagazineResultListener;
import com.jaltetix.interfaces.NoInternetConnectionListener;
import com.jaltetix.interfaces.OnReTryConnectionListener;
import com.jaltetix.manager.apiconnectionmanager.RemoteApiManager;
import com.jaltetix.utils.FragmentUtils;
import com.jaltetix.utils.LogUtils;
import com.jaltetix.utils.NetworkUtils;

import java.lang.ref.WeakReference;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Handles result after a notification intent.
 * <p>
 * Fetches Magazine metadata and shows reader using received magazine`s id
 * <p>
 * Must be initialised with {@link #NotificationResultReceiver(Context)} with a valid activity context.
 * <p>
 * Use with a valid magazine id {@link #setMagazineID(String)}
 * <p>
 * {@link #getMagazineMetaData(String)} can be used
 * for fetching magazine metadata using magazine id
 */
public final class NotificationResultReceiver implements IPrivateMagazineResultListener,
        OnReTryConnectionListener, NoInternetConnectionListener {

    // Magazine ID
    private String mMagazineID;

    // Magazine Meta Data Object
    private Magazine mMagazine;

    //Api Manager for requests
    private RemoteApiManager mRemoteApiManager;

    // ProgressBar animation drawable
    private AnimationDrawable mFrameAnimation;

    /**
     * Activity Context
     */
    private WeakReference mContext;


    /**
     * Interface Calls back to activity for modifying UI if necessary
     * e.g. {@link CallBack#showLoading()} shows item preloader,
     * {@link CallBack#hideLoading()} hides item preloader
     */
    private CallBack mCallBack;

    /**
     * Handle Response
     */
    private Callback<MagazineMetaData> mMagazineMetadataCallback;

    /**
     * Call Object
     */
    private Call<MagazineMetaData> magazineMetaDataCall;


    /**
     * Default constructor Must contains as parameter a valid Activity context
     *
     * @param context Activity Context
     */
    public NotificationResultReceiver(@NonNull Context context) {
        // The activity is held weakly so this receiver does not keep it from being collected.
        this.mContext = new WeakReference(context);
        // init creates the API manager and response callback, and must run before any request is
        // sent.
        this.init();
    }

    /**
     * Setter for Callback
     *
     * @param callBack owner activity implement
     */
    public void setCallBack(CallBack callBack) {
        this.mCallBack = callBack;
    }

    /**
     * Setter for Magazine ID
     *
     * @param magazineID current magazine ID
     */
    public void setMagazineID(@NonNull String magazineID) {
        this.mMagazineID = magazineID;
    }

    /**
     * Get Magazine Meta Data {@link #getMagazineMetaData()}
     *
     * @param magazineID current magazine ID
     */
    public void getMagazineMetaData(@NonNull String magazineID) {
        this.mMagazineID = magazineID;
        this.getMagazineMetaData();
    }

    /**
     * Sends Request for magazine metadata using {@link #mMagazineID}
     */
    public void getMagazineMetaData() {
        // Without an id or a connection nothing happens: no request is sent and no dialog is
        // shown.
        if (!TextUtils.isEmpty(mMagazineID)) {

            if (NetworkUtils.isConnected()) {

                // Send Request
                sendMagazineID(mMagazineID);

            }
        }
    }


    /**
     * Destroy callbacks and clear variables
     */
    public void destroy() {

        // Stop preloader animation and clear callback if any
        if (mFrameAnimation != null) {
            mFrameAnimation.stop();
            mFrameAnimation = null;
        }

        mMagazineMetadataCallback = null;

        // Cancel current request and clear object
        if (this.magazineMetaDataCall != null) {
            // Retrofit reports a cancelled call through onFailure, which here only logs. Nulling
            // the field above does not detach the callback already passed to enqueue.
            magazineMetaDataCall.cancel();
            this.magazineMetaDataCall = null;
        }

        // After destroy no further request can be sent, because the API manager and context are
        // gone.
        mMagazine = null;
        mRemoteApiManager = null;
        mMagazineID = null;
        mContext = null;
    }


    /**
     * Implemented {@link IPrivateMagazineResultListener#onPrivateMagazinePasswordCheckSuccess()}
     * <p>
     * Password has been checked App should launch Magazine Reader
     */
    @Override
    public void onPrivateMagazinePasswordCheckSuccess() {
        // mMagazine must already be set; readMagazine sets it before calling this.
        Magazine magazine = mMagazine;
        MagazineViewerActivity.launch((FragmentChangeActivity) mContext.get(), magazine.getId(), magazine.getLayoutType(),
                magazine.getInAppPrice(), magazine.getSubscriptionStatus(),
                magazine.getLatestIssueState(), magazine.getIapSubscriptionPackages(), true);
    }

    //region No Internet Dialog implementations

    /**
     * Implemented {@link OnReTryConnectionListener#onReTry()}
     * <p>
     * Receives retry connection event
     */
    @Override
    public void onReTry() {
        // If metadata was already loaded, the magazine is reopened without a new request;
        // otherwise the id is requested again.
        if (NetworkUtils.isConnected()) {
            // connection is available again, reloading
            if (mMagazine != null)
                readMagazine(mMagazine);
            else if (!TextUtils.isEmpty(mMagazineID)) {
                sendMagazineID(mMagazineID);
                showProgress(true);
            }
        } else {
            showNoInternetDialog();
        }
    }

    /**
     * Implemented {@link OnReTryConnectionListener#onDismiss()}
     * <p>
     * Receives dialog dismiss event
     */
    @Override
    public void onDismiss() {
        if (this.mContext != null) {
            ((FragmentChangeActivity) mContext.get()).navigateToLibrary();
        }
    }

    /**
     * Interface implementation {@link NoInternetConnectionListener#showNoInternetDialog()}
     * <p>
     * Shows no connection dialog
     */
    @Override
    public void showNoInternetDialog() {
        // Hides the loader first. The existing dialog with the same tag is removed so only one
        // no-connection dialog is shown.
        showProgress(false);

        final FragmentChangeActivity activity = (FragmentChangeActivity) mContext.get();
        FragmentUtils.removeByTag(activity, NoConnectionDialog.TAG, true);
        FragmentUtils.showDialog(activity, NoConnectionDialog.newFragment(this), NoConnectionDialog.TAG);

    }

    //endregion


    //region MagazineMetadata request

    /**
     * Requesting for Magazine metadata by magazine id
     *
     * @param magazineID Magazine ID
     */
    private void sendMagazineID(@NonNull String magazineID) {
        // The loader is shown before enqueueing and hidden when the response or failure arrives. Retrofit
        // delivers callbacks on the Android main thread.
        showProgress(true);
        magazineMetaDataCall = mRemoteApiManager.getMagazineMetaData(magazineID);
        magazineMetaDataCall.enqueue(mMagazineMetadataCallback);
    }

    /**
     * called after requested magazinemetadata loaded
     * <p>
     * opens magazine reader
     *
     * @param magazine Magazine metadata
     */
    private void readMagazine(@NonNull Magazine magazine) {
        mMagazine = magazine;
        // The privacy check runs only if the activity implements the listener. It gets this
        // receiver, so a passed check returns to onPrivateMagazinePasswordCheckSuccess. Otherwise
        // the magazine opens directly.
        if (magazine.isPasswordProtected() && mContext.get() instanceof IMagazinePrivacyCheckListener) {
            ((IMagazinePrivacyCheckListener) mContext.get()).checkMagazinePrivacy(this, mMagazineID);
        } else {
            onPrivateMagazinePasswordCheckSuccess();
        }
    }
    //endregion

    //region MagazineMetadata Listener Callbacks

    /**
     * Handles the metadata response: opens the magazine or shows an error message for the returned status.
     *
     * @param response metadata response
     */
    private void onGetMetaDataSuccess(Response<MagazineMetaData> response) {

        // The loader is hidden for every response, including error statuses.
        showProgress(false);

        // metadata is null
        if (response == null || response.body() == null ||
                response.body().getResponse() == null ||
                response.body().getResponse().getGetMagazineMetaData() == null) {
            LogUtils.e("metadata failure: something in response tag is null!");
            return;
        }

        final MagazineMetaData.Response.GetMagazineMetaData magazineMetaData = response.body().getResponse().getGetMagazineMetaData();

        // Metadata Null
        if (magazineMetaData == null) {
            LogUtils.e("metadata failure: getMagazineMetaData tag is null!");
            return;
        }

        String status = magazineMetaData.getStatus();
        Magazine magazine = magazineMetaData.getMagazine();

        // A returned magazine takes precedence over the status.
        if (magazine != null) {
            readMagazine(magazine);
        } else if (status != null) {

            // Status must be numeric; Integer.parseInt throws NumberFormatException on anything
            // else. Codes other than the four below show nothing.
            int statusCode = Integer.parseInt(status);
            String errorMessage = null;
            FragmentChangeActivity activity = (FragmentChangeActivity) mContext.get();
            switch (statusCode) {
                case JCSIPConsts.STATUS_MAGAZINE_DOES_NOT_EXIST:
                    errorMessage = activity.getString(R.string.jcsip_status_magazine_doesnt_exist);
                    break;
                case JCSIPConsts.STATUS_MAGAZINE_ACCESS_UNAUTORIZED:
                    errorMessage = activity.getString(R.string.jcsip_status_magazine_access_unautorized);
                    break;
                case JCSIPConsts.STATUS_MAGAZINE_BLOCKED:
                    errorMessage = activity.getString(R.string.jcsip_status_magazine_is_blocked);
                    break;
                case JCSIPConsts.STATUS_MAGAZINE_SET_NOT_FOUND:
                    errorMessage = activity.getString(R.string.jcsip_status_magazine_set_not_found);
                    break;
                default:
                    //nothing show
                    break;
            }
            if (!TextUtils.isEmpty(errorMessage)) {
                showMessageDialog(JaltetixConsts.RED_DIALOG, errorMessage);
                LogUtils.i("Oops! " + errorMessage);
            }
        } else {

            LogUtils.e("metadata failure: status tag is null!");
        }
    }

    //endregion

    //region UI helpers

    private void showProgress(boolean showProgress) {
        // setCallBack must be called before any request or retry, since mCallBack is used without
        // a check.
        if (showProgress) {
            mCallBack.showLoading();
        } else {
            mCallBack.hideLoading();
        }
    }

    private void showMessageDialog(int dialogType, @NonNull String description) {
        FragmentManager fragmentManager = ((FragmentChangeActivity) mContext.get()).getSupportFragmentManager();
        FragmentTransaction fragTransaction = fragmentManager.beginTransaction();
        // Removing the previous dialog in the same transaction keeps a single message dialog.
        // addToBackStack lets Back dismiss it, and show commits the transaction.
        Fragment prev = fragmentManager.findFragmentByTag(MessageDialogFragment.TAG);
        if (prev != null) {
            fragTransaction.remove(prev);
        }
        fragTransaction.addToBackStack(null);

        // Create and show the dialog.
        MessageDialogFragment messageDialogFragment = MessageDialogFragment.getInstance();
        messageDialogFragment.setDialogType(dialogType);
        messageDialogFragment.setDescription(description);
        messageDialogFragment.show(fragTransaction, MessageDialogFragment.TAG);
    }


    //endregion


    private void init() {
        mRemoteApiManager = new RemoteApiManager();

        // One callback instance is reused for every request.
        mMagazineMetadataCallback = new Callback<MagazineMetaData>() {
            @Override
            public void onResponse(Call<MagazineMetaData> call, Response<MagazineMetaData> response) {
                onGetMetaDataSuccess(response);
            }

            @Override
            public void onFailure(Call<MagazineMetaData> call, Throwable t) {
                // Failures hide the loader and are logged; a failed request (not a cancelled one)
                // offers the no-connection dialog, whose Retry sends the id again.
                LogUtils.e("metadata failure:" + t.getMessage());
                if (call.isCanceled()) {
                    showProgress(false);
                } else {
                    showNoInternetDialog();
                }
            }
        };
    }


    //region  CallBacks

    // Interface to activity implementation
    public interface CallBack {
        void showLoading();

        void hideLoading();
    }

    //endregion
}
