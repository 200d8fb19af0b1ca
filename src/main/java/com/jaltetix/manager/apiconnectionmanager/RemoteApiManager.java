/*
 * Builds request bodies for the app's remote web service and returns retrofit2 Call objects, which
 * callers still have to execute or enqueue. Most methods fill an XML template, wrap it in an
 * Envelope through getQuery and pass it to an API method with the lang field. The API comes from
 * Factory.getRemoteApiService, which takes a base URL and a converter selector. Account calls such
 * as login pass JSON form values directly, and the media helpers call outside services. The count
 * field is shared by the list methods, and each one sets it just before building its request.
 */
package com.jaltetix.manager.apiconnectionmanager;

import android.annotation.SuppressLint;
import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringDef;
import android.text.TextUtils;

import com.jaltetix.JaltetixApplication;
import com.jaltetix.R;
import com.jaltetix.constants.JaltetixConsts;
import com.jaltetix.data.Banners;
import com.jaltetix.data.MagazineSetList;
import com.jaltetix.data.RegInAppRequestModel;
import com.jaltetix.data.accountSettings.AccountSettings;
import com.jaltetix.data.accountSettings.BindGuestAccountResponse;
import com.jaltetix.data.accountSettings.CreateGuestAccountResponse;
import com.jaltetix.data.accountSettings.NotificationToken;
import com.jaltetix.data.accountSettings.NotificationsSettings;
import com.jaltetix.data.accountSettings.PrivateMagazineAccess;
import com.jaltetix.data.accountSettings.Status;
import com.jaltetix.data.accountSettings.loginsecstr.Full_LoginSecStr;
import com.jaltetix.data.category.Full_TypesCategories;
import com.jaltetix.data.inapppurchase.Full_InAppPurchase;
import com.jaltetix.data.inapppurchase.RestorePurchase;
import com.jaltetix.data.magazinedata.MagazineMetaData;
import com.jaltetix.data.magazinedata.boughtmagazineData.Full_BoughtMagazine;
import com.jaltetix.data.magazinedata.ipadtabs.Full_IpadTabs;
import com.jaltetix.data.magazinedata.magazineListCount.Full_MagazineListCount;
import com.jaltetix.data.magazinedata.magazinelist.Full_MagazineList;
import com.jaltetix.data.magazinedata.magazinemobilefull.Full_MagazineMobileFull;
import com.jaltetix.data.magazinedata.subscriptiondata.FullSubscription;
import com.jaltetix.datastorage.SharedPreferenceUtils;
import com.jaltetix.factory.Factory;
import com.jaltetix.utils.Encryption;
import com.jaltetix.utils.billing.Purchase;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;

/**
 * Stateless apart from count and lang, so one instance can serve many calls; no method here runs a
 * request itself.
 */
