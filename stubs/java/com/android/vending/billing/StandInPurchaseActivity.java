/*
 * Stand-in for Google Play's purchase screen, which the buy intent of InAppBillingStandInService
 * opens. It shows nothing: when the stand-in is set to paid (tests only) it completes the purchase
 * and returns the signed purchase data; otherwise it returns "user canceled". It finishes at once.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class StandInPurchaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        Intent result = new Intent();
        if (InAppBillingStandInService.isPaid()) {
            String[] signed = InAppBillingStandInService.purchase(
                    request.getStringExtra(InAppBillingStandInService.EXTRA_PACKAGE),
                    request.getStringExtra(InAppBillingStandInService.EXTRA_SKU),
                    request.getStringExtra(InAppBillingStandInService.EXTRA_TYPE),
                    request.getStringExtra(InAppBillingStandInService.EXTRA_PAYLOAD));
            result.putExtra("RESPONSE_CODE", 0);
            result.putExtra("INAPP_PURCHASE_DATA", signed[0]);
            result.putExtra("INAPP_DATA_SIGNATURE", signed[1]);
            setResult(RESULT_OK, result);
        } else {
            result.putExtra("RESPONSE_CODE", 1);
            setResult(RESULT_CANCELED, result);
        }
        finish();
    }
}
