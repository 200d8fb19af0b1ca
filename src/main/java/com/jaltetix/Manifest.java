package com.jaltetix;

public final class Manifest {
    /**
     * The permission name starts with the application id from BuildConfig, so the two must change
     * together.
     */
    public static final class permission {
        public static final String C2D_MESSAGE="com.jaltetix.coloursmagazine.permission.C2D_MESSAGE";
    }
}