public class RemoteApiManager {
    /**
     * Request templates filled with String.format; each %s or %d is replaced in order, so argument
     * order at the call sites must match the element order here.
     */
    private static final String CHECK_PASSWORD = "<CHECKMAGAZINEPASSWORD>" +
            "<ID>%s</ID>" +
            "<MPASSWORD>%s</MPASSWORD>" +
            "</CHECKMAGAZINEPASSWORD>";
    private static final String CREATE_GUEST_ACCOUNT = "<CREATEGUESTACCOUNT></CREATEGUESTACCOUNT>";
    private static final String GET_MAGAZINE_SET_LIST_MOBILE = "<GETMAGAZINESETLISTFORMOBILE></GETMAGAZINESETLISTFORMOBILE>";
    private static final String MAGAZINE_META_DATA = "<GETMAGAZINEMETADATA>" +
            "<ID>%s</ID>" +
            "</GETMAGAZINEMETADATA>";
    private static final String NOTIFICATION_SETTINGS = "<SETNOTIFICATIONSETTINGS>" +
            "<NEW_ISSUE>%s</NEW_ISSUE>" +
            "<SUBSCRIPTION_EXPIRE>%s</SUBSCRIPTION_EXPIRE>" +
            "<APP_UPDATE>%s</APP_UPDATE>" +
            "<APPLE_ID>%s</APPLE_ID>" +
            "</SETNOTIFICATIONSETTINGS>";
    private static final String NOTIFICATION_TOKEN = "<CREATEIOSUSER>" +
            "<APPLE_ID>%s</APPLE_ID>" +
            "</CREATEIOSUSER>";
    /**
     * Outer wrapper for every request built through getQuery: the first %s is the header content
     * (empty or a TOKEN element), the second is the request element, and Response is always sent
     * empty.
     */
    private static final String REQUEST_PLACEHOLDER = "<Envelope>" +
            "<Header>" +
            "%s" +
            "</Header>" +
            "<Request>%s</Request>" +
            "<Response></Response>" +
            "</Envelope>";
    private static final String TOKEN_PLACEHOLDER = "<TOKEN>%s</TOKEN>";
    public static final String RESTORE_SUCCESS_STATE = "1";
    /**
     * Takes five fragments that are already formatted, in this order: item id, item type,
     * subscription package, sandbox flag, and the ORDER_DATA block.
     */
    private static final String PURCHASE_PLACEHOLDER = "<PURCHASE>%s%s%s%s%s</PURCHASE>";
    private static final String ITEM_ID_PLACEHOLDER = "<ITEM_ID>%s</ITEM_ID>";
    private static final String ITEM_TYPE_PLACEHOLDER = "<ITEM_TYPE>%s</ITEM_TYPE>";
    private static final String SUBSCRIPTION_PACKAGE_PLACEHOLDER = "<SUBSCRIPTION_PACKAGE>%s</SUBSCRIPTION_PACKAGE>";
    private static final String SANDBOX_PLACEHOLDER = "<SANDBOX>%s</SANDBOX>";
    /**
     * PURCHASE_STATE and AUTO_RENEWABLE use %d, so the values given for them must be integral
     * types or String.format throws IllegalFormatConversionException.
     */
    private static final String REG_IN_APP_PLACEHOLDER = "<ORDER_DATA>" +
            "<PRODUCT_ID>%s</PRODUCT_ID>" +
            "<ORDER_ID>%s</ORDER_ID>" +
            "<PURCHASE_TIME>%s</PURCHASE_TIME>" +
            "<PURCHASE_TOKEN>%s</PURCHASE_TOKEN>" +
            "<PURCHASE_STATE>%d</PURCHASE_STATE>" +
            "<AUTO_RENEWABLE>%d</AUTO_RENEWABLE>" +
            "<PACKAGE_NAME>%s</PACKAGE_NAME>" +
            "<CURRENCY>%s</CURRENCY>" +
            "</ORDER_DATA>";
    private static final String REGINAPP_PURCHASE_BULK_PLACEHOLDER = "<REGINAPPPURCHASEBULK>%s</REGINAPPPURCHASEBULK>";

    private static final String BIND_GUEST_ACCOUNT_PLACEHOLDER = "<BINDGUESTACCOUNT>" +
            "<GUEST_ID>%s</GUEST_ID>" +
            "</BINDGUESTACCOUNT>";

    /**
     * Same field layout as ORDER_DATA but without package name and currency; one PRODUCT block is
     * produced per restored purchase.
     */
    private static final String RESTORE_PURCHASE_PLACEHOLDER = "<PRODUCT>" +
            "<PRODUCT_ID>%s</PRODUCT_ID>" +
            "<ORDER_ID>%s</ORDER_ID>" +
            "<PURCHASE_TIME>%s</PURCHASE_TIME>" +
            "<PURCHASE_TOKEN>%s</PURCHASE_TOKEN>" +
            "<PURCHASE_STATE>%d</PURCHASE_STATE>" +
            "<AUTO_RENEWABLE>%d</AUTO_RENEWABLE>" +
            "</PRODUCT>";
    private static final String RESTORE_PURCHASES_PLACEHOLDER = "<RESTOREPURCHASES>%s</RESTOREPURCHASES>";
    /**
     * Page size written by the list methods before they build their request;
     * getFeaturedMagazineList's parameter of the same name shadows it and leaves it untouched.
     */
    private int count;
    /**
     * Only assigned here, so every request in this class sends en, and the privacy policy URL uses
     * an en path segment.
     */
    private String lang = "en";

    /**
     * Wraps without a token header; equivalent to getQuery(request, false).
     */
    @CheckResult
    private String getQuery(String request) {
        return getQuery(request, false);
    }

    /**
     * Escapes the XML special characters with TextUtils.htmlEncode; null passes through, and
     * String.format or concatenation then renders it as the text null.
     */
    private static String escapeXml(String value) {
        return value == null ? null : TextUtils.htmlEncode(value);
    }

