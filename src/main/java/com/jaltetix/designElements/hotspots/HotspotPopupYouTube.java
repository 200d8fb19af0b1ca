package com.jaltetix.designElements.hotspots;

import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsServiceConnection;
import android.support.customtabs.CustomTabsSession;

import com.jaltetix.data.magazinedata.activedata.HotSpotActiveData;
import com.jaltetix.designElements.HighLightMediaElement;
import com.jaltetix.designElements.MediaElement;
import com.jaltetix.utils.NetworkUtils;

/**
 * Hotspot youtube video pop up element impl class.
 */
public class HotspotPopupYouTube extends HighLightMediaElement {
    /**
     * Custom client object.
     */
    private CustomTabsClient mCustomTabsClient;
    /**
     * Custom session object.
     */
    private CustomTabsSession mCustomTabsSession;

    /**
     * Default constructor.
     *
     * @param context      the context reference.
     * @param activeData    the current hotspot.
     * @param sizeDetailBox the current media element size.
     */
    public HotspotPopupYouTube(@NonNull final Context context, @NonNull final HotSpotActiveData activeData, @NonNull final MediaElement.SizeDetailBox sizeDetailBox) {
        super(context, activeData, sizeDetailBox);
    }

    /**
     * Handles the click action.
     *
     * @param x the x point of on-page x point.
     * @param y the y point of on-page y point.
     */
    @Override
    protected void onHighLightMediaClick(final int x, final int y) {
        if (!NetworkUtils.isConnected()) {
            mSizeDetailBox.getDesignElementCallback().promptNoConnectionFromElement();
        } else {
            String link = mLink.substring(mLink.indexOf(":") + 1);
            String linkFinal = "https://www.youtube.com/watch?v=" + link;
            CustomTabsServiceConnection customTabsServiceConnection = new CustomTabsServiceConnection() {
                @Override
                public void onCustomTabsServiceConnected(ComponentName componentName, CustomTabsClient client) {
                    mCustomTabsClient = client;
                    mCustomTabsClient.warmup(0L);
                    mCustomTabsSession = mCustomTabsClient.newSession(null);
                    // Warmed up and the session made, the binding is let go, so none piles up per tap.
                    getContext().unbindService(this);
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    mCustomTabsClient = null;
                }
            };
            CustomTabsClient.bindCustomTabsService(getContext(), "com.android.chrome", customTabsServiceConnection);
            CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder(mCustomTabsSession)
                    .setShowTitle(true)
                    .build();
            customTabsIntent.launchUrl(getContext(), Uri.parse(linkFinal));
        }
    }
}
