package com.jaltetix.interfaces;

import android.graphics.Bitmap;

/**
 * Told when a cover image has been loaded.
 */
public interface OnCoverLoadedListener {
    void onCoverLoaded(Bitmap bitmap);
}
