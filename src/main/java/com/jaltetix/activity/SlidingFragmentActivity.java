package com.jaltetix.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A dialog-hosting activity with a menu behind its content: the content slides right to show the
 * menu, by a call ({@link #toggle()}) or by a drag where the touch mode allows one.
 */
public class SlidingFragmentActivity extends ParentSupportDialogActivity {

    private SlidingMenu mSlidingMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSlidingMenu = new SlidingMenu(this);
        super.setContentView(mSlidingMenu);
    }

    /** The content goes above the menu. */
    @Override
    public void setContentView(int layoutResID) {
        ViewGroup above = mSlidingMenu.getAboveContainer();
        above.removeAllViews();
        LayoutInflater.from(this).inflate(layoutResID, above, true);
    }

    @Override
    public void setContentView(View view) {
        setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        ViewGroup above = mSlidingMenu.getAboveContainer();
        above.removeAllViews();
        above.addView(view, params);
    }

    /** The layout shown behind the content: the menu. */
    public void setBehindContentView(int layoutResID) {
        ViewGroup behind = mSlidingMenu.getBehindContainer();
        behind.removeAllViews();
        LayoutInflater.from(this).inflate(layoutResID, behind, true);
    }

    public SlidingMenu getSlidingMenu() {
        return mSlidingMenu;
    }

    /** Opens the menu when the content shows, and closes it when it is open. */
    public void toggle() {
        mSlidingMenu.toggle();
    }

    /** Closes the menu, animated. */
    public void showContent() {
        mSlidingMenu.showContent();
    }
}
