package com.jaltetix;

import android.content.Context;

import com.jaltetix.activity.FragmentChangeActivity;
import com.jaltetix.activity.FragmentChangeActivity_MembersInjector;
import com.jaltetix.activity.SlidingFragmentActivity;
import com.jaltetix.manager.JAppSettings;
import com.jaltetix.utils.billing.IabHelper;

import dagger.MembersInjector;

/**
 * The application's component, written by hand in place of Dagger's generated one: one shared
 * JAppSettings, injected into the launcher, and a new billing helper for each caller.
 */
public class AppComponent {

    private final Context mContext;
    private final JAppSettings mJAppSettings;

    AppComponent(Context context) {
        mContext = context;
        mJAppSettings = new JAppSettings(context);
    }

    public void inject(FragmentChangeActivity activity) {
        MembersInjector<SlidingFragmentActivity> noOp = instance -> { };
        FragmentChangeActivity_MembersInjector.create(noOp, () -> mJAppSettings).injectMembers(activity);
    }

    public JAppSettings getJAppSettings() {
        return mJAppSettings;
    }

    public IabHelper getIabHelper() {
        return new IabHelper(mContext, mContext.getString(R.string.base64));
    }
}
