/*
 * Sets the password input type and masking after each superclass constructor has run, so they
 * replace whatever input type the layout attributes set.
 */
package com.jaltetix.customview;

import android.content.Context;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;

/**
 * A {@link CustomEditText} for passwords: the text is entered as a password and shown masked.
 */
public class PasswordEditText extends CustomEditText {

    public PasswordEditText(Context context) {
        super(context);
        init();
    }

    public PasswordEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PasswordEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // The transformation method masks the characters on screen, while the input type marks the
        // field as a password for the keyboard.
        setTransformationMethod(PasswordTransformationMethod.getInstance());
    }
}
