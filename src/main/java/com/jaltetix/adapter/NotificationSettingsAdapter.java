/*
 * Builds three rows of titles and descriptions from string resources, checks that the given
 * settings array has the same length, and ties each toggle to the array slot under its row.
 * Positions are shifted by one for the header, so a setting's index is its position minus one.
 * Changes go straight into the caller's array, which the listener receives whole.
 */
package com.jaltetix.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jaltetix.R;
import com.jaltetix.customview.ToggleButton;
import com.jaltetix.customview.customfont.CustomFontTextView;

import butterknife.BindView;
import butterknife.ButterKnife;

/**
 * The notification settings list: a header row, then one toggle row per setting, in the order of
 * the stored settings (new issue, subscription expiry, app update). A toggle changes its entry in
 * the settings array and tells the listener.
 */
public class NotificationSettingsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_CONTENT = 1;
    /**
     * Rows before the settings; every conversion from position to setting index subtracts it.
     */
    private static final int HEADER_COUNT = 1;

    /** Told when a toggle changed; the settings array already holds the new value. */
    public interface OnSettingsChangedListener {
        void onSettingsChanged(boolean[] settings);
    }

    private final String mHeader;
    private final String[] mTitles;
    private final String[] mDescriptions;
    private final boolean[] mSettings;
    private final OnSettingsChangedListener mListener;

    /**
     * @param settings the stored settings, changed in place by the toggles; one row each, so
     *                 titles and descriptions need as many entries
     */
    public NotificationSettingsAdapter(Context context, boolean[] settings,
                                       OnSettingsChangedListener listener) {
        mHeader = context.getString(R.string.notification_settings_header);
        mTitles = new String[]{
                context.getString(R.string.notification_new_issue),
                context.getString(R.string.notification_subscription_expire),
                context.getString(R.string.notification_app_update)};
        mDescriptions = new String[]{
                context.getString(R.string.notification_new_issue_desc),
                context.getString(R.string.notification_subscription_expire_desc),
                context.getString(R.string.notification_app_update_desc)};
        // Keeps row i, title i and description i aligned; an array of the wrong length fails here
        // rather than later at bind time with an index error.
        if (settings.length != mTitles.length) {
            throw new IllegalArgumentException("Expected " + mTitles.length + " settings, got " + settings.length);
        }
        mSettings = settings;
        mListener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        return position < HEADER_COUNT ? TYPE_HEADER : TYPE_CONTENT;
    }

    @Override
    public int getItemCount() {
        // With three settings that gives four rows: the header at 0 and the settings at 1 to 3.
        return HEADER_COUNT + mSettings.length;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_HEADER) {
            return new HeaderViewHolder(inflater.inflate(R.layout.row_notification_settings_header, parent, false));
        }
        return new ContentViewHolder(inflater.inflate(R.layout.row_notification_settings, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HeaderViewHolder) {
            ((HeaderViewHolder) holder).headerText.setText(mHeader);
            return;
        }
        final ContentViewHolder contentHolder = (ContentViewHolder) holder;
        // Position 2 binds setting index 1, the subscription-expiry row.
        final int index = position - HEADER_COUNT;
        contentHolder.title.setText(mTitles[index]);
        contentHolder.description.setText(mDescriptions[index]);
        // The listener is removed while the stored value is shown, so binding reports no change.
        contentHolder.toggleButton.setOnCheckedChangeListener(null);
        contentHolder.toggleButton.setChecked(mSettings[index]);
        // The slot is worked out again from the holder's current adapter position when the toggle
        // changes, not taken from the index captured at bind time.
        contentHolder.toggleButton.setOnCheckedChangeListener((button, isChecked) -> {
            int settingIndex = contentHolder.getAdapterPosition() - HEADER_COUNT;
            // NO_POSITION gives a negative index and is ignored; an unchanged value also returns
            // early, so the listener hears only real changes.
            if (settingIndex < 0 || mSettings[settingIndex] == isChecked) {
                return;
            }
            mSettings[settingIndex] = isChecked;
            // The listener may be null; the array is updated either way.
            if (mListener != null) {
                mListener.onSettingsChanged(mSettings);
            }
        });
    }

    static class ContentViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.tv_notification_title)
        TextView title;
        @BindView(R.id.tv_notification_desc)
        TextView description;
        @BindView(R.id.toggle_button)
        ToggleButton toggleButton;

        ContentViewHolder(View itemView) {
            super(itemView);
            // Fills the annotated fields from the inflated row, so their ids must exist in that
            // row's layout.
            ButterKnife.bind(this, itemView);
        }
    }

    static class HeaderViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.header_text)
        CustomFontTextView headerText;

        HeaderViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }
}
