package com.jaltetix.activity.tablet;

import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.jaltetix.R;
import com.jaltetix.activity.FragmentChangeActivity;
import com.jaltetix.activity.ParentSupportDialogActivity;
import com.jaltetix.constants.IntentConstants;
import com.jaltetix.interfaces.IShowLibrary;

/**
 * The toolbar of the tablet category screens: a title, Up, and the search item; closing the
 * no-connection dialog leads to the library.
 */
abstract class ExploreTabActivity extends ParentSupportDialogActivity implements IShowLibrary {

    /** Call after setContentView; the layout holds {@code toolbar} and {@code toolbar_title}. */
    protected void setupToolbar(String title) {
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
