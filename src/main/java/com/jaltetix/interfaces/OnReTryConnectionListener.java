package com.jaltetix.interfaces;

/**
 * Choices of the no-connection dialog: try again, or close it.
 */
public interface OnReTryConnectionListener {
    void onReTry();

    void onDismiss();
}
