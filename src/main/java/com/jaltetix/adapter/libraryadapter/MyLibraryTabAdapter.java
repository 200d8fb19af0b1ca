/*
 * Backs a RecyclerView grid of magazine covers for a library tab, showing for each cover a cloud
 * icon, a live or paused download bar, or nothing, plus a selection overlay. setMagazines supplies
 * the list and tab type, and setItemDimen the cell box used to size each cover; binding before
 * setItemDimen sizes covers from a zero box. onBindViewHolder picks each cover's download state
 * from the on-device ids, the current stored magazine id and the waiting set. It also records the
 * holder showing the active download in mCurrentDownloadingItem, so updateCurrentItemProgress can
 * update that holder directly instead of rebinding everything. Holders are inner objects that read
 * and change the adapter's waiting set and tracked holder.
 */
package com.jaltetix.adapter.libraryadapter;

import android.content.Context;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.jaltetix.glide.utils.Glide;
import com.jaltetix.JaltetixApplication;
import com.jaltetix.R;
import com.jaltetix.constants.JaltetixConsts;
import com.jaltetix.data.magazinedata.Magazine;
import com.jaltetix.data.magazinedata.MagazineSize;
import com.jaltetix.datastorage.SharedPreferenceUtils;
import com.jaltetix.glide.models.GlideImage;
import com.jaltetix.glide.utils.Glide.CustomViewTarget;
import com.jaltetix.glide.utils.customview.GlideView;
import com.jaltetix.manager.resourcemanager.MagazineResInfo;
import com.jaltetix.manager.resourcemanager.impl.MagazineResourceManager;
import com.jaltetix.utils.DrawableUtils;
import com.jaltetix.utils.MagazineUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class MyLibraryTabAdapter extends RecyclerView.Adapter<MyLibraryTabAdapter.LibraryItemViewHolder> {

    /**
     * Completion threshold: progress at or above 99 finishes a download, and a waiting magazine at
     * 99 or more is not drawn as paused.
     */
    private static final int FULL_DOWNLOAD_PERCENT = 99;

    private List<Magazine> mMagazines = new ArrayList<>();

    private OnItemClickListener onItemClickListener;

    /**
     * Null means no holder is known to show the download, so progress updates fall back to a full
     * rebind that registers one again.
     */
    private LibraryItemViewHolder mCurrentDownloadingItem;

    /**
     * The set obtained at construction is used as is; removeMagazine deletes ids from it directly.
     */
    private Set<String> mOnThisDeviceIds;

    private String mCurrentStoredMagazineId;

    /**
     * Ids added through setCurrentStoredMagazineId and removed when a holder hides its progress,
     * when stopMagazineDownload sees a finished download, or on removeMagazine.
     */
    private Set<String> mWaitingMagazines;

    /**
     * Selection keyed by adapter position; null or empty means nothing is selected.
     */
    private SparseBooleanArray mSelectedItems;

    /**
     * Holds the selected tab passed to setMagazines and decides removal in canRemoveMagazine; it
     * is not RecyclerView's per-item view type.
     */
    private int viewType;

    private Context mContext;

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }
    
    private int mInitialItemWidth;

    private int mInitialItemHeight;

    /**
     * The waiting set starts empty here and is filled only through setCurrentStoredMagazineId.
     */
    public MyLibraryTabAdapter(Context context) {
        mContext = context;
        MagazineResourceManager magazineResourceManager = MagazineResourceManager.getInstance();
        mOnThisDeviceIds = MagazineResInfo.getInstance().getOnThisDeviceIds();
        magazineResourceManager.loadWaitingIds();
        mWaitingMagazines = new HashSet<>();
    }

    @Override
    public LibraryItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.library_item, parent, false);
        LibraryItemViewHolder viewHolder = new LibraryItemViewHolder(view);
        // A sentinel id makes the first bind differ from the holder's id, so sizing and the cover
        // load always run once.
        viewHolder.magazineId = "NONE";
        viewHolder.ivCloud.setImageDrawable(DrawableUtils.getDrawable(mContext, R.drawable.library_cloud_circle));
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(LibraryItemViewHolder viewHolder, int position) {
        final Magazine magazineItem = mMagazines.get(position);
        final String magazineId = magazineItem.getId();

        final boolean isOnThisDevice = mOnThisDeviceIds != null && mOnThisDeviceIds.contains(magazineId);

        // Sizing and the cover load run only when the holder moves to another magazine; rebinding
        // the same one, as progress refreshes do, leaves the cover alone.
        if (!viewHolder.magazineId.equals(magazineItem.getId())) {

            MagazineSize magazineSize = MagazineUtils.getMagazineOptimalSize(mInitialItemWidth, mInitialItemHeight,
                    magazineItem.getWidth(), magazineItem.getHeight(), true);

            int magazineWidth = magazineSize.getMagazineWidth();
            int magazineHeight = magazineSize.getMagazineHeight();

            // The image, bar and selection layer get one size so the overlays cover exactly the
            // image.
            setLayoutParams(viewHolder.glideView, magazineWidth, magazineHeight);
            setLayoutParams(viewHolder.linearProgress, magazineWidth, magazineHeight);
            setLayoutParams(viewHolder.layoutSelected, magazineWidth, magazineHeight);

            gDisplayImage(new GlideImage(magazineItem.getFirstPage(), true), viewHolder.glideView);

            viewHolder.magazineId = magazineId;
        }

        // A holder recycled for another magazine no longer shows the stored magazine's progress.
        if (viewHolder == mCurrentDownloadingItem && !magazineId.equals(mCurrentStoredMagazineId)) {
            mCurrentDownloadingItem = null;
        }
        // Not on device shows the cloud; the stored magazine shows live progress; a waiting one
        // below 99 shows a paused bar; any other on-device magazine shows nothing.
        if (isOnThisDevice) {
            if (magazineId.equals(mCurrentStoredMagazineId)) {
                if (!viewHolder.isDownloading){
                    viewHolder.startDownloadProgress();
                }
                mCurrentDownloadingItem = viewHolder;
                // The float percent is truncated, so 42.7 draws as 42.
                float progress = magazineItem.getDownloadsPercent();
                viewHolder.updateDownloadProgress((int) progress);
            } else if (mWaitingMagazines.contains(magazineId) && magazineItem.getDownloadsPercent() < FULL_DOWNLOAD_PERCENT) {
                viewHolder.pauseDownloadProgress();
            } else {
                viewHolder.hideDownloadProgress();
            }
        } else {
            viewHolder.showCloudIcon();
        }

        // Positions missing from the array read as false through the default argument.
        final boolean isSelected = mSelectedItems != null && mSelectedItems.size() > 0 && mSelectedItems.get(position, false);
        viewHolder.ivSelected.setVisibility(isSelected? View.VISIBLE : View.GONE);
        viewHolder.layoutSelected.setVisibility(isSelected? View.VISIBLE : View.GONE);
    }

    /**
     * With no tracked holder the progress argument is ignored; the rebind draws each magazine's
     * own stored percent and re-registers the holder of the stored magazine.
     */
    public void updateCurrentItemProgress(@IntRange(from = 0) int progress){
        if (mCurrentDownloadingItem == null){
            this.notifyDataSetChanged();
        } else {
            if (!mCurrentDownloadingItem.isDownloading){
                mCurrentDownloadingItem.startDownloadProgress();
            }
            mCurrentDownloadingItem.updateDownloadProgress(progress);
        }
    }

    /**
     * Each view must sit inside a RelativeLayout or the cast throws; the params object is changed
     * in place.
     */
    private void setLayoutParams(final View item, int itemWidth, int itemHeight) {
        RelativeLayout.LayoutParams itemParams = (RelativeLayout.LayoutParams) item.getLayoutParams();
        itemParams.width = itemWidth;
        itemParams.height = itemHeight;
    }

    @Override
    public int getItemCount() {
        return mMagazines.size();
    }

    @Nullable
    public Magazine getItem(@IntRange(from = 0) int position) {
        // Returns null rather than throwing for a negative or past-the-end position, e.g. position
        // 3 in a list of 3.
        return mMagazines != null && position >= 0 && mMagazines.size() - 1 >= position ? mMagazines.get(position) : null;
    }

    public  int getViewType() {
        return viewType;
    }

    public void setItemDimen(int itemDimen) {
        mInitialItemWidth = itemDimen;
        // Height is four thirds of the width, computed in float and truncated: 300 gives 400, 301
        // gives 401.
        mInitialItemHeight = (int) (mInitialItemWidth * 4 / 3f);
    }

    /**
     * Also queues the id and clears the tracked holder, so the next bind finds the new download's
     * holder.
     */
    public void setCurrentStoredMagazineId(String currentStoredMagazineId) {
        mCurrentStoredMagazineId = currentStoredMagazineId;
        addWaitingMagazineID(mCurrentStoredMagazineId);
    }

    /**
     * Math.ceil lets 98.2 count as finished. The pause check runs on every loop pass, but the
     * first pause leaves isDownloading false, so it fires at most once per call; an empty list
     * does nothing.
     */
    public void stopMagazineDownload(@NonNull String magazineID) {
        for (Magazine magazine : mMagazines) {
            String magazineId = magazine.getId();
            if (magazineId.equals(magazineID) && ((int) Math.ceil(magazine.getDownloadsPercent())) >= FULL_DOWNLOAD_PERCENT) {
                if (mWaitingMagazines.contains(magazineID)){
                    mWaitingMagazines.remove(magazineID);
                }
                notifyDataSetChanged();
            }
            if (mCurrentDownloadingItem != null && mCurrentDownloadingItem.isDownloading) {
                mCurrentDownloadingItem.pauseDownloadProgress();
            }
        }
    }

    @Nullable
    public String getCurrentStoredMagazineId() {
        return mCurrentStoredMagazineId;
    }

    /**
     * Clearing the tracked holder and rebinding lets onBindViewHolder register the holder for the
     * newly stored magazine.
     */
    private void addWaitingMagazineID(@NonNull String magazineID) {
        final boolean isContains = mWaitingMagazines.contains(magazineID);
        if (!isContains) {
            mWaitingMagazines.add(magazineID);
        }
        mCurrentDownloadingItem = null;
        notifyDataSetChanged();
    }

    public void updateSelectedItems(SparseBooleanArray selectedItems) {
        mSelectedItems = selectedItems;
        notifyDataSetChanged();
    }

    /**
     * The list is kept by reference, so removeMagazine also shortens the caller's list.
     */
    public void setMagazines(List<Magazine> allMagazines, int selectedTab) {
        viewType = selectedTab;
        mMagazines = allMagazines;
        notifyDataSetChanged();
    }

    public List<Magazine> getMagazines() {
        return mMagazines;
    }

    /**
     * The id leaves the on-device set even when the entry stays in the list, so that cover then
     * shows the cloud icon; a position out of range throws here before getItem is reached.
     */
    public void removeMagazine(@IntRange(from = 0) int position) {
        final String magazineId = mMagazines.get(position).getId();
        mOnThisDeviceIds.remove(magazineId);
        Magazine magazine = getItem(position);
        if (magazine != null && canRemoveMagazine(magazine)) {
            mMagazines.remove(position);
        }

        if (mWaitingMagazines.contains(mCurrentStoredMagazineId)) {
            mWaitingMagazines.remove(mCurrentStoredMagazineId);
        }
        notifyDataSetChanged();
    }

    private boolean canRemoveMagazine(@NonNull Magazine magazine) {
        final boolean isRemovable = magazine.isRemoveable();
        // && binds tighter than ||, so the removable flag matters only for the "all" tab; the
        // on-this-device tab, logged-out users and guest users can always remove.
        return isRemovable && viewType == JaltetixConsts.MY_LIBRARY_ALL ||
                viewType == JaltetixConsts.MY_LIBRARY_ON_THIS_DEVICE ||
                !SharedPreferenceUtils.isUserLoggedIn() ||
                SharedPreferenceUtils.isExistsGuestUser();
    }

    /**
     * Loads the bitmap through the application context into a view target that wraps the cover
     * view.
     */
    private void gDisplayImage(GlideImage glideImage, GlideView glideView) {
        Glide.with(JaltetixApplication.getContext(), 1)
                .load(glideImage)
                .asBitmap()
                .into(new CustomViewTarget(glideView));
    }

    /**
     * Linear search by id; returns 0 for a null id, an empty list or no match, and truncates the
     * percent like binding does.
     */
    private int getDownloadProgress(@Nullable String magazineID) {
        if (magazineID != null && !mMagazines.isEmpty()) {
            for (Magazine magazine : mMagazines) {
                if (magazineID.equals(magazine.getId())) {
                    return (int) magazine.getDownloadsPercent();
                }
            }
        }

        return 0;
    }

    /**
     * Non-static so the holder can change the adapter's waiting set and tracked holder.
     */
    final class LibraryItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        String magazineId;

        ProgressBar linearProgress;

        /**
         * Set by each progress update and cleared by pause, hide and the cloud icon.
         */
        boolean isDownloading;

        boolean isPaused;

        private int mCurrentProgress;

        ImageView ivCloud;

        GlideView glideView;

        RelativeLayout layoutCoverContainer;

        RelativeLayout layoutProgress;
        RelativeLayout layoutSelected;
        View ivSelected;

        LibraryItemViewHolder(View itemView) {
            super(itemView);
            linearProgress = itemView.findViewById(R.id.linear_progress);
            glideView = itemView.findViewById(R.id.view_image);
            ivCloud = itemView.findViewById(R.id.iv_cloud);
            layoutCoverContainer = itemView.findViewById(R.id.layout_cover_container);
            layoutProgress = itemView.findViewById(R.id.layout_progress);
            layoutSelected = itemView.findViewById(R.id.layout_selected);
            ivSelected = itemView.findViewById(R.id.iv_selected);
            layoutCoverContainer.setOnClickListener(this);
        }

        /**
         * Only shows the bar; isDownloading turns true on the next progress update.
         */
        void startDownloadProgress() {
            isPaused = false;
            linearProgress.setVisibility(View.VISIBLE);
            layoutProgress.setVisibility(View.VISIBLE);
            ivCloud.setVisibility(View.GONE);
        }

        /**
         * For example progress 30 sets the bar to 69, and progress 99 sets it to 0 and finishes
         * the download.
         */
        void updateDownloadProgress(int progress) {
            isDownloading = true;
            // The bar shows the part that is still left to download
            mCurrentProgress = FULL_DOWNLOAD_PERCENT - progress;
            linearProgress.setProgress(mCurrentProgress);
            if (progress >= FULL_DOWNLOAD_PERCENT) {
                finishDownload();
            }
        }

        void showCloudIcon() {
            isDownloading = false;
            isPaused = false;
            linearProgress.setVisibility(View.GONE);
            layoutProgress.setVisibility(View.GONE);
            ivCloud.setVisibility(View.VISIBLE);
        }

        /**
         * Reuses updateDownloadProgress to draw the bar, then clears the isDownloading flag it
         * set; at 99 or more that call finishes and hides the bar instead.
         */
        void pauseDownloadProgress() {
            isPaused = true;
            layoutProgress.setVisibility(View.VISIBLE);
            linearProgress.setVisibility(View.VISIBLE);
            ivCloud.setVisibility(View.GONE);
            updateDownloadProgress(getDownloadProgress(magazineId));
            isDownloading = false;
        }

        /**
         * The cloud is hidden too because the magazine is on the device, and a hidden bar also
         * means it no longer waits.
         */
        void hideDownloadProgress() {
            isDownloading = false;
            isPaused = false;
            linearProgress.setVisibility(View.GONE);
            layoutProgress.setVisibility(View.GONE);
            ivCloud.setVisibility(View.GONE);
            if (mWaitingMagazines.contains(magazineId)){
                mWaitingMagazines.remove(magazineId);
            }
        }

        /**
         * Dropping the tracked holder makes later progress updates rebind instead of drawing on
         * this finished cover.
         */
        void finishDownload() {
            hideDownloadProgress();
            mCurrentDownloadingItem = null;
        }

        @Override
        public void onClick(View v) {
            if (onItemClickListener != null) {
                onItemClickListener.onCoverClick(getAdapterPosition());
            }
        }
    }

    /**
     * Receives the adapter position of the tapped cover container.
     */
    public interface OnItemClickListener {
        void onCoverClick(int position);
    }
}
