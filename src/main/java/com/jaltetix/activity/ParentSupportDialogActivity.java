/*
 * Keeps at most one dialog container, a fragment tagged "settings" placed in the dialog frame, and
 * shares the inherited mDialogFragment field as the last fragment found under that tag.
 * addDialogFragment builds the container only when that tag is free and passes it the direction
 * and the content fragment. removeDialogFragment takes it away again along with its back-stack
 * entry. showDialog is a plain pass-through that shows a DialogFragment with an empty tag.
 */
package com.jaltetix.activity;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.jaltetix.R;
import com.jaltetix.fragment.settings.DialogManagerFragment;
import com.jaltetix.interfaces.DialogFragmentListener;

public class ParentSupportDialogActivity extends ParentActivity implements DialogFragmentListener {

    @Override
    public void addDialogFragment(Fragment fragment, int direction, boolean isAddToBackStack) {
        // Posting to the main looper runs the lookup and the transaction on the main thread, after
        // the current message is handled, even when the caller is already on the main thread.
        new Handler(Looper.getMainLooper()).post(() -> {
            mDialogFragment = getSupportFragmentManager().findFragmentByTag("settings");
            // If a "settings" fragment already exists, the new content fragment is dropped, so a
            // second request never stacks a second dialog.
            if (mDialogFragment == null) {
                mDialogFragment = createDialogManager();
                ((DialogManagerFragment) mDialogFragment).setDirection(direction);
                ((DialogManagerFragment) mDialogFragment).addDialogContent(fragment);
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.add(R.id.dialog_frame, mDialogFragment, "settings");
                if (isAddToBackStack) {
                    fragmentTransaction.addToBackStack("settings");
                }
                // commitAllowingStateLoss lets the add go through even after the activity state
                // was saved, at the cost that it may be missing after a restore.
                fragmentTransaction.commitAllowingStateLoss();
            }
        });
    }

    @Override
    public void removeDialogFragment() {
        mDialogFragment = getSupportFragmentManager().findFragmentByTag("settings");
        if (mDialogFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(mDialogFragment).commit();
            // Also pops the back-stack entry that addDialogFragment may have pushed, and no other.
            getSupportFragmentManager().popBackStack("settings", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    @Override
    public void showDialog(DialogFragment fragment) {
        fragment.show(getSupportFragmentManager(), "");
    }

    private DialogManagerFragment createDialogManager() {
        DialogManagerFragment fragment = (DialogManagerFragment) getSupportFragmentManager().findFragmentByTag("settings");
        // Reuses a fragment already under the tag, else makes a new one; from addDialogFragment
        // the lookup has just returned null, so a new one is made there.
        return fragment == null ? new DialogManagerFragment() : fragment;
    }
}
