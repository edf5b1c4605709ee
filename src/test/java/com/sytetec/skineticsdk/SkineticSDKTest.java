/*
 * Checks the SDK's life cycle without Host: a fresh instance reports its version and prints
 * serials as unsigned decimals, and after close each call answers as with no instance instead of
 * throwing.
 */
package com.sytetec.skineticsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SkineticSDKTest {

    @Test
    public void startsGivesItsVersionAndAnswersNoInstanceAfterClose() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SkineticSDK sdk = new SkineticSDK(activity, activity);
        assertEquals("1.0.0", sdk.getSDKVersion());
        // 4294967295 is 2^32 - 1, the largest unsigned 32-bit value; printing it unchanged, not as
        // -1, shows that serials are read as unsigned.
        assertEquals("4294967295", SkineticSDK.serialNumberToString(4294967295L));

        sdk.close();
        // The Experimental API no longer reaches the freed instance.
        assertEquals(0L, (long) ReflectionHelpers.getField(sdk.ExperimentalAPI(), "_handle"));
        // After close: a null version, E_NO_INSTANCE from scanDevices, a disconnected state, an
        // unknown device type and an empty device list.
        assertNull(sdk.getSDKVersion());
        assertEquals(SkineticSDK.ERROR.E_NO_INSTANCE.getValue(), sdk.scanDevices(SkineticSDK.OUTPUT_TYPE.E_BLUETOOTH));
        assertEquals(SkineticSDK.CONNECTION_STATE.E_DISCONNECTED, sdk.connectionStatus());
        assertEquals(SkineticSDK.DEVICE_TYPE.E_UNKNOWN, sdk.getDeviceType());
        assertTrue(sdk.getScannedDevices().isEmpty());
    }
}
