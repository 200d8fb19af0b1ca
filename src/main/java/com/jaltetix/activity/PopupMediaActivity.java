/*
 * Serves as an abstract popup screen that shows a subclass's view in the popup_content frame, with
 * an optional URL read from the launching intent. The subclass view is attached once, after the
 * first layout pass. The toolbar close icon, a tap on the background and approval of a message
 * dialog each go through closeDialog, which runs the closeAction hook and then finishes. The class
 * also exposes progress and message-dialog helpers. Both those dialogs and the listener refresh in
 * onCreate use the class's canonical name as their tag.
 */
package com.jaltetix.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.jaltetix.R;
import com.jaltetix.customview.ProgressViewStub;
import com.jaltetix.fragment.dialog.MessageDialogFragment;

abstract public class PopupMediaActivity extends AppCompatActivity implements MessageDialogFragment.OnPromptDialogListener {
    /**
     * Intent extra key read into mURL; mURL stays null when the extra is absent.
     */
    public static final String URL_KEY = "imageUrl";
    @Nullable
    protected String mURL;
    protected FrameLayout mContentView;
    private ProgressViewStub mProgressViewStub;
    private RelativeLayout popupBG;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_media_layout);
        mURL = getIntent().getStringExtra(URL_KEY);
        popupBG = (RelativeLayout) findViewById(R.id.popup_dialog);
        mProgressViewStub = ProgressViewStub.create(popupBG);
        setupToolbar();

        mContentView = (FrameLayout) findViewById(R.id.popup_content);

        setBackgroundCloseAction();
        MessageDialogFragment.refreshMessageDialogFragmentListener(this, this, getClass().getCanonicalName());
        ViewTreeObserver vto = mContentView.getViewTreeObserver();
        // the content view is added once the container has been laid out
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first, so the content is added once; otherwise every
                // later layout pass would add another copy.
                mContentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // Called only after layout, so subclass code runs when the container already has
                // its size.
                View contentView = getContentView();
                mContentView.addView(contentView);
            }
        });
    }

    abstract public View getContentView();

    private void setupToolbar() {
        Toolbar toolBar = (Toolbar) findViewById(R.id.toolbar);
        toolBar.setTitle("");
        setSupportActionBar(toolBar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // Home is the close icon set in setupToolbar; it is consumed here and closes the popup.
        if (item.getItemId() == android.R.id.home) {
            result = true;
            closeDialog();
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    protected void setBackgroundCloseAction() {
        // Without a popup_dialog view in the layout, background taps do nothing.
        if (popupBG != null) {
            popupBG.setOnClickListener(v -> {
                closeDialog();
            });
        }
    }

    @Override
    public void onDialogApproved() {
        closeDialog();
    }

    private void closeDialog() {
        closeAction();
        this.finish();
    }

    /**
     * Empty by default; subclasses may override it to act just before finish.
     */
    protected void closeAction() {
    }

    protected void showProgress(boolean statusShow) {
        mProgressViewStub.showProgress(statusShow);
    }

    protected void showMessageDialog(int dialogType, String description) {
        new MessageDialogFragment().setDialogType(dialogType)
                .setTitle(description)
                .setUniqueTag(getClass().getCanonicalName())
                .setOnPromptDialogListener(this)
                .showDialog(getSupportFragmentManager());
    }
}
