/*
 * Shared constants only, integer codes and string keys with no behaviour, so every use elsewhere
 * depends solely on these literal values.
 */
package com.jaltetix.constants;

public class IntentConstants {

    /**
     * Integer codes are matched by value, so constants used in the same role must not share a
     * number.
     */
    public static final int MAGAZINE_REQUEST_CODE = 2121;
    public static final int PAYMENT_FROM_READER = 1;
    public static final int PAYMENT_FROM_SUBSCRIPTION = 2;
    public static final int PAYMENT_GOOGLE_REQUEST = 10001;
    public static final int RC_LIBRARY = 45;
    /**
     * Keys are compared by their string value, not by constant name, so renaming a constant is
     * harmless while changing its value changes which entry it reads or writes.
     */
    public static final String MAGAZINE = "MAGAZINE";
    public static final String NAVIGATED_FROM_SEARCH = "navigated_from_search";
    public static final String REQUEST_SHOW_LIBRARY = "request_show_library";
    /**
     * These two are static but not final, declared together in one statement, so unlike the rest
     * they can be reassigned at runtime and any reassignment is seen by every reader.
     */
    public static String LOGIN_DIRECTION = "LOGIN_DIRECTION",
            PAYMENT_FROM = "PAYMENT_FROM";
    public static final String SELECTED_GRID_ACTION = "SELECTED_GRID_ACTION";
    public static final String SELECTED_GRID_POSITION = "SELECTED_GRID_POSITION";
    public static final String SELECTED_PAID_MAGAZINE = "SELECTED_PAID_MAGAZINE";
    public static final String MAGAZINE_INAPP_PRICE = "MAGAZINE_INAPP_PRICE";
    public static final String MEDIA_PREPARED_ACTION = "MEDIA_PREPARED_ACTION";
    public static final String MEDIA_DURATION = "MEDIA_DURATION";
    public static final String ACCOUNT_PAGE_ACTION = "ACCOUNT_PAGE_ACTION";
    public static final String MAGAZINE_TITLE = "MAGAZINE_TITLE";
    public static final String MAGAZINE_ID = "MAGAZINE_ID";
    public static final String STORED_MAGAZINE_ID = "MAGAZINE_ID";
    public static final String STORED_MAGAZINE_DOWNLOAD_PERCENT = "MAGAZINE_DOWNLOAD_PERCENT";
    public static final String MAGAZINE_MOBILE_FULL = "MAGAZINE_MOBILE_FULL";
    /**
     * The value repeats the constant name exactly, spelling included, and must stay identical
     * wherever the key is written and read.
     */
    public static final String MAGAZINE_SUBSCTIPTION_STATUS = "MAGAZINE_SUBSCTIPTION_STATUS";
    public static final String MAGAZINE_LATEST_ISSUE_STATE = "MAGAZINE_LATEST_ISSUE_STATE";
    public static final String SUBSCRIPTION_LIST = "SUBSCRIPTION_LIST";
    public static final String MAGAZINE_LAYOUT_TYPE = "MAGAZINE_LAYOUT_TYPE";
    public static final String MAGAZINE_IAP_SUBSCRIPTION_PACKAGES = "MAGAZINE_IAP_SUBSCRIPTION_PACKAGES";
    public static final String UPDATE_MAGAZINE_STATE_ACTION = "UPDATE_MAGAZINE_STATE_ACTION";
    public static final String STORE_ON_THIS_DEVICE = "STORE_ON_THIS_DEVICE";
    public static final String BOUGHT_MAGAZINE_ID_LIST = "BOUGHT_MAGAZINE_ID_LIST";
    public static final String STORE_MAGAZINE_XML = "STORE_MAGAZINE_XML";
    public static final String FEATURED_MAGAZINE_LIST = "FEATURED_MAGAZINE_LIST";
    public static final String SUBSCRIPTION_STATUS_CHANGED = "SUBSCRIPTION_STATUS_CHANGED";
    public static final String SEARCH_VALUE = "SEARCH_VALUE";
    public static final String BUNDLE_TOP_CATEGORY = "BUNDLE_TOP_CATEGORY";
    public static final String CATEGORY_NAME = "CATEGORY_NAME";
    public static final String CATEGORY_ID = "CATEGORY_ID";
    public static final String TOP_CATEGORY = "TOP_CATEGORY";
    public static final String TOP_CATEGORY_URL = "TOP_CATEGORY_URL";
    public static final String SUB_CATEGORY_URL = "SUB_CATEGORY_URL";
    public static final String SET_ID = "SET_ID";
}
