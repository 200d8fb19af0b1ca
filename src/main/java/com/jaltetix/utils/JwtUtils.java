package com.jaltetix.utils;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.Charset;

/**
 * The guest token: a guest account id wrapped in a compact JWT whose payload carries
 * {@code account_id}. The app holds no signing key, so the token is unsecured ({@code "alg":"none"},
 * empty signature part); the publisher reads the account id from the payload.
 */
public final class JwtUtils {

    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final int FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

    private JwtUtils() {
    }

    /** The token for {@code accountId}, e.g. {@code eyJhbGciOiJub25lIiwidHlwIjoiSldUIn0.eyJhY2NvdW50X2lkIjoiNSJ9.} */
    public static String wrap(String accountId) {
        try {
            JSONObject header = new JSONObject().put("alg", "none").put("typ", "JWT");
            JSONObject payload = new JSONObject().put("account_id", accountId);
            return encode(header) + "." + encode(payload) + ".";
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encode(JSONObject part) {
        return Base64.encodeToString(part.toString().getBytes(UTF_8), FLAGS);
    }
}