    /**
     * Builds the full envelope. The token goes into the header only when useJWT is true, a JWT is
     * stored and the user is not logged in. Example: "<GetSubscriptions></GetSubscriptions>" with
     * stored token abc and no login gives
     * <Envelope><Header><TOKEN>abc</TOKEN></Header><Request>…</Request><Response></Response></Envelope>.
     */
    @CheckResult
    private String getQuery(String request, boolean useJWT) {
        String jwtToken = useJWT && !TextUtils.isEmpty(SharedPreferenceUtils.getAccountIdJWT())
                && !SharedPreferenceUtils.isUserLoggedIn()
                ?
                String.format(Locale.getDefault(), TOKEN_PLACEHOLDER, SharedPreferenceUtils.getAccountIdJWT()) : "";
        return String.format(REQUEST_PLACEHOLDER, jwtToken, request);
    }

    public Call<Status> forgotPassword(String email) {
        String BASE_URL = "https://www.publisher.example/Frontend/WebService/";
        return Factory.getRemoteApiService(BASE_URL, JaltetixConsts.JSON_CONVERTER).getApi().forgotPassword(email);
    }

    /**
     * The password is encrypted twice: first on its own, then the result concatenated with the
     * stored SEC_STR preference. The second result is what gets sent, so the same SEC_STR must be
     * stored when the server checks it.
     */
    public Call<AccountSettings> login(String userEmail, String password) {
        Encryption encryption = new Encryption();
        encryption.encryption(password);
        String encryptedPass = encryption.getPassword();
        // Read at call time from preferences, so whatever getLoginSecStr's caller saved under
        // SEC_STR before login decides the hash.
        String secStr = SharedPreferenceUtils.loadStringFromPreference("SEC_STR");
        encryption.encryption(encryptedPass + secStr);
        String encryptedPassSecStr = encryption.getPassword();

        String BASE_URL = "https://www.publisher.example/Frontend/WebService/";
        return Factory.getRemoteApiService(BASE_URL, JaltetixConsts.JSON_CONVERTER).getApi().login(userEmail, encryptedPassSecStr);
    }

    public Call<Status> changePassword(String oldPass, String newPass, String confirmPass) {
        String BASE_URL = "https://www.publisher.example/Frontend/WebService/";
        return Factory.getRemoteApiService(BASE_URL, JaltetixConsts.JSON_CONVERTER).getApi().changePassword(oldPass, newPass, confirmPass);
    }

    public Call<Status> createAccount(String name, String email, String password) {
        String BASE_URL = "https://www.publisher.example/Frontend/WebService/";
        return Factory.getRemoteApiService(BASE_URL, JaltetixConsts.JSON_CONVERTER).getApi().createAccount(name, email, password);
    }

    /**
     * The sent password is the MD5 of a fixed word followed by the social id, so the same id
     * always yields the same password.
     */
    public Call<AccountSettings> socialFBJLogin(String id, String accountName) {
        String secretWord = "<facebook-login-secret>";
        String BASE_URL = "https://www.publisher.example/auth/";
        String password = Encryption.md5(secretWord + id);
        return Factory.getRemoteApiService(BASE_URL, JaltetixConsts.JSON_CONVERTER).getApi().socialFBJLogin(id, accountName, password);
    }

    public Call<AccountSettings> socialTwitterJLogin(String id, String accountName) {
        String secretWord = "<twitter-login-secret>";
        String BASE_URL = "https://www.publisher.example/auth/";
        String password = Encryption.md5(secretWord + id);
        return Factory.getRemoteApiService(BASE_URL, JaltetixConsts.JSON_CONVERTER).getApi().socialTwitterJLogin(id, accountName, password);
    }

    /**
     * Plain envelope without a token; its response feeds the SEC_STR value used by login.
     */
    public Call<Full_LoginSecStr> getLoginSecStr() {
        String BASE_URL = "https://www.publisher.example/Frontend/WebService/";
        String request = "<GetLoginSecStr></GetLoginSecStr>";
        String query = getQuery(request);
        return Factory.getRemoteApiService(BASE_URL, JaltetixConsts.XML_CONVERTER).getApi().getLoginSecStr(query, lang);
    }

    /**
     * Asks for a token header, so a guest with a stored JWT who is not logged in is identified by
     * that token.
     */
    public Call<Full_BoughtMagazine> getBoughtMagazineIds() {
        String BASE_URL = "https://www.publisher.example/Frontend/WebService/";
        String reqPart2 = "<GetBoughtMagazines></GetBoughtMagazines>";
        String query = getQuery(reqPart2, true);
        return Factory.getRemoteApiService(BASE_URL, 2).getApi().getBoughtMagazineIds(query, lang);
    }

