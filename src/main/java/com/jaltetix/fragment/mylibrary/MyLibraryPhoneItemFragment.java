/*
 * Shows the library as a one-column list of swipeable magazine rows, built from the list handed in
 * through setMagazines. Tapping a cover opens it with readMagazine. Tapping delete only records
 * the row and asks the listener to confirm; itemDeleteConfirmed then starts a RemoveMagazineTask,
 * and its completion callback drops the row from the list and may show the empty state. Download
 * progress reports make the reported magazine the adapter's current item and update its progress.
 */
package com.jaltetix.fragment.mylibrary;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.daimajia.swipe.util.Attributes;
import com.jaltetix.R;
import com.jaltetix.adapter.libraryadapter.MyLibraryPhoneAdapter;
import com.jaltetix.asynctask.RemoveMagazineTask;
import com.jaltetix.data.magazinedata.Magazine;
import com.jaltetix.datastorage.SharedPreferenceUtils;
import com.jaltetix.interfaces.OnRemoveMagazineListener;
import com.jaltetix.utils.metrics.DeviceMetricsUtils;

import java.util.ArrayList;
import java.util.List;

public final class MyLibraryPhoneItemFragment extends MyLibraryItemFragment implements OnRemoveMagazineListener {
    private Magazine mCurrentMagazine;
    private MyLibraryPhoneAdapter libraryAdapter;
    /**
     * Static, so all instances share one pending delete position and it survives recreation of the
     * fragment; -1 means no delete is pending.
     */
    private static int mDeletePosition = -1;
    private List<Magazine> mMagazines = new ArrayList<>();

    public static MyLibraryPhoneItemFragment newInstance() {
        return new MyLibraryPhoneItemFragment();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);

        RecyclerView recyclerView = root.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // The adapter is built from the list mMagazines refers to at this moment; setMagazines
        // only reassigns the field, so the list should be set before the view is created.
        libraryAdapter = new MyLibraryPhoneAdapter(getContext(), mMagazines);
        // Single mode lets only one row's swipe layout be open at a time.
        libraryAdapter.setMode(Attributes.Mode.Single);
        libraryAdapter.setOnItemClickListener(new MyLibraryPhoneAdapter.OnItemClickListener() {
            @Override
            public void onCoverClick(int position) {
                readMagazine(libraryAdapter.getItem(position), selectedTab);
            }

            @Override
            public void onDeleteClick(int position) {
                // Store delete magazine position to be deleted once deletion is confirmed
                mDeletePosition = position;

                if (mOnLibraryItemActionListener != null) {
                    mOnLibraryItemActionListener.onDeleteMagazineClicked();
                }
            }
        });
        recyclerView.setAdapter(libraryAdapter);

        calculateCoverWidth();
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebinds all rows when the fragment returns to the foreground.
        libraryAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Release listener reference
        if (mOnLibraryItemActionListener != null) {
            mOnLibraryItemActionListener = null;
        }
    }

    @Override
    public void setMagazines(List<Magazine> magazines) {
        mMagazines = magazines;
    }

    private void calculateCoverWidth() {
        int padding = getResources().getDimensionPixelSize(R.dimen.redesign_medium_side_padding);
        // Get cover width
        int coverWidth = (int) (DeviceMetricsUtils.getDisplayWidth() / 2.5f) - padding;
        libraryAdapter.setCoverWidth(coverWidth);
    }




    private void deleteMagazine(int position) {
        // The progress indicator is shown only when the listener is the MyLibraryFragment.
        if (mOnLibraryItemActionListener instanceof MyLibraryFragment) {
            mOnLibraryItemActionListener.showProgress();
        }

        Magazine magazine = libraryAdapter.getItem(position);
        // The position goes into the task and comes back unchanged in onMagazineResRemoveComplete.
        String currentMagazineId = magazineResourceManager.getInProgressMagazineId();
        // Remove magazines resources from storage
        RemoveMagazineTask removeMagazineTask = new RemoveMagazineTask(getContext(), magazine,
                currentMagazineId, position);
        removeMagazineTask.addRemoveMagazineListener(this);
        removeMagazineTask.execute();
    }

    @Override
    public void refresh() {
        if (libraryAdapter != null) {
            libraryAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void updateCurrentMagazineDownloadsPercent(String storedMagazineId, float percent) {
        // The id is registered as waiting even when the list is empty and nothing else happens.
        magazineResourceManager.addWaitingId(storedMagazineId);
        if (!mMagazines.isEmpty()) {
            String magID = libraryAdapter.getCurrentStoredMagazineId();
            boolean isCurrentMagazine = (magID != null && magID.equals(storedMagazineId));
            // When a different magazine reports, the old current download is stopped and the
            // magazine found in the list becomes current; an id not in the list changes nothing.
            if (!isCurrentMagazine) {
                int position = getMagazinePosByMagazineId(mMagazines, storedMagazineId);
                if (position >= 0) {
                    if (magID != null) {
                        libraryAdapter.stopMagazineDownload(magID);
                    }
                    mCurrentMagazine = mMagazines.get(position);
                    libraryAdapter.setCurrentStoredMagazineId(storedMagazineId);
                }
            }
            if (mCurrentMagazine != null) {
                mCurrentMagazine.setDownloadsPercent(percent);
            }
            // The percent is cut to a whole number for the progress display, so 42.7 becomes 42.
            libraryAdapter.updateCurrentItemProgress((int) percent);
        }
    }

    @Override
    public void itemDeleteConfirmed() {
        // Runs only after onDeleteClick stored a position; resetting to -1 makes a second
        // confirmation do nothing.
        if (mDeletePosition > -1) {
            deleteMagazine(mDeletePosition);

            mDeletePosition = -1;
        }
    }

    @Override
    public void onMagazineResRemoveComplete(final String magazineId, int position) {
        // The position is the one given to the task when it was started.
        removeMagazine(position);
        if (mOnLibraryItemActionListener instanceof MyLibraryFragment) {
            mOnLibraryItemActionListener.hideProgress();

            final MyLibraryFragment libraryFragment = (MyLibraryFragment) mOnLibraryItemActionListener;

            // If all items deleted we should show 'no magazines'
            if(libraryAdapter.getItemCount() == 0) {
                libraryFragment.showNoMagazine(true);
            }
        }
        libraryAdapter.notifyDataSetChanged();
    }

    private void removeMagazine(int position) {
        String magazineId = mMagazines.get(position).getId();
        // The id leaves the on-device set even when the row itself stays in the list.
        mOnThisDeviceIds.remove(magazineId);

        Magazine magazine = libraryAdapter.getItem(position);
        if (magazine != null) {
            boolean isMagRemovable = magazine.isRemoveable();
            // Drop from the list if removable in all magazines, on the device tab, or when user is not logged in
            if ((isMagRemovable && isAllMagazines()) || isOnThisDevice() || !SharedPreferenceUtils.isUserLoggedIn()) {
                mMagazines.remove(position);
            }
            libraryAdapter.notifyDataSetChanged();
        }
    }
}
