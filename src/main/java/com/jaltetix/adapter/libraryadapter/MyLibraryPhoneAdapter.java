/*
 * Binds a phone library list in which each swipeable row shows a magazine cover, its title and one
 * download state. The states are a cloud icon for magazines not on the device, a live bar for the
 * magazine being stored, a paused bar for waiting magazines and nothing otherwise. The stored id,
 * the waiting-id set and the single holder showing live progress are shared between binding and
 * the public download calls. Progress updates go straight to that holder when it is known;
 * otherwise the whole list is rebound so binding can find it again. setCoverWidth should be called
 * before rows bind, since cover height is derived from it.
 */
package com.jaltetix.adapter.libraryadapter;

import android.content.Context;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaltetix.glide.utils.Glide;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;
import com.jaltetix.JaltetixApplication;
import com.jaltetix.R;
import com.jaltetix.data.magazinedata.Magazine;
import com.jaltetix.glide.models.GlideImage;
import com.jaltetix.glide.utils.Glide.CustomViewTarget;
import com.jaltetix.glide.utils.customview.GlideView;
import com.jaltetix.manager.resourcemanager.MagazineResInfo;
import com.jaltetix.manager.resourcemanager.impl.MagazineResourceManager;
import com.jaltetix.utils.DrawableUtils;
import com.jaltetix.utils.metrics.DeviceMetricsUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class MyLibraryPhoneAdapter extends RecyclerSwipeAdapter<MyLibraryPhoneAdapter.LibraryItemViewHolder> {

    private Context mContext;
    /**
     * Zero until setCoverWidth is called; height is width times 4/3, so 300 gives 400.
     */
    private int coverWidth;
    private List<Magazine> mMagazines;
    private String mCurrentStoredMagazineId;
    /**
     * Ids added by setCurrentStoredMagazineId and dropped when a row hides its progress or
     * stopMagazineDownload sees the magazine finished.
     */
    private Set<String> mWaitingMagazines;
    /**
     * A download counts as finished once its rounded-up percent reaches this, so 98.2 becomes 99
     * and is finished.
     */
    private static final int FULL_DOWNLOAD_PERCENT = 99;
    /**
     * The only holder that updateCurrentItemProgress writes to; null means it must be found again
     * by a full rebind.
     */
    private LibraryItemViewHolder mCurrentDownloadingItem;
    /**
     * Taken once at construction; when null, every row shows the cloud icon and cannot be swiped.
     */
    private Set<String> mOnThisDeviceIds;
    private OnItemClickListener onItemClickListener;

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public MyLibraryPhoneAdapter(Context context, List<Magazine> magazines) {
        mContext = context;
        mMagazines = magazines;
        MagazineResourceManager magazineResourceManager = MagazineResourceManager.getInstance();
        mOnThisDeviceIds = MagazineResInfo.getInstance().getOnThisDeviceIds();
        magazineResourceManager.loadWaitingIds();
        mWaitingMagazines = new HashSet<>();
    }

    @Override
    public LibraryItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.library_item, parent, false);
        LibraryItemViewHolder viewHolder = new LibraryItemViewHolder(view);
        // A placeholder id that differs from the bound magazine's id, so the first bind fills in
        // title, cover size and image.
        viewHolder.magazineId = "NONE";
        viewHolder.ivCloud.setImageDrawable(DrawableUtils.getDrawable(mContext, R.drawable.library_cloud_circle));
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(LibraryItemViewHolder viewHolder, int position) {
        final Magazine magazineItem = mMagazines.get(position);
        final String magazineId = magazineItem.getId();
        boolean isOnThisDevice = false;
        if (mOnThisDeviceIds != null) {
            isOnThisDevice = mOnThisDeviceIds.contains(magazineId);
        }
        // Only magazines on the device can be swiped open to reveal the delete area.
        viewHolder.swipeLayout.setSwipeEnabled(isOnThisDevice);
        // Skipping this block when the holder already shows the magazine avoids reloading the
        // cover on every progress rebind.
        if (!viewHolder.magazineId.equals(magazineId)) {
            final int coverHeight = (int) (coverWidth * 4 / 3.0f);
            viewHolder.tvTitle.setText(magazineItem.getTitle());
            viewHolder.layoutCoverContainer.setLayoutParams(new LinearLayout.LayoutParams(coverWidth, coverHeight));
            gDisplayImage(new GlideImage(magazineItem.getFirstPage(), true), viewHolder.viewImage);
            viewHolder.magazineId = magazineId;
        }

        // A row recycled for another magazine no longer shows the stored magazine's progress.
        if (viewHolder == mCurrentDownloadingItem && !magazineId.equals(mCurrentStoredMagazineId)) {
            mCurrentDownloadingItem = null;
        }
        if (isOnThisDevice) {
            if (magazineId.equals(mCurrentStoredMagazineId)) {
                if (!viewHolder.isDownloading) {
                    viewHolder.startDownloadProgress();
                }
                mCurrentDownloadingItem = viewHolder;
                float progress = magazineItem.getDownloadsPercent();
                viewHolder.updateDownloadProgress(progress);
            } else if (mWaitingMagazines.contains(magazineId) && magazineItem.getDownloadsPercent() < FULL_DOWNLOAD_PERCENT) {
                viewHolder.pauseDownloadProgress();
            } else {
                viewHolder.hideDownloadProgress();
            }
        } else {
            viewHolder.showCloudIcon();
        }
        // Lets the swipe library's item manager keep this row's open or closed state by position.
        mItemManger.bindView(viewHolder.itemView, position);
    }

    /**
     * Update progress on current magazine download item
     *
     * @param progress current magazine progress
     */
    public void updateCurrentItemProgress(@IntRange(from = 0) int progress) {
        // With no holder known, a full rebind lets onBindViewHolder find and record the stored
        // magazine's row if it is visible.
        if (mCurrentDownloadingItem == null) {
            notifyDataSetChanged();
        }else {
            if (!mCurrentDownloadingItem.isDownloading) {
                mCurrentDownloadingItem.startDownloadProgress();
            }
            // Reaching the finished threshold clears mCurrentDownloadingItem inside
            // finishDownload, so the next update falls back to a full rebind.
            mCurrentDownloadingItem.updateDownloadProgress(progress);
        }
    }

    @Override
    public int getItemCount() {
        return mMagazines.size();
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.swipe;
    }

    @Nullable
    public Magazine getItem(@IntRange(from = 0) int position) {
        // Past the end gives null, for example size 3 and position 3 gives 2 < 3; negative
        // positions are excluded only by the annotation.
        return mMagazines.size() - 1 < position ? null : mMagazines.get(position);
    }

    public void setCoverWidth(int coverWidth) {
        this.coverWidth = coverWidth;
    }

    /**
     * Also marks the id as waiting, drops the old holder and rebinds everything so the new stored
     * magazine's row picks up live progress.
     */
    public void setCurrentStoredMagazineId(String currentStoredMagazineId) {
        mCurrentStoredMagazineId = currentStoredMagazineId;
        addWaitingMagazineID(currentStoredMagazineId);
    }

    /**
     * Set item to idle state
     *
     * @param magazineID magazineID for stoping download progress
     */
    public void stopMagazineDownload(@NonNull String magazineID) {
        // Each magazine matching the id whose rounded-up percent has reached the threshold leaves
        // the waiting set and triggers a full rebind. On every loop pass, a holder that is still
        // downloading is switched to the paused bar.
        for (Magazine magazine : mMagazines) {
            String magazineId = magazine.getId();
            if (magazineId.equals(magazineID)) {
                int progress = (int) Math.ceil(magazine.getDownloadsPercent());
                if (progress >= FULL_DOWNLOAD_PERCENT) {
                    if (mWaitingMagazines.contains(magazineID)) {
                        mWaitingMagazines.remove(magazineID);
                    }
                    notifyDataSetChanged();
                }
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
     * The current holder is cleared because the stored id has changed; the rebind that follows
     * records the row of the new stored magazine.
     */
    private void addWaitingMagazineID(@NonNull String magazineID) {
        boolean isContains = mWaitingMagazines.contains(magazineID);
        if (!isContains) {
            mWaitingMagazines.add(magazineID);
        }
        mCurrentDownloadingItem = null;
        notifyDataSetChanged();
    }

    private void gDisplayImage(GlideImage glideImage, GlideView glideView) {
        Glide.with(JaltetixApplication.getContext(), 1)
                .load(glideImage)
                .asBitmap()
                .into(new CustomViewTarget(glideView));
    }

    /**
     * isDownloading and isPaused mirror what the row is showing, and the adapter reads them to
     * decide whether a row must be restarted or paused.
     */
    final class LibraryItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnTouchListener {

        String magazineId;
        SwipeLayout swipeLayout;
        LinearLayout layoutFront;
        GlideView viewImage;
        View bottomWrapper;
        TextView tvTitle;
        ProgressBar linearProgress;
        ImageView ivCloud;
        View layoutBackground;
        private boolean isPaused;
        RelativeLayout layoutCoverContainer;
        private boolean isDownloading;
        View layoutProgress;

        LibraryItemViewHolder(View itemView) {
            super(itemView);
            swipeLayout = itemView.findViewById(R.id.swipe);
            layoutFront = itemView.findViewById(R.id.layout_front);
            viewImage = itemView.findViewById(R.id.view_image);
            bottomWrapper = itemView.findViewById(R.id.bottom_wrapper);
            tvTitle = itemView.findViewById(R.id.tv_title);
            linearProgress = itemView.findViewById(R.id.linear_progress);
            ivCloud = itemView.findViewById(R.id.iv_cloud);
            layoutBackground = itemView.findViewById(R.id.layout_background);
            layoutCoverContainer = itemView.findViewById(R.id.layout_cover_container);
            layoutProgress = itemView.findViewById(R.id.layout_progress);

            // The cover reacts through its touch listener on ACTION_UP; the front layout and
            // delete area go through onClick.
            viewImage.setOnTouchListener(this);
            layoutFront.setOnClickListener(this);
            // The delete area is one third of the display wide, so a 1080-pixel display gives 360.
            bottomWrapper.setLayoutParams(new FrameLayout.LayoutParams(DeviceMetricsUtils.getDisplayWidth() / 3, FrameLayout.LayoutParams.WRAP_CONTENT));
            bottomWrapper.setOnClickListener(this);
        }

        void startDownloadProgress() {
            isPaused = false;
            linearProgress.setVisibility(View.VISIBLE);
            layoutProgress.setVisibility(View.VISIBLE);
            ivCloud.setVisibility(View.GONE);
        }

        /**
         * The bar shows the truncated value, so 45.7 shows 45, while 98.1 rounds up to 99 and
         * finishes instead.
         */
        void updateDownloadProgress(float progress) {
            isDownloading = true;
            int value = (int) progress;
            if ((int) Math.ceil(progress) >= FULL_DOWNLOAD_PERCENT) {
                finishDownload();
            } else {
                linearProgress.setProgress(value);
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
         * The isPaused guard makes repeated binds a no-op. Clearing isDownloading makes the next
         * live update call startDownloadProgress again.
         */
        void pauseDownloadProgress() {
            if (!isPaused) {
                isPaused = true;
                isDownloading = false;
                layoutProgress.setVisibility(View.VISIBLE);
                linearProgress.setVisibility(View.VISIBLE);
                ivCloud.setVisibility(View.GONE);
            }
        }

        /**
         * Also removes the magazine from the waiting set, so later binds do not show it as paused.
         */
        void hideDownloadProgress() {
            isDownloading = false;
            isPaused = false;
            linearProgress.setVisibility(View.GONE);
            layoutProgress.setVisibility(View.GONE);
            ivCloud.setVisibility(View.GONE);
            if(mWaitingMagazines.contains(magazineId)){
                mWaitingMagazines.remove(magazineId);
            }
        }

        void finishDownload() {
            hideDownloadProgress();
            mCurrentDownloadingItem = null;
        }

        @Override
        public void onClick(View v) {
            // The front layout falls to the default case and counts as a cover click; the delete
            // area closes the swipe before reporting deletion.
            if(onItemClickListener != null){
                switch (v.getId()) {
                    case R.id.view_image:
                         onItemClickListener.onCoverClick(getAdapterPosition());
                        break;
                    case R.id.bottom_wrapper:
                        int position = getAdapterPosition();
                        mItemManger.closeItem(position);
                         onItemClickListener.onDeleteClick(position);
                        break;
                    default:
                        onItemClickListener.onCoverClick(getAdapterPosition());
                        break;
                }
            }
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP && onItemClickListener != null) {
                switch (v.getId()) {
                    case R.id.view_image:
                        onItemClickListener.onCoverClick(getAdapterPosition());
                        break;
                }
            }
            // Returning false leaves the touch unconsumed, so other handling of the event still
            // runs.
            return false;
        }
    }

    public interface OnItemClickListener {
         void onDeleteClick(int position);
         void onCoverClick(int position);
    }
}
