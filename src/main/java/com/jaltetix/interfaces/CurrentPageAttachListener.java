package com.jaltetix.interfaces;

/**
 * Told when the page at a pager position has attached and can take its state.
 */
public interface CurrentPageAttachListener {
    void onCurrentPageAttach(int position);
}
