package com.jaltetix.designElements.hotspots;

import android.content.Context;
import android.support.annotation.NonNull;

import com.jaltetix.data.magazinedata.activedata.HotSpotActiveData;
import com.jaltetix.designElements.HighLightMediaElement;
import com.jaltetix.designElements.MediaElement;
import com.jaltetix.utils.NetworkUtils;

/**
 * Hotspot subscription element impl class.
 */
public class HotspotSubscription extends HighLightMediaElement {

    /**
     * Default constructor.
     *
     * @param context      the context reference.
     * @param activeData    the current hotspot.
     * @param sizeDetailBox the current media element size.
     */
    public HotspotSubscription(@NonNull final Context context, @NonNull final HotSpotActiveData activeData, @NonNull final MediaElement.SizeDetailBox sizeDetailBox) {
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
            mSizeDetailBox.getDesignElementCallback().subscriptionFromElement();
        }
    }
}
