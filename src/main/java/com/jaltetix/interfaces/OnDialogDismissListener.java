package com.jaltetix.interfaces;

/**
 * Told when a dialog page has closed.
 */
public interface OnDialogDismissListener {
    void onDialogDismiss();
}
