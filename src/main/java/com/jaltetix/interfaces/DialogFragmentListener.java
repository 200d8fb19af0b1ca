package com.jaltetix.interfaces;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

/**
 * A host that shows dialog pages over its content and plain dialogs.
 */
public interface DialogFragmentListener {
    void addDialogFragment(Fragment fragment, int direction, boolean isAddToBackStack);

    void removeDialogFragment();

    void showDialog(DialogFragment fragment);
}
