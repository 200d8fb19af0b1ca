package com.jaltetix.qozix.tileview.active;

import com.jaltetix.data.magazinedata.activedata.ActiveDataParent;

/**
 * Told when a tap in content coordinates hits an active item drawn on a TileView.
 */
public interface ActiveEventListener {

    void onActiveTap(ActiveDataParent activeData, int x, int y);
}
