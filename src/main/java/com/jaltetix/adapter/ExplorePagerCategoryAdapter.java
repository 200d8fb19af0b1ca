/*
 * Keeps fragments and titles in two lists that are filled separately, one fragment at a time and
 * titles in bulk, so index i of each must belong to the same tab; the pager reads pages by
 * position through getItem and getCount.
 */
package com.jaltetix.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.jaltetix.interfaces.CurrentPageAttachListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The tabs of one top category: a fragment and a title a tab. Each page the pager attaches is
 * reported to a host that implements CurrentPageAttachListener.
 */
public class ExplorePagerCategoryAdapter extends FragmentPagerAdapter {

    private final List<Fragment> mFragments = new ArrayList<>();
    private final List<String> mTitles = new ArrayList<>();

    public ExplorePagerCategoryAdapter(FragmentManager fm) {
        super(fm);
    }

    public void addFrag(Fragment fragment) {
        mFragments.add(fragment);
    }

    public void addFragmentTitleList(List<String> titles) {
        mTitles.addAll(titles);
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles are added apart from fragments and may be fewer: a tab past the end of the title
        // list gets null rather than an out-of-range error.
        return position < mTitles.size() ? mTitles.get(position) : null;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object item = super.instantiateItem(container, position);
        // The report comes after super.instantiateItem has returned the existing or new fragment
        // for the position; a context that doesn't implement the interface gets no call.
        if (container.getContext() instanceof CurrentPageAttachListener) {
            ((CurrentPageAttachListener) container.getContext()).onCurrentPageAttach(position);
        }
        return item;
    }
}
