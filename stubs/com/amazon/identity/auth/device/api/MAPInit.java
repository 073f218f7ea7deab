/*
 * STAND-IN, not the real SDK: part of the Amazon sign-in SDK (com.amazon.identity.auth.device.api)
 * that the app is built against on Fire OS. Only the members the app calls; it plays a device
 * that is signed in.
 */
package com.amazon.identity.auth.device.api;

import android.content.Context;

public class MAPInit {

    private static MAPInit sInstance;

    private MAPInit() {
    }

    public static synchronized MAPInit getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MAPInit();
        }
        return sInstance;
    }

    /**
     * Nothing to set up in the stand-in.
     */
    public void initialize() {
    }
}
