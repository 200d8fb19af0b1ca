package com.jaltetix.interfaces;

/**
 * Told how a social (Facebook or Twitter) login ended.
 */
public interface SocialCompleteListener {
    void onSocialSuccess();

    void onSocialFail(String message);
}
