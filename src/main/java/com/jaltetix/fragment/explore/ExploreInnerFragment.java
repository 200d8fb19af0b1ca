/*
 * Fills the explore page's tab strip and category grid from data that ExploreFragment may hand
 * over before or after the view exists. Each setter stores its data and binds only when the view
 * is there, and onViewCreated binds whatever arrived earlier. Every tab shares one magazine list
 * and one adapter, so a tab switch refills that list in place and notifies the adapter. Positions
 * the parent sets are applied on the next bind, and positions the user changes are reported back
 * to the parent.
 */
package com.jaltetix.fragment.explore;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jaltetix.R;
import com.jaltetix.adapter.MagazineIssueAdapter;
import com.jaltetix.constants.JaltetixConsts;
import com.jaltetix.data.category.TypesWithCategory;
import com.jaltetix.data.magazinedata.Magazine;
import com.jaltetix.data.magazinedata.ipadtabs.TabWithMagazines;
import com.jaltetix.utils.metrics.DeviceMetricsUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The explore content: a tab per magazine list of the store (a strip of covers under the tabs)
 * and the top categories below. Data may arrive before or after the view exists; the selected tab
 * and the strip position are reported to ExploreFragment, which keeps them.
 */
public class ExploreInnerFragment extends Fragment {

    private static final String TAG_CATEGORY = "category";

    private List<TabWithMagazines> mTabsWithMagazines;
    private TypesWithCategory mTypesWithCategory;
    private int mSelectedTabPosition;
    private int mSelectedPagePosition;

    /**
     * The strip adapter's click handler reads this same list object, so it is cleared and
     * refilled, never replaced.
     */
    private final List<Magazine> mTabMagazines = new ArrayList<>();
    private TabLayout mTabLayout;
    private RecyclerView mMagazinesView;
    private LinearLayoutManager mMagazinesLayoutManager;
    private MagazineIssueAdapter mMagazinesAdapter;
    // The CategoryFragment that was given the categories; it appends what it gets, so once only.
    private CategoryFragment mCategoryFragmentWithData;

    /**
     * Null is ignored, keeping the tabs shown before.
     */
    public void setTabsWithMagazinesList(List<TabWithMagazines> tabsWithMagazines) {
        if (tabsWithMagazines != null) {
            mTabsWithMagazines = tabsWithMagazines;
            bindTabs();
        }
    }

    public void setTypesWithCategory(TypesWithCategory typesWithCategory) {
        if (typesWithCategory != null) {
            mTypesWithCategory = typesWithCategory;
            bindCategories();
        }
    }

    /**
     * Only stored; it is applied on the next bindTabs.
     */
    public void setSelectedTabPosition(int position) {
        mSelectedTabPosition = position;
    }

