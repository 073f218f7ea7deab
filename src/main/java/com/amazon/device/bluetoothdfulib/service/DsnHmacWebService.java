/*
 * Fetches a signature for a device serial number and type from an authenticated HTTPS endpoint on
 * a background thread. initializeService must run first: it stores the application context, builds
 * the static token and account managers and starts an asynchronous access-token request whose
 * callback fills the shared static token or error code. Instances can be built only after that.
 * waitUntilReady polls for the token, and callWebService starts a thread running
 * WebServiceRunnable, which sends the GET through makeAuthenticatedGetConnection and reports the
 * parsed payload or an error code to the caller's listener.
 */
package com.amazon.device.bluetoothdfulib.service;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.amazon.identity.auth.device.api.AuthenticatedHttpGet;
import com.amazon.identity.auth.device.api.AuthenticationAwareHttpClient;
import com.amazon.identity.auth.device.api.AuthenticationMethod;
import com.amazon.identity.auth.device.api.AuthenticationMethodFactory;
import com.amazon.identity.auth.device.api.AuthenticationType;
import com.amazon.identity.auth.device.api.Callback;
import com.amazon.identity.auth.device.api.MAPAccountManager;
import com.amazon.identity.auth.device.api.TokenKeys;
import com.amazon.identity.auth.device.api.TokenManagement;

