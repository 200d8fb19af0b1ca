/*
 * Callbacks to hide or change tab indicator visibility and close menu.
 */
package com.jaltetix.interfaces;

public interface TabPageVisibilityListener {

    void hideTabPageIndicatorVisibility();
    void changeTabPageIndicatorVisibility();
    void closeCircleMenu();

}
