/*
 * Shows the share choices for the reader's current pager item and lets the user pick another page
 * from the thumbnail grid. mPagerItem comes from the arguments or the saved state. showPages turns
 * it into the 0-based left and right pages of a ThumbnailShareFragment, kept in a child container
 * under a fixed tag. Choosing a page in the grid maps it back to a pager item, restores the
 * toolbar title and rebuilds that child.
 */
package com.jaltetix.fragment.reader;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jaltetix.JaltetixApplication;
import com.jaltetix.R;
import com.jaltetix.constants.JaltetixConsts;
import com.jaltetix.data.magazinedata.magazinemobilefull.MagazineMobileFull;
import com.jaltetix.fragment.ThumbnailGridViewerFragment;
import com.jaltetix.interfaces.OnToolbarChangeListener;
import com.jaltetix.utils.FragmentUtils;

/**
 * The reader's share screen: the issue and the pages of the current pager item, ready to share
 * (see {@link ThumbnailShareFragment}); "Share from" picks other pages in the thumbnail grid.
 */
public class ShareFragment extends Fragment {

    private static final String KEY_MAGAZINE_MOBILE_FULL = "magazine_mobile_full";
    private static final String KEY_PAGER_ITEM = "pager_item";
    private static final String TAG_THUMBNAILS = "share_thumbnails";

    private MagazineMobileFull mMagazineMobileFull;
    /**
     * Index in the reader's pager: a page in portrait, a spread in landscape. It is saved across
     * recreation because the grid can change it.
     */
    private int mPagerItem;
    private OnToolbarChangeListener mToolbarCallback;

    public static Fragment newFragment(MagazineMobileFull magazineMobileFull, int pagerItem) {
        ShareFragment fragment = new ShareFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_MAGAZINE_MOBILE_FULL, magazineMobileFull);
        bundle.putInt(KEY_PAGER_ITEM, pagerItem);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Without a toolbar listener the title updates are skipped.
        if (context instanceof OnToolbarChangeListener) {
            mToolbarCallback = (OnToolbarChangeListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMagazineMobileFull = getArguments().getParcelable(KEY_MAGAZINE_MOBILE_FULL);
        // The saved value wins over the argument, since a grid choice may have moved away from the
        // item the screen was opened with.
        mPagerItem = savedInstanceState != null ? savedInstanceState.getInt(KEY_PAGER_ITEM) : getArguments().getInt(KEY_PAGER_ITEM);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.share_layout, container, false);
        view.findViewById(R.id.btn_share_from).setOnClickListener(v -> showGrid());
        showShareTitle();
        // After recreation the child fragment manager has already restored the thumbnails, so they
        // are not replaced.
        if (getChildFragmentManager().findFragmentByTag(TAG_THUMBNAILS) == null) {
            showPages();
        }
        return view;
    }

    /**
     * Portrait pager items are pages; landscape ones are spreads (the cover alone on the right,
     * then pages 1-2, 3-4, ...).
     */
    private void showPages() {
        int pageCount = mMagazineMobileFull.getMagazine().getPageCount();
        int left;
        int right;
        if (JaltetixApplication.isOrientationPortrait()) {
            left = mPagerItem;
            right = -1;
        } else {
            // Landscape spread n holds 0-based pages 2n-1 and 2n. Spread 0 gives left -1 (hidden)
            // and right 0, the cover; spread 2 gives pages 3 and 4. With 6 pages, spread 3 gives
            // left 5 and right -1, since 6 < 6 fails.
            left = mPagerItem * 2 - 1;
            right = mPagerItem * 2 < pageCount ? mPagerItem * 2 : -1;
        }
        // commitAllowingStateLoss lets this run from the grid callback even after the state has
        // been saved.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.share_thumbnail_container, ThumbnailShareFragment.newFragment(mMagazineMobileFull, left, right), TAG_THUMBNAILS)
                .commitAllowingStateLoss();
    }

    /**
     * The grid, opened at the shown pager item, reports the chosen 0-based page, which becomes the
     * shown pager item.
     */
    private void showGrid() {
        boolean isLandscape = !JaltetixApplication.isOrientationPortrait();
        FragmentUtils.add(getActivity(), R.id.fragment_container, ThumbnailGridViewerFragment.newFragment(mMagazineMobileFull,
                JaltetixConsts.MAGAZINE_SHARE, null, mPagerItem, selectedPos -> {
                    // In landscape a 0-based page maps to the spread that holds it. Page 3 (odd)
                    // gives 3/2+1 = 2 and page 4 (even) gives 4/2 = 2, so both open spread 2; page
                    // 0 opens spread 0.
                    mPagerItem = !isLandscape ? selectedPos : (selectedPos % 2 == 1 ? selectedPos / 2 + 1 : selectedPos / 2);
                    showShareTitle();
                    showPages();
                }, isLandscape), true, "thumbnail");
    }

    /**
     * Puts the share title back in the reader's toolbar, without the download percent.
     */
    public void showShareTitle() {
        if (mToolbarCallback != null) {
            mToolbarCallback.onTitleChanged(getString(R.string.title_share));
            mToolbarCallback.onPercentVisibilityChanged(false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_PAGER_ITEM, mPagerItem);
    }
}
