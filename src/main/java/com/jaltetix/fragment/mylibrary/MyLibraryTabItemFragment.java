/*
 * Shows the library as a grid of covers whose column count depends on device type and orientation,
 * with long-press multi-select driving a contextual action mode used for deletion. Every touch on
 * the grid passes through a gesture detector, and a long press toggles a cover's selection only
 * when its id is in mOnThisDeviceIds. The selection is a map of adapter positions that is saved
 * per tab across recreation and restored in onCreate. The action mode's delete item asks the
 * listener to confirm; itemDeleteConfirmed then starts one RemoveMagazineTask per selected
 * position, and each completion removes that row and clears the selection.
 */
package com.jaltetix.fragment.mylibrary;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.jaltetix.JaltetixApplication;
import com.jaltetix.R;
import com.jaltetix.activity.FragmentChangeActivity;
import com.jaltetix.adapter.libraryadapter.MyLibraryTabAdapter;
import com.jaltetix.asynctask.RemoveMagazineTask;
import com.jaltetix.customview.MarginDecoration;
import com.jaltetix.data.magazinedata.Magazine;
import com.jaltetix.interfaces.OnRemoveMagazineListener;
import com.jaltetix.utils.metrics.DeviceMetricsUtils;

import java.util.ArrayList;
import java.util.List;

