package com.jaltetix.customview.customfont;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import com.jaltetix.utils.LogUtils;

/**
 * Gives text views the app's fonts, kept in assets. Each font is read once; a font that can't be
 * read leaves the view's own font.
 */
public class CustomFontUtils {

    /** The app's fonts by index. */
    private static final String[] FONTS = {"fonts/app_font.ttf"};

    private static final Typeface[] sTypefaces = new Typeface[FONTS.length];

    private CustomFontUtils() {
    }

    public static void applyCustomFont(TextView textView, Context context, int fontIndex) {
        Typeface typeface = getTypeface(context, fontIndex);
        if (typeface != null) {
            textView.setTypeface(typeface);
        }
    }

    private static synchronized Typeface getTypeface(Context context, int fontIndex) {
        if (sTypefaces[fontIndex] == null) {
            try {
                sTypefaces[fontIndex] = Typeface.createFromAsset(context.getAssets(), FONTS[fontIndex]);
            } catch (RuntimeException e) {
                LogUtils.e("Font " + FONTS[fontIndex] + " not read: " + e.getMessage());
            }
        }
        return sTypefaces[fontIndex];
    }
}
