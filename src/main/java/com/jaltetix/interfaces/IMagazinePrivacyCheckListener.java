package com.jaltetix.interfaces;

/**
 * A host that checks access to a password-protected magazine and tells the listener on success.
 */
public interface IMagazinePrivacyCheckListener {
    void checkMagazinePrivacy(IPrivateMagazineResultListener listener, String magazineId);
}
