// Stand-in for the Facebook Android SDK (com.facebook:facebook-android-sdk 4.x): only the members the
// app calls. The stand-in's sign-in and share answer without starting an activity, so no
// activity result ever belongs to it.
package com.facebook;

import android.content.Intent;

/**
 * Routes activity results to the Facebook callbacks registered with it.
 */
public interface CallbackManager {

    /** True when the result belonged to a Facebook action; the stand-in starts none. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    final class Factory {

        private Factory() {
        }

        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}
