/*
 * Stand-in for Google Play's in-app billing service (the service behind the
 * com.android.vending.billing.InAppBillingService.BIND action). It answers UNPAID: no purchases
 * are owned, and a purchase is declined (BILLING_UNAVAILABLE), so nothing is ever bought. It holds
 * no key: only test code may call setPaid with the private half of the app's R.string.base64 key,
 * which lies among the tests; then purchases go through StandInPurchaseActivity, are signed with
 * it, and are owned until consumed. A purchase's token is the signature of its order id, product id
 * and purchase time, by which the publisher stand-in sees that Play vouches for it.
 *
 * Products: every SKU whose last dot-separated part is a whole number N is "in the console",
 * priced N US dollars (the store build names its SKUs by price, e.g. ...single.3); other SKUs are
 * unknown to it.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class InAppBillingStandInService extends Service {

    static final String EXTRA_SKU = "standin_sku";
    static final String EXTRA_TYPE = "standin_type";
    static final String EXTRA_PAYLOAD = "standin_payload";
    static final String EXTRA_PACKAGE = "standin_package";

    /** PKCS#8, base64: the private half of the app's key pair, handed in by test code; null: unpaid. */
    private static String sPrivateKey;
    private static int sOrderCount;
    private static final List<Owned> sOwned = new ArrayList<>();

    /** One owned purchase: its signed data and signature. */
    private static final class Owned {
        final String sku;
        final String type;
        final String token;
        final String data;
        final String signature;

        Owned(String sku, String type, String token, String data, String signature) {
            this.sku = sku;
            this.type = type;
            this.token = token;
            this.data = data;
            this.signature = signature;
        }
    }

    /**
     * For tests only: with the private key (PKCS#8, base64) that signs purchases, they go through;
     * with null the stand-in goes back to unpaid, which also forgets every purchase.
     */
    public static synchronized void setPaid(String privateKey) {
        sPrivateKey = privateKey;
        if (privateKey == null) {
            sOwned.clear();
        }
    }

    static synchronized boolean isPaid() {
        return sPrivateKey != null;
    }

    /** Records a purchase as owned and returns its signed data and signature; paid only. */
    public static synchronized String[] purchase(String packageName, String sku, String type, String payload) {
        sOrderCount++;
        long now = System.currentTimeMillis();
        String orderId = "standin." + sOrderCount;
        String token = sign(orderId + "|" + sku + "|" + now);
        String data;
        try {
            data = new JSONObject()
                    .put("orderId", orderId)
                    .put("packageName", packageName)
                    .put("productId", sku)
                    .put("purchaseTime", now)
                    .put("purchaseState", 0)
                    .put("developerPayload", payload == null ? "" : payload)
                    .put("purchaseToken", token)
                    .put("autoRenewing", "subs".equals(type))
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        String signature = sign(data);
        sOwned.add(new Owned(sku, type, token, data, signature));
        return new String[]{data, signature};
    }

    private static synchronized boolean owns(String sku) {
        for (Owned owned : sOwned) {
            if (owned.sku.equals(sku)) {
                return true;
            }
        }
        return false;
    }

    private static synchronized String sign(String data) {
        try {
            PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(
                    new PKCS8EncodedKeySpec(Base64.decode(sPrivateKey, Base64.DEFAULT)));
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(key);
            signer.update(data.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The price in whole dollars that a SKU names, or -1 when the stand-in doesn't know it. */
    private static int priceOf(String sku) {
        String last = sku.substring(sku.lastIndexOf('.') + 1);
        if (last.isEmpty() || !last.matches("\\d{1,6}")) {
            return -1;
        }
        return Integer.parseInt(last);
    }

    private static boolean knownType(String type) {
        return "inapp".equals(type) || "subs".equals(type);
    }

    private final IInAppBillingService.Stub mBinder = new IInAppBillingService.Stub() {

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return apiVersion >= 3 && apiVersion <= 5 && knownType(type) ? 0 : 3;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            Bundle result = new Bundle();
            ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
            if (skus == null || !knownType(type)) {
                result.putInt("RESPONSE_CODE", 5);
                return result;
            }
            ArrayList<String> details = new ArrayList<>();
            for (String sku : skus) {
                int price = priceOf(sku);
                if (price < 0) {
                    continue;
                }
                try {
                    details.add(new JSONObject()
                            .put("productId", sku)
                            .put("type", type)
                            .put("price", String.format(Locale.US, "$%d.00", price))
                            .put("price_amount_micros", price * 1000000L)
                            .put("price_currency_code", "USD")
                            .put("title", sku)
                            .put("description", sku)
                            .toString());
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
            result.putInt("RESPONSE_CODE", 0);
            result.putStringArrayList("DETAILS_LIST", details);
            return result;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                   String developerPayload) {
            Bundle result = new Bundle();
            if (!knownType(type) || priceOf(sku) < 0) {
                result.putInt("RESPONSE_CODE", 4);
                return result;
            }
            if (!isPaid()) {
                result.putInt("RESPONSE_CODE", 3);
                return result;
            }
            if (owns(sku)) {
                result.putInt("RESPONSE_CODE", 7);
                return result;
            }
            Intent intent = new Intent(InAppBillingStandInService.this, StandInPurchaseActivity.class)
                    .putExtra(EXTRA_SKU, sku)
                    .putExtra(EXTRA_TYPE, type)
                    .putExtra(EXTRA_PAYLOAD, developerPayload)
                    .putExtra(EXTRA_PACKAGE, packageName);
            PendingIntent pendingIntent = PendingIntent.getActivity(InAppBillingStandInService.this,
                    0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            result.putInt("RESPONSE_CODE", 0);
            result.putParcelable("BUY_INTENT", pendingIntent);
            return result;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> skus = new ArrayList<>();
            ArrayList<String> data = new ArrayList<>();
            ArrayList<String> signatures = new ArrayList<>();
            synchronized (InAppBillingStandInService.class) {
                for (Owned owned : sOwned) {
                    if (owned.type.equals(type)) {
                        skus.add(owned.sku);
                        data.add(owned.data);
                        signatures.add(owned.signature);
                    }
                }
            }
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", knownType(type) ? 0 : 5);
            result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
            result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return result;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            synchronized (InAppBillingStandInService.class) {
                for (Iterator<Owned> it = sOwned.iterator(); it.hasNext(); ) {
                    Owned owned = it.next();
                    if (owned.token.equals(purchaseToken) && "inapp".equals(owned.type)) {
                        it.remove();
                        return 0;
                    }
                }
            }
            return 8;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
