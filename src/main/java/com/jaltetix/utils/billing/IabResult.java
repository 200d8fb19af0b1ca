package com.jaltetix.utils.billing;

/**
 * The outcome of a billing operation: a Play Billing response code (0 is success) or one of the
 * helper's own negative codes, with a message for the log.
 */
public class IabResult {

    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        String description = IabHelper.getResponseDesc(response);
        mMessage = message == null || message.trim().isEmpty()
                ? description : message + " (response: " + description + ")";
    }

    public int getResponse() {
        return mResponse;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage;
    }
}
