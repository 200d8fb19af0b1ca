package com.jaltetix.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.support.annotation.Nullable;
import android.support.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

public class PackageUtils {

    /**
     * With source retention this is only a lint check that limits arguments to the constants
     * below. It is gone at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    @StringDef({PACKAGE_FB, PACKAGE_TWITTER, PACKAGE_PINTEREST, PACKAGE_VIMEO, PACKAGE_YOUTUBE, PACKAGE_CHROME})
    private @interface Package {
    }

    public static final String PACKAGE_FB = "com.facebook.katana";
    public static final String PACKAGE_TWITTER = "com.twitter.android.composer.ComposerActivity";
    public static final String PACKAGE_PINTEREST = "com.pinterest";
    public static final String PACKAGE_VIMEO = "com.vimeo.android.videoapp";
    public static final String PACKAGE_YOUTUBE = "com.google.android.youtube";
    public static final String PACKAGE_CHROME = "com.android.chrome";

    @Nullable
    public static String isPackageExistsWithPrefix(List<ResolveInfo> pkgAppsList, @Package String packagePrefix) {

        // The first match in list order wins, and it is returned in its original case. Only the
        // installed name is lowercased, so the prefix must already be lowercase.
        for (ResolveInfo info : pkgAppsList) {
            String packageName = info.activityInfo.packageName.toLowerCase();
            if (packageName.startsWith(packagePrefix)) {
                return info.activityInfo.packageName;
            }
        }
        return null;

    }

    @Nullable
    public static ResolveInfo isPackageExist(List<ResolveInfo> pkgAppsList, @Package String packageName) {
        ResolveInfo result = null;
        // Uses an exact, case-sensitive comparison and keeps the first matching entry. Returns
        // null when nothing matches.
        for (ResolveInfo info : pkgAppsList) {
            String existPackageName = info.activityInfo.packageName;
            if (existPackageName.equals(packageName)) {
                result = info;
                break;
            }
        }
        return result;
    }


//This method will check whether the app given in the param is installed or not.
    // This method expects package name as param. For ex: com.facebook.katana for checking weather facebook is installed in the user device or not.
    public static boolean isPackageAvailable(Context context, String packagename) {
        boolean available = false;
        PackageManager pm = context.getPackageManager();
        try {
            // NameNotFoundException is the not-installed signal. Flags 0 asks for no extra package
            // details.
            pm.getPackageInfo(packagename, 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The requested app not present.
            return available;
        }
// If you reached here, the requested app is present in your device.
        available = isAvailable(pm, packagename);

        return available;
    }

    /**
     * An installed package counts as available only if some activity resolves for an intent
     * restricted to that package.
     */
    private static boolean isAvailable(PackageManager pm, String packagename) {
        Intent queryIntent = new Intent();
        queryIntent.setPackage(packagename);
        List<ResolveInfo> list = pm.queryIntentActivities(queryIntent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }
}
