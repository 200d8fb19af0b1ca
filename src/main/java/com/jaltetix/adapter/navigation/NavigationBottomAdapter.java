package com.jaltetix.adapter.navigation;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jaltetix.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The side menu's bottom list: the account and settings rows of the current title set (logged
 * out, logged in or guest; five titles each). Rows are filtered so that the menu fragment's click
 * shift lands on the right entry: a social login hides "change password" (index 0) and, without
 * restore, index 3; a custom app without restore shows only indices 2 and 4; otherwise, without
 * restore, index 3 (restore) is hidden.
 */
public class NavigationBottomAdapter extends RecyclerView.Adapter<NavigationBottomAdapter.ViewHolder> {

    private static final int INDEX_FIRST = 0;
    private static final int INDEX_RESTORE = 3;

    private final boolean mRestoreAvailable;
    private final boolean mCustomApp;
    private final OnItemClickListener mOnItemClickListener;
    private final List<String> mItems = new ArrayList<>();

    /** Receives the clicked visible row. */
    public interface OnItemClickListener {
        void onItemClicked(int position);
    }

    public NavigationBottomAdapter(String[] titles, boolean restoreAvailable, boolean customApp,
                                   OnItemClickListener onItemClickListener) {
        mRestoreAvailable = restoreAvailable;
        mCustomApp = customApp;
        mOnItemClickListener = onItemClickListener;
        filter(titles, false);
    }

    /** Shows another title set; called on each opening of the menu. */
    public void changeItems(String[] titles, boolean socialLogin) {
        filter(titles, socialLogin);
        notifyDataSetChanged();
    }

    private void filter(String[] titles, boolean socialLogin) {
        mItems.clear();
        for (int i = 0; i < titles.length; i++) {
            boolean shown;
            if (socialLogin) {
                shown = i != INDEX_FIRST && (mRestoreAvailable || i != INDEX_RESTORE);
            } else if (mCustomApp && !mRestoreAvailable) {
                shown = i == 2 || i == 4;
            } else {
                shown = mRestoreAvailable || i != INDEX_RESTORE;
            }
            if (shown) {
                mItems.add(titles[i]);
            }
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_navigation_settings, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.mTitle.setText(mItems.get(position));
        holder.itemView.setOnClickListener(v -> {
            if (holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                mOnItemClickListener.onItemClicked(holder.getAdapterPosition());
            }
        });
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView mTitle;

        ViewHolder(View view) {
            super(view);
            mTitle = (TextView) view.findViewById(R.id.tv_title);
        }
    }
}
