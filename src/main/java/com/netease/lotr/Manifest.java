/*
 * Exposes the app's custom permission names as string constants grouped in a nested permission
 * class.
 */
package com.netease.lotr;

public final class Manifest {
    public static final class permission {
        public static final String DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION="com.netease.lotr.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";

        public static final String ngpush = "com.netease.lotr.permission.ngpush";
    }

}
