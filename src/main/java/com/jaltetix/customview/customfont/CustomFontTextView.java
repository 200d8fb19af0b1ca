/*
 * AppCompatTextView that puts the app font on itself. Each of the three constructors first runs
 * the base constructor, then calls CustomFontUtils.applyCustomFont with index 0, the only entry in
 * its font list. The font therefore replaces any typeface the XML attributes set, and the view
 * keeps its own font when the asset can't be read.
 */
package com.jaltetix.customview.customfont;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * A TextView in the app's font.
 */
public class CustomFontTextView extends AppCompatTextView {

    public CustomFontTextView(Context context) {
        super(context);
        CustomFontUtils.applyCustomFont(this, context, 0);
    }

    public CustomFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        CustomFontUtils.applyCustomFont(this, context, 0);
    }

    public CustomFontTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        CustomFontUtils.applyCustomFont(this, context, 0);
    }
}
