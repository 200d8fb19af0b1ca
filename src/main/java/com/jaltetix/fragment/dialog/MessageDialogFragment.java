/*
 * Shows a message dialog in one of three color schemes, with a title, a description and one or two
 * buttons, and reports approve, dismiss and cancel events to optional listeners. Callers chain the
 * setters on a new instance and finish with showDialog, which shows it under a tag held in a
 * static field and so shared by all instances. onCreateDialog inflates the layout, binds and
 * styles it through onViewCreated, then sizes the window from tablet and orientation checks. Only
 * type, title, description and button texts survive recreation, so listeners have to be set again,
 * for example through refreshMessageDialogFragmentListener.
 */
package com.jaltetix.fragment.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.jaltetix.JaltetixApplication;
import com.jaltetix.R;
import com.jaltetix.utils.FragmentUtils;
import com.jaltetix.utils.metrics.DeviceMetricsUtils;

public final class MessageDialogFragment extends DialogFragment {

    public static final String TAG = MessageDialogFragment.class.getCanonicalName();

    /**
     * Static, so setUniqueTag on any instance changes the tag used by every later showDialog call
     * until it is set again; an empty or null tag resets it to TAG.
     */
    private static String sUniqueTagFromUser = TAG;

    /**
     * Bundle keys used by onSaveInstanceState and read back in onViewCreated; the two sets must
     * match.
     */
    private final String KEY_DIALOG_TYPE = "DIALOG_TYPE";
    private final String KEY_DIALOG_TITLE = "DIALOG_TITLE";
    private final String KEY_DIALOG_DESCRIPTION = "DIALOG_DESCRIPTION";
    private final String KEY_FIRST_BUTTON_TEXT = "first_button_txt";
    private final String KEY_SECOND_BUTTON_TEXT = "second_button_txt";

    @Nullable
    private String title;
    @Nullable
    private String description;
    @Nullable
    private String mButtonFirstText;
    @Nullable
    private String mButtonSecondText;
    /**
     * Picks the color scheme: 0, 1 and 2 choose green, red and blue resources, and any other value
     * leaves the layout's own colors.
     */
    private int dialogType;
    /**
     * Opaque payload for callers; it is neither read here nor saved in instance state.
     */
    private Bundle mData;
    private OnPromptDialogListener mOnPromptDialogListener;
    private OnDismissDialogListener mOnDismissDialogListener;

    public MessageDialogFragment() {
    }

    public static MessageDialogFragment getInstance() {
        return new MessageDialogFragment();
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_layout, null);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        final Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        // Called directly because this dialog is built by hand, so the views are bound and filled
        // before the dialog is returned.
        onViewCreated(view, savedInstanceState);
        // Runs after setContentView so that the window layout set here applies to the inflated
        // content.
        setDialogSize(dialog);
        return dialog;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View layoutBackground = view.findViewById(R.id.layout_background);
        View viewLine = view.findViewById(R.id.view_line);
        View viewBorder = view.findViewById(R.id.view_border);
        Button buttonFirst = (Button) view.findViewById(R.id.button_first);
        buttonFirst.setAllCaps(false);
        Button buttonSecond = (Button) view.findViewById(R.id.button_second);
        buttonSecond.setAllCaps(false);
        TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
        TextView tvDescription = (TextView) view.findViewById(R.id.tv_description);

        // Default until the button setup below: with two buttons the first only dismisses, and
        // with one it is replaced by approvedAction.
        buttonFirst.setOnClickListener(this::dismissAction);

        // A restored state overrides whatever the setters stored, so a recreated fragment shows
        // the same content.
        if (savedInstanceState != null) {
            dialogType = savedInstanceState.getInt(KEY_DIALOG_TYPE);
            title = savedInstanceState.getString(KEY_DIALOG_TITLE);
            description = savedInstanceState.getString(KEY_DIALOG_DESCRIPTION);
            mButtonFirstText = savedInstanceState.getString(KEY_FIRST_BUTTON_TEXT);
            mButtonSecondText = savedInstanceState.getString(KEY_SECOND_BUTTON_TEXT);
        }

        tvDescription.setText(description);
        Context context = getContext();
        switch (dialogType) {
            case 0:
                layoutBackground.setBackgroundColor(ContextCompat.getColor(context, R.color.redesign_dialog_green_top));
                viewLine.setBackgroundColor(ContextCompat.getColor(context, R.color.redesign_dialog_green_line));
                buttonFirst.setBackgroundColor(ContextCompat.getColor(context, R.color.redesign_dialog_green_bottom));
                buttonSecond.setBackgroundColor(ContextCompat.getColor(context, R.color.redesign_dialog_green_bottom));
                break;
            case 1:
                layoutBackground.setBackgroundColor(ContextCompat.getColor(context, R.color.redesign_dialog_red_top));
                viewLine.setBackgroundColor(ContextCompat.getColor(context, R.color.redesign_dialog_red_line));
                buttonFirst.setBackgroundColor(ContextCompat.getColor(context, R.color.redesign_dialog_red_bottom));
                buttonSecond.setBackgroundColor(ContextCompat.getColor(context, R.color.redesign_dialog_red_bottom));
                break;
            case 2:
                layoutBackground.setBackgroundColor(ContextCompat.getColor(context, R.color.redesign_dialog_blue_top));
                viewLine.setBackgroundColor(ContextCompat.getColor(context, R.color.redesign_dialog_blue_line));
                // Only the blue scheme colors the border view.
                viewBorder.setBackgroundColor(ContextCompat.getColor(context, R.color.redesign_dialog_blue_line));
                buttonFirst.setBackgroundColor(ContextCompat.getColor(context, R.color.redesign_dialog_blue_bottom));
                buttonSecond.setBackgroundColor(ContextCompat.getColor(context, R.color.redesign_dialog_blue_bottom));
                break;
            default:
                break;
        }
        // Empty or null text falls back to the ok string.
        buttonFirst.setText(!TextUtils.isEmpty(mButtonFirstText) ? mButtonFirstText : getString(R.string.ok));

