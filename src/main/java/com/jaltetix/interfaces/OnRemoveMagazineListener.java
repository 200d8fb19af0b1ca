package com.jaltetix.interfaces;

/**
 * Told when a stored issue's files have been removed from the device.
 */
public interface OnRemoveMagazineListener {
    void onMagazineResRemoveComplete(String magazineId, int position);
}
