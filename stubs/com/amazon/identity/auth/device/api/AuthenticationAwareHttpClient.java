/*
 * STAND-IN, not the real SDK: part of the Amazon sign-in SDK (com.amazon.identity.auth.device.api)
 * that the app is built against on Fire OS. Only the members the app calls; it plays a device
 * that is signed in.
 */
package com.amazon.identity.auth.device.api;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;

import java.io.IOException;

/**
 * Sends each request through the wrapped client and returns its response.
 */
public class AuthenticationAwareHttpClient {

    private final HttpClient mClient;

    public AuthenticationAwareHttpClient(HttpClient client) {
        mClient = client;
    }

    public HttpResponse execute(HttpUriRequest request) throws IOException {
        return mClient.execute(request);
    }
}
