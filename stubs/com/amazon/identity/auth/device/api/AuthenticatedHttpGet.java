/*
 * STAND-IN, not the real SDK: part of the Amazon sign-in SDK (com.amazon.identity.auth.device.api)
 * that the app is built against on Fire OS. Only the members the app calls; it plays a device
 * that is signed in.
 */
package com.amazon.identity.auth.device.api;

import org.apache.http.client.methods.HttpGet;

/**
 * A plain GET of the URL.
 */
public class AuthenticatedHttpGet extends HttpGet {

    public AuthenticatedHttpGet(String url, AuthenticationMethod authenticationMethod) {
        super(url);
    }
}
