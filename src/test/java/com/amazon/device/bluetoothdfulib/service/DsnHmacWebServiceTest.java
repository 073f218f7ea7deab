/*
 * Tests DsnHmacWebService against a local DfuSigningServer that signs with KEY. The call helper
 * turns the service's success and error callbacks into a future of error code and payload, and
 * hmac recomputes the expected signature so each payload's serial, device type and signature can
 * be checked. A second test starts no server and expects the timed-out code with no signature.
 */
package com.amazon.device.bluetoothdfulib.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import dfusign.DfuSigningServer;

@RunWith(RobolectricTestRunner.class)
public class DsnHmacWebServiceTest {

    /**
     * Shared by the server and hmac(), so the signatures match only if the server computes
     * HMAC-SHA256 over the serial's UTF-8 bytes.
     */
    private static final byte[] KEY = "signing key of this run".getBytes(StandardCharsets.UTF_8);

    /** Calls the web service and gives the payload with its error code (0 on success). */
    private static CompletableFuture<Object[]> call(DsnHmacWebService service, String serial) {
        // Either callback completes the same future with {code, payload}, and success is recorded
        // as 0.
        final CompletableFuture<Object[]> answer = new CompletableFuture<Object[]>();
        service.callWebService("Hurley2", serial, new DsnHmacWebService.OnWebServiceListener() {
            @Override
            public void onSuccess(DsnHmacWebService.WebServicePayload payload) {
                answer.complete(new Object[] {0, payload});
            }

            @Override
            public void onError(int errorCode, DsnHmacWebService.WebServicePayload payload) {
                answer.complete(new Object[] {errorCode, payload});
            }
        });
        return answer;
    }

    private static String hmac(String serial) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(KEY, "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        // Each MAC byte becomes two lowercase hex digits, negative bytes included (-1 gives ff),
        // so the 32-byte HMAC-SHA256 yields 64 characters.
        for (byte b : mac.doFinal(serial.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    @Test
    public void theServerSignsEachSerialNumber() throws Exception {
        // The keystore path comes from the signing.keystore system property; stop() in finally
        // runs even when an assertion fails.
        DfuSigningServer server = new DfuSigningServer("127.0.0.1", 443,
                System.getProperty("signing.keystore"), "changeit", KEY);
        try {
            DsnHmacWebService service = new DsnHmacWebService();
            assertTrue(service.waitUntilReady(1000));
            for (String serial : new String[] {"G0W1234567", "G0W7654321"}) {
                Object[] answer = call(service, serial).get(20, TimeUnit.SECONDS);
                DsnHmacWebService.WebServicePayload payload = (DsnHmacWebService.WebServicePayload) answer[1];
                assertEquals(0, answer[0]);
                assertEquals(serial, payload.getDeviceSerialNumber());
                assertEquals("Hurley2", payload.getDeviceType());
                assertEquals(hmac(serial), payload.getSignature());
            }
        } finally {
            server.stop();
        }
    }

    @Test
    public void withoutTheServerTheCallTimesOut() throws Exception {
        DsnHmacWebService service = new DsnHmacWebService();
        assertTrue(service.waitUntilReady(1000));
        Object[] answer = call(service, "G0W1234567").get(20, TimeUnit.SECONDS);
        assertEquals(DsnHmacWebService.DsnHmacWebServiceError_timedOut, answer[0]);
        // On timeout, onError still gets a payload, but it has no signature.
        assertNull(((DsnHmacWebService.WebServicePayload) answer[1]).getSignature());
    }
}
