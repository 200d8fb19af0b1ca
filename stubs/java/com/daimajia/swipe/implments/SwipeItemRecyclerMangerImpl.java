// Stand-in for the swipe-row library (com.daimajia.swipe, AndroidSwipeLayout), which is not served:
// only the members the app calls.
package com.daimajia.swipe.implments;

import android.view.View;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;
import com.daimajia.swipe.util.Attributes;

import java.util.HashSet;
import java.util.Set;

/**
 * Remembers which adapter positions are open, so recycled rows show the state of the position
 * they are bound to. In Single mode opening a row closes the others.
 */
public class SwipeItemRecyclerMangerImpl {

    private final RecyclerSwipeAdapter<?> mAdapter;
    private final Set<Integer> mOpenPositions = new HashSet<>();
    private final Set<SwipeLayout> mBoundLayouts = new HashSet<>();
    private Attributes.Mode mMode = Attributes.Mode.Single;

    public SwipeItemRecyclerMangerImpl(RecyclerSwipeAdapter<?> adapter) {
        mAdapter = adapter;
    }

    public void setMode(Attributes.Mode mode) {
        mMode = mode;
        mOpenPositions.clear();
        for (SwipeLayout layout : mBoundLayouts) {
            layout.close(false);
        }
    }

    public void bindView(View itemView, int position) {
        int resId = mAdapter.getSwipeLayoutResourceId(position);
        SwipeLayout layout = (SwipeLayout) itemView.findViewById(resId);
        if (layout == null) {
            throw new IllegalStateException("can not find SwipeLayout in target view");
        }
        if (mBoundLayouts.add(layout)) {
            layout.addSwipeListener(new SwipeLayout.SwipeListener() {
                @Override
                public void onOpen(SwipeLayout opened) {
                    int openedPosition = (Integer) opened.getTag(resId);
                    if (mMode == Attributes.Mode.Single) {
                        closeAllExcept(opened);
                        mOpenPositions.clear();
                    }
                    mOpenPositions.add(openedPosition);
                }

                @Override
                public void onClose(SwipeLayout closed) {
                    mOpenPositions.remove((Integer) closed.getTag(resId));
                }
            });
        }
        layout.setTag(resId, position);
        if (mOpenPositions.contains(position)) {
            layout.open(false);
        } else {
            layout.close(false);
        }
    }

    public void closeItem(int position) {
        mOpenPositions.remove(position);
        for (SwipeLayout layout : mBoundLayouts) {
            Object tag = layout.getTag(mAdapter.getSwipeLayoutResourceId(position));
            if (tag != null && (Integer) tag == position) {
                layout.close(false);
            }
        }
    }

    private void closeAllExcept(SwipeLayout opened) {
        for (SwipeLayout layout : mBoundLayouts) {
            if (layout != opened) {
                layout.close(false);
            }
        }
    }
}