    public Call<FullSubscription> getSubscriptions() {
        String BASE_URL = "https://www.publisher.example/Frontend/WebService/";
        String reqPart2 = "<GetSubscriptions></GetSubscriptions>";
        String query = getQuery(reqPart2, true);
        return Factory.getRemoteApiService(BASE_URL, 2).getApi().getSubscriptions(query, lang);
    }

    public Call<Full_MagazineMobileFull> getMagazineMobileFull(String magazineId) {
        String BASE_URL = "https://www.publisher.example/Frontend/WebService/";
        String request = "<GetMagazineMobileFull><ID>" + magazineId + "</ID></GetMagazineMobileFull>";
        String query = getQuery(request);
        return Factory.getRemoteApiService(BASE_URL, JaltetixConsts.XML_CONVERTER).getApi().getMagazineMobileFull(query, lang);
    }


    /**
     * Fetches featured issues, with the caller's count placed straight into COUNT.
     */
    public Call<Full_MagazineList> getFeaturedMagazineList(int count) {
        String BASE_URL = "https://www.publisher.example/Frontend/WebService/";
        String request = "<GetMagazineList><FEATURED></FEATURED><COUNT>" + count + "</COUNT></GetMagazineList>";
        String query = getQuery(request);
        return Factory.getRemoteApiService(BASE_URL, JaltetixConsts.XML_CONVERTER).getApi().getFeaturedMagazineList(query, lang);
    }

    public Call<Full_IpadTabs> getIpadTabsMagazineList() {
        String BASE_URL = "https://www.publisher.example/Frontend/WebService/";
        String request = "<GETIPADTABS><type_ID>1</type_ID></GETIPADTABS>";
        String query = getQuery(request);
        return Factory.getRemoteApiService(BASE_URL, JaltetixConsts.XML_CONVERTER).getApi().getIpadTabsMagazineList(query, lang);
    }

    public Call<Full_TypesCategories> getTypesWithTranslatedCategories() {
        String BASE_URL = "https://www.publisher.example/Frontend/WebService/";
        String request = "<GetTypesWithTranslatedCategories></GetTypesWithTranslatedCategories>";
        String query = getQuery(request);
        return Factory.getRemoteApiService(BASE_URL, JaltetixConsts.XML_CONVERTER).getApi().getTypesWithTranslatedCategories(query, lang);
    }

    /**
     * Pages of 20: offset 40 asks for items 40 to 59 of the chosen category pair, with type_ID
     * fixed at 1.
     */
    public Call<Full_MagazineList> getMagazineListWithSelectedCategory(String catTypeID, String catID, int offset) {
        String BASE_URL = "https://www.publisher.example/Frontend/WebService/";
        count = 20;
        String request = "<GetMagazineList><type_ID>1</type_ID><cat_type_ID>" + catTypeID + "</cat_type_ID>" +
                "<cat_ID>" + catID + "</cat_ID><COUNT>" + count + "</COUNT><OFFSET>" + offset + "</OFFSET></GetMagazineList>";
        String query = getQuery(request);
        return Factory.getRemoteApiService(BASE_URL, JaltetixConsts.XML_CONVERTER).getApi().getMagazineListWithSelectedCategory(query, lang);
    }

    /**
     * Lists bought issues, up to 100. It uses the category endpoint and asks for a token so guest
     * purchases are found.
     */
    public Call<Full_MagazineList> getLibraryMagazineList() {
        String BASE_URL = "https://www.publisher.example/Frontend/WebService/";
        count = 100;
        String request = "<GetMagazineList><LIST_TYPE>bought</LIST_TYPE><COUNT>" + count + "</COUNT></GetMagazineList>";
        String query = getQuery(request, true);
        return Factory.getRemoteApiService(BASE_URL, JaltetixConsts.XML_CONVERTER).getApi().getMagazineListWithSelectedCategory(query, lang);
    }

