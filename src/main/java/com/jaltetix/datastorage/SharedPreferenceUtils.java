/*
 * Wraps one private preferences file with typed store and load helpers, plus accessors for login
 * and guest state, paid status, a one-shot billing payload, a first-launch flag, visited magazine
 * IDs, the notification token and three notification switches. Every method looks the file up
 * again through the application context, so all callers share one store and no setup call is
 * needed. Reads of missing keys fall back to a fixed default for each method rather than null,
 * except getGuestUserAccountID and getBillingPayloadAndRemove. clearPreferences wipes everything,
 * while clearAllExceptGlobalData keeps the guest IDs, the first-launch flag and
 * UPDATE_DISPLAY_TIME.
 */
package com.jaltetix.datastorage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.jaltetix.JaltetixApplication;
import com.jaltetix.utils.JwtUtils;

import java.util.HashSet;

/**
 * Static helpers over a single private preferences file, always reached through
 * JaltetixApplication.getContext(). Writes use apply(), so they are asynchronous; the one exception
 * is putGuestUserData with immediately set to true.
 */
public class SharedPreferenceUtils {

    /**
     * KEY_GUEST_EXIST is a flag kept apart from the stored guest IDs, so isExistsGuestUser and
     * isExistsGuestUserData can give different answers.
     */
    private static final String KEY_IS_FIRST_LAUNCH = "is_first_launch";
    private static final String KEY_GUEST_USER_ACCOUNT_ID = "guest_account_id";
    private static final String KEY_PAID_STATUS = "paid_status";
    private static final String KEY_GUEST_USER_ACCOUNT_ID_JWT = "guest_account_id_jwt";
    private static final String KEY_GUEST_EXIST = "guest_user_exists";
    private static final String KEY_BILLING_PAYLOAD = "billing_payload";
    private static final String KEY_NOTIFICATION_TOKEN = "getNotificationToken";
    private static final String KEY_ACCESSED_MAGAZINES_ID = "accessedMagID";
    private static final String KEY_NOTIFICATION_SETTING_NEW_ISSUE = "new_issue";
    private static final String KEY_NOTIFICATION_SETTING_UPDATE = "update";
    private static final String KEY_NOTIFICATION_SETTING_SUBSCRIPTION_EXPIRE = "subscription_expire";
    /**
     * Number of switches that putNotificationsSettingsParams and getNotificationSettingsParams
     * handle, at positions 0 to 2.
     */
    private static final int NOTIFICATION_SETTINGS_SIZE = 3;


    /**
     * Every helper passes this same name, so all keys share one namespace and clearPreferences
     * erases them all; MODE_PRIVATE limits the file to this app.
     */
    public static SharedPreferences getPreferences(Context context) {
        String name = "SHARED_PREF";
        return context.getSharedPreferences(name,
                Context.MODE_PRIVATE);
    }

    public static void storeStringInPreference(String key,
                                               String value) {
        SharedPreferences mySharedPreferences = getPreferences(JaltetixApplication.getContext());
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        editor.putString(key,  value);
        editor.apply();
    }

    public static String loadStringFromPreference(String key) {
        SharedPreferences mySharedPreferences = getPreferences(JaltetixApplication.getContext());
        // A missing key yields an empty string, not null.
        return mySharedPreferences.getString(key, "");
    }

    public static void storeIntInPreference(String key,
                                            int value) {
        SharedPreferences mySharedPreferences = getPreferences(JaltetixApplication.getContext());
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        editor.putInt(key,  value);
        editor.apply();
    }

    public static int loadIntFromPreference(String key) {
        SharedPreferences mySharedPreferences = getPreferences(JaltetixApplication.getContext());

        // A missing key yields 0, so it can't be told apart from a stored 0.
        return mySharedPreferences.getInt(key, 0);
    }

    public static void storeLongInPreference(String key,
                                             long value) {
        SharedPreferences mySharedPreferences = getPreferences(JaltetixApplication.getContext());
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        editor.putLong(key,  value);
        editor.apply();
    }

