/*
 * Parses one product-details JSON string from Play in the constructor, so malformed JSON fails
 * there with JSONException; the caller supplies the item type, which only toString uses.
 */
package com.jaltetix.utils.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Play's details of one product (SKU): its id, its price formatted for display and the price's
 * currency code.
 */
public class InAppProductData {

    private final String mItemType;
    private final String mProductID;
    private final String mPrice;
    private final String mPriceCurrencyCode;

    public InAppProductData(String itemType, String json) throws JSONException {
        mItemType = itemType;
        JSONObject object = new JSONObject(json);
        // optString gives an empty string for an absent key, so details without "price" yield ""
        // rather than null.
        mProductID = object.optString("productId");
        mPrice = object.optString("price");
        mPriceCurrencyCode = object.optString("price_currency_code");
    }

    public String getProductID() {
        return mProductID;
    }

    public String getPrice() {
        return mPrice;
    }

    public String getPriceCurrencyCode() {
        return mPriceCurrencyCode;
    }

    @Override
    public String toString() {
        return "InAppProductData(type:" + mItemType + "): " + mProductID + " " + mPrice;
    }
}