    /**
     * Pages of 20 issues from one magazine set, starting at offset.
     */
    public Call<Full_MagazineList> getSingleMagazineIssueList(String setId, int offset) {
        String BASE_URL = "https://www.publisher.example/Frontend/WebService/";
        count = 20;
        String request = "<GetMagazineList><set_Id>" + setId + "</set_Id><COUNT>" + count +
                "</COUNT><OFFSET>" + offset + "</OFFSET></GetMagazineList>";
        String query = getQuery(request);
        return Factory.getRemoteApiService(BASE_URL, JaltetixConsts.XML_CONVERTER).getApi().getSingleMagazineIssueList(query, lang);
    }

    /**
     * Keyword search capped at 100 results; only the keywords are escaped, because they are free
     * user text.
     */
    public Call<Full_MagazineList> getMagazineList(String keywords) {
        String BASE_URL = "https://www.publisher.example/Frontend/WebService/";
        count = 100;
        String request = "<GetMagazineList><keywords>" + escapeXml(keywords) + "</keywords><COUNT>" + count + "</COUNT></GetMagazineList>";
        String query = getQuery(request);
        return Factory.getRemoteApiService(BASE_URL, JaltetixConsts.XML_CONVERTER).getApi().getMagazineList(query, lang);
    }

    /**
     * Returns how many issues a set has, which callers can use to know when to stop paging
     * getSingleMagazineIssueList.
     */
    public Call<Full_MagazineListCount> getMagazineIssueCount(String setId) {
        String BASE_URL = "https://www.publisher.example/Frontend/WebService/";
        String request = "<GetMagazineListCount><set_Id>" + setId + "</set_Id></GetMagazineListCount>";
        String query = getQuery(request);
        return Factory.getRemoteApiService(BASE_URL, JaltetixConsts.XML_CONVERTER).getApi().getMagazineIssueCount(query, lang);
    }

    /**
     * Registers one or more purchases in a single bulk request sent with a token header; with no
     * arguments it returns null instead of a Call, so callers must check.
     */
    @SuppressLint("DefaultLocale")
    @Nullable
    public Call<Full_InAppPurchase> regInAppPurchase(RegInAppRequestModel... purchases) {
        Call<Full_InAppPurchase> regInAppPurchaseCall;
        if (purchases.length == 0) {
            regInAppPurchaseCall = null;
        } else {
            String BASE_URL = "https://www.publisher.example/Frontend/WebService/";
            StringBuilder bulkBuilder = new StringBuilder();

            for (RegInAppRequestModel purchase : purchases) {
                // The currency and the two integer fields are filled with the default locale. The
                // order id must be non-null, because startsWith is called on it just after.
                String info = String.format(Locale.getDefault(), REG_IN_APP_PLACEHOLDER,
                        purchase.getProductId(),
                        purchase.getOrderId(),
                        purchase.getPurchaseTime(),
                        purchase.getPurchaseToken(),
                        purchase.getPurchaseState(),
                        purchase.getAutoRenewable(),
                        purchase.getPackageName(),
                        purchase.getCurrencyFormat());

                // Orders from Google Play start with "GPA."; anything else is sent as sandbox
                boolean isPurchase = purchase.getOrderId().startsWith("GPA.");
                // Example: order id GPA.1234 gives <SANDBOX>no</SANDBOX>, and a test order id
                // without that prefix gives yes.
                String formattedPurchase = String.format(PURCHASE_PLACEHOLDER,
                        String.format(ITEM_ID_PLACEHOLDER, purchase.getItemId()),
                        String.format(ITEM_TYPE_PLACEHOLDER, purchase.getProductType()),
                        String.format(SUBSCRIPTION_PACKAGE_PLACEHOLDER, purchase.getSubscriptionPackageId()),
                        String.format(SANDBOX_PLACEHOLDER, isPurchase ? "no" : "yes"),
                        info);
                bulkBuilder.append(formattedPurchase);
            }
            // All PURCHASE blocks go inside one REGINAPPPURCHASEBULK element, in the order the
            // caller passed them.
            String bulkString = String.format(REGINAPP_PURCHASE_BULK_PLACEHOLDER, bulkBuilder.toString());
            String query = getQuery(bulkString, true);
            regInAppPurchaseCall = Factory.getRemoteApiService(BASE_URL, 2).getApi().regInAppPurchase(query, lang);
        }
        return regInAppPurchaseCall;
    }

    /**
     * Base URL includes lang as a path segment, and the page comes back as a raw String.
     */
    public Call<String> getPrivacyPolicyContent() {
        String BASE_URL = "https://www.publisher.example/" + lang + "/";
        return Factory.getRemoteApiService(BASE_URL, JaltetixConsts.STRING_CONVERTER).getApi().getPrivacyPolicyContent();
    }

