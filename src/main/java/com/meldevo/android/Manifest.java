package com.meldevo.android;

/**
 * Permission names declared for this package.
 */
public final class Manifest {
    /**
     * Contains definitions for the permissions used by this application.
     */
    public static final class permission {
        /**
         * Permission string used for push message delivery.
         */
        public static final String C2D_MESSAGE="com.meldevo.android.permission.C2D_MESSAGE";
    }
}
