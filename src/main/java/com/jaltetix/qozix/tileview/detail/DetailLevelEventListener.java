package com.jaltetix.qozix.tileview.detail;

/**
 * Told by the {@link DetailManager} when its detail level or its scale changes.
 */
public interface DetailLevelEventListener {

    void onDetailLevelChanged();

    void onDetailScaleChanged(double scale);
}
