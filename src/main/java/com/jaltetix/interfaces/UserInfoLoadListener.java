package com.jaltetix.interfaces;

/**
 * Told when a login has finished loading the user's purchases; provider names the login kind.
 */
public interface UserInfoLoadListener {
    void onUserInfoComplete(String provider);
}
