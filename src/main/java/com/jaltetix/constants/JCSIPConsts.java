package com.jaltetix.constants;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * JCSIP constants
 */

public final class JCSIPConsts {

    /**
     * Success status
     */
    public static final int STATUS_OK = 0;

    /*
     * Error statuses
     */

    /**
     * No magazine in the feed, empty feed
     */
    public static final int STATUS_NO_MAGAZINE = 2201;
    /**
     * One or more magazines in the set don't exist
     */
    public static final int STATUS_MAGAZINE_DOES_NOT_EXIST = 1012;
    /**
     * One or more magazines in the set are restricted to the authenticated user, user unautorized
     */
    public static final int STATUS_MAGAZINE_ACCESS_UNAUTORIZED = 1013;
    /**
     * One or more magazines in the set are blocked
     */
    public static final int STATUS_MAGAZINE_BLOCKED = 1014;
    /**
     * Magazine set don't exist
     */
    public static final int STATUS_MAGAZINE_SET_NOT_FOUND = 1015;

    /**
     * Source retention only: lint checks annotated ints against this list, and nothing is kept at
     * runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({STATUS_OK, STATUS_NO_MAGAZINE, STATUS_MAGAZINE_DOES_NOT_EXIST, STATUS_MAGAZINE_ACCESS_UNAUTORIZED, STATUS_MAGAZINE_BLOCKED})
    public @interface JCSIPStatuses {
    }

}
