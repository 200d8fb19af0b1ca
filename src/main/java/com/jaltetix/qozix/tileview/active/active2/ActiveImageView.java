package com.jaltetix.qozix.tileview.active.active2;

import android.content.Context;
import android.widget.ImageView;

/**
 * The highlight image of one hotspot. It draws its bitmap through the hotspot's layer matrix.
 */
public class ActiveImageView extends ImageView {

    public ActiveImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
    }
}
