package com.jaltetix.customview;

import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

/**
 * Makes a StaticLayout cut to a number of lines, the last one ellipsized. Before Android 6 the
 * platform has no public way to limit lines, so there the text is ellipsized to one line's width
 * when one line is asked for, and otherwise laid out whole.
 */
public class StaticLayoutWithMaxLines {

    private StaticLayoutWithMaxLines() {
    }

    public static StaticLayout create(CharSequence source, int bufStart, int bufEnd, TextPaint paint, int outerWidth,
                                      Layout.Alignment align, float spacingMult, float spacingAdd, boolean includePad,
                                      TextUtils.TruncateAt ellipsize, int ellipsisWidth, int maxLines) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return StaticLayout.Builder.obtain(source, bufStart, bufEnd, paint, outerWidth)
                    .setAlignment(align)
                    .setLineSpacing(spacingAdd, spacingMult)
                    .setIncludePad(includePad)
                    .setEllipsize(ellipsize)
                    .setEllipsizedWidth(ellipsisWidth)
                    .setMaxLines(maxLines)
                    .build();
        }
        CharSequence text = source.subSequence(bufStart, bufEnd);
        if (maxLines == 1 && ellipsize != null) {
            text = TextUtils.ellipsize(text, paint, ellipsisWidth, ellipsize);
        }
        return new StaticLayout(text, 0, text.length(), paint, outerWidth, align, spacingMult, spacingAdd,
                includePad, ellipsize, ellipsisWidth);
    }
}
