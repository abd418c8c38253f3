/*
 * Holds permission name strings as constants, one app-defined permission and one storage
 * permission.
 */
package com.pelnolor.songxia;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.pelnolor.songxia.permission.JPUSH_MESSAGE";
        public static final String WRITE_MEDIA_STORAGE="android.permission.WRITE_MEDIA_STORAGE";
    }
}