    public static long loadLongFromPreference(String key) {
        SharedPreferences mySharedPreferences = getPreferences(JaltetixApplication.getContext());

        // A missing key yields 0, the same as a stored 0.
        return mySharedPreferences.getLong(key, 0);
    }

    public static void storeBooleanInPreference(String key,
                                                boolean value) {
        SharedPreferences mySharedPreferences = getPreferences(JaltetixApplication.getContext());
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * A missing key reads as false.
     */
    public static boolean loadBooleanFromPreference(String key) {
        return loadBooleanFromPreference(key,
                false);
    }

    public static boolean loadBooleanFromPreference(String key,
                                                    boolean defaultReturnValue) {
        SharedPreferences mySharedPreferences = getPreferences(JaltetixApplication.getContext());

        return mySharedPreferences.getBoolean(key,
                defaultReturnValue);
    }

    /**
     * Merges value into the set already stored under key, and storeStringSet merges again, so
     * stored cookies accumulate and none are dropped here.
     */
    public static void storeCookies(String key,
                                    HashSet<String> value) {
        HashSet<String> cookieSet = loadStringSet(key);
        cookieSet.addAll(value);
        storeStringSet(key, cookieSet);
    }

    /**
     * Adds to the stored set instead of replacing it: with {a,b} stored and {b,c} passed, the
     * result is {a,b,c}.
     */
    public static void storeStringSet(String key,
                                      HashSet<String> value) {

        HashSet<String> storedSet = loadStringSet(key);
        storedSet.addAll(value);
        SharedPreferences mySharedPreferences = getPreferences(JaltetixApplication.getContext());
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        editor.putStringSet(key, storedSet);
        editor.apply();
    }

    public static HashSet<String> loadStringSet(String key) {
        SharedPreferences mySharedPreferences = getPreferences(JaltetixApplication.getContext());
        // A missing key yields a fresh empty set, so callers never receive null here. The result
        // is a copy: changing it in place and putting it back must not hand the stored set itself.
        return new HashSet<>(mySharedPreferences.getStringSet(key,
                new HashSet<String>()));
    }

    /**
     * True when either the login flag or the guest-exists flag is set; the stored guest ID values
     * are not consulted.
     */
    public static boolean isExitsUser() {
        return isUserLoggedIn() || isExistsGuestUser();
    }

    public static boolean isUserLoggedIn() {
        return loadBooleanFromPreference("LOGIN_STATE");
    }

    public static void setAccountStatusChange(
            boolean status) {
        storeBooleanInPreference("ACCOUNT_STATUS",
                status);
    }

    public static boolean isAccountStatusChange() {
        return loadBooleanFromPreference("ACCOUNT_STATUS");
    }

    /**
     * Removes every key, including the guest IDs and the first-launch flag that
     * clearAllExceptGlobalData keeps.
     */
    public static void clearPreferences() {
        SharedPreferences mySharedPreferences = getPreferences(JaltetixApplication.getContext());
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        editor.clear();
        editor.apply();
    }

    //EXIST GUEST DATA
    @SuppressLint("CommitPrefEdits")
    public static void putGuestUserData(String accountID, boolean immediately) {
        // The raw ID and its JwtUtils.wrap form go into one edit, so both keys appear together.
        // commit() writes to disk before returning and apply() does not; the lint suppression
        // covers the editor being finished in two branches.
        SharedPreferences.Editor editor = getPreferences(JaltetixApplication.getContext()).edit()
                .putString(KEY_GUEST_USER_ACCOUNT_ID, accountID)
                .putString(KEY_GUEST_USER_ACCOUNT_ID_JWT, JwtUtils.wrap(accountID));
        if (immediately)
            editor.commit();
        else
            editor.apply();
    }

    /**
     * Asynchronous form of the two-argument overload.
     */
    public static void putGuestUserData(String accountID) {
        putGuestUserData(accountID, false);
    }

    /**
     * Removes both IDs and the guest-exists flag in one edit, so isExistsGuestUser and
     * isExistsGuestUserData both turn false.
     */
    public static void clearGuestUserData() {
        getPreferences(JaltetixApplication.getContext()).edit()
                .remove(KEY_GUEST_USER_ACCOUNT_ID)
                .remove(KEY_GUEST_USER_ACCOUNT_ID_JWT)
                .remove(KEY_GUEST_EXIST)
                .apply();
    }

    public static boolean isExistsGuestUserData() {
        SharedPreferences prefs = getPreferences(JaltetixApplication.getContext());

        // Both keys must be present and both values non-empty; a key holding an empty string
        // counts as absent.
        boolean hasTwoTargetValue = prefs.contains(KEY_GUEST_USER_ACCOUNT_ID)
                && prefs.contains(KEY_GUEST_USER_ACCOUNT_ID_JWT);

        return hasTwoTargetValue
                && !TextUtils.isEmpty(prefs.getString(KEY_GUEST_USER_ACCOUNT_ID,
                null))
                && !TextUtils.isEmpty(prefs.getString(KEY_GUEST_USER_ACCOUNT_ID_JWT,
                null));
    }

    public static boolean getPaidStatus() {
        SharedPreferences prefs = getPreferences(JaltetixApplication.getContext());
        return prefs
                .getBoolean(KEY_PAID_STATUS,
                        false);
    }

    /**
     * Only ever sets true; the flag goes back to false only when clearPreferences or
     * clearAllExceptGlobalData removes it.
     */
    public static void setPaidStatus() {
        getPreferences(JaltetixApplication.getContext()).edit()
                .putBoolean(KEY_PAID_STATUS,
                        true)
                .apply();
    }

    public static boolean isExistsGuestUser() {
        SharedPreferences prefs = getPreferences(JaltetixApplication.getContext());
        return prefs.getBoolean(KEY_GUEST_EXIST,
                false);
    }

    public static void putExistsGuestUser(boolean existGuestUser) {
        getPreferences(JaltetixApplication.getContext()).edit()
                .putBoolean(KEY_GUEST_EXIST,
                        existGuestUser)
                .apply();
    }

    public static String getAccountIdJWT() {
        SharedPreferences prefs = getPreferences(JaltetixApplication.getContext());
        return prefs
                .getString(KEY_GUEST_USER_ACCOUNT_ID_JWT,
                        "");
    }

    @Nullable
    public static String getGuestUserAccountID() {
        SharedPreferences prefs = getPreferences(JaltetixApplication.getContext());
        return prefs
                .getString(KEY_GUEST_USER_ACCOUNT_ID,
                        null);
    }

    public static void putBillingPayload(String payload) {
        getPreferences(JaltetixApplication.getContext()).edit()
                .putString(KEY_BILLING_PAYLOAD,
                        payload)
                .apply();
    }

    @Nullable
    public static String getBillingPayloadAndRemove() {
        // One-shot read: the key is removed after reading, so a second call returns null until
        // putBillingPayload runs again.
        SharedPreferences prefs = getPreferences(JaltetixApplication.getContext());
        String payload = prefs
                .getString(KEY_BILLING_PAYLOAD,
                        null);

        prefs.edit()
                .remove(KEY_BILLING_PAYLOAD)
                .apply();
        return payload;
    }

    public static boolean isFirstTimeLaunchedAndSetFalse() {
        SharedPreferences prefs = getPreferences(JaltetixApplication.getContext());
        // A missing key counts as a first launch. Writing false straight away makes later calls
        // return false, because apply() updates the in-memory values at once.
        boolean isFirstTimeLaunched = prefs
                .getBoolean(KEY_IS_FIRST_LAUNCH,
                        true);
        prefs.edit()
                .putBoolean(KEY_IS_FIRST_LAUNCH,
                        false)
                .apply();
        return isFirstTimeLaunched;
    }

    /**
     * Lets callers reset the flag so the next isFirstTimeLaunchedAndSetFalse returns true again.
     */
    public static void putIsFirstTimeLaunched(boolean isFirstTimeLaunched) {
        getPreferences(JaltetixApplication.getContext()).edit()
                .putBoolean(KEY_IS_FIRST_LAUNCH,
                        isFirstTimeLaunched)
                .apply();
    }

    public static void clearAllExceptGlobalData() {
        SharedPreferences prefs = getPreferences(JaltetixApplication.getContext());

        // An Editor runs clear() before the puts wherever it sits in the chain, so the four values
        // written back survive. Putting a null string removes that key, so a missing guest ID
        // stays missing.
        prefs.edit()
                .putString(KEY_GUEST_USER_ACCOUNT_ID,
                        prefs.getString(KEY_GUEST_USER_ACCOUNT_ID,
                                null))
                .putString(KEY_GUEST_USER_ACCOUNT_ID_JWT,
                        prefs.getString(KEY_GUEST_USER_ACCOUNT_ID_JWT,
                                null))
                .putBoolean(KEY_IS_FIRST_LAUNCH,
                        prefs.getBoolean(KEY_IS_FIRST_LAUNCH,
                                true))
                .putLong("UPDATE_DISPLAY_TIME",
                        prefs.getLong("UPDATE_DISPLAY_TIME",
                                0))
                .clear()
                .apply();
    }

    public static void putProtectedMagazineAccessStatus(String magID) {
        if (magID != null) {
            // A null magID is ignored; an ID already in the set causes no write.
            HashSet<String> accessedMagIDSet = loadStringSet(KEY_ACCESSED_MAGAZINES_ID);
            if (accessedMagIDSet == null)
                accessedMagIDSet = new HashSet<>();

            boolean isExist = accessedMagIDSet.contains(magID);
            if (!isExist) {
                accessedMagIDSet.add(magID);

                getPreferences(JaltetixApplication.getContext()).edit()
                        .putStringSet(KEY_ACCESSED_MAGAZINES_ID, accessedMagIDSet)
                        .apply();
            }
        }
    }

    /**
     * An ID that was never stored, or a null magID, yields false.
     */
    public static boolean wasMagazineAccessed(String magID) {
        HashSet<String> accessedMagIDSet = loadStringSet(KEY_ACCESSED_MAGAZINES_ID);
        return (accessedMagIDSet != null && accessedMagIDSet.contains(magID));
    }

    public static void putNotificationToken(@NonNull String token) {
        // With no token stored this reads as an empty string, so any non-empty token gets written.
        String currentToken = getNotificationToken();

        // store only a non-empty token that differs from the saved one
        if (TextUtils.isEmpty(token) || token.equals(currentToken))
            return;

        SharedPreferences prefs = getPreferences(JaltetixApplication.getContext());
        prefs.edit()
                .putString(KEY_NOTIFICATION_TOKEN, token)
                .apply();
    }

    @Nullable
    public static String getNotificationToken() {
        return loadStringFromPreference(KEY_NOTIFICATION_TOKEN);
    }

    /**
     * @param settings - array with NOTIFICATION_SETTINGS_SIZE elements,
     *                 where the first index means new issue
     *                 the second index means subscription expiration
     *                 the third index means on/off auto updates
     */
    public static void putNotificationsSettingsParams(@NonNull boolean[] settings) {
        // Array order differs from the order the keys are declared in: index 1 is subscription
        // expiry and index 2 is auto update, and getNotificationSettingsParams reads them back in
        // that same order. An array shorter than three throws ArrayIndexOutOfBoundsException.
        SharedPreferences prefs = getPreferences(JaltetixApplication.getContext());
        prefs
                .edit()
                .putBoolean(KEY_NOTIFICATION_SETTING_NEW_ISSUE, settings[0])
                .putBoolean(KEY_NOTIFICATION_SETTING_SUBSCRIPTION_EXPIRE, settings[1])
                .putBoolean(KEY_NOTIFICATION_SETTING_UPDATE, settings[2])
                .apply();
    }

    /**
     * @return by default all settings values are true, that means all notifications ON
     */
    @NonNull
    public static boolean[] getNotificationSettingsParams() {
        // Each switch falls back to true on its own, so any key never written reads as on.
        return new boolean[]{
                loadBooleanFromPreference(KEY_NOTIFICATION_SETTING_NEW_ISSUE, true),
                loadBooleanFromPreference(KEY_NOTIFICATION_SETTING_SUBSCRIPTION_EXPIRE, true),
                loadBooleanFromPreference(KEY_NOTIFICATION_SETTING_UPDATE, true)
        };
    }
}
