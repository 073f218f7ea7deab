/*
 * Checks under Robolectric that the running application object is a BluetoothDfuApplication, and
 * that a freshly made DsnHmacWebService already reports ready from waitUntilReady(0) once the
 * application exists.
 */
package com.amazon.device.bluetoothdfu;

import static org.junit.Assert.assertTrue;

import com.amazon.device.bluetoothdfulib.service.DsnHmacWebService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BluetoothDfuApplicationTest {

    @Test
    public void startInitializesSignInAndFetchesTheAccessToken() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof BluetoothDfuApplication);
        assertTrue(new DsnHmacWebService().waitUntilReady(0));
    }
}
