/*
 * Sets up the tablet sub-category screen: the toolbar is titled with the category name from the
 * intent, and a paged magazines fragment for the intent's category id fills the magazines
 * container.
 */
package com.jaltetix.activity.tablet;

import android.os.Bundle;

import com.jaltetix.R;
import com.jaltetix.constants.IntentConstants;
import com.jaltetix.fragment.explore.ExplorePagerCategoryFragment;

/**
 * Tablet screen of one sub-category: its name and its magazines, paged.
 */
public class ExploreTabSubCategoryActivity extends ExploreTabActivity {

    private static final String TAG_MAGAZINES = "magazines";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.explore_tab_sub_category_layout);
        setupToolbar(getIntent().getStringExtra(IntentConstants.CATEGORY_NAME));

        // After a rotation the fragment manager restores the tagged fragment itself, so a new one
        // is built only on first creation; without the check the restored fragment would be
        // replaced by a fresh one.
        if (getSupportFragmentManager().findFragmentByTag(TAG_MAGAZINES) == null) {
            ExplorePagerCategoryFragment magazinesFragment = new ExplorePagerCategoryFragment();
            magazinesFragment.setCategoryId(getIntent().getStringExtra(IntentConstants.CATEGORY_ID));
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.magazines_container, magazinesFragment, TAG_MAGAZINES)
                    .commit();
        }
    }
}
