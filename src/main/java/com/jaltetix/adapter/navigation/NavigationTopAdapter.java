/*
 * Builds two or three titled rows from resources, depending on the custom_app flag, and pairs each
 * with a logical index so that selection still works when the Featured row is absent. The optional
 * header shifts every row by one. updateInfo recomputes it from stored preferences and has to be
 * called again after login or logout to refresh the row count. setItemSelected takes a logical
 * index, while clicks report raw positions.
 */
package com.jaltetix.adapter.navigation;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jaltetix.R;
import com.jaltetix.datastorage.SharedPreferenceUtils;

/**
 * The side menu's top list: Featured (store app only), Explore or Issues, and the Library, preceded
 * by a header row with the user's name and e-mail when a user is logged in or a guest exists.
 * Clicks report the row position; the menu fragment maps it onto the logical entry.
 */
public class NavigationTopAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    /** Logical index of each entry: 0 featured, 1 explore or issues, 2 library. */
    private final int[] mLogicalItems;
    private final String[] mTitles;
    private final Context mContext;
    private OnItemClickListener mItemClickListener;
    /**
     * Compared with the logical indices, not with positions; it starts at 0, which in the custom
     * app matches no row.
     */
    private int mSelectedLogicalPosition;
    private boolean mHasHeader;
    private String mUserName;
    private String mUserEmail;

    /** Receives the clicked row position, header included. */
    public interface OnItemClickListener {
        void onItemClicked(int position);
    }

    public NavigationTopAdapter(Context context) {
        mContext = context;
        boolean customApp = context.getResources().getBoolean(R.bool.custom_app);
        // The second entry is titled Issues in the custom app and Explore otherwise, under the
        // same logical index 1.
        String explore = context.getString(customApp ? R.string.menu_issues : R.string.menu_explore);
        String library = context.getString(R.string.title_library);
        if (customApp) {
            mLogicalItems = new int[]{1, 2};
            mTitles = new String[]{explore, library};
        } else {
            mLogicalItems = new int[]{0, 1, 2};
            mTitles = new String[]{context.getString(R.string.title_featured_magazines), explore, library};
        }
        // The login state is read once here; later changes show only after updateInfo.
        updateInfo();
    }

    public void setItemClickListener(OnItemClickListener listener) {
        mItemClickListener = listener;
    }

    public void setItemSelected(int logicalPosition) {
        mSelectedLogicalPosition = logicalPosition;
        notifyDataSetChanged();
    }

    /** Re-reads the login state and the user's details; the header shows only for a user or guest. */
    public void updateInfo() {
        // A guest alone also gets the header, shown with the guest label and no e-mail.
        mHasHeader = SharedPreferenceUtils.isUserLoggedIn() || SharedPreferenceUtils.isExistsGuestUser();
        mUserName = SharedPreferenceUtils.loadStringFromPreference("FULL_NAME");
        mUserEmail = SharedPreferenceUtils.loadStringFromPreference("USER_EMAIL");
        // Not being logged in overrides any name and e-mail still held in preferences.
        if (!SharedPreferenceUtils.isUserLoggedIn()) {
            mUserName = mContext.getString(R.string.guest_user);
            mUserEmail = null;
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return mHasHeader && position == 0 ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        // For example, the store app with a header has 4 rows: the header at 0 and Featured,
        // Explore and Library at 1 to 3.
        return mTitles.length + (mHasHeader ? 1 : 0);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_HEADER) {
            return new HeaderViewHolder(inflater.inflate(R.layout.row_navigation_header, parent, false));
        }
        return new ItemViewHolder(inflater.inflate(R.layout.row_navigation_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HeaderViewHolder) {
            HeaderViewHolder header = (HeaderViewHolder) holder;
            header.mName.setText(mUserName);
            header.mEmail.setText(mUserEmail);
            // The e-mail line is hidden when empty, which covers the guest header.
            header.mEmail.setVisibility(TextUtils.isEmpty(mUserEmail) ? View.GONE : View.VISIBLE);
            return;
        }
        // Index into the title arrays: in the custom app with a header, position 2 is index 1, the
        // Library, whose logical index is 2.
        int index = position - (mHasHeader ? 1 : 0);
        ItemViewHolder item = (ItemViewHolder) holder;
        item.mTitle.setText(mTitles[index]);
        // Selection compares logical indices, so it stays correct when the Featured row is
        // missing.
        boolean selected = mLogicalItems[index] == mSelectedLogicalPosition;
        item.itemView.setSelected(selected);
        item.mTitle.setTextColor(ContextCompat.getColor(mContext,
                selected ? R.color.navigation_selected : R.color.navigation_text));
        item.itemView.setOnClickListener(v -> {
            // Read at click time; NO_POSITION during a pending change and a missing listener are
            // ignored.
            if (mItemClickListener != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                mItemClickListener.onItemClicked(holder.getAdapterPosition());
            }
        });
    }

    static class HeaderViewHolder extends RecyclerView.ViewHolder {
        final TextView mName;
        final TextView mEmail;

        HeaderViewHolder(View view) {
            super(view);
            mName = (TextView) view.findViewById(R.id.tv_user_name);
            mEmail = (TextView) view.findViewById(R.id.tv_user_email);
        }
    }

    static class ItemViewHolder extends RecyclerView.ViewHolder {
        final TextView mTitle;

        ItemViewHolder(View view) {
            super(view);
            mTitle = (TextView) view.findViewById(R.id.tv_title);
        }
    }
}
