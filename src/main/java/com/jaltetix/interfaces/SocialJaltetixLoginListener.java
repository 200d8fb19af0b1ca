/*
 * Receives a finished social login's type, id and name, or a Facebook error.
 */
package com.jaltetix.interfaces;

import android.support.annotation.NonNull;

public interface SocialJaltetixLoginListener {
    void socialLogin(String socialType, String socialId, String accountName);
    void onFacebookLoginError(@NonNull String error);
}
