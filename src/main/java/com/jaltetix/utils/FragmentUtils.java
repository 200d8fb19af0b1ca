package com.jaltetix.utils;

import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

/**
 * Short forms of the fragment transactions the screens run on an activity's fragment manager.
 * Every method tolerates a null activity (a late callback after detaching) and then does nothing.
 */
public final class FragmentUtils {

    private FragmentUtils() {
    }

    /** The activity's fragment with this tag, or null. */
    @Nullable
    public static Fragment findByTag(@Nullable FragmentActivity activity, String tag) {
        if (activity == null) {
            return null;
        }
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The child fragment with this tag inside the given fragment, or null. */
    @Nullable
    public static Fragment findChildByTag(@Nullable Fragment parent, String tag) {
        if (parent == null || !parent.isAdded()) {
            return null;
        }
        return parent.getChildFragmentManager().findFragmentByTag(tag);
    }

    /** Adds the fragment to the container without a back-stack entry. */
    public static void add(@Nullable FragmentActivity activity, @IdRes int containerId,
                           Fragment fragment, String tag) {
        add(activity, containerId, fragment, false, tag);
    }

    /** Adds the fragment to the container, as a back-stack entry when asked. */
    public static void add(@Nullable FragmentActivity activity, @IdRes int containerId,
                           Fragment fragment, boolean addToBackStack, String tag) {
        if (activity == null) {
            return;
        }
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction()
                .add(containerId, fragment, tag);
        if (addToBackStack) {
            transaction.addToBackStack(tag);
        }
        transaction.commitAllowingStateLoss();
    }

    /** Adds a fragment that has no container, such as a dialog fragment, under the tag. */
    public static void add(@Nullable FragmentActivity activity, Fragment fragment, String tag) {
        if (activity == null) {
            return;
        }
        activity.getSupportFragmentManager().beginTransaction()
                .add(fragment, tag)
                .commitAllowingStateLoss();
    }

    /** Replaces the container's content without a back-stack entry and without a tag. */
    public static void replace(@Nullable FragmentActivity activity, @IdRes int containerId,
                               Fragment fragment) {
        replace(activity, containerId, fragment, null);
    }

    /** Replaces the container's content under the tag, without a back-stack entry. */
    public static void replace(@Nullable FragmentActivity activity, @IdRes int containerId,
                               Fragment fragment, @Nullable String tag) {
        if (activity == null) {
            return;
        }
        activity.getSupportFragmentManager().beginTransaction()
                .replace(containerId, fragment, tag)
                .commitAllowingStateLoss();
    }

    /** Pops the top back-stack entry. */
    public static void pop(@Nullable FragmentActivity activity) {
        if (activity == null) {
            return;
        }
        activity.getSupportFragmentManager().popBackStack();
    }

    /** Pops every back-stack entry. */
    public static void popAll(@Nullable FragmentActivity activity) {
        if (activity == null) {
            return;
        }
        FragmentManager manager = activity.getSupportFragmentManager();
        if (manager.getBackStackEntryCount() > 0) {
            manager.popBackStack(manager.getBackStackEntryAt(0).getId(),
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Removes the fragment with this tag, if there is one. With allowStateLoss the removal may
     * also run after the activity saved its state; without it that throws, as a plain commit does.
     */
    public static void removeByTag(@Nullable FragmentActivity activity, String tag,
                                   boolean allowStateLoss) {
        Fragment fragment = findByTag(activity, tag);
        if (fragment == null) {
            return;
        }
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction()
                .remove(fragment);
        if (allowStateLoss) {
            transaction.commitAllowingStateLoss();
        } else {
            transaction.commit();
        }
    }

    /** Shows the dialog fragment under the tag. */
    public static void showDialog(@Nullable FragmentActivity activity, DialogFragment dialog,
                                  String tag) {
        if (activity == null) {
            return;
        }
        activity.getSupportFragmentManager().beginTransaction()
                .add(dialog, tag)
                .commitAllowingStateLoss();
    }
}
