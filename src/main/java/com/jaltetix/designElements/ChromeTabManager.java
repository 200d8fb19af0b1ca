/*
 * Opens a web link either in Chrome as a Custom Tab, with a share menu, the page title, a URL bar
 * that hides and slide animations, or otherwise in the app's own WebViewActivity.
 */
package com.jaltetix.designElements;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.customtabs.CustomTabsIntent;

import com.jaltetix.R;
import com.jaltetix.activity.WebViewActivity;
import com.jaltetix.utils.PackageUtils;

public class ChromeTabManager {


    /**
     * Without the Chrome package, the link opens in WebViewActivity under its content extra.
     * Otherwise it opens as a Custom Tab.
     */
    public static void startTab(Context context, String link) {
        // Checked on every call, so installing or removing Chrome affects the next link opened.
        boolean isChromeTabAvailable = PackageUtils.isPackageAvailable(context, "com.android.chrome");
        if (!isChromeTabAvailable) {
            Intent intent = new Intent(context, WebViewActivity.class);
            intent.putExtra(WebViewActivity.EXTRA_CONTENT, link);
            context.startActivity(intent);
        } else {
            CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder();
            intentBuilder.addDefaultShareMenuItem();
            intentBuilder.setShowTitle(true);
            intentBuilder.enableUrlBarHiding();
            intentBuilder.setStartAnimations(context, R.anim.slide_in_new, R.anim.slide_out_old);
            intentBuilder.setExitAnimations(context, R.anim.slide_in_old, R.anim.slide_out_new);
            CustomTabsIntent customTabsIntent = intentBuilder.build();
            // Pinning the package makes the Custom Tab open in Chrome, the same package the check
            // above looked for.
            customTabsIntent.intent.setPackage("com.android.chrome");
            customTabsIntent.launchUrl(context, Uri.parse(link));
        }
    }
}
