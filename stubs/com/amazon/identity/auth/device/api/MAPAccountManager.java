/*
 * STAND-IN, not the real SDK: part of the Amazon sign-in SDK (com.amazon.identity.auth.device.api)
 * that the app is built against on Fire OS. Only the members the app calls; it plays a device
 * that is signed in.
 */
package com.amazon.identity.auth.device.api;

import android.content.Context;

public class MAPAccountManager {

    /**
     * The directed id of the account the stand-in device is signed in with.
     */
    public static final String SIGNED_IN_ACCOUNT = "amzn1.account.standin";

    public MAPAccountManager(Context context) {
    }

    public String getAccount() {
        return SIGNED_IN_ACCOUNT;
    }
}
