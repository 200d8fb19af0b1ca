/*
 * Lists magazine issues as cover images loaded through a Glide request manager. A click on a cover
 * is reported to the optional listener with the holder's current adapter position. One position is
 * marked as selected by showing its overlay view. When the remove flag is on, the adapter reports
 * one item fewer than the list holds. setMagazines refreshes the list, while setData only swaps it
 * and leaves the refresh to the caller.
 */
package com.jaltetix.adapter;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.jaltetix.glide.utils.Glide;
import com.bumptech.glide.RequestManager;
import com.jaltetix.R;
import com.jaltetix.customview.AspectRatioImageview;
import com.jaltetix.data.magazinedata.Magazine;

import java.util.List;

public class MagazineIssueAdapter extends RecyclerView.Adapter<MagazineIssueAdapter.MagazineViewHolder> {

	private RequestManager mGlide;

	private List<Magazine> mMagazines;

	public static class MagazineViewHolder extends RecyclerView.ViewHolder {

		@BindView(R.id.iv_cover)
		AspectRatioImageview cover;

		@BindView(R.id.view_transparent_cover)
		View transparent;

		public MagazineViewHolder(View itemView) {
			super(itemView);
			ButterKnife.bind(this, itemView);

			// Hands the overlay view to the cover view once, when the holder is created.
			cover.setTintView(transparent);
		}
	}

	public interface OnIssueClickListener {
		void onIssueClicked(int position);
	}

	private @Nullable OnIssueClickListener mItemClickListener;
	private boolean mShouldRemoveOneElement;
	/**
	 * Starts at 0, so the first cover shows its overlay until setSelectedMagazine is called.
	 */
	private int mSelectedItemPosition;

	public MagazineIssueAdapter(Context context, @Nullable OnIssueClickListener listener, boolean shouldRemoveOneMagazine) {
		mShouldRemoveOneElement = shouldRemoveOneMagazine;
		mGlide = Glide.with(context, 1);
		mItemClickListener = listener;
	}

	@Override
	public MagazineViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_magazine_issue, parent, false);
		return new MagazineViewHolder(view);
	}

	@Override
	public void onBindViewHolder(final MagazineViewHolder holder, int position) {
		final Magazine magazineItem = mMagazines.get(position);
		// dontAnimate skips Glide's transition, so a recycled cover changes image without
		// animating.
		mGlide.load(magazineItem.getFirstPage()).dontAnimate().into(holder.cover);

		holder.cover.setOnClickListener(v -> {
			if (mItemClickListener != null) {
				mItemClickListener.onIssueClicked(holder.getAdapterPosition());
			}
		});

		holder.transparent.setVisibility(position == mSelectedItemPosition ? View.VISIBLE : View.GONE);
	}

	public void setSelectedMagazine(int position) {
		// Ignored until a list has been set, so a selection made earlier is not kept.
		if (mMagazines != null) {
			mSelectedItemPosition = position;
			notifyDataSetChanged();
		}
	}

	public void setData(List<Magazine> magazines) {
		mMagazines = magazines;
	}

	public void setMagazines(List<Magazine> magazines) {
		mMagazines = magazines;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		// With the flag on, a list of 5 magazines reports 4, so index 4 is never bound.
		return mMagazines != null ? mMagazines.size() - (mShouldRemoveOneElement ? 1 : 0) : 0;
	}

	public void setShouldRemoveOneElement(boolean shouldRemoveOneElement) {
		// This triggers no refresh, so the new count takes effect on the next notify or layout.
		mShouldRemoveOneElement = shouldRemoveOneElement;
	}
}
