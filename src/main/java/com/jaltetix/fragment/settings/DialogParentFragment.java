/*
 * Base class for pages shown inside DialogManagerFragment. Page navigation is passed up to that
 * parent, so every subclass must be added as its child, or the casts fail. Subclasses add each
 * Retrofit call to mCalls, and onDestroy cancels them all. A purchase listener fires at most once
 * per set, and message dialogs replace any previous one.
 */
package com.jaltetix.fragment.settings;

import android.app.Activity;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.widget.EditText;

import com.jaltetix.activity.ParentSupportDialogActivity;
import com.jaltetix.fragment.BuyMagazineFragment;
import com.jaltetix.fragment.dialog.MessageDialogFragment;
import com.jaltetix.fragment.dialog.NoConnectionDialog;
import com.jaltetix.interfaces.DialogActionListener;
import com.jaltetix.utils.FragmentUtils;
import com.jaltetix.utils.KeyboardUtils;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

public class DialogParentFragment extends Fragment implements DialogActionListener {

    @Nullable
    protected BuyMagazineFragment.IPurchaseCompleteListener mPurchaseListener;
    protected List<Call> mCalls = new ArrayList<>();

    protected void showNoInternetDialog() {
        FragmentUtils.removeByTag(getActivity(), NoConnectionDialog.TAG, true);
        FragmentUtils.showDialog(getActivity(), NoConnectionDialog.newFragment(), NoConnectionDialog.TAG);
    }

    /**
     * Casts the parent fragment, so this throws if the page is hosted anywhere but a
     * DialogManagerFragment.
     */
    @Override
    public void flipPage(Fragment fragment, String tagName) {
        ((DialogManagerFragment) getParentFragment()).flipPage(fragment, tagName);
    }

    @Override
    public void flipBack(boolean twoTimes) {
        final DialogManagerFragment fr = ((DialogManagerFragment) getParentFragment());
        fr.flipBack();
        // Each parent flipBack pops one entry, so true returns two pages back; the keyboard is
        // closed afterwards in both cases.
        if (twoTimes) {
            fr.flipBack();
        }
        KeyboardUtils.closeKeyBoard(getContext(), getView());
    }

    public void setOnLoginCompleteListener(@Nullable BuyMagazineFragment.IPurchaseCompleteListener listener) {
        mPurchaseListener = listener;
    }

    protected void completePurchase() {
        if (mPurchaseListener != null) {
            mPurchaseListener.completePurchase();
            // Cleared after the first call, so a later completePurchase does nothing until a new
            // listener is set.
            mPurchaseListener = null;
        }
    }

    protected void closeDialog() {
        final Activity activity = getActivity();
        // Closes only when hosted by ParentSupportDialogActivity; the keyboard is closed
        // regardless.
        if (activity != null && activity instanceof ParentSupportDialogActivity) {
            ((ParentSupportDialogActivity) activity).removeDialogFragment();
        }
        KeyboardUtils.closeKeyBoard(getContext(), getView());
    }

    protected void showMessageDialog(int dialogType, String description, String title) {
        final FragmentTransaction ft = getFragmentManager().beginTransaction();
        final Fragment prev = getFragmentManager().findFragmentByTag(MessageDialogFragment.TAG);
        // Removing the old message dialog in the same transaction keeps at most one dialog under
        // MessageDialogFragment.TAG.
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        MessageDialogFragment messageDialogFragment = MessageDialogFragment.getInstance();
        messageDialogFragment.setDialogType(dialogType);
        messageDialogFragment.setDescription(description);
        messageDialogFragment.setTitle(title);
        // show adds the dialog to the transaction and commits it, back stack entry included.
        messageDialogFragment.show(ft, MessageDialogFragment.TAG);
    }

    protected void hideKeyBoard(EditText et) {
        KeyboardUtils.closeKeyBoard(getContext(), et);
    }

    private void showFragmentDialog(DialogFragment fragment) {
        if (getActivity() != null && getActivity() instanceof ParentSupportDialogActivity)
            ((ParentSupportDialogActivity) getActivity()).showDialog(fragment);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null entries are skipped; cancelling an enqueued Retrofit call makes its onFailure run
        // with isCanceled true.
        for (Call call : mCalls) {
            if (call != null) {
                call.cancel();
            }
        }
        mCalls.clear();
    }
}
