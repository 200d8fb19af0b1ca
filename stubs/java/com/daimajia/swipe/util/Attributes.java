// Stand-in for the swipe-row library (com.daimajia.swipe, AndroidSwipeLayout), which is not served:
// only the members the app calls.
package com.daimajia.swipe.util;

/**
 * Settings of the swipe rows.
 */
public class Attributes {

    /**
     * How many rows of one adapter may be open at once.
     */
    public enum Mode {
        Single, Multiple
    }
}
