package com.jaltetix.interfaces;

import com.jaltetix.data.magazinedata.Magazine;

import java.util.List;
import java.util.Set;

/**
 * Receives the library's magazines: all of the user's, or only those stored on this device,
 * each with the ids of the issues kept on the device.
 */
public interface LibraryLoadListener {
    void updateMagazines(List<Magazine> magazines, Set<String> onThisDeviceIds);

    void updateOnThisDeviceMagazines(List<Magazine> magazines, Set<String> onThisDeviceIds);
}
