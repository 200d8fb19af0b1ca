/*
 * Base class for each library tab page. Subclasses supply the list display through setMagazines
 * and download progress through updateCurrentMagazineDownloadsPercent, while this class opens
 * magazines, runs password checks and receives download broadcasts. A protected magazine is held
 * in mMagazineToRead while the activity checks its password, and
 * onPrivateMagazinePasswordCheckSuccess then finishes the open. The download receiver is
 * registered in onResume and unregistered in onPause, so progress arrives only while the page is
 * resumed.
 */
package com.jaltetix.fragment.mylibrary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jaltetix.JaltetixApplication;
import com.jaltetix.R;
import com.jaltetix.activity.MagazineViewerActivity;
import com.jaltetix.constants.JaltetixConsts;
import com.jaltetix.data.magazinedata.Magazine;
import com.jaltetix.fragment.dialog.MessageDialogFragment;
import com.jaltetix.interfaces.IMagazinePrivacyCheckListener;
import com.jaltetix.interfaces.IPrivateMagazineResultListener;
import com.jaltetix.interfaces.OnToolbarTitleListener;
import com.jaltetix.manager.resourcemanager.MagazineResInfo;
import com.jaltetix.manager.resourcemanager.impl.MagazineResourceManager;
import com.jaltetix.service.MagazineResDownloadService;

import java.util.List;
import java.util.Set;

public abstract class MyLibraryItemFragment extends Fragment implements IPrivateMagazineResultListener {

    protected MagazineResourceManager magazineResourceManager;
    protected int selectedTab;
    /**
     * Ids taken from MagazineResInfo in onCreate; readMagazineAction adds to this set when an
     * all-tab magazine is opened for the first time.
     */
    protected Set<String> mOnThisDeviceIds;
    protected OnLibraryItemActionListener mOnLibraryItemActionListener;
    protected OnToolbarTitleListener mCallback;
    protected String packageName;
    /**
     * Holds the magazine across the asynchronous password check until
     * onPrivateMagazinePasswordCheckSuccess reads it.
     */
    private Magazine mMagazineToRead;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mCallback = (OnToolbarTitleListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        packageName = JaltetixApplication.getContext().getPackageName();
        magazineResourceManager = MagazineResourceManager.getInstance();
        mOnThisDeviceIds = MagazineResInfo.getInstance().getOnThisDeviceIds();
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.library_recycler_layout, container, false);
        // The title is set on every view creation, relying on mCallback assigned in onAttach,
        // which runs first.
        mCallback.onToolbarTitleChanged(getResources().getString(R.string.title_library));
        return view;
    }


    public abstract void setMagazines(List<Magazine> allResults);

    @Override
    public void onResume() {
        super.onResume();
        // The action name is prefixed with the app's package name and must match the action used
        // by the sender of download-state broadcasts.
        IntentFilter intentFilter = new IntentFilter(packageName + ".UPDATE_MAGAZINE_STATE_ACTION");
        getContext().registerReceiver(downloadMagazineStateReceiver, intentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so each resume/pause cycle registers and
        // unregisters exactly once.
        getContext().unregisterReceiver(downloadMagazineStateReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the listener so the parent fragment is no longer referenced after this page is
        // destroyed.
        setLibraryDeleteItemListener(null);
    }

    @Override
    public void onPrivateMagazinePasswordCheckSuccess() {
        // Uses the magazine and tab stored by readMagazine before the check started.
        readMagazineAction(mMagazineToRead, selectedTab);
    }

    /**
     * Empty hook for subclasses; MyLibraryFragment calls it on the selected page after the user
     * approves a delete.
     */
    public void itemDeleteConfirmed() {
    }

    /**
     * Empty hook for subclasses, called by MyLibraryFragment.refreshLibrary on the selected page.
     */
    public void refresh() {
    }

    public void setLibraryDeleteItemListener(@Nullable OnLibraryItemActionListener libraryDeleteItemListener) {
        mOnLibraryItemActionListener = libraryDeleteItemListener;
    }

    public void setTabIndex(int position) {
        selectedTab = position;
    }

    /**
     * For a protected magazine, nothing opens unless the activity implements
     * IMagazinePrivacyCheckListener and later reports success.
     */
    public void readMagazine(Magazine magazine, int selectedTab) {
        if (magazine.isPasswordProtected()) {
            mMagazineToRead = magazine;
            this.selectedTab = selectedTab;
            if (getActivity() instanceof IMagazinePrivacyCheckListener) {
                ((IMagazinePrivacyCheckListener) getActivity()).checkMagazinePrivacy(this, magazine.getId());
            }
        } else {
            readMagazineAction(magazine, selectedTab);
        }
    }

    private void readMagazineAction(Magazine magazine, int selectedTab) {
        String magazineId = magazine.getId();
        String magazineLayoutType = magazine.getLayoutType();

        boolean storeMagazineXmlState = false;
        // Only the first open from the all tab marks the magazine as on-device and asks the viewer
        // to store XML state. Opening the same id from the all tab again passes false, because the
        // id is now in the set.
        if (selectedTab == JaltetixConsts.MY_LIBRARY_ALL && !mOnThisDeviceIds.contains(magazineId)) {
            mOnThisDeviceIds.add(magazineId);
            storeMagazineXmlState = true;
        }
        MagazineViewerActivity.launch(getContext(), magazineId, magazineLayoutType, true, storeMagazineXmlState);
    }

    protected boolean isOnThisDevice() {
        return selectedTab == JaltetixConsts.MY_LIBRARY_ON_THIS_DEVICE;
    }

    protected boolean isAllMagazines() {
        return selectedTab == JaltetixConsts.MY_LIBRARY_ALL;
    }

    /**
     * Linear scan returning the first matching index, or -1 for a null list, an empty list or no
     * match.
     */
    protected int getMagazinePosByMagazineId(List<Magazine> magazines, String magazineId) {
        if (magazines != null && !magazines.isEmpty()) {
            for (int i = 0; i < magazines.size(); i++) {
                if (magazines.get(i).getId().equals(magazineId)) {
                    return i;
                }
            }
            return -1;
        }
        return -1;
    }

    protected BroadcastReceiver downloadMagazineStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean cancelDownload = intent.getBooleanExtra(MagazineResDownloadService.KEY_DOWNLOAD_MAGAZINE_IS_CANCELED, false);
            // A cancelled download is treated as a storage shortage and shown as a dialog.
            // Otherwise the id and percent extras are handed to the subclass.
            if (cancelDownload) {
                new MessageDialogFragment()
                        .setDialogType(1)
                        .setTitle(getString(R.string.not_enough_storage_header))
                        .setDescription(getString(R.string.not_enough_storage_msg))
                        .showDialog(getFragmentManager());
            } else {
                String magazineId = intent.getExtras().getString("MAGAZINE_ID");
                float percent = intent.getExtras().getFloat("MAGAZINE_DOWNLOAD_PERCENT");
                updateCurrentMagazineDownloadsPercent(magazineId, percent);
            }
        }
    };


    protected abstract void updateCurrentMagazineDownloadsPercent(String magazineId, float percent);


    /**
     * Implemented by MyLibraryFragment. It lets a page request the delete confirmation dialog and
     * drive the shared progress overlay.
     */
    public interface OnLibraryItemActionListener {
        void onDeleteMagazineClicked();

        void showProgress();

        void hideProgress();
    }
}
