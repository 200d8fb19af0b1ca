package com.jaltetix.data.accountSettings;

import com.google.gson.annotations.SerializedName;

/**
 * JSON reply of the account calls that only succeed or fail (create account, forgot and change
 * password), with the server's message.
 */
public class Status {

    @SerializedName("success")
    private boolean mSuccess;
    @SerializedName("message")
    private String mMessage;

    public boolean isSuccess() {
        return mSuccess;
    }

    public String getMessage() {
        return mMessage;
    }
}
