package com.jaltetix.designElements.hotspots;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.jaltetix.activity.PopupMediaActivity;
import com.jaltetix.data.magazinedata.activedata.HotSpotActiveData;
import com.jaltetix.designElements.HighLightMediaElement;
import com.jaltetix.designElements.MediaElement;
import com.jaltetix.designElements.PopupImageImpl;
import com.jaltetix.utils.NetworkUtils;

/**
 * Hotspot image pop up element impl class.
 */
public class HotspotPopupImage extends HighLightMediaElement {

    /**
     * The hotspot impl data object.
     */
    private HotSpotActiveData mHotSpotActiveData;

    /**
     * Default constructor.
     *
     * @param context      the context reference.
     * @param activeData    the current hotspot.
     * @param sizeDetailBox the current media element size.
     */
    public HotspotPopupImage(@NonNull final Context context, @NonNull final HotSpotActiveData activeData, @NonNull final MediaElement.SizeDetailBox sizeDetailBox) {
        super(context, activeData, sizeDetailBox);
        mHotSpotActiveData = activeData;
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
            String imageURL = mHotSpotActiveData.getParsedURL();
            mSizeDetailBox.getDesignElementCallback().hideTabPageIndicatorFromElement();
            final Intent popUpIntent = new Intent(getContext(), PopupImageImpl.class);
            popUpIntent.putExtra(PopupMediaActivity.URL_KEY, imageURL);
            getContext().startActivity(popUpIntent);
        }
    }
}
