package com.jaltetix.designElements.hotspots;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.jaltetix.activity.WebViewActivity;
import com.jaltetix.data.magazinedata.activedata.HotSpotActiveData;
import com.jaltetix.designElements.HighLightMediaElement;
import com.jaltetix.designElements.MediaElement;
import com.jaltetix.utils.NetworkUtils;

import java.net.URLDecoder;

/**
 * Hotspot web element impl class.
 */
public class HotspotWeb extends HighLightMediaElement {

    /**
     * Default constructor.
     *
     * @param context        the context reference.
     * @param activeData      the current hotspot.
     * @param sizeDetailBox   the current media element size.
     */
    public HotspotWeb(@NonNull final Context context, @NonNull final HotSpotActiveData activeData, @NonNull final MediaElement.SizeDetailBox sizeDetailBox) {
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
            final Intent intent = new Intent(getContext(), WebViewActivity.class);
            final String content = getDecodedString(mLink);
            intent.putExtra(WebViewActivity.EXTRA_CONTENT, content);
            getContext().startActivity(intent);
        }
    }

    private String getDecodedString(String url) {
        String decodedURL = null;
        try {
            decodedURL = URLDecoder.decode(url, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return decodedURL;
    }
}
