package com.jaltetix.data.accountSettings;

import com.google.gson.annotations.SerializedName;

/**
 * JSON reply of the e-mail and social logins: error 0 means logged in, otherwise msg tells why not.
 */
public class AccountSettings {

    @SerializedName("error")
    private int mError;
    @SerializedName("msg")
    private String mMsg;
    @SerializedName("user_full_name")
    private String mUserFullName;

    public int getError() {
        return mError;
    }

    public String getMsg() {
        return mMsg;
    }

    public String getUserFullName() {
        return mUserFullName;
    }
}
