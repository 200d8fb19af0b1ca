package com.jaltetix.interfaces;

/**
 * Sets the host toolbar's title.
 */
public interface OnToolbarTitleListener {
    void onToolbarTitleChanged(String title);
}
