package com.jaltetix.qozix.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Rounds the tile view's scales to a fixed precision, so that scales reached in different ways
 * compare equal.
 */
public final class FormatUtils {

    private static final int SCALE_DECIMALS = 6;

    private FormatUtils() {
    }

    /** The value rounded half-up to six decimals. */
    public static double getFormattedValue(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return value;
        }
        return BigDecimal.valueOf(value).setScale(SCALE_DECIMALS, RoundingMode.HALF_UP).doubleValue();
    }
}
