package com.jaltetix.designElements.hotspots;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.jaltetix.R;
import com.jaltetix.data.magazinedata.activedata.HotSpotActiveData;
import com.jaltetix.designElements.HighLightMediaElement;
import com.jaltetix.designElements.MediaElement;

/**
 * Hotspot mail to element impl class.
 */
public class HotspotMailTo extends HighLightMediaElement {

    /**
     * Default constructor.
     *
     * @param context        the context reference.
     * @param activeData      the current hotspot.
     * @param sizeDetailBox   the current media element size.
     */
    public HotspotMailTo(@NonNull final Context context, @NonNull final HotSpotActiveData activeData, @NonNull final MediaElement.SizeDetailBox sizeDetailBox) {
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
        final String linkValue = mLink.substring(mLink.indexOf(":") + 1);
        final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", linkValue, null));
        String title = getContext().getString(R.string.mail_chooser_title);
        getContext().startActivity(Intent.createChooser(intent, title));
    }
}