    /**
     * Strips a time fragment before lookup: "abc#t=30" becomes "abc". A "#t" at position 0, or
     * none at all, leaves the link unchanged. The client id comes from a string resource.
     */
    public Call<String> getSoundCloudTrackId(String soundLink) {
        String clientId = JaltetixApplication.getContext().getResources().getString(R.string.sound_cloud_client_id);
        int hashTagPos = soundLink.indexOf("#t");
        String track = hashTagPos > 0
                ? soundLink.substring(0, hashTagPos)
                : soundLink;

        String BASE_URL = "https://api.soundcloud.com/";
        return Factory.getRemoteApiService(BASE_URL, JaltetixConsts.STRING_CONVERTER).getApi().getSoundCloudTrackId(track, clientId, lang);
    }

    /**
     * Plain-text lookup of a video's attributes by id; no envelope and no lang parameter.
     */
    public Call<String> getVimeoAttributes(String videoId) {
        String BASE_URL = "http://vimeo.com/api/v2/video/";
        return Factory.getRemoteApiService(BASE_URL, JaltetixConsts.STRING_CONVERTER).getApi().getVimeoAttributes(videoId);
    }

    /**
     * Sends the empty CREATEGUESTACCOUNT request without a token.
     */
    public Call<CreateGuestAccountResponse> createGuestAccount() {
        String BASE_URL = "https://www.publisher.example/Frontend/WebService/";
        return Factory.getRemoteApiService(BASE_URL, JaltetixConsts.XML_CONVERTER).getApi().createGuestAccount(getQuery(CREATE_GUEST_ACCOUNT), lang);
    }

    /**
     * Both id and password are escaped before formatting so their characters cannot break the XML;
     * no lang is passed.
     */
    public Call<PrivateMagazineAccess> checkMagazinePassword(String id, String password) {
        String BASE_URL = "https://www.publisher.example/Frontend/WebService/";
        String reqPart2 = String.format(Locale.getDefault(), CHECK_PASSWORD, escapeXml(id), escapeXml(password));
        String query = getQuery(reqPart2);
        return Factory.getRemoteApiService(BASE_URL, 2).getApi().magazinePassword(query);
    }

    /**
     * Each flag is sent as 1 or 0: true, false, true gives NEW_ISSUE 1, SUBSCRIPTION_EXPIRE 0,
     * APP_UPDATE 1, followed by the given device id.
     */
    public Call<NotificationsSettings> sendNotificationSettings(boolean isNewIssue, boolean isSubscriptionExpire,
                                                                boolean isAppUpdate, String appleId) {
        String BASE_URL = "https://www.publisher.example/Frontend/WebService/";
        int newIssue = isNewIssue ? 1 : 0;
        int subscriptionExpire = isSubscriptionExpire ? 1 : 0;
        int appUpdate = isAppUpdate ? 1 : 0;
        String request = String.format(Locale.getDefault(), NOTIFICATION_SETTINGS, newIssue, subscriptionExpire, appUpdate, appleId);
        String query = getQuery(request);
        return Factory.getRemoteApiService(BASE_URL, JaltetixConsts.XML_CONVERTER).getApi().getNotificationSettings(query);
    }

    /**
     * Registers the given id as a notification user; no lang is passed.
     */
    public Call<NotificationToken> sendNotificationToken(@NonNull String appleId) {
        String BASE_URL = "https://www.publisher.example/Frontend/WebService/";
        String request = String.format(Locale.getDefault(), NOTIFICATION_TOKEN, appleId);
        String query = getQuery(request);
        return Factory.getRemoteApiService(BASE_URL, JaltetixConsts.XML_CONVERTER).getApi().getNotificationToken(query);
    }

    /**
     * Requests metadata for one issue id; no lang is passed.
     */
    public Call<MagazineMetaData> getMagazineMetaData(@NonNull String id) {
        String BASE_URL = "https://www.publisher.example/Frontend/WebService/";
        String request = String.format(Locale.getDefault(), MAGAZINE_META_DATA, id);
        String query = getQuery(request);
        return Factory.getRemoteApiService(BASE_URL, JaltetixConsts.XML_CONVERTER).getApi().getMagazineMetadata(query);
    }

