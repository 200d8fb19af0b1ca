package com.jaltetix.interfaces;

/**
 * Changes the reader's toolbar title and its partial visibility.
 */
public interface OnToolbarChangeListener {
    void onTitleChanged(String title);

    void onPercentVisibilityChanged(boolean isVisible);
}
