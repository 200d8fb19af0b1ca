package com.jaltetix.activity.tablet;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaltetix.JaltetixApplication;
import com.jaltetix.R;
import com.jaltetix.activity.FragmentChangeActivity;
import com.jaltetix.activity.ParentSupportDialogActivity;
import com.jaltetix.constants.IntentConstants;
import com.jaltetix.data.category.TopCategory;
import com.jaltetix.fragment.explore.CategoryFragment;
import com.jaltetix.fragment.explore.ExplorePagerCategoryFragment;
import com.jaltetix.glide.models.GlideImage;
import com.jaltetix.glide.utils.Glide;
import com.jaltetix.interfaces.IShowLibrary;
import com.jaltetix.utils.UrlParserUtils;

/**
 * Tablet screen of one top category: its header image, its sub-categories (a tap opens
 * ExploreTabSubCategoryActivity) and the popular magazines of the top category itself.
 */
public class ExploreTabCategoryActivity extends ParentSupportDialogActivity implements IShowLibrary {

    private static final String TAG_SUB_CATEGORIES = "subCategories";
    private static final String TAG_POPULAR = "popular";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.explore_tab_category_layout);

        Intent intent = getIntent();
        Bundle topCategoryBundle = intent.getBundleExtra(IntentConstants.BUNDLE_TOP_CATEGORY);
        TopCategory topCategory = topCategoryBundle != null
                ? (TopCategory) topCategoryBundle.getParcelable(IntentConstants.TOP_CATEGORY)
                : (TopCategory) intent.getParcelableExtra(IntentConstants.TOP_CATEGORY);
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

    private void setupToolbar(String title) {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(null);
            actionBar.setHomeAsUpIndicator(R.drawable.back);
        }
        ((TextView) findViewById(R.id.toolbar_title)).setText(title);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_explore, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.menu_search:
                startSearchActivity();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void navigateToLibrary() {
        Intent showLibraryIntent = new Intent(this, FragmentChangeActivity.class);
        showLibraryIntent.putExtra(IntentConstants.REQUEST_SHOW_LIBRARY, true);
        showLibraryIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(showLibraryIntent);
        finish();
    }
}
