package com.jaltetix.blurry;

import android.graphics.Color;

/**
 * The options of one blur: the size of the picture, the blur radius, the down-sampling factor and
 * the colour laid over the result.
 */
public class BlurFactor {

    public static final int DEFAULT_RADIUS = 25;
    public static final int DEFAULT_SAMPLING = 1;

    public int width;
    public int height;
    public int radius = DEFAULT_RADIUS;
    public int sampling = DEFAULT_SAMPLING;
    public int color = Color.TRANSPARENT;
}
