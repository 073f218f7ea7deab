/*
 * STAND-IN, not the real SDK: part of the Amazon sign-in SDK (com.amazon.identity.auth.device.api)
 * that the app is built against on Fire OS. Only the members the app calls; it plays a device
 * that is signed in.
 */
package com.amazon.identity.auth.device.api;

public final class TokenKeys {

    private TokenKeys() {
    }

    public static String getAccessTokenKeyForPackage(String packageName) {
        return "access_token." + packageName;
    }
}
