package com.jaltetix.activity.tablet;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.jaltetix.R;
import com.jaltetix.activity.FragmentChangeActivity;
import com.jaltetix.activity.ParentSupportDialogActivity;
import com.jaltetix.constants.IntentConstants;
import com.jaltetix.fragment.explore.ExplorePagerCategoryFragment;
import com.jaltetix.interfaces.IShowLibrary;

/**
 * Tablet screen of one sub-category: its name and its magazines, paged.
 */
public class ExploreTabSubCategoryActivity extends ParentSupportDialogActivity implements IShowLibrary {

    private static final String TAG_MAGAZINES = "magazines";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.explore_tab_sub_category_layout);

        String categoryId = getIntent().getStringExtra(IntentConstants.CATEGORY_ID);
        String categoryName = getIntent().getStringExtra(IntentConstants.CATEGORY_NAME);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(null);
            actionBar.setHomeAsUpIndicator(R.drawable.back);
        }
        ((TextView) findViewById(R.id.toolbar_title)).setText(categoryName);

        if (getSupportFragmentManager().findFragmentByTag(TAG_MAGAZINES) == null) {
            ExplorePagerCategoryFragment magazinesFragment = new ExplorePagerCategoryFragment();
            magazinesFragment.setCategoryId(categoryId);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.magazines_container, magazinesFragment, TAG_MAGAZINES)
                    .commit();
        }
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
