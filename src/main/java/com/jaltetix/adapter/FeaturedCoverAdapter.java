package com.jaltetix.adapter;

import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.jaltetix.data.magazinedata.Magazine;
import com.jaltetix.fragment.featured.CoverItemFragment;
import com.jaltetix.fragment.featured.FeaturedCoverFragment;
import com.jaltetix.utils.MagazineUtils;

import java.util.List;
import java.util.Set;

/**
 * Pages of the featured covers: one CoverItemFragment a magazine. The page that becomes the
 * primary one updates the parent's buttons and selected issue, and its loaded cover is blurred
 * into the parent's background.
 */
public class FeaturedCoverAdapter extends FragmentStatePagerAdapter {

    private List<Magazine> mMagazines;
    private Set<String> mBoughtMagazineIds;
    private Set<String> mSubscriptionSetIds;
    private final SparseArray<Bitmap> mLoadedCovers = new SparseArray<>();
    private CoverItemFragment mPrimaryItem;

    public FeaturedCoverAdapter(FragmentManager fm) {
        super(fm);
    }

    public void setMagazines(List<Magazine> magazines) {
        mMagazines = magazines;
        mLoadedCovers.clear();
        notifyDataSetChanged();
    }

    public void setBoughtMagazineIds(Set<String> boughtMagazineIds) {
        mBoughtMagazineIds = boughtMagazineIds;
        notifyDataSetChanged();
    }

    public void setSubscriptionSetIds(Set<String> subscriptionSetIds) {
        mSubscriptionSetIds = subscriptionSetIds;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mMagazines == null ? 0 : mMagazines.size();
    }

    @Override
    public Fragment getItem(int position) {
        CoverItemFragment item = new CoverItemFragment();
        setUpItem(item, position);
        return item;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object item = super.instantiateItem(container, position);
        // A page restored by the fragment manager carries no magazine yet.
        if (item instanceof CoverItemFragment) {
            setUpItem((CoverItemFragment) item, position);
        }
        return item;
    }

    @Override
    public int getItemPosition(Object object) {
        // Pages are built again with the current list and ids after every change.
        return POSITION_NONE;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, final int position, Object object) {
        super.setPrimaryItem(container, position, object);
        final CoverItemFragment item = (CoverItemFragment) object;
        if (item == mPrimaryItem) {
            return;
        }
        mPrimaryItem = item;
        // The pager makes a page primary before it reports the page as selected, and the parent
        // reads its own selected position: the page is told once that report is out.
        container.post(() -> {
            if (item.isAdded()) {
                item.setSelectedPagePos(position);
                Bitmap cover = mLoadedCovers.get(position);
                if (cover != null) {
                    blurIntoParent(item, cover, position);
                }
            }
        });
    }

    private void setUpItem(final CoverItemFragment item, final int position) {
        Magazine magazine = mMagazines.get(position);
        item.setFeaturedMagazineItem(magazine);
        item.setCurrentPagePos(position);
        item.setSelectedIssuePaid(MagazineUtils.isIssuePayable(magazine, mBoughtMagazineIds));
        item.setSelectedIssueSubscribable(MagazineUtils.isMagazineSubscribable(magazine, mSubscriptionSetIds));
        item.addCoverLoadedListener(bitmap -> {
            mLoadedCovers.put(position, bitmap);
            blurIntoParent(item, bitmap, position);
        });
    }

    private void blurIntoParent(CoverItemFragment item, Bitmap cover, int position) {
        Fragment parent = item.getParentFragment();
        if (parent instanceof FeaturedCoverFragment) {
            ((FeaturedCoverFragment) parent).setCoverBlurredBackground(cover, position);
        }
    }
}
