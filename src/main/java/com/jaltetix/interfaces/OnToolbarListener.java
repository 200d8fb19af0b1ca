package com.jaltetix.interfaces;

/**
 * Changes the host toolbar's visibility and width.
 */
public interface OnToolbarListener {
    void onToolbarVisibilityChanged(boolean isVisible);

    void onToolbarSizeChanged(int width);
}
