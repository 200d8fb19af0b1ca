package com.jaltetix.customview;

import android.content.Context;
import android.support.design.widget.TextInputEditText;
import android.util.AttributeSet;
import android.view.KeyEvent;

/**
 * A text field of the account pages that tells its listener when BACK is pressed while it has the
 * keyboard, so the page can drop the focus (the keyboard closes as usual).
 */
public class CustomEditText extends TextInputEditText {

    private BackListener mBackListener;

    public CustomEditText(Context context) {
        super(context);
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setBackListener(BackListener backListener) {
        mBackListener = backListener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && mBackListener != null) {
            mBackListener.onBack();
        }
        return super.onKeyPreIme(keyCode, event);
    }

    /**
     * Called when BACK is pressed in the field.
     */
    public interface BackListener {
        void onBack();
    }
}
