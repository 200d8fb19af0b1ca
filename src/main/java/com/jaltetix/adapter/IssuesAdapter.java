/*
 * Maps adapter positions to list indices by subtracting one when a banner row exists, and the view
 * type, binding and click reports all go through that shift. The owner hands over its list once
 * and later appends to it, and the banner image arrives afterwards through setBannerLoaded.
 * isContentItem lets callers tell grid cells apart from the banner and header rows.
 */
package com.jaltetix.adapter;

import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaltetix.JaltetixApplication;
import com.jaltetix.R;
import com.jaltetix.data.magazinedata.Magazine;
import com.jaltetix.glide.models.GlideImage;
import com.jaltetix.glide.utils.Glide;

import java.util.List;

/**
 * The issues of one magazine set: an optional banner row first, then the header row (list index 0,
 * the selected issue, full width), then the other issues as grid cells. Clicks report list
 * indices, so the banner row is left out of the count.
 */
public class IssuesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);

        void onHeaderClick();
    }

    public interface OnBannerClickListener {
        void onBannerClick();
    }

    /**
     * TYPE_BANNER is returned only at position 0, and only when a banner listener exists.
     */
    private static final int TYPE_BANNER = 0;
    private static final int TYPE_HEADER = 1;
    private static final int TYPE_CONTENT = 2;

    private final OnItemClickListener mOnItemClickListener;
    @Nullable
    private final OnBannerClickListener mOnBannerClickListener;
    private List<Magazine> mMagazines;
    /**
     * Null until setBannerLoaded, so the banner row is bound without an image until then.
     */
    private String mBannerUrl;

    /**
     * The banner row exists only when a banner listener is given.
     */
    public IssuesAdapter(OnItemClickListener onItemClickListener, @Nullable OnBannerClickListener onBannerClickListener) {
        mOnItemClickListener = onItemClickListener;
        mOnBannerClickListener = onBannerClickListener;
    }

    /**
     * Keeps the list itself: the owner appends pages to it and notifies.
     */
    public void setData(List<Magazine> magazines) {
        mMagazines = magazines;
        notifyDataSetChanged();
    }

    /**
     * Notifies only when the banner row exists; with no banner listener the URL is stored but
     * never shown, because no position maps to the banner type.
     */
    public void setBannerLoaded(String bannerUrl) {
        mBannerUrl = bannerUrl;
        if (hasBanner()) {
            notifyItemChanged(0);
        }
    }

    public boolean isContentItem(int adapterPosition) {
        return getItemViewType(adapterPosition) == TYPE_CONTENT;
    }

    private boolean hasBanner() {
        return mOnBannerClickListener != null;
    }

    private int getBannerCount() {
        return hasBanner() ? 1 : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // With a banner, positions 0, 1 and 2 give list indices -1, 0 and 1, that is banner,
        // header and content. Without a banner, position 0 is the header.
        int listIndex = position - getBannerCount();
        if (listIndex < 0) {
            return TYPE_BANNER;
        }
        return listIndex == 0 ? TYPE_HEADER : TYPE_CONTENT;
    }

    @Override
    public int getItemCount() {
        // With a banner listener the count is at least 1 even before data arrives, so the banner
        // row shows on an empty list.
        return (mMagazines == null ? 0 : mMagazines.size()) + getBannerCount();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case TYPE_BANNER:
                return new BannerViewHolder(inflater.inflate(R.layout.row_issues_banner, parent, false));
            case TYPE_HEADER:
                return new HeaderViewHolder(inflater.inflate(R.layout.row_issues_header, parent, false));
            default:
                return new IssueViewHolder(inflater.inflate(R.layout.row_issue, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof BannerViewHolder) {
            ImageView banner = ((BannerViewHolder) holder).ivBanner;
            // Without a URL no image request is made, so the row keeps what it shows until
            // setBannerLoaded notifies position 0.
            if (mBannerUrl != null) {
                displayImage(mBannerUrl, banner);
            }
        } else if (holder instanceof HeaderViewHolder) {
            HeaderViewHolder header = (HeaderViewHolder) holder;
            // The header always binds list index 0 and uses the getFirstPageMr image, while grid
            // cells use getFirstPage.
            Magazine magazine = mMagazines.get(0);
            header.tvTitle.setText(magazine.getTitle());
            header.tvDescription.setText(magazine.getDesc());
            displayImage(magazine.getFirstPageMr(), header.ivCover);
        } else {
            IssueViewHolder issue = (IssueViewHolder) holder;
            // Position minus the banner count is the list index: position 3 with a banner binds
            // magazine 2.
            Magazine magazine = mMagazines.get(position - getBannerCount());
            issue.tvTitle.setText(magazine.getTitle());
            displayImage(magazine.getFirstPage(), issue.ivCover);
        }
    }

    private void displayImage(String url, ImageView imageView) {
        Glide.with(JaltetixApplication.getContext(), 1)
                .load(new GlideImage(url))
                .dontAnimate()
                .into(imageView);
    }

    private final class BannerViewHolder extends RecyclerView.ViewHolder {
        final ImageView ivBanner;

        BannerViewHolder(View itemView) {
            super(itemView);
            ivBanner = (ImageView) itemView.findViewById(R.id.iv_banner);
            itemView.setOnClickListener(v -> {
                if (mOnBannerClickListener != null) {
                    mOnBannerClickListener.onBannerClick();
                }
            });
        }
    }

    private final class HeaderViewHolder extends RecyclerView.ViewHolder {
        final ImageView ivCover;
        final TextView tvTitle;
        final TextView tvDescription;

        HeaderViewHolder(View itemView) {
            super(itemView);
            ivCover = (ImageView) itemView.findViewById(R.id.iv_cover);
            tvTitle = (TextView) itemView.findViewById(R.id.tv_title);
            tvDescription = (TextView) itemView.findViewById(R.id.tv_description);
            // The header reports no position because it is always list index 0.
            itemView.setOnClickListener(v -> mOnItemClickListener.onHeaderClick());
        }
    }

    private final class IssueViewHolder extends RecyclerView.ViewHolder {
        final ImageView ivCover;
        final TextView tvTitle;

        IssueViewHolder(View itemView) {
            super(itemView);
            ivCover = (ImageView) itemView.findViewById(R.id.iv_cover);
            tvTitle = (TextView) itemView.findViewById(R.id.tv_title);
            itemView.setOnClickListener(v -> {
                // The position is read at click time so items changed after binding don't skew it;
                // NO_POSITION, during a pending layout change or a removal, is ignored.
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    // Subtracting the banner row gives the list index, and header clicks never
                    // come here, so onItemClick gets list indices from 1 up.
                    mOnItemClickListener.onItemClick(position - getBannerCount());
                }
            });
        }
    }
}
