/*
 * Wraps a lazily inflated progress overlay: the static create factories add a ViewStub for
 * progress_layout to a FrameLayout or RelativeLayout parent, and nothing is inflated until
 * showProgress first makes the stub visible. Text and touch settings made before inflation are
 * stored in fields and applied by the inflate listener; settings made afterwards go straight to
 * the inflated views. Setters return this so calls can be chained.
 */
package com.jaltetix.customview;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaltetix.R;

public class ProgressViewStub {

    private View mView;
    private TextView mTextView;
    private ViewStub mViewStub;

    private String mDefaultText;
    private String mText;

    @LayoutRes
    private final int mLayoutResId = R.layout.progress_layout;

    /**
     * When true, the inflated overlay consumes every touch so views beneath it cannot be pressed.
     * The flag is read once at inflation, so later changes must also update mView.
     */
    private boolean isHandleTouchEvents = true;

    private ProgressViewStub(FrameLayout frameLayout, int index) {
        mViewStub = initAndGetViewStub(frameLayout.getContext());
        // index is the stub's child index. The -1 from create() appends the stub last, so it draws
        // above its siblings.
        frameLayout.addView(mViewStub, index);
    }

    private ProgressViewStub(RelativeLayout relativeLayout, int index) {
        mViewStub = initAndGetViewStub(relativeLayout.getContext());
        // Full-size params centered in the parent make the overlay cover the whole RelativeLayout.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        relativeLayout.addView(mViewStub, index, params);
    }

    private ViewStub initAndGetViewStub(Context context) {
        ViewStub viewStub = new ViewStub(context, mLayoutResId);
        // Runs once, when the stub is first inflated, and captures the layout's own text as the
        // default before any custom text replaces it.
        viewStub.setOnInflateListener((stub, inflated) -> {
            mView = inflated;
            mTextView = (TextView) mView.findViewById(R.id.progress_textView);
            mDefaultText = mTextView.getText().toString();
            if (!TextUtils.isEmpty(mText)) {
                mTextView.setText(mText);
            }
            if (isHandleTouchEvents) {
                mView.setOnTouchListener((v, event) -> true);
            }
        });
        return viewStub;
    }

    public void showProgress(boolean show) {
        if (show) {
            showProgress();
        } else {
            hideProgress();
        }
    }

    public void showProgress() {
        // Making a ViewStub visible for the first time inflates it and replaces the stub in the
        // parent; later calls show or hide the inflated view.
        mViewStub.setVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        mViewStub.setVisibility(View.GONE);
    }

    public ProgressViewStub setOnScreenText(@StringRes int text) {
        if (mViewStub != null && mViewStub.getContext() != null) {
            mText = mViewStub.getContext().getString(text);
            if (mTextView != null) {
                mTextView.setText(mText);
            }
        }
        return this;
    }

    public ProgressViewStub setOnScreenText(String text) {
        // Null or empty strings are ignored and leave the current text in place; setDefaultText is
        // the way to clear it.
        if (!TextUtils.isEmpty(text)) {
            mText = text;
            if (mTextView != null) {
                mTextView.setText(mText);
            }
        }
        return this;
    }

    public ProgressViewStub setDefaultText() {
        // Clearing mText keeps a later inflation from applying the old custom text.
        mText = null;
        if (mTextView != null) {
            mTextView.setText(mDefaultText);
        }
        return this;
    }

    public ProgressViewStub disableHandleTouchEvents() {
        isHandleTouchEvents = false;
        if (mView != null) {
            mView.setOnTouchListener(null);
        }
        return this;
    }

    public static ProgressViewStub create(FrameLayout frameLayout) {
        return new ProgressViewStub(frameLayout, -1);
    }

    public static ProgressViewStub create(FrameLayout frameLayout, int index) {
        return new ProgressViewStub(frameLayout, index);
    }

    public static ProgressViewStub create(RelativeLayout relativeLayout) {
        return new ProgressViewStub(relativeLayout, -1);
    }

    public static ProgressViewStub create(RelativeLayout relativeLayout, int index) {
        return new ProgressViewStub(relativeLayout, index);
    }
}
