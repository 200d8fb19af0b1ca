package com.jaltetix.interfaces;

import com.jaltetix.data.magazinedata.SubscriptionPackage;

import java.util.ArrayList;

/**
 * Where to go after a purchase: open the bought issue from a list, or return to the reader.
 */
public interface OnSubscriptionListener {
    void navigateFromSubscription(String magazineId, String layoutType, double inAppPrice,
                                  String subscriptionStatus, int latestIssueState,
                                  ArrayList<SubscriptionPackage> packages, String productType);

    void navigateFromReader(String productType);
}
