/*
 * Supplies the library's tab pager with one page fragment per tab title. The tablet or phone
 * fragment variant is chosen from the device, and each page gets its tab's magazine list and the
 * shared action listener. Every page the pager builds or restores is recorded in a position-keyed
 * map, so callers can reach a live page through getLibraryItem. Because getItemPosition always
 * reports POSITION_NONE, a data-set change makes the pager rebuild every page with fresh data.
 */
package com.jaltetix.adapter.libraryadapter;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.jaltetix.data.magazinedata.Magazine;
import com.jaltetix.fragment.mylibrary.MyLibraryItemFragment;
import com.jaltetix.fragment.mylibrary.MyLibraryPhoneItemFragment;
import com.jaltetix.fragment.mylibrary.MyLibraryTabItemFragment;
import com.jaltetix.utils.metrics.DeviceMetricsUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyLibraryPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Read once in the constructor, so every page this adapter builds uses the same fragment
     * variant.
     */
    private boolean isTablet;
    /**
     * Entries are written by getNewFragment and instantiateItem and overwritten on rebuild;
     * nothing in this class removes them.
     */
    private Map<Integer, MyLibraryItemFragment> mFragments;
    private String[] mTabTitles;
    private List<List<Magazine>> mAllTabsMagazines;

    @Nullable
    private MyLibraryItemFragment.OnLibraryItemActionListener mOnLibraryItemActionListener = null;

    public MyLibraryPagerAdapter(@NonNull MyLibraryItemFragment.OnLibraryItemActionListener listener, String[] tabTitles, FragmentManager fragmentManager, List<List<Magazine>> allTabsMagazine) {
        super(fragmentManager);
        mTabTitles = tabTitles;
        mAllTabsMagazines = allTabsMagazine;
        isTablet = DeviceMetricsUtils.isTablet();
        mFragments = new HashMap<>(tabTitles.length);

        mOnLibraryItemActionListener = listener;
    }

    @Override
    @NonNull
    public MyLibraryItemFragment getItem(int position) {
        return getNewFragment(position);
    }


    /**
     * Returns null for a position the pager has not created or restored yet.
     */
    public MyLibraryItemFragment getLibraryItem(int position) {
        return mFragments.get(position);
    }

    /**
     * Pages the pager restores from saved state never pass through getItem, so each page it
     * shows is kept here as well.
     */
    @Override
    @NonNull
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        MyLibraryItemFragment fragment = (MyLibraryItemFragment) super.instantiateItem(container, position);
        mFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mTabTitles[position];
    }


    @Override
    public int getCount() {
        // The page count comes from the titles alone, so mAllTabsMagazines must hold at least as
        // many lists or getNewFragment fails on get(position).
        return mTabTitles.length;
    }

    @Override
    public int getItemPosition(Object object) {
        // Reporting every page as gone makes notifyDataSetChanged destroy and recreate all pages
        // through getItem, so new magazine lists reach them.
        return POSITION_NONE;
    }

    @NonNull
    private MyLibraryItemFragment getNewFragment(int position) {
        MyLibraryItemFragment myFragment;
        if (isTablet) {
            myFragment = MyLibraryTabItemFragment.newInstance();
        } else {
            myFragment = MyLibraryPhoneItemFragment.newInstance();
        }

        // Tab index, listener and magazines are set on the instance right after newInstance, not
        // passed as arguments.
        myFragment.setTabIndex(position);
        myFragment.setLibraryDeleteItemListener(mOnLibraryItemActionListener);
        myFragment.setMagazines(mAllTabsMagazines.get(position));

        mFragments.put(position, myFragment);
        return myFragment;
    }


}