import java.io.IOException;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class DsnHmacWebService {

    private final static String TAG = "dfu.service";

    /**
     * These codes reach onError alongside HTTP status codes, and being negative they never equal
     * one. The code here passes only DsnHmacWebServiceError_timedOut, for every exception during a
     * request.
     */
    public final static int DsnHmacWebServiceError_error = -98;
    public final static int DsnHmacWebServiceError_timedOut = -99;

    // -----------------------------------------------------------------------------------------
    // Global Settings ...
    // -----------------------------------------------------------------------------------------
    public final static String productionServer = "dfu-sign.example";
    public final static String preProductionServer = "dfu-sign-preprod.example";

    public final static String DeviceType_Hurley2 = "Hurley2";

    public final static String known_DSN = "B091010634620172";
    public final static String known_hash_production =    "61bbac91bab675af2cd755262f3a51525c6dcd49c11d1d5e80d0f065c3baa421";
    public final static String known_hash_preProduction = "2162779ab28b70aa8fd4b4b50e9a071fd95d0d617d6e081f569e61894cc14910";

    // -----------------------------------------------------------------------------------------
    // Instance properties & methods
    // -----------------------------------------------------------------------------------------
    public boolean isProductionServer = true;

    /**
     * WebServiceRunnable calls this inside run, so the flag is read on the background thread when
     * the URL is built, not when callWebService is called.
     */
    public String getServer(){
        return (isProductionServer) ? productionServer  : preProductionServer;
    }

    /***
     * The data returned by the web service.
     */
    public static class WebServicePayload {
        private long startTime = System.currentTimeMillis(),
                     endTime   = startTime;
        private Context context;

        private String deviceType, deviceSerialNumber;
        /**
         * Stays null until a 200 response is parsed; the WebServiceRunnable constructor resets it
         * to null.
         */
        private String signature;
        private OnWebServiceListener onWebServiceListener;

        /**
         * Goes from idle to running to completed as WebServiceRunnable.run proceeds; completed is
         * set only after the listener has been called.
         */
        private RunState runState = RunState.idle;

        public WebServicePayload(Context context, OnWebServiceListener callback) {
            this.context = context;
            onWebServiceListener = callback;
        }

        /**
         * get the deviceType provided from the web-service
         * @return the deviceType
         */
        public String getDeviceType() {
            return deviceType;
        }

        /**
         * get the deviceSerialNumber provided from the web-service
         * @return the deviceSerialNumber
         */
        public String getDeviceSerialNumber() {
            return deviceSerialNumber;
        }

        /**
         * Return the signature of the device serial number provided
         * from the web-service.
         * @return the signature
         */
        public String getSignature(){
            return signature;
        }
    }

    enum RunState {
        idle,
        running,
        completed
    }

    /**
     * Both methods are called on the request's own thread. onError receives the HTTP status of a
     * non-200 response, or DsnHmacWebServiceError_timedOut for any exception, including one thrown
     * by onSuccess.
     */
    public interface OnWebServiceListener {
        void onSuccess(WebServicePayload payload);
        void onError(int errorCode, WebServicePayload payload);
    }

    /**
     * Calls the AuthenticatedHttpGet method for an HTTP call authenticated with MAP.
     *
     * Note: This method blocks the calling thread unless called from background thread.
     *
     * @param context The Android context
     * @param amazonAccessToken The amazon access token (retrieved from the TokenManagement API)
     * @param directedId The account used for the authentication method.
     * @param url The web service endpoint URL.
     * @return The HTTP response
     * @throws IOException if an error occurs when sending/receiving network data
     */
    private static HttpResponse makeAuthenticatedGetConnection(Context context,
                                                               String amazonAccessToken,
                                                               String directedId,
                                                               Uri url)
            throws IOException {
        // Authentication method used by the authenticated http classes.
        final AuthenticationMethodFactory authFactory = new AuthenticationMethodFactory(context, directedId);
        // The request is authenticated with this method for the account directedId.
        final AuthenticationMethod oauth = authFactory.newAuthenticationMethod(AuthenticationType.ADPAuthenticator);

        // Correlation guid for the request.
        final UUID correlationId = UUID.randomUUID();

        // Connection and socket timeouts of 5 seconds.
        final HttpParams httpParameters = new BasicHttpParams();
        // 5000 ms bounds both connection setup and each wait for data. A stalled server surfaces
        // as an IOException, which run reports as DsnHmacWebServiceError_timedOut.
        final int timeoutMilliseconds = 5000;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutMilliseconds);
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutMilliseconds);
        final HttpClient baseHttpClient = new DefaultHttpClient(httpParameters);

        final AuthenticationAwareHttpClient httpClient = new AuthenticationAwareHttpClient(baseHttpClient);
        AuthenticatedHttpGet httpGet = new AuthenticatedHttpGet(url.toString(), oauth);

        // Set the relevant headers.
        httpGet.setHeader("Content-Type", "application/json");
        httpGet.setHeader("Accept", "application/json");
        httpGet.setHeader("X-Amzn-RequestId", correlationId.toString());
        httpGet.setHeader("x-amz-access-token", amazonAccessToken);

        Log.d(TAG, "calling web service at: " + httpGet.getURI().toASCIIString());

        // Blocks until the response arrives. The entity is still open, so the caller must consume
        // it to release the connection.
        return httpClient.execute(httpGet);
    }


    class WebServiceRunnable implements Runnable{

        WebServicePayload mPayload;
        public WebServiceRunnable(WebServicePayload payload) {
            mPayload = payload;
            // Clears any earlier signature, so a null signature means no result yet.
            mPayload.signature = null;
        }

        @Override
        public void run() {

            mPayload.runState = RunState.running;

            try {
                // The serial number and type are percent-encoded, so characters such as & or
                // spaces cannot break the query string.
                String url = String.format("https://%s:443/dfu/sign/v1?deviceSerialNumber=%s&deviceType=%s", getServer(), Uri.encode(mPayload.getDeviceSerialNumber()), Uri.encode(mPayload.getDeviceType()));
                Uri uri = Uri.parse(url);

                // Get the authentication access token
                String amazonAccessToken = getAmazonAccessToken();
                // Get the account of the MAP account manager
                String directedId = getAmazonAccount();

                HttpResponse httpResponse = makeAuthenticatedGetConnection(mPayload.context, amazonAccessToken, directedId, uri);
                HttpEntity payload = httpResponse.getEntity();

                try {
                    int errCode = httpResponse.getStatusLine().getStatusCode();
                    // Only 200 counts as success. Any other status, including other 2xx codes,
                    // goes to onError with that status.
                    if(errCode == 200){

                        String jsonString = EntityUtils.toString(payload, "UTF-8");
                        JSONObject payloadResult = new JSONObject(jsonString);

                        // The server's values overwrite those the caller sent. getString throws
                        // when a key is missing, and that lands in the outer catch as
                        // DsnHmacWebServiceError_timedOut.
                        mPayload.deviceType = payloadResult.getString("deviceType");
                        mPayload.deviceSerialNumber = payloadResult.getString("deviceSerialNumber");
                        mPayload.signature = payloadResult.getString("signature");

                        if(mPayload.onWebServiceListener != null) {
                            mPayload.onWebServiceListener.onSuccess(mPayload);
                        }
                    } else {
                        Log.e(TAG, String.format("WebServiceRunnable.run(): Failed to get a response. code = %d, reason = %s", errCode, httpResponse.getStatusLine().getReasonPhrase()));
                        if(mPayload.onWebServiceListener != null) {
                            mPayload.onWebServiceListener.onError(errCode, mPayload);
                        }
                    }

                } finally {
                    // release the entity content
                    if(payload != null) {
                        // Drains the entity so the connection is released, whether or not parsing
                        // succeeded.
                        payload.consumeContent();
                    }
                 }

            } catch (Exception ex) {
                // Catches failures from URL building, the network, JSON parsing and the listener's
                // own callbacks alike.
                Log.e(TAG, "WebServiceRunnable.run(): background thread exception", ex);
                if(mPayload.onWebServiceListener != null){
                    mPayload.onWebServiceListener.onError(DsnHmacWebServiceError_timedOut, mPayload);
                }
            }

            // Reached on every path because the catch takes any Exception, so completed means the
            // listener has already run.
            mPayload.runState = RunState.completed;

        } // end: run()

    } // end: class WebServiceRunnable {


    /**
     * Returns at once with a payload that the new thread fills in later; results come only through
     * callback. Each call starts its own Thread and uses the static context set by
     * initializeService.
     */
    public WebServicePayload callWebService(String deviceType, String deviceSerialNumber, OnWebServiceListener callback) {

        Log.d(TAG, String.format("callWebService(dsn=%s)", deviceSerialNumber));

        WebServicePayload payload = new WebServicePayload(mContext, callback);
        payload.deviceType = deviceType;
        payload.deviceSerialNumber = deviceSerialNumber;

        WebServiceRunnable runnable = new WebServiceRunnable(payload);
        Thread thread = new Thread(runnable);
        thread.start();

        return payload;
    }

    /**
     * True once a token is held. startAmazonTokenRetrieval sets it back to false until its
     * callback succeeds.
     */
    public boolean isReady(){
        if(mAmazonAccessToken == null){
            return false;
        }
        return true;
    }

    /**
     * Returns at once if a token is held. Otherwise it blocks the caller, polling until the token
     * arrives, an error is recorded, max_wait_time ms pass or the thread is interrupted, and then
     * reports whether a token is held.
     */
    public boolean waitUntilReady(int max_wait_time){
        if(isReady()){
            return true;
        }
        waitForAmazonToken(max_wait_time);
        return isReady();
    }


    // -----------------------------------------------------------------------------------------
    // Boilerplate to setup the Amazon access token retrieval
    // -----------------------------------------------------------------------------------------

    // Initializes the token manager and starts the token retrieval.
    public static void initializeService(Context context){

        // Only the first call does any work. Later calls keep the first context and managers and
        // do not restart retrieval; retryAmazonTokenRetrieval does that.
        if((mContext == null) || (mTokenManager == null)) {
            // The application context lives as long as the process, which suits a static field
            // shared by all instances.
            mContext = context.getApplicationContext();
            mTokenManager = new TokenManagement(mContext);
            mMapAccountManager = new MAPAccountManager(mContext);

            startAmazonTokenRetrieval();
        }
    }

    /**
     * Enforces the call order: if initializeService has not run, construction fails with a plain
     * Exception.
     */
    public DsnHmacWebService() throws Exception {
        if((mContext == null) || (mTokenManager == null) || (mMapAccountManager == null)){
            throw new Exception("DsnHmacWebService.initializeService() was never called");
        }
    }


    // -----------------------------------------------------------------------------------------
    //  Token retrieval code ...
    // -----------------------------------------------------------------------------------------

    private static MAPAccountManager mMapAccountManager = null;
    private static TokenManagement mTokenManager = null;

    private static Context mContext = null;

    // The token and token-error code (0=no error)
    private static volatile String mAmazonAccessToken = null;
    /**
     * Both fields are written by the token callbacks on another thread and polled by
     * waitForAmazonToken, hence volatile. A non-zero error code ends the wait early.
     */
    private static volatile int mAmazonAccessErrorCode = 0;

    /**
     * Builds the account manager lazily when it is missing, which still needs mContext to be set.
     */
    private static String getAmazonAccount(){
        if(mMapAccountManager == null){
            mMapAccountManager = new MAPAccountManager(mContext);
        }
        return mMapAccountManager.getAccount();
    }

    /**
     * Starts a new request without waiting. The old token is cleared at once, so isReady returns
     * false until the new token arrives.
     */
    public void retryAmazonTokenRetrieval(){
        startAmazonTokenRetrieval();
    }

    private static void startAmazonTokenRetrieval(){
        // Get the account
        String account = getAmazonAccount();
        Log.d(TAG, "startAmazonTokenRetrieval(): amazon account '"+account+"'");

        // Token keys are package specific
        final String accessTokenKey = TokenKeys.getAccessTokenKeyForPackage(mContext.getPackageName());
        Log.d(TAG, "startAmazonTokenRetrieval(): AccessTokenKeyForPackage: '"+accessTokenKey+"'");

        // Clear the old access token
        mAmazonAccessToken = null;
        // Both fields are reset first, so a previous token or error cannot end a later wait before
        // this request answers.
        mAmazonAccessErrorCode = 0;

        long begin = System.currentTimeMillis();
        Log.d(TAG, "startAmazonTokenRetrieval(): retrieval-start "+begin+"ms");

        // Get the token for the account from TokenManagement API
        mTokenManager.getToken(account, accessTokenKey, null, new Callback() {
            @Override
            public void onSuccess(Bundle result) {
                // Setting the token makes isReady true and ends the loop in waitForAmazonToken.
                mAmazonAccessToken = result.getString("value_key");
                long completed = System.currentTimeMillis();
                Log.d(TAG, "startAmazonTokenRetrieval(): access token received, retrieval-end "+completed+"ms");
            }

            @Override
            public void onError(Bundle result) {
                // Handle the error
                int error_code = result.getInt("com.amazon.dcp.sso.ErrorCode");
                String errmsg = result.getString("com.amazon.dcp.sso.ErrorMessage");
                // Bundle.getInt yields 0 when the key is absent, and 0 means no error. An error
                // bundle without a code therefore does not stop waitForAmazonToken, which then
                // runs to its timeout.
                mAmazonAccessErrorCode = error_code;
                Log.e(TAG, "startAmazonTokenRetrieval(): error code: "+error_code+", "+errmsg);
            }
        });
    }

    /**
     * Negative waits are clamped to 0, and the loop polls every 25 ms. For example, max_wait_time
     * 100 allows about four sleeps before the deadline check returns. With 0 it returns after at
     * most one sleep, because the clock must pass the deadline first.
     */
    private void waitForAmazonToken(int max_wait_time){
        if(max_wait_time < 0) {
            max_wait_time = 0;
        }

        long timeout = System.currentTimeMillis() + max_wait_time;

        while( mAmazonAccessToken == null) {
            if(mAmazonAccessErrorCode != 0){
                // oops, we got an error when getting the access token.
                Log.e(TAG, "waitForAmazonToken(): oops! got an error getting the token!");
                return;
            }

            if(System.currentTimeMillis() > timeout){
                Log.e(TAG, "waitForAmazonToken(): Timed out waiting for the TokenManager");
                return;
            }

            try {
                Thread.sleep(25);
                Log.d(TAG, "waitForAmazonToken() .....");
            } catch (InterruptedException ex) {
                Log.e(TAG, "waitForAmazonToken(): Thread was interrupted waiting for the TokenManager");
                return;
            }
        }

        Log.d(TAG, "waitForAmazonToken(): got the token!");
    }

    // -----------------------------------------------------------------------------------------
    //  Accessor for the Amazon access token
    // -----------------------------------------------------------------------------------------

    private String getAmazonAccessToken(){
        return mAmazonAccessToken;
    }
}