    /**
     * Builds its envelope itself instead of going through getQuery, so it never carries a token
     * and has no Response element. The allowed values of deviceType and size are limited by the
     * annotations below.
     */
    public Call<Banners> getBanner(@DeviceType String deviceType, @Banner String size, String appId) {
        String BASE_URL = "https://www.publisher.example/Frontend/WebService/";
        // appId is joined in before formatting, and only the two %s slots are filled afterwards by
        // deviceType and size.
        String query = "<Envelope>" +
                "<Header></Header>" +
                "<Request>" +
                "<GETBANNERS>" +
                "<APP>" + appId + "</APP>" +
                "<DEVICE_TYPE>%s</DEVICE_TYPE>" +
                "<SIZE>%s</SIZE>" +
                "</GETBANNERS>" +
                "</Request>" +
                "</Envelope>";
        String formattedQuery = String.format(Locale.getDefault(), query, deviceType, size);

        return Factory.getRemoteApiService(BASE_URL, JaltetixConsts.XML_CONVERTER).getApi().getBanner(formattedQuery, lang);
    }

    /**
     * Links the stored guest account to the current account; returns null when no guest id is
     * stored, so callers must check before enqueueing.
     */
    @Nullable
    @CheckResult
    public Call<BindGuestAccountResponse> bindGuestAccount() {
        String base_url = "https://www.publisher.example/Frontend/WebService/";
        String guestUserAccountID = SharedPreferenceUtils.getGuestUserAccountID();
        Call<BindGuestAccountResponse> call;

        if (TextUtils.isEmpty(guestUserAccountID)) {
            call = null;
        } else {
            call = Factory.getRemoteApiService(base_url, JaltetixConsts.XML_CONVERTER)
                    .getApi()
                    .bindGuestAccount(getQuery(String.format(BIND_GUEST_ACCOUNT_PLACEHOLDER, guestUserAccountID)), lang);
        }
        return call;
    }

    /**
     * Never returns null: an empty list still sends an empty RESTOREPURCHASES element.
     */
    @NonNull
    @CheckResult
    public Call<RestorePurchase> restorePurchase(List<Purchase> purchases) {
        String base_url = "https://www.publisher.example/Frontend/WebService/";
        StringBuilder bulkBuilder = new StringBuilder();

        // Purchase time is turned into text with Long.toString, and isAutoRenewing maps to 1 or 0
        // to match the %d slots.
        for (Purchase purchase : purchases) {
            String info = String.format(Locale.getDefault(), RESTORE_PURCHASE_PLACEHOLDER,
                    purchase.getSku(),
                    purchase.getOrderId(),
                    Long.toString(purchase.getPurchaseTime()),
                    purchase.getToken(),
                    purchase.getPurchaseState(),
                    purchase.isAutoRenewing() ? 1 : 0);
            bulkBuilder.append(info);
        }
        // The whole PRODUCT list is wrapped once and sent with a token header, so a guest's
        // purchases can be tied to its JWT.
        String rawXMLBody = String.format(Locale.getDefault(), RESTORE_PURCHASES_PLACEHOLDER, bulkBuilder.toString());
        return Factory.getRemoteApiService(base_url, 2)
                .getApi()
                .restorePurchase(getQuery(rawXMLBody, true), lang);
    }

    /**
     * Fetches the magazine set list with the fixed empty request; no lang is passed.
     */
    public Call<MagazineSetList> getMagazineSetListMobile() {
        String BASE_URL = "https://www.publisher.example/Frontend/WebService/";
        return Factory.getRemoteApiService(BASE_URL, JaltetixConsts.XML_CONVERTER).getApi().getMagazineSetListMobile(getQuery(GET_MAGAZINE_SET_LIST_MOBILE));
    }

    /**
     * Source-only marker that lets lint check the size argument of getBanner against the three
     * BANNER_ constants.
     */
    @StringDef({BANNER_1X, BANNER_2X, BANNER_3X})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Banner {
    }

    /**
     * Source-only marker that lets lint check the device type argument of getBanner against the
     * DEVICE_ constants.
     */
    @StringDef({DEVICE_IPHONE, DEVICE_IPAD})
    @Retention(RetentionPolicy.SOURCE)
    public @interface DeviceType {
    }

    public static final String DEVICE_IPHONE = "iPhone";
    public static final String DEVICE_IPAD = "iPad";

    public static final String BANNER_1X = "x";
    public static final String BANNER_2X = "2x";
    public static final String BANNER_3X = "3x";

}
