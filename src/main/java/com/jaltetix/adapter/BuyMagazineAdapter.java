/*
 * Shows subscription items as rows with a name, a price and a checkbox, and keeps one selected
 * position. Checking a row's box, directly or by tapping the row, stores that row's position and
 * posts a full refresh, so the other rows' boxes are redrawn unchecked. The first row bound also
 * registers a one-shot layout listener that reports its price view's x offset to the optional
 * listener. getSelectedItem and getSelectedItemPosition expose the current choice to the caller.
 */
package com.jaltetix.adapter;

import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.jaltetix.R;
import com.jaltetix.data.inapppurchase.SubscriptionItem;
import com.jaltetix.utils.DrawableUtils;

import java.util.List;

public class BuyMagazineAdapter extends RecyclerView.Adapter<BuyMagazineAdapter.ViewHolder> {

	/**
	 * Starts at 0, so the first item counts as selected before any tap, and getSelectedItem
	 * indexes the list with it.
	 */
	private int mSelectedPosition;

	public static class ViewHolder extends RecyclerView.ViewHolder {

		@BindView(R.id.tv_duration)
		TextView durationName;

		@BindView(R.id.tv_price)
		TextView price;

		@BindView(R.id.checkbox_subscription)
		AppCompatCheckBox checkbox;

		public ViewHolder(View itemView) {
			super(itemView);
			ButterKnife.bind(this, itemView);
		}
	}

	@Nullable
	IOnRowLayoutListener mOnRowLayoutListener;

	public BuyMagazineAdapter(List<SubscriptionItem> subscriptionItems, @Nullable IOnRowLayoutListener listener) {
		mOnRowLayoutListener = listener;
		mSubscriptionItems = subscriptionItems;
	}

	public interface IOnRowLayoutListener {
		void postPriceTextViewOffsetX(float x);
	}

	private List<SubscriptionItem> mSubscriptionItems;
	/**
	 * Set by the first bind, so the price-offset listener is registered for one row over the
	 * adapter's lifetime.
	 */
	private boolean mHasPostedPriceTextViewPosition;

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_subscription_type, parent, false);
		return new ViewHolder(view);
	}

	private SubscriptionItem getItem(int position) {
		return mSubscriptionItems.get(position);
	}

	public @Nullable SubscriptionItem getSelectedItem() {
		return mSubscriptionItems.isEmpty() ? null : mSubscriptionItems.get(mSelectedPosition);
	}

	public int getSelectedItemPosition() {
		return mSelectedPosition;
	}

	@Override
	public void onBindViewHolder(final ViewHolder holder, int pos) {
		// Uses the holder's current adapter position rather than pos, and the listeners below
		// capture this value.
		final int position = holder.getAdapterPosition();
		SubscriptionItem currentItem = getItem(position);

		holder.durationName.setText(currentItem.getName());
		holder.price.setText(currentItem.getPriceWithSymbol());
		holder.checkbox.setButtonDrawable(DrawableUtils.getDrawable(holder.itemView.getContext(), R.drawable.selector_checkbox));
		holder.checkbox.setChecked(position == mSelectedPosition);

		// Only a change to checked updates the selection, so unchecking a box does nothing here.
		holder.checkbox.setOnCheckedChangeListener((buttonView, isChecked) -> {
			if (isChecked) {
				mSelectedPosition = position;
				// The refresh is posted to a Handler rather than called directly, so it runs after
				// this checkbox callback has returned.
				new Handler().post(() -> notifyDataSetChanged());
			}
		});

		// Tapping anywhere on the row checks its box, which goes through the listener above.
		holder.itemView.setOnClickListener(v -> holder.checkbox.setChecked(true));

		if (!mHasPostedPriceTextViewPosition) {
			mHasPostedPriceTextViewPosition = true;
			holder.price.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@SuppressWarnings("deprecation")
				@Override
				public void onGlobalLayout() {
					// Removing itself first means the offset is reported once, after the first
					// layout pass has given the price view its x position.
					holder.price.getViewTreeObserver().removeOnGlobalLayoutListener(this);

					if (mOnRowLayoutListener != null) {
						mOnRowLayoutListener.postPriceTextViewOffsetX(holder.price.getX());
					}
				}
			});
		}
	}

	@Override
	public int getItemCount() {
		return mSubscriptionItems != null ? mSubscriptionItems.size() : 0;
	}
}
