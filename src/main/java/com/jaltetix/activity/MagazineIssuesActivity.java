package com.jaltetix.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.MenuItem;

import com.jaltetix.R;
import com.jaltetix.data.magazinedata.Magazine;
import com.jaltetix.fragment.IssuesFragment;
import com.jaltetix.fragment.dialog.NoConnectionDialog;
import com.jaltetix.interfaces.IShowLibrary;
import com.jaltetix.interfaces.OnReTryConnectionListener;
import com.jaltetix.interfaces.OnToolbarTitleListener;
import com.jaltetix.utils.DeviceUtils;
import com.jaltetix.utils.FragmentUtils;
import com.jaltetix.utils.NetworkUtils;

/**
 * Portrait screen that lists the issues of one magazine. Dismissing the no-connection dialog leads
 * back to the library.
 */
public class MagazineIssuesActivity extends ParentIssuesActivity implements
		OnToolbarTitleListener, OnReTryConnectionListener, IShowLibrary {
	private Magazine magazine;
	private String setId;
	private String magazineTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The fragment and toolbar are set up only when the device is not in landscape.
        if (!DeviceUtils.isLandscape(this)) {
            displayMagazineIssuesFragment();
            setupToolbar();
        }
	}

    @Override
    public void onReTry() {
        if (!NetworkUtils.isConnected()) {
            // Removing any existing dialog first keeps at most one no-connection dialog open when
            // onReTry runs again.
            FragmentUtils.removeByTag(this, NoConnectionDialog.TAG, true);
            FragmentUtils.showDialog(this,NoConnectionDialog.newFragment(this),
                    NoConnectionDialog.TAG);
        }
    }

    @Override
    public void onToolbarTitleChanged(String title) {
        tvToolBarTitle.setText(title);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		int id = item.getItemId();
		if (id == android.R.id.home) {
			onBackPressed();
			handled = true;
        } else handled = super.onOptionsItemSelected(item);
        return handled;
    }

    private void setupToolbar() {
        setSupportActionBar(toolBar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(null);
			actionBar.setWindowTitle(null);
			actionBar.setHomeAsUpIndicator(R.drawable.back);
		}
    }

    private void displayMagazineIssuesFragment() {
        handleIntent();
		tvToolBarTitle.setText(magazineTitle);
        // Without SET_ID, only the title is shown. Connectivity is checked before the fragment is
        // added.
        if (!TextUtils.isEmpty(setId)) {
            onReTry();
            // Reusing a fragment found by tag avoids adding a second copy when the fragment
            // manager has restored one.
            IssuesFragment issuesFragment = (IssuesFragment) FragmentUtils.findByTag(this,"magazineIssues");
            if (issuesFragment == null) {
                issuesFragment = IssuesFragment.newFragment(magazine);
                // Not put on the back stack, so pressing back leaves the activity.
                boolean addToBackStack = false;
                replaceFragment(issuesFragment, "magazineIssues", R.id.content_frame, addToBackStack);
            }
        }
    }

    /**
     * Any missing extra leaves its field null.
     */
    private void  handleIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            magazine = intent.getParcelableExtra("MAGAZINE");
            setId = intent.getStringExtra("SET_ID");
            magazineTitle = intent.getStringExtra("MAGAZINE_TITLE");
        }
    }

	@Override
	public void onDismiss() {
		navigateToLibrary();
	}

	@Override
	public void navigateToLibrary() {
		Intent showLibraryIntent = new Intent(this, FragmentChangeActivity.class);
		showLibraryIntent.putExtra("request_show_library", true);
		showLibraryIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(showLibraryIntent);
		finish();
	}
}
