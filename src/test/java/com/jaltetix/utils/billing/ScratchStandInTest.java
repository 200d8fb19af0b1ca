package com.jaltetix.utils.billing;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** SCRATCH (billing helper's local check, deleted before the report): what the manifest lines will do. */
@RunWith(RobolectricTestRunner.class)
public class ScratchStandInTest extends IabHelperTest {
    @Before
    public void declare() {
        ComponentName name = new ComponentName(RuntimeEnvironment.getApplication().getPackageName(),
                "com.android.vending.billing.InAppBillingStandInService");
        ServiceInfo info = new ServiceInfo();
        info.packageName = name.getPackageName();
        info.name = name.getClassName();
        info.applicationInfo = RuntimeEnvironment.getApplication().getApplicationInfo();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateService(info);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForService(name,
                new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
    }
}
