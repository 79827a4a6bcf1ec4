/*
 * Declares the app-scoped name of its internal broadcast permission.
 */
package com.priroro.homing;

public final class Manifest
{
    public static final class permission
    {
        public static final String INTERNAL_BROADCAST = "com.priroro.homing.batch.permission.INTERNAL_BROADCAST";
    }
}