    public void setSelectedPagePosition(int position) {
        mSelectedPagePosition = position;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.explore_inner_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        mTabLayout = view.findViewById(R.id.tabs_magazines);
        mMagazinesView = view.findViewById(R.id.rv_tab_magazines);
        mMagazinesLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        mMagazinesView.setLayoutManager(mMagazinesLayoutManager);
        mMagazinesAdapter = ExplorePagerCategoryFragment.newMagazinesAdapter(getContext(), mTabMagazines);
        mMagazinesView.setAdapter(mMagazinesAdapter);
        mMagazinesView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Saves the first visible cover once scrolling stops; a fling that ends
                    // showing cover 7 first saves 7.
                    mSelectedPagePosition = mMagazinesLayoutManager.findFirstVisibleItemPosition();
                    if (getParentFragment() instanceof ExploreFragment) {
                        ((ExploreFragment) getParentFragment()).onPageSaveState(mSelectedPagePosition);
                    }
                }
            }
        });
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                mSelectedTabPosition = tab.getPosition();
                if (getParentFragment() instanceof ExploreFragment) {
                    ((ExploreFragment) getParentFragment()).onTabSaveState(mSelectedTabPosition);
                }
                // A newly chosen tab starts its strip at the first cover.
                showTabMagazines(mSelectedTabPosition, 0);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // Binds data set before the view existed; each bind returns early while its data is still
        // missing.
        bindTabs();
        bindCategories();
    }

    @Override
    public void onDestroyView() {
        // Nulled so that bindTabs, which checks mTabLayout, does nothing after the view is gone.
        mTabLayout = null;
        mMagazinesView = null;
        mMagazinesAdapter = null;
        super.onDestroyView();
    }

    private void bindTabs() {
        if (mTabLayout == null || mTabsWithMagazines == null) {
            return;
        }
        // Copied before the rebuild, since a selection event during it runs onTabSelected and
        // overwrites mSelectedTabPosition; an out-of-range position, such as 4 with 3 tabs, falls
        // back to tab 0.
        int selectedTab = mSelectedTabPosition < mTabsWithMagazines.size() ? mSelectedTabPosition : 0;
        int selectedPage = mSelectedPagePosition;
        mTabLayout.removeAllTabs();
        for (int i = 0; i < mTabsWithMagazines.size(); i++) {
            // Adding tabs selects the first one; the kept selection is applied afterwards.
            mTabLayout.addTab(mTabLayout.newTab().setText(mTabsWithMagazines.get(i).getTitle()), false);
        }
        if (mTabLayout.getTabCount() > 0) {
            mSelectedTabPosition = selectedTab;
            TabLayout.Tab tab = mTabLayout.getTabAt(selectedTab);
            // select() on an unselected tab fires onTabSelected, which reports the tab and fills
            // the strip at page 0.
            if (tab != null && !tab.isSelected()) {
                tab.select();
            }
            // Runs after any select(), so the kept page position replaces the page 0 set by
            // onTabSelected.
            showTabMagazines(selectedTab, selectedPage);
        }
    }

    private void showTabMagazines(int tabPosition, int pagePosition) {
        mTabMagazines.clear();
        if (mTabsWithMagazines != null && tabPosition < mTabsWithMagazines.size()
                && mTabsWithMagazines.get(tabPosition).getMagazines() != null) {
            mTabMagazines.addAll(mTabsWithMagazines.get(tabPosition).getMagazines());
        }
        if (mMagazinesAdapter != null) {
            mMagazinesAdapter.notifyDataSetChanged();
            // Page 0 needs no scroll, and a page past the end is ignored; page 12 in a tab of 10
            // covers leaves the strip at its start.
            if (pagePosition > 0 && pagePosition < mTabMagazines.size()) {
                mMagazinesLayoutManager.scrollToPosition(pagePosition);
            }
        }
    }

    private void bindCategories() {
        if (getView() == null || mTypesWithCategory == null) {
            return;
        }
        // Looked up by tag first, so a CategoryFragment that the child manager restored is reused
        // instead of a second one being added.
        CategoryFragment categoryFragment = (CategoryFragment) getChildFragmentManager().findFragmentByTag(TAG_CATEGORY);
        if (categoryFragment == null) {
            categoryFragment = new CategoryFragment();
            int columnCount = DeviceMetricsUtils.isTablet() ? JaltetixConsts.TAB_COLUMN_COUNT : JaltetixConsts.PHONE_COLUMN_COUNT;
            // Each grid cell is the display width divided by the column count; 1080 px over 3
            // columns gives 360 px.
            categoryFragment.setCategoryGridItemDimen(DeviceMetricsUtils.getDisplayWidth() / columnCount);
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.category_container, categoryFragment, TAG_CATEGORY)
                    .commitAllowingStateLoss();
        }
        // A new or restored CategoryFragment instance gets the categories; one that already has
        // them is skipped.
        if (categoryFragment != mCategoryFragmentWithData) {
            categoryFragment.setTypesWithCategory(mTypesWithCategory);
            mCategoryFragmentWithData = categoryFragment;
        }
    }
}
