// Stand-in for the swipe-row library (com.daimajia.swipe, AndroidSwipeLayout), which is not served:
// only the members the app calls.
package com.daimajia.swipe.adapters;

import android.support.v7.widget.RecyclerView;

import com.daimajia.swipe.implments.SwipeItemRecyclerMangerImpl;
import com.daimajia.swipe.util.Attributes;

/**
 * A RecyclerView adapter whose rows hold a SwipeLayout; mItemManger keeps their open state.
 */
public abstract class RecyclerSwipeAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    public SwipeItemRecyclerMangerImpl mItemManger = new SwipeItemRecyclerMangerImpl(this);

    public void setMode(Attributes.Mode mode) {
        mItemManger.setMode(mode);
    }

    /**
     * The id of the SwipeLayout inside the row at this position.
     */
    public abstract int getSwipeLayoutResourceId(int position);
}
