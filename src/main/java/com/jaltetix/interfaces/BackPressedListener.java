package com.jaltetix.interfaces;

/**
 * Told which page the thumbnail grid had selected when the user leaves it with back.
 */
public interface BackPressedListener {
    void onBackPressed(int selectedPos);
}
