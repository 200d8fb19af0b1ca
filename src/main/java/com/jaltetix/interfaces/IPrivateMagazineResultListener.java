package com.jaltetix.interfaces;

/**
 * Told when access to a password-protected magazine has been granted.
 */
public interface IPrivateMagazineResultListener {
    void onPrivateMagazinePasswordCheckSuccess();
}