public final class MyLibraryTabItemFragment extends MyLibraryItemFragment implements ActionMode.Callback,RecyclerView.OnItemTouchListener
 ,OnRemoveMagazineListener
{
    /**
     * The key is suffixed with selectedTab so that each tab saves and restores its own selection.
     */
    private static final String KEY_SELECTED_ITEMS = "selectedItems";
    private Magazine mCurrentMagazine;
    /**
     * Adapter positions mapped to true; clearSelections sets it back to null, and selectItem
     * creates it again on demand.
     */
    private SparseBooleanArray selectedItems;
    private GestureDetectorCompat  gestureDetector;
    private MyLibraryTabAdapter libraryAdapter;
    private ActionMode actionMode;
    /**
     * Static, so it survives recreation. It is set when a delete confirmation arrives while
     * nothing is selected. The restored selection is then deleted in onCreateView; a selection the
     * user makes afterwards clears it.
     */
    private static boolean deleteItemOnCreate = false;
    private int columnCount;
    protected String magazineId, layoutType,removeMagazineId;

    private List<Magazine> mMagazines = new ArrayList<>();

    public static MyLibraryTabItemFragment newInstance() {
        return new MyLibraryTabItemFragment();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Statement restore selection on change orientation
        if (selectedItems == null && savedInstanceState != null) {
            selectedItems = new SparseBooleanArray();
            ArrayList<Integer> indexes = savedInstanceState.getIntegerArrayList(KEY_SELECTED_ITEMS + selectedTab);
            if (indexes != null) {
                for (int index : indexes) {
                    selectedItems.put(index, true);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);

        final RecyclerView recyclerView = root.findViewById(R.id.recycler_view);

        libraryAdapter = new MyLibraryTabAdapter(getContext());
        libraryAdapter.setOnItemClickListener(new MyLibraryTabAdapter.OnItemClickListener() {
            @Override
            public void onCoverClick(int position) {
                readMagazine(libraryAdapter.getItem(position), selectedTab);
            }
        });


        // Must run before getItemDimen, which divides by columnCount.
        columnCount = getColumnCount();

        libraryAdapter.setItemDimen(getItemDimen());
        libraryAdapter.setMagazines(mMagazines, selectedTab);
        recyclerView.setAdapter(libraryAdapter);

        final GridLayoutManager layoutManager = new GridLayoutManager(getContext(), columnCount);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.addItemDecoration(new MarginDecoration(getActivity()));
        recyclerView.addOnItemTouchListener(this);

        gestureDetector = new GestureDetectorCompat(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                // A press outside any cover gives RecyclerView.NO_POSITION (-1), which selectItem
                // ignores.
                int idx = recyclerView.getChildAdapterPosition(child);
                boolean isProcess = MyLibraryTabItemFragment.this.selectItem(idx);
                if (isProcess) {
                    super.onLongPress(e);
                }
            }
        });

        // Restore pending selection and deletion
        if (selectedItems != null && selectedItems.size() > 0) {
            if (deleteItemOnCreate) {
                itemDeleteConfirmed();
            }
            // Starts the action mode if needed and passes the restored selection to the adapter.
            refreshSelectedItems();
        }
        return root;
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Hides the search action while this grid is shown.
        menu.findItem(R.id.menu_search).setVisible(false);
        super.onCreateOptionsMenu(menu, inflater);
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Statement store selection before change orientation
        if (selectedItems != null) {
            // Only the keys are stored, since every stored value is true.
            int size = selectedItems.size();
            ArrayList<Integer> indexes = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                indexes.add(selectedItems.keyAt(i));
            }
            outState.putIntegerArrayList(KEY_SELECTED_ITEMS + selectedTab, indexes);
        }
    }
    @Override
    public void onMagazineResRemoveComplete(String magazineId, int position) {
        libraryAdapter.removeMagazine(position);
        // Each completed removal clears the whole selection, which also finishes any open action
        // mode.
        clearSelections();
        if (mOnLibraryItemActionListener instanceof MyLibraryFragment) {
            mOnLibraryItemActionListener.hideProgress();
            libraryAdapter.notifyDataSetChanged();
        }
    }
    @Override
    public void refresh() {
        if (libraryAdapter != null) {
            libraryAdapter.notifyDataSetChanged();
        }
    }
    /**
     * Calculate each item width
     *
     * @return 'int' value measured item width
     */
    private int getItemDimen() {
        int screenWidth = DeviceMetricsUtils.getDisplayWidth();
        float margin = getResources().getDimension(R.dimen.redesign_recycle_margin);
        // Each column's share of the width, less a margin on both sides; for example 1080 px, 2
        // columns and an 8 px margin give (1080 - 2 * 2 * 8) / 2 = 524 px.
        return (int) ((screenWidth - columnCount * 2 * margin) / columnCount);
    }

    /**
     * Also stores the result in the columnCount field.
     */
    private int getColumnCount() {

        if (DeviceMetricsUtils.isTablet()) {
            // Tablets use 3 columns in portrait and 4 otherwise. Phones always use 2.
            if (JaltetixApplication.getPageOrientation() == Configuration.ORIENTATION_PORTRAIT) {
                columnCount = 3;
            } else {
                columnCount = 4;
            }
        } else {
            columnCount = 2;
        }
        return columnCount;
    }

    @Override
    public void setMagazines(List<Magazine> magazines) {
        mMagazines = magazines;
    }




    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // refreshSelectedItems replaces this title with the selected count right after the mode
        // starts.
        mode.setTitle("actionmode");
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.menu_library, menu);
        return true;
    }


    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // False tells the framework the menu was not changed.
        return false; // Return false if nothing is done
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
        // Returns true only for delete, marking the click as handled; the mode stays open until
        // the deletion is confirmed.
        boolean isDeleteItem = false;
        switch (menuItem.getItemId()) {
            case R.id.item_delete:
                isDeleteItem = true;
                if (mOnLibraryItemActionListener != null) {
                    mOnLibraryItemActionListener.onDeleteMagazineClicked();
                }
                break;
            default:
                break;
        }
        return isDeleteItem;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Release listener reference
        if (mOnLibraryItemActionListener != null) {
            mOnLibraryItemActionListener = null;
        }

        // Finishes any open action mode before the fragment goes away.
        clearSelections();
    }
    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Cleared first so that clearSelections does not finish this mode again while it is
        // already ending.
        actionMode = null;
        clearSelections();
    }
    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        // Every touch goes to the gesture detector; returning false leaves scrolling and cover
        // clicks to the RecyclerView.
        gestureDetector.onTouchEvent(e);
        return false;
    }


    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        // Nothing to do
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        // Nothing to do
    }
    @Override
    public void itemDeleteConfirmed() {
        if (selectedItems != null && selectedItems.size() != 0) {
            int size = selectedItems.size();
            // Cycle for correct handling delete item from collection
            for (int i = size - 1; i >= 0; i--) {
                int position = selectedItems.keyAt(i);
                Magazine magazine = libraryAdapter.getItem(position);
                if (magazine != null) {
                    deleteMagazine(magazine, position);
                    deleteItemOnCreate = false;
                }
            }

            if (actionMode != null) {
                // Finishing the mode calls onDestroyActionMode, which clears the selection after
                // all the tasks have been started.
                actionMode.finish();
            }
        } else {
            deleteItemOnCreate = true;
        }
    }
    private void deleteMagazine(Magazine magazine, int position) {
        if (mOnLibraryItemActionListener instanceof MyLibraryFragment) {
            mOnLibraryItemActionListener.showProgress();
        }

        String currentMagazineId = magazineResourceManager.getInProgressMagazineId();
        // Remove magazines resources from storage
        RemoveMagazineTask removeMagazineTask = new RemoveMagazineTask(getContext(), magazine,
                currentMagazineId, position);
        removeMagazineTask.addRemoveMagazineListener(this);
        removeMagazineTask.execute();
    }
    @Override
    protected void updateCurrentMagazineDownloadsPercent(String storedMagazineId, float percent) {
        // Reports for removeMagazineId are ignored entirely; storedMagazineId must be non-null
        // because equals is called on it.
        if (!storedMagazineId.equals(removeMagazineId)) {
            magazineResourceManager.addWaitingId(storedMagazineId);
            if (libraryAdapter.getMagazines() != null) {
                String magID = libraryAdapter.getCurrentStoredMagazineId();
                boolean isCurrentMagazine = magID != null && magID.equals(storedMagazineId);
                int position = getMagazinePosByMagazineId(mMagazines, storedMagazineId);
                if (!isCurrentMagazine && position >= 0) {
                    if (magID != null) {
                        libraryAdapter.stopMagazineDownload(magID);
                    }
                    mCurrentMagazine =mMagazines.get(position);
                    // The list is handed to the adapter again before the new current id is set.
                    libraryAdapter.setMagazines(mMagazines, selectedTab);
                    libraryAdapter.setCurrentStoredMagazineId(storedMagazineId);
                }

                if (mCurrentMagazine != null) {
                    mCurrentMagazine.setDownloadsPercent(percent);
                }

                libraryAdapter.updateCurrentItemProgress((int) percent);
            }
        }
    }

    /**
     * Returns true only when a selection was toggled; NO_POSITION and magazines that are not on
     * the device leave the selection unchanged, though an empty array is still created.
     */
    private boolean selectItem(int position) {
        boolean isProcess = false;

        if (this.selectedItems == null) {
            this.selectedItems = new SparseBooleanArray();
        }
        if (position != -1) {
            // Adapter positions are used directly as indexes into mMagazines.
            String magazineId = mMagazines.get(position).getId();
            if (mOnThisDeviceIds.contains(magazineId)) {
                // A new selection is not the one an earlier confirmation was meant for.
                deleteItemOnCreate = false;
                // A second long press on a selected cover deselects it.
                if (selectedItems.get(position, false)) {
                    selectedItems.delete(position);
                } else {
                    selectedItems.put(position, true);
                }
                refreshSelectedItems();
                isProcess = true;
            }
        }
        return isProcess;
    }

    private void refreshSelectedItems() {
        if (actionMode == null) {
            // The action mode starts only once, and the cast requires the host activity to be a
            // FragmentChangeActivity.
            actionMode = ((FragmentChangeActivity)getActivity()).startSupportActionMode(MyLibraryTabItemFragment.this);
        }
        // The title shows the number of selected positions, for example 3 when three covers are
        // selected.
        String title = getString(R.string.selected_count, selectedItems.size());
        actionMode.setTitle(title);
        libraryAdapter.updateSelectedItems(selectedItems);
    }
    /**
     * Setting the selection to null means onSaveInstanceState stores nothing and onCreateView
     * skips the restore. Finishing the mode re-enters this method through onDestroyActionMode, and
     * that inner call only notifies the adapter because both fields are already null.
     */
    private void clearSelections() {
        if (this.selectedItems != null) {
            selectedItems.clear();
            selectedItems = null;
        }

        if (actionMode != null) {
            actionMode.finish();
        }

        libraryAdapter.notifyDataSetChanged();
    }
}
