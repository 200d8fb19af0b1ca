package com.jaltetix.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.annotation.Nullable;
import android.view.View;

/**
 * Bitmaps made from views.
 */
public final class BitmapUtils {

    private BitmapUtils() {
    }

    /**
     * A picture of the view as it is drawn now, or null while the view is missing or has no size
     * yet (before its first layout).
     */
    @Nullable
    public static Bitmap loadViewBitmap(@Nullable View view) {
        if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }
}
