package com.jaltetix.activity.tablet;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import com.jaltetix.JaltetixApplication;
import com.jaltetix.R;
import com.jaltetix.constants.IntentConstants;
import com.jaltetix.data.category.TopCategory;
import com.jaltetix.fragment.explore.CategoryFragment;
import com.jaltetix.fragment.explore.ExplorePagerCategoryFragment;
import com.jaltetix.glide.models.GlideImage;
import com.jaltetix.glide.utils.Glide;
import com.jaltetix.utils.UrlParserUtils;

/**
 * Tablet screen of one top category: its header image, its sub-categories (a tap opens
 * ExploreTabSubCategoryActivity) and the popular magazines of the top category itself.
 */
public class ExploreTabCategoryActivity extends ExploreTabActivity {

    private static final String TAG_SUB_CATEGORIES = "subCategories";
    private static final String TAG_POPULAR = "popular";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.explore_tab_category_layout);

        Intent intent = getIntent();
        Bundle topCategoryBundle = intent.getBundleExtra(IntentConstants.BUNDLE_TOP_CATEGORY);
        TopCategory topCategory = topCategoryBundle != null
                ? topCategoryBundle.getParcelable(IntentConstants.TOP_CATEGORY)
                : intent.getParcelableExtra(IntentConstants.TOP_CATEGORY);
        String topCategoryUrl = intent.getStringExtra(IntentConstants.TOP_CATEGORY_URL);
        String subCategoryUrl = intent.getStringExtra(IntentConstants.SUB_CATEGORY_URL);
        if (topCategory == null) {
            finish();
            return;
        }

        setupToolbar(topCategory.getName());
        if (topCategoryUrl != null) {
            Glide.with(JaltetixApplication.getContext(), 1)
                    .load(new GlideImage(UrlParserUtils.topCategoryUrlParser(topCategoryUrl, topCategory.getKey(), "R", "2")))
                    .into((ImageView) findViewById(R.id.iv_background));
        }

        // A restored CategoryFragment keeps none of its data, so it is given it again.
        CategoryFragment categoryFragment = (CategoryFragment) getSupportFragmentManager().findFragmentByTag(TAG_SUB_CATEGORIES);
        boolean addCategories = categoryFragment == null;
        if (addCategories) {
            categoryFragment = new CategoryFragment();
        }
        categoryFragment.setSubCategoryLayer(true);
        categoryFragment.setCategoryUrls(topCategoryUrl, subCategoryUrl);
        categoryFragment.setTopCategory(topCategory);

        if (addCategories) {
            ExplorePagerCategoryFragment popularFragment = new ExplorePagerCategoryFragment();
            popularFragment.setCategoryId(topCategory.getId());
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.category_container, categoryFragment, TAG_SUB_CATEGORIES)
                    .replace(R.id.magazines_container, popularFragment, TAG_POPULAR)
                    .commit();
        }
    }
}
