package com.jaltetix.interfaces;

/**
 * A host that can switch to the user's library.
 */
public interface IShowLibrary {
    void navigateToLibrary();
}
