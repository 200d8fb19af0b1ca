package com.jaltetix.utils;

import android.support.annotation.Nullable;
import android.util.Patterns;

/**
 * Checks of the account pages' fields: present, an e-mail address, two passwords alike.
 */
public final class ValidationUtils {

    private ValidationUtils() {
    }

    /** True when the text is null or holds only white space. */
    public static boolean isEmpty(@Nullable String text) {
        return text == null || text.trim().isEmpty();
    }

    /** True when the text, without surrounding white space, is an e-mail address. */
    public static boolean isValidEmail(@Nullable String email) {
        return !isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    /** True when both passwords are given and the same. */
    public static boolean isPasswordEqual(@Nullable String password, @Nullable String retypePassword) {
        return password != null && password.equals(retypePassword);
    }
}
