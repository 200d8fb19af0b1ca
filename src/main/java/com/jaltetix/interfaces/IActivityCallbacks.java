package com.jaltetix.interfaces;

import android.content.Intent;

/**
 * Activity events handed on to a fragment. {@link #onDelegateActivityResult} returns whether the
 * result was handled; {@link #onBackPressed} returns whether the host may go on closing.
 */
public interface IActivityCallbacks {
    boolean onDelegateActivityResult(int requestCode, int resultCode, Intent data);

    boolean onBackPressed();
}
