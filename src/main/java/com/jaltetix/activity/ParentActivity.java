/*
 * Base activity that records whether the app starts a screen in landscape or portrait, and tracks
 * the device angle while the activity is resumed. It also offers helpers that lock phones to
 * portrait and open the search screen.
 */
package com.jaltetix.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.OrientationEventListener;

import com.jaltetix.JaltetixApplication;
import com.jaltetix.utils.metrics.DeviceMetricsUtils;

public class ParentActivity extends AppCompatActivity {

    private OrientationEventListener mOrientationListener;

    /**
     * Last angle the listener reported, from 0 to 359. It is not updated while paused.
     */
    private int currentDegree;
    protected Fragment mDialogFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Records the latest device angle. It ignores ORIENTATION_UNKNOWN and repeated
        // values.
        mOrientationListener = new OrientationEventListener(this) {

            @Override
            public void onOrientationChanged(final int degree) {
                // Reports of ORIENTATION_UNKNOWN, or of the same angle again, leave the stored
                // value unchanged.
                if (degree == OrientationEventListener.ORIENTATION_UNKNOWN || degree == currentDegree) {
                    return;
                }
                currentDegree = degree;
            }

        };

        // Only landscape and portrait are recorded. Any other configuration value keeps the page
        // orientation set earlier.
        if (JaltetixApplication.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            JaltetixApplication.setPageOrientation(Configuration.ORIENTATION_LANDSCAPE);
        } else if (JaltetixApplication.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            JaltetixApplication.setPageOrientation(Configuration.ORIENTATION_PORTRAIT);
        }
    }

    protected void setActivityOrientation() {
        // Tablets keep their current orientation, and only phones are locked to portrait.
        if (!DeviceMetricsUtils.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    protected void startSearchActivity() {
        final Intent gotoSearchActivityIntent = new Intent(this, SearchActivity.class);
        // Search is started for a result with request code 0.
        startActivityForResult(gotoSearchActivityIntent, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The sensor listener runs only between onResume and onPause.
        mOrientationListener.enable();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mOrientationListener.disable();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
