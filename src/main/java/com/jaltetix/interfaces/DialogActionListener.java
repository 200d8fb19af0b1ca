package com.jaltetix.interfaces;

import android.support.v4.app.Fragment;

/**
 * Moves between the pages of a dialog holder: forward to a new page, or back one or two pages.
 */
public interface DialogActionListener {
    void flipPage(Fragment fragment, String tagName);

    void flipBack(boolean twoTimes);
}
