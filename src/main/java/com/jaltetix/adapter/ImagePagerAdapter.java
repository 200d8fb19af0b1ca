/*
 * Supplies PageFragment pages to a ViewPager and tracks which of them is primary. getItem builds
 * each page with the page count, its position, the magazine data, the shared indicator listeners
 * and, when set, the preview page mapping. These values are read only at creation time, so they
 * must be set before pages are built. setPrimaryItem records live fragments by position, tells one
 * other live fragment to drop its active data and tells the new primary fragment which page is
 * selected. destroyItem removes fragments from that record.
 */
package com.jaltetix.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.jaltetix.JaltetixApplication;
import com.jaltetix.data.magazinedata.magazinemobilefull.MagazineMobileFull;
import com.jaltetix.fragment.reader.PageFragment;
import com.jaltetix.interfaces.TabPageVisibilityListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ImagePagerAdapter extends FragmentStatePagerAdapter {

	private List<TabPageVisibilityListener> mPageIndicatorListeners = new ArrayList<>();
	private HashMap<Integer, PageFragment> mLiveFragments = new HashMap<>();

	private PageFragment mCurrentFragment;
	private MagazineMobileFull mMagazineMobileFull;
	private int mSize;

	private List<Integer> mPreviewPagePositions;

	public ImagePagerAdapter(FragmentManager fm, int size, String layoutType) {
		super(fm);
		mSize = size;
	}

	@Override
	public int getCount() {
		return mSize;
	}

	@Override
	public Fragment getItem(int position) {
		PageFragment fragment = new PageFragment();

		if (mPreviewPagePositions != null) {
			// With preview positions set, the pager position indexes this list, so it needs at
			// least getCount entries.
			int previewPosition = mPreviewPagePositions.get(position);
			fragment.setPreviewPagePosition(previewPosition, this.mPreviewPagePositions);
		}

		fragment.setPagesCount(mSize);
		fragment.setPosition(position);
		fragment.setMagazineMobileFull(mMagazineMobileFull);
		fragment.addTabPageIndicatorListener(mPageIndicatorListeners);
		return fragment;
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		// The body runs only when the primary fragment changes, because the pager calls this again
		// for the same page.
		if (mCurrentFragment != object) {
			mCurrentFragment = ((PageFragment) object);

			mLiveFragments.put(position, mCurrentFragment);

			PageFragment fragment = getPreviousFragment(position);

			if (fragment != null) {
				fragment.removeActiveDatas();
			}

			if (JaltetixApplication.isOrientationPortrait()) {
				mCurrentFragment.setPageSelected(position);
			} else {
				// Landscape passes twice the pager position, so item 3 selects 6.
				int newPosition = position * 2;
				mCurrentFragment.setPageSelected(newPosition);
			}
		}

		super.setPrimaryItem(container, position, object);
	}

	public PageFragment getCurrentFragment() {
		return mCurrentFragment;
	}

	private PageFragment getPreviousFragment(int currentPosition) {
		PageFragment fragment = null;
		// Returns the first key in HashMap iteration order that differs from the current one. With
		// several other live fragments, which one is picked does not follow position order.
		for (Integer position : mLiveFragments.keySet()) {
			if (position != currentPosition) {
				fragment = mLiveFragments.get(position);
				break;
			}
		}
		return fragment;
	}

	public void setPreviewPagePositions(List<Integer> positions) {
		if (positions != null) {
			if (mPreviewPagePositions == null) {
				mPreviewPagePositions = new ArrayList<>();
			}
			// A non-null list is appended to the existing entries rather than replacing them,
			// while null clears the mapping.
			mPreviewPagePositions.addAll(positions);
		} else {
			mPreviewPagePositions = null;
		}
	}

	public void setMagazineMobileFull(MagazineMobileFull magazineMobileFull) {
		mMagazineMobileFull = magazineMobileFull;
	}

	public void setSize(int count) {
		mSize = count;
		notifyDataSetChanged();
	}

	public void addTabPageIndicatorListener(TabPageVisibilityListener pageIndicatorListener) {
		if (pageIndicatorListener != null) {
			mPageIndicatorListeners.add(pageIndicatorListener);
		}
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Dropping the entry keeps getPreviousFragment from returning a fragment the pager has
		// destroyed.
		mLiveFragments.remove(position);
		super.destroyItem(container, position, object);
	}
}
