/*
 * Decides whether restoring purchases should be offered: true when issues are not configured as
 * free, or when a paid status was stored earlier. inspectMagazinesStatus can turn it on later and
 * stores the paid status, so instances created afterwards start out true.
 */
package com.jaltetix.manager;

import android.content.Context;

import com.jaltetix.R;
import com.jaltetix.data.magazinedata.Magazine;
import com.jaltetix.datastorage.SharedPreferenceUtils;

import java.util.List;

public class JAppSettings {

    private boolean mRestoreAvailable;
    private Context mContext;

    public JAppSettings(Context context) {
        this.mContext = context;
        initPaidStatusInfo();
    }

    private void initPaidStatusInfo() {
        mRestoreAvailable = !mContext.getResources().getBoolean(R.bool.is_magazine_issues_free);
        if (!mRestoreAvailable) {
            mRestoreAvailable = SharedPreferenceUtils.getPaidStatus();
        }
    }

    public boolean isRestoreAvailable() {
        return mRestoreAvailable;
    }

    /**
     * Does nothing once the flag is true; otherwise the first magazine with a non-zero in-app
     * price stores the paid status and ends the scan, and an empty list leaves the flag false.
     */
    public void inspectMagazinesStatus(List<Magazine> magazineList) {
        if (!mRestoreAvailable) {
            for (Magazine magazine : magazineList) {
                if (magazine.getInAppPrice() != 0) {
                    SharedPreferenceUtils.setPaidStatus();
                    mRestoreAvailable = true;
                    break;
                }
            }
        }
    }
}
