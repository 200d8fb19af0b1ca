/*
 * Holds the registration data of one store purchase: the item and product type bought, the
 * subscription package, and the store's order id, package name, product id, time, state, token,
 * auto-renew flag and currency format. The private constructor leaves getInstance as the only way
 * to build one. getInstance sets every field in one call, and since the class has only getters,
 * the values never change afterwards.
 */
package com.jaltetix.data;

/**
 * One store purchase as the publisher registers it: what was bought (an issue or a set, with the
 * subscription package) and the store's order data.
 */
public class RegInAppRequestModel {

    private String mItemId;
    private String mProductType;
    private String mSubscriptionPackageId;
    private String mOrderId;
    private String mPackageName;
    private String mProductId;
    private String mPurchaseTime;
    /**
     * Kept as an int exactly as the caller passes it; this class gives the value no meaning of its
     * own.
     */
    private int mPurchaseState;
    private String mPurchaseToken;
    private int mAutoRenewable;
    private String mCurrencyFormat;

    private RegInAppRequestModel() {
    }

    /**
     * Stores each argument as given, with no checks, so a null passed in comes back unchanged from
     * its getter. The purchase time stays a string and is never parsed here.
     */
    public static RegInAppRequestModel getInstance(String itemId, String productType, String subscriptionPackageId,
                                                   String orderId, String packageName, String productId,
                                                   String purchaseTime, int purchaseState, String purchaseToken,
                                                   int autoRenewable, String currencyFormat) {
        RegInAppRequestModel model = new RegInAppRequestModel();
        model.mItemId = itemId;
        model.mProductType = productType;
        model.mSubscriptionPackageId = subscriptionPackageId;
        model.mOrderId = orderId;
        model.mPackageName = packageName;
        model.mProductId = productId;
        model.mPurchaseTime = purchaseTime;
        model.mPurchaseState = purchaseState;
        model.mPurchaseToken = purchaseToken;
        model.mAutoRenewable = autoRenewable;
        model.mCurrencyFormat = currencyFormat;
        return model;
    }

    public String getItemId() {
        return mItemId;
    }

    public String getProductType() {
        return mProductType;
    }

    public String getSubscriptionPackageId() {
        return mSubscriptionPackageId;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getProductId() {
        return mProductId;
    }

    public String getPurchaseTime() {
        return mPurchaseTime;
    }

    public int getPurchaseState() {
        return mPurchaseState;
    }

    public String getPurchaseToken() {
        return mPurchaseToken;
    }

    public int getAutoRenewable() {
        return mAutoRenewable;
    }

    public String getCurrencyFormat() {
        return mCurrencyFormat;
    }
}
