/*
 * Shows a magazine's pages as a grid of thumbnails in a RecyclerView. The first and last items are
 * single pages, and unless the layout is single_spread every other item is a two-page spread.
 * Callers set the layout type and magazine size before the column count, since sizing reads both,
 * and also set the magazine id and the selection. The adapter then picks a holder type per
 * position, sizes its views from the computed thumbnail size, labels each page and loads its
 * thumbnail by page index. Clicks come back through OnItemClickListener with the adapter position
 * and the clicked view, whose tag holds the page index.
 */
package com.jaltetix.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.jaltetix.glide.utils.Glide;
import com.jaltetix.JaltetixApplication;
import com.jaltetix.R;
import com.jaltetix.data.magazinedata.MagazineSize;
import com.jaltetix.glide.models.GlideImage;
import com.jaltetix.utils.MagazineUtils;
import com.jaltetix.utils.UrlParserUtils;
import com.jaltetix.utils.metrics.DeviceMetricsUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class NumberedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * Handed to each holder when it is created, so a listener set after holders exist does not
	 * reach them.
	 */
	private OnItemClickListener mItemClickListener;
	/**
	 * Item count, not page count: with spreads, each middle item p covers pages 2p-1 and 2p.
	 */
	private int mCount;
	/**
	 * Adapter position of the selected item, compared with the position in both bind methods.
	 */
	private int mSelectedIndex;
	/**
	 * Page whose parity picks the left or the right overlay for a selected spread in portrait.
	 */
	private int mSelectedPosition;

	/**
	 * When true, a portrait selection always shows the left overlay.
	 */
	private boolean mIsFromLandscape;

	/**
	 * Set by setItemSize; initScaleBmpSize doubles it for double_spread, so it then counts pages
	 * rather than items.
	 */
	private int columnCount;

	private int displayWidth;
	private int magazineWidth;
	private int magazineHeight;
	/**
	 * Size of one page thumbnail; zero until the first initScaleBmpSize, which is the only call
	 * that stores it.
	 */
	private int scaleBmpWidth;
	private int scaleBmpHeight;

	private final String mCoverString;
	private final String mBackString;
	private final String mHyphen2xPlaceholder;
	private final int mItemPadding;

	private String magazineId;
	private long lastModified;

	private String layoutType;
	private boolean isMagazineDoubleSpread;
	private boolean isPreview;

	/**
	 * Maps a page slot to the real page index when showing a preview; bind reads it at slots up to
	 * 2*(mCount-1)-1.
	 */
	private List<Integer> previewPagePositions;

	private static final int VIEW_TYPE_SINGLE = 0;
	private static final int VIEW_TYPE_DOUBLE = 1;

	public interface OnItemClickListener {
		void onItemClick(int position, View view);
	}

	public void setItemClickListener(OnItemClickListener itemClickListener) {
		this.mItemClickListener = itemClickListener;
	}

	public NumberedAdapter(Context context, int count) {
		this.mCount = count;

		displayWidth = DeviceMetricsUtils.getDisplayWidth();
		mCoverString = context.getResources().getString(R.string.magazine_cover);
		mBackString = context.getResources().getString(R.string.magazine_back);
		mHyphen2xPlaceholder = context.getResources().getString(R.string.placeholder_hyphenX2);
		mItemPadding = context.getResources().getDimensionPixelSize(R.dimen.redesign_thumbnail_margin);
	}

	/**
	 * Padding is removed per item column before double_spread doubles columnCount, so the pages of
	 * a spread share one item's column. Example: displayWidth 1080, columnCount 3, padding 8 gives
	 * width 1080 - 48 = 1032; double_spread makes 6 columns, width 172 and height (int)(688 / 3f)
	 * = 229, which go with the magazine size to getMagazineOptimalSize. layoutType must be set
	 * first or equals throws.
	 */
	private void initScaleBmpSize() {
		int width = displayWidth - columnCount * 2 * mItemPadding;
		if(layoutType.equals("double_spread")) {
			columnCount *= 2;
		}

		int scaleBmpWidth = width / columnCount;
		int scaleBmpHeight = (int) (scaleBmpWidth * 4 / 3f);
		// Only the first call stores a size; later calls compute the locals but keep the first
		// result.
		if (this.scaleBmpHeight == 0 || this.scaleBmpWidth == 0) {
			MagazineSize magazineSize = MagazineUtils.getMagazineOptimalSize(scaleBmpWidth, scaleBmpHeight, magazineWidth, magazineHeight, true);
			this.scaleBmpWidth = magazineSize.getMagazineWidth();
			this.scaleBmpHeight =  magazineSize.getMagazineHeight();
		}
	}

	/**
	 * Resets columnCount before recomputing, so the doubling in initScaleBmpSize does not compound
	 * across calls.
	 */
	public void setItemSize(int itemNumber) {
		this.columnCount = itemNumber;

		initScaleBmpSize();
	}

	public void setMagazineInfo(String magazineId, long lastModified) {
		this.magazineId = magazineId;
		this.lastModified = lastModified;

	}

	public void setLayoutType(String layoutType) {
		this.layoutType = layoutType;
		// Any type other than single_spread, including double_spread, counts as a double spread.
		isMagazineDoubleSpread = !layoutType.equals("single_spread");
	}

	public void setMagazineSize(int magazineWidth, int magazineHeight) {
		this.magazineWidth = magazineWidth;
		this.magazineHeight = magazineHeight;
	}

	/**
	 * Appends to any earlier list instead of replacing it; a null argument leaves preview mode as
	 * it was.
	 */
	public void setPreviewPagePositions(List<Integer> previewPagePositions) {
		if (previewPagePositions != null) {
			if (this.previewPagePositions == null) {
				this.previewPagePositions = new ArrayList<>();
			}
			this.previewPagePositions.addAll(previewPagePositions);
			isPreview = true;
		}
	}

	public void setSelectedPos(int selectedIndex, int selectedPosition,
							   boolean isFromLandscape) {
		mSelectedIndex = selectedIndex;
		mSelectedPosition = selectedPosition;
		mIsFromLandscape = isFromLandscape;
	}

	/**
	 * Example with mCount 5 and spreads: positions 0 and 4 are single and 1 to 3 are double; with
	 * single_spread all are single.
	 */
	@Override
	public int getItemViewType(int position) {
		int viewType;
		if (position == 0
				|| position == (mCount - 1)
				|| layoutType.equals("single_spread")) {
			viewType = VIEW_TYPE_SINGLE;
		} else {
			viewType = VIEW_TYPE_DOUBLE;
		}
		return viewType;
	}

	@Override
	public int getItemCount() {
		return mCount;
	}

	/**
	 * getItemViewType returns only these two values, so for this adapter's own types holder is
	 * always set.
	 */
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v;
		RecyclerView.ViewHolder holder = null;
		switch (viewType) {
			case VIEW_TYPE_SINGLE: {
				v = LayoutInflater.from(parent.getContext()).inflate(R.layout.single_page_layout, parent, false);
				holder = new ViewHolderSingle(v, mItemClickListener);
				break;
			}
			case VIEW_TYPE_DOUBLE: {
				v = LayoutInflater.from(parent.getContext()).inflate(R.layout.double_page_layout, parent, false);
				holder = new ViewHolderDouble(v, mItemClickListener);
				break;
			}
		}
		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
		// Re-derives the type from the position, which matches the holder made for that type in
		// onCreateViewHolder, so the casts in the bind methods hold.
		switch (getItemViewType(position)) {
			case VIEW_TYPE_SINGLE: {
				bindSingle(viewHolder, position);
				break;
			}
			case VIEW_TYPE_DOUBLE: {
				bindDouble(viewHolder, position);
				break;
			}
		}
	}
	/**
	 * singleIndex ends up as the page index in the tag: position for the cover and middle items,
	 * 2*position-1 for the last item.
	 */
	private void bindSingle(RecyclerView.ViewHolder viewHolder, final int position) {
		int singleIndex = position;
		int previewSingleIndex = 0;
		final ViewHolderSingle viewHolderSingle = (ViewHolderSingle) viewHolder;
		setSingleLayoutParams(viewHolderSingle);
		// Both branches are needed because holders are recycled and may still show another
		// position's overlay.
		if (mSelectedIndex == position) {
			viewHolderSingle.mSelectedLayout.setVisibility(View.VISIBLE);
		} else {
			viewHolderSingle.mSelectedLayout.setVisibility(View.GONE);
		}
		int lastIndex = mCount - 1;
		if (position == 0) {
			viewHolderSingle.mTvPageNumber.setText(mCoverString);
		} else if (position == lastIndex) {
			// With mCount 5, the last position 4 gives page 7, after pages 5 and 6 of item 3.
			singleIndex = position*2 -1;
			// In preview the shown number comes from previewPagePositions, which must hold at
			// least singleIndex+1 entries.
			if (isPreview) {
				previewSingleIndex = previewPagePositions.get(singleIndex);
				int pageValue = previewSingleIndex + 1;
				viewHolderSingle.mTvPageNumber.setText(String.format(Locale.getDefault(), mHyphen2xPlaceholder, pageValue));
			} else {
				viewHolderSingle.mTvPageNumber.setText(mBackString);
			}
		}
        else {
			int pageValue = position + 1;
			viewHolderSingle.mTvPageNumber.setText(String.format(Locale.getDefault(), mHyphen2xPlaceholder, pageValue));
		}
		// Click receivers read this tag as the page index.
		viewHolderSingle.mItemLayout.setTag(singleIndex);
		// True for the cover, for middle single_spread items and for a last item at position 1
		// (2*1-1 = 1); other last items fall to the next branch.
		if (position == singleIndex) {
			String url = UrlParserUtils.thumbnailUrlParser(magazineId, singleIndex, lastModified);
			gDisplayImage(new GlideImage(url, magazineId), viewHolderSingle.mIvSmallPage);
		} else if(position == lastIndex) {
			String url = "";
			if (isPreview) {
				url = UrlParserUtils.thumbnailUrlParser(magazineId, previewSingleIndex, lastModified);
			} else if (isMagazineDoubleSpread) {
				singleIndex = position * 2 - 1;
				url = UrlParserUtils.thumbnailUrlParser(magazineId, singleIndex, lastModified);
			} else {
				// In single_spread the last thumbnail is page position, while the tag keeps
				// 2*position-1.
				url = UrlParserUtils.thumbnailUrlParser(magazineId, position, lastModified);
			}
			gDisplayImage(new GlideImage(url, magazineId), viewHolderSingle.mIvSmallPage);
		}

		// In single_spread the item container fills its parent instead of keeping its inflated
		// size.
		if (!isMagazineDoubleSpread) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			viewHolderSingle.mItemLayout.setLayoutParams(params);
		}
	}

	/**
	 * Position p shows pages 2p-1 and 2p. For example, position 2 gives tags 3 and 4, and outside
	 * preview the labels are formatted from 4 and 5.
	 */
	private void bindDouble(RecyclerView.ViewHolder viewHolder, final int position) {
        int doubleIndex0 = 0;
        int doubleIndex1 = 0;
		int doubleIndex = position * 2;
        if (isPreview) {
	        doubleIndex0 = previewPagePositions.get(doubleIndex - 1);
	        doubleIndex1 = previewPagePositions.get(doubleIndex);
        }
		ViewHolderDouble viewHolderDouble = (ViewHolderDouble) viewHolder;
		setDoubleLayoutParams(viewHolderDouble);
		View leftView = viewHolderDouble.mSelectedLeftLayout;
		View rightView = viewHolderDouble.mSelectedRightLayout;
		View doubleView = viewHolderDouble.mSelectedDoubleLayout;
		// Every overlay is hidden first, since a recycled holder may still show one.
		leftView.setVisibility(View.GONE);
		rightView.setVisibility(View.GONE);
		doubleView.setVisibility(View.GONE);
		if (mSelectedIndex == position) {
			// Landscape marks the whole spread. Portrait marks one page: an odd mSelectedPosition
			// (3, since 4 % 2 == 0) or a landscape origin marks the left page, and an even one
			// marks the right.
			if (!JaltetixApplication.isOrientationPortrait()) {
				doubleView.setVisibility(View.VISIBLE);
			} else if ((mSelectedPosition + 1) % 2 == 0
					|| mIsFromLandscape) {
				leftView.setVisibility(View.VISIBLE);
			} else {
				rightView.setVisibility(View.VISIBLE);
			}
		}
		viewHolderDouble.mItem1Layout.setTag(doubleIndex - 1);
		viewHolderDouble.mItem2Layout.setTag(doubleIndex);
		// Preview pages come from previewPagePositions at slots 2p-1 and 2p, and each label is one
		// higher.
		if (isPreview) {
			viewHolderDouble.mTvPageNumber1.setText(String.format(Locale.getDefault(), mHyphen2xPlaceholder, doubleIndex0 + 1));
			viewHolderDouble.mTvPageNumber2.setText(String.format(Locale.getDefault(), mHyphen2xPlaceholder, doubleIndex1 + 1));

			String url0 = UrlParserUtils.thumbnailUrlParser(magazineId, doubleIndex0, lastModified);
			String url1 = UrlParserUtils.thumbnailUrlParser(magazineId, doubleIndex1, lastModified);
			gDisplayImage(new GlideImage(url0, magazineId), viewHolderDouble.mIvSmallPage1);
			gDisplayImage(new GlideImage(url1, magazineId), viewHolderDouble.mIvSmallPage2);
		} else {
			viewHolderDouble.mTvPageNumber1.setText(String.format(Locale.getDefault(), mHyphen2xPlaceholder, doubleIndex));
			viewHolderDouble.mTvPageNumber2.setText(String.format(Locale.getDefault(), mHyphen2xPlaceholder, doubleIndex + 1));
			String url0 = UrlParserUtils.thumbnailUrlParser(magazineId, doubleIndex - 1, lastModified);
			String url1 = UrlParserUtils.thumbnailUrlParser(magazineId, doubleIndex, lastModified);
			gDisplayImage(new GlideImage(url0, magazineId), viewHolderDouble.mIvSmallPage1);
			gDisplayImage(new GlideImage(url1, magazineId), viewHolderDouble.mIvSmallPage2);
		}

		// The left overlay gets fresh params two thumbnails wide, replacing those sized in
		// setDoubleLayoutParams; new RelativeLayout params carry no layout rules.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				scaleBmpWidth * 2, scaleBmpHeight);
		leftView.setLayoutParams(params);
	}
	/**
	 * Edits the existing params in place, sizing the thumbnail and the selection overlay to one
	 * page; the casts need both views to sit in a RelativeLayout.
	 */
	private void setSingleLayoutParams(ViewHolderSingle viewHolderSingle) {
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)viewHolderSingle.mIvSmallPage.getLayoutParams();
		layoutParams.width = scaleBmpWidth;
		layoutParams.height = scaleBmpHeight;
		RelativeLayout.LayoutParams selectedLayoutParams = (RelativeLayout.LayoutParams)viewHolderSingle.mSelectedLayout.getLayoutParams();
		selectedLayoutParams.width = scaleBmpWidth;
		selectedLayoutParams.height = scaleBmpHeight;
	}
	private void setDoubleLayoutParams(ViewHolderDouble viewHolderDouble) {
		RelativeLayout.LayoutParams layoutCoverParams = (RelativeLayout.LayoutParams) viewHolderDouble.mCoversLayout.getLayoutParams();
		layoutCoverParams.width = scaleBmpWidth*2;
		layoutCoverParams.height = scaleBmpHeight;
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) viewHolderDouble.mSelectedLeftLayout.getLayoutParams();
		RelativeLayout.LayoutParams layoutParamsDouble = (RelativeLayout.LayoutParams) viewHolderDouble.mSelectedDoubleLayout.getLayoutParams();
		// In landscape the double overlay is sized to the spread instead of the left one, matching
		// the overlay bindDouble shows.
		if (!JaltetixApplication.isOrientationPortrait()) {
			layoutParams = layoutParamsDouble;
		}
		layoutParams.width = scaleBmpWidth * 2;
		layoutParams.height = scaleBmpHeight;
		// Only the width of the numbers row is set; its height stays as inflated.
		LinearLayout.LayoutParams layoutItemParams = (LinearLayout.LayoutParams) viewHolderDouble.mNumbersLayout.getLayoutParams();
		layoutItemParams.width = scaleBmpWidth*2;
	}

	/**
	 * Loads every thumbnail through the app's Glide wrapper with the application context rather
	 * than the holder's view.
	 */
	private void gDisplayImage(GlideImage glideImage, ImageView ivCover) {
		Glide.with(JaltetixApplication.getContext(), 1)
				.load(glideImage)
				.skipMemoryCache(false)
				.into(ivCover);
	}

	/**
	 * Holder for the cover, the last item and single_spread items; ButterKnife fills its fields
	 * before the listener is stored.
	 */
	static class ViewHolderSingle extends RecyclerView.ViewHolder implements View.OnClickListener {

		@BindView(R.id.layout_item) RelativeLayout mItemLayout;
		@BindView(R.id.iv_small_page) ImageView mIvSmallPage;
		@BindView(R.id.tv_page_number) TextView mTvPageNumber;
		@BindView(R.id.layout_selected) View mSelectedLayout;
		private final OnItemClickListener mItemClickListener;

		ViewHolderSingle(View itemView, OnItemClickListener itemClickListener) {
			super(itemView);
			ButterKnife.bind(this, itemView);
			this.mItemClickListener = itemClickListener;
		}

		/**
		 * getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the item is being removed;
		 * the page index is in the view's tag.
		 */
		@Override
		@OnClick(R.id.layout_item)
		public void onClick(View v) {
			if (this.mItemClickListener != null) {
				mItemClickListener.onItemClick(getAdapterPosition(), v);
			}
		}

	}

	/**
	 * Holder for two-page spreads; both page containers route to one onClick, and v tells which
	 * page was tapped.
	 */
	static class ViewHolderDouble extends RecyclerView.ViewHolder {
		@BindView(R.id.layout_number) LinearLayout mNumbersLayout;
		@BindView(R.id.layout_covers) LinearLayout mCoversLayout;
		@BindView(R.id.layout_item1) RelativeLayout mItem1Layout;
		@BindView(R.id.layout_item2) RelativeLayout mItem2Layout;
		@BindView(R.id.layout_selected_left) View mSelectedLeftLayout;
		@BindView(R.id.layout_selected_right) View mSelectedRightLayout;
		@BindView(R.id.layout_selected_double) View mSelectedDoubleLayout;
		@BindView(R.id.iv_small_page_1) ImageView mIvSmallPage1;
		@BindView(R.id.iv_small_page_2) ImageView mIvSmallPage2;
		@BindView(R.id.tv_page_number_1) TextView mTvPageNumber1;
		@BindView(R.id.tv_page_number_2) TextView mTvPageNumber2;

		private final OnItemClickListener mItemClickListener;

		ViewHolderDouble(View itemView, OnItemClickListener itemClickListener) {
			super(itemView);
			ButterKnife.bind(this, itemView);
			this.mItemClickListener = itemClickListener;
		}

		@OnClick({R.id.layout_item1, R.id.layout_item2})
		public void onClick(View v) {
			if (this.mItemClickListener != null) {
				mItemClickListener.onItemClick(getAdapterPosition(), v);
			}
		}
	}
}