        if (!TextUtils.isEmpty(mButtonSecondText)) {
            buttonSecond.setText(mButtonSecondText);
            buttonSecond.setVisibility(View.VISIBLE);
            buttonSecond.setOnClickListener(this::approvedAction);
        } else {
            buttonSecond.setVisibility(View.GONE);
            buttonFirst.setOnClickListener(this::approvedAction);
        }

        // With no title the layout's own text in tvTitle stays.
        if (!TextUtils.isEmpty(title)) {
            tvTitle.setText(title);
        }
    }

    final void dismissAction(View v) {
        dismiss();
    }


    /**
     * dismiss runs first, so onDialogDismissed reaches the dismiss listener before
     * onDialogApproved reaches the prompt listener.
     */
    final void approvedAction(View v) {
        dismiss();

        if (mOnPromptDialogListener != null) {
            mOnPromptDialogListener.onDialogApproved();
        }
    }

    @Override
    public void onCancel(@Nullable DialogInterface dialog) {
        if (mOnDismissDialogListener != null) {
            mOnDismissDialogListener.onDialogCanceled();
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        if (mOnDismissDialogListener != null) {
            mOnDismissDialogListener.onDialogDismissed();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(KEY_DIALOG_TYPE, dialogType);
        outState.putString(KEY_DIALOG_TITLE, title);
        outState.putString(KEY_DIALOG_DESCRIPTION, description);
        outState.putString(KEY_FIRST_BUTTON_TEXT, mButtonFirstText);
        outState.putString(KEY_SECOND_BUTTON_TEXT, mButtonSecondText);
        super.onSaveInstanceState(outState);
    }

    /**
     * Every setter stores its value and returns this for chaining; values take effect when
     * onViewCreated runs, not after the dialog is shown.
     */
    public MessageDialogFragment setDialogType(int dialogType) {
        this.dialogType = dialogType;
        return this;
    }

    public MessageDialogFragment setTitle(@Nullable String title) {
        this.title = title;
        return this;
    }

    public MessageDialogFragment setDescription(@Nullable String description) {
        this.description = description;
        return this;
    }

    public MessageDialogFragment setUniqueTag(@Nullable String tag) {
        sUniqueTagFromUser = TextUtils.isEmpty(tag) ? TAG : tag;
        return this;
    }

    public MessageDialogFragment setOnPromptDialogListener(@Nullable OnPromptDialogListener listener) {
        this.mOnPromptDialogListener = listener;
        return this;
    }

    public MessageDialogFragment setOnDismissDialogListener(@Nullable OnDismissDialogListener listener) {
        this.mOnDismissDialogListener = listener;
        return this;
    }

    public MessageDialogFragment showDialog(@NonNull FragmentManager fragmentManager) {
        show(fragmentManager, sUniqueTagFromUser);
        return this;
    }

    public MessageDialogFragment setData(@Nullable Bundle data) {
        this.mData = data;
        return this;
    }

    @Nullable
    public Bundle getData() {
        return this.mData;
    }

    public MessageDialogFragment setFirstButtonText(@Nullable String text) {
        this.mButtonFirstText = text;
        return this;
    }

    public MessageDialogFragment setSecondButtonText(@Nullable String text) {
        this.mButtonSecondText = text;
        return this;
    }

    public static void refreshMessageDialogFragmentListener(@Nullable FragmentActivity activity, @Nullable OnPromptDialogListener onPromptDialogListener, @Nullable String uniqueTag) {
        // An empty or null tag falls back to TAG, which matches the default used by showDialog, so
        // a dialog shown without setUniqueTag is found; a non-MessageDialogFragment under that tag
        // is ignored.
        Fragment fragment = FragmentUtils.findByTag(activity, TextUtils.isEmpty(uniqueTag) ? MessageDialogFragment.TAG : uniqueTag);
        if (fragment != null && fragment instanceof MessageDialogFragment) {
            ((MessageDialogFragment) fragment).setOnPromptDialogListener(onPromptDialogListener);
        }
    }

    /**
     * Chooses the window width from device type and orientation; height always wraps content. Any
     * orientation value other than portrait is treated as landscape.
     */
    private void setDialogSize(@NonNull Dialog dialog) {
        Window window = dialog.getWindow();
        if (window != null) {
            boolean isPortrait = JaltetixApplication.getPageOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            if (DeviceMetricsUtils.isTablet()) {
                int width;
                if (isPortrait) {
                    // Tablet in portrait takes half the display width, e.g. 1200 px becomes 600
                    // px; the cast truncates fractions.
                    width = (int) (DeviceMetricsUtils.getDisplayWidth() * 0.5f);
                } else {
                    // Tablet in landscape takes half the y value reported by
                    // getDeviceDisplayMetrics.
                    width = (int) (DeviceMetricsUtils.getDeviceDisplayMetrics().y * 0.5f);
                }
                window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            } else {
                if (isPortrait) {
                    window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                } else {
                    // In landscape on phones the dialog is as wide as the screen height
                    Point point = new Point();
                    getActivity().getWindowManager().getDefaultDisplay().getSize(point);
                    window.setLayout(point.y, ViewGroup.LayoutParams.WRAP_CONTENT);
                }
            }
        }
    }

    public interface OnPromptDialogListener {
        void onDialogApproved();
    }

    public interface OnDismissDialogListener {
        void onDialogCanceled();

        void onDialogDismissed();
    }
}
