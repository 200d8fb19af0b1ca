/*
 * Turns the signed purchase JSON from Play into read-only fields in one constructor pass, and
 * keeps the untouched string beside them. Absent keys fall back to the org.json defaults (empty
 * string, 0 or false) instead of failing; only JSON that does not parse throws.
 */
package com.jaltetix.utils.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as Play reports it (its signature already verified): the signed purchase JSON and
 * the fields read from it.
 */
public class Purchase {

    private final String mItemType;
    private final String mOriginalJson;
    private final String mOrderId;
    private final String mPackageName;
    private final String mSku;
    private final long mPurchaseTime;
    private final int mPurchaseState;
    private final String mDeveloperPayload;
    private final String mToken;
    private final boolean mAutoRenewing;

    /**
     * @param itemType "inapp" or "subs"
     * @param jsonPurchaseInfo the purchase data exactly as signed
     */
    public Purchase(String itemType, String jsonPurchaseInfo) throws JSONException {
        mItemType = itemType;
        // Kept verbatim because the signature covers these exact characters; toString prints it.
        mOriginalJson = jsonPurchaseInfo;
        JSONObject json = new JSONObject(jsonPurchaseInfo);
        // An absent orderId reads as an empty string.
        mOrderId = json.optString("orderId");
        mPackageName = json.optString("packageName");
        mSku = json.optString("productId");
        // optLong and optInt give 0 for an absent key, so a missing time or state reads as 0.
        mPurchaseTime = json.optLong("purchaseTime");
        mPurchaseState = json.optInt("purchaseState");
        mDeveloperPayload = json.optString("developerPayload");
        // Prefers "token" and falls back to "purchaseToken"; with neither key present the token is
        // an empty string.
        mToken = json.optString("token", json.optString("purchaseToken"));
        // An absent autoRenewing reads as false.
        mAutoRenewing = json.optBoolean("autoRenewing");
    }

    public String getItemType() {
        return mItemType;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getSku() {
        return mSku;
    }

    public long getPurchaseTime() {
        return mPurchaseTime;
    }

    public int getPurchaseState() {
        return mPurchaseState;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getToken() {
        return mToken;
    }

    public boolean isAutoRenewing() {
        return mAutoRenewing;
    }

    @Override
    public String toString() {
        return "Purchase(type:" + mItemType + "): " + mOriginalJson;
    }
}
