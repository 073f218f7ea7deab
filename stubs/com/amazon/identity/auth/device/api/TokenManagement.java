/*
 * STAND-IN, not the real SDK: part of the Amazon sign-in SDK (com.amazon.identity.auth.device.api)
 * that the app is built against on Fire OS. Only the members the app calls; it plays a device
 * that is signed in.
 */
package com.amazon.identity.auth.device.api;

import android.content.Context;
import android.os.Bundle;

import java.util.UUID;

public class TokenManagement {

    /**
     * The result key under which getToken hands the token.
     */
    public static final String KEY_VALUE = "value_key";

    public TokenManagement(Context context) {
    }

    /**
     * Issues a fresh access token for the signed-in account and answers the callback with it, or
     * with an error for any other account.
     */
    public void getToken(String account, String tokenKey, Bundle options, Callback callback) {
        Bundle result = new Bundle();
        if (MAPAccountManager.SIGNED_IN_ACCOUNT.equals(account)) {
            result.putString(KEY_VALUE, "Atza|" + UUID.randomUUID());
            callback.onSuccess(result);
        } else {
            result.putInt("com.amazon.dcp.sso.ErrorCode", 1);
            result.putString("com.amazon.dcp.sso.ErrorMessage", "No such account: " + account);
            callback.onError(result);
        }
    }
}
