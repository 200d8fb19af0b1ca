/*
 * Holds one purchasable item: product id, numeric price, a display price with its currency symbol,
 * a single-issue flag and a package id. Its name is set in one of two ways, either taken as given
 * for a single issue or looked up from a cycle key in the app's string resources.
 */
package com.jaltetix.data.inapppurchase;

import android.content.res.Resources;

import com.jaltetix.R;

/**
 * Holds data for a single subscription.
 */
public class SubscriptionItem {

    /**
     * Cycle keys accepted by setNameFromCycle; matching is exact and case-sensitive.
     */
    private static final String KEY_1_YEAR = "1year";
    private static final String KEY_6_MONTHS = "6months";
    private static final String KEY_3_MONTHS = "3months";
    private static final String KEY_2_MONTHS = "2months";
    private static final String KEY_1_MONTH = "1month";
    private static final String KEY_7_DAYS = "7days";

    /**
     * Name of the subscription: a single-issue name or one derived from the subscription cycle.
     */
    private String name;
    private String productId;
    /**
     * Numeric price; the text for display is stored separately in priceWithSymbol.
     */
    private double price;
    private String priceWithSymbol;
    private boolean isSingleIssue;
    private String mIapSubscriptionPackageId;

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public void setPriceWithSymbol(String price) {
        this.priceWithSymbol = price;
    }

    public String getPriceWithSymbol() {
        return priceWithSymbol;
    }

    public String getName() {
        return name;
    }

    public void setSingleIssueName(String name) {
        this.name = name;
    }

    /**
     * Overwrites any name set by setSingleIssueName, and the reverse holds too, so the later of
     * the two calls wins.
     */
    public void setNameFromCycle(Resources res, String name) {
        this.name = getWrapedName(res, name);
    }

    /**
     * Maps a cycle key to its localized string: for example "6months" gives the text of
     * R.string.cycle_6months, while an unlisted key such as "12months" gives an empty string. A
     * null key throws NullPointerException, because Java's switch on a String calls its hashCode.
     */
    private String getWrapedName(Resources res, String name) {
        String result = "";
        switch (name) {
            case KEY_1_YEAR:
                result = res.getString(R.string.cycle_1year);
                break;
            case KEY_6_MONTHS:
                result = res.getString(R.string.cycle_6months);
                break;
            case KEY_3_MONTHS:
                result = res.getString(R.string.cycle_3months);
                break;
            case KEY_2_MONTHS:
                result = res.getString(R.string.cycle_2months);
                break;
            case KEY_1_MONTH:
                result = res.getString(R.string.cycle_1month);
                break;
            case KEY_7_DAYS:
                result = res.getString(R.string.cycle_7days);
                break;
        }
        return result;
    }

    public boolean isSingleIssue() {
        return isSingleIssue;
    }

    public void setSingleIssue(boolean singleIssue) {
        this.isSingleIssue = singleIssue;
    }

    public String getIapSubscriptionPackageId() {
        return mIapSubscriptionPackageId;
    }

    public void setIapSubscriptionPackageId(String iapSubscriptionPackageId) {
        this.mIapSubscriptionPackageId = iapSubscriptionPackageId;
    }
}
