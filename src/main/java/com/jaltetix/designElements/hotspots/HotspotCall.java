package com.jaltetix.designElements.hotspots;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.jaltetix.R;
import com.jaltetix.data.magazinedata.activedata.HotSpotActiveData;
import com.jaltetix.designElements.HighLightMediaElement;
import com.jaltetix.designElements.MediaElement;

/**
 * Hotspot Call to phone element impl class.
 */
public class HotspotCall extends HighLightMediaElement {

    /**
     * Default constructor.
     *
     * @param context        the context reference.
     * @param activeData      the current hotspot.
     * @param sizeDetailBox   the current media element size.
     */
    public HotspotCall(@NonNull final Context context, @NonNull final HotSpotActiveData activeData, @NonNull final MediaElement.SizeDetailBox sizeDetailBox) {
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
        if (!TextUtils.isEmpty(mLink)) {
            final Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse(mLink));
            String title = getContext().getString(R.string.call_chooser_title);
            getContext().startActivity(Intent.createChooser(intent, title));
        }
    }
}
