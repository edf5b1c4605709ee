/*
 * Checks each of the three links end to end: a thread playing the vest over Bluetooth, a UDP vest
 * over Wi-Fi, and a plugged USB device. Each test scans, connects to the first scanned serial, and
 * then asserts that the identify request reached the vest and that the version, serial and type
 * read back. The Bluetooth and Wi-Fi tests also check that frames flow while an effect plays and
 * end after stopAll. Host gives a fresh activity and SDK before each test and closes the SDK after
 * it, so every test starts disconnected. The last test covers failures: no link, an unknown USB
 * name, an unreachable serial, no bonded vest, and a vest that vanishes during play.
 */
package com.sytetec.skineticsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.hardware.usb.UsbDeviceConnection;

import com.sytetec.skineticsdk.SkineticSDK.CONNECTION_STATE;
import com.sytetec.skineticsdk.SkineticSDK.DEVICE_TYPE;
import com.sytetec.skineticsdk.SkineticSDK.ERROR;
import com.sytetec.skineticsdk.SkineticSDK.OUTPUT_TYPE;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest extends Host {

    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Scans the given output, waits up to Host.waitFor's 5 seconds for the scan to end, and
     * connects to the first device found; a returned error or a timeout fails the test.
     */
    private void connect(OUTPUT_TYPE output) throws InterruptedException {
        assertEquals(ERROR.E_NO_ERROR.getValue(), sdk.scanDevices(output));
        Host.waitFor(() -> sdk.scanStatus() == ERROR.E_NO_ERROR.getValue());
        assertEquals(ERROR.E_NO_ERROR.getValue(), sdk.connect(output, sdk.getScannedDevices().get(0).serialNumber));
        Host.waitFor(() -> sdk.connectionStatus() == CONNECTION_STATE.E_CONNECTED);
    }

    /** Plays an effect until its frame reaches the vest, then checks that stopAll ends the frames. */
    private void framesFlowWhileAnEffectPlays(Supplier<String> received) throws InterruptedException {
        // Any loaded pattern will do, since the frame checked below names only ids and settings.
        int pattern = sdk.loadPatternFromJSON("{}");
        // Both settings show up in every frame, which is why the expected text below holds boost=7
        // legacy=1.
        sdk.setGlobalIntensityBoost(7);
        sdk.ExperimentalAPI().enableLegacyBackend(true);
        int effect = sdk.playEffect(pattern, new EffectProperties(activity));
        // For example, effect 0 on pattern 0 expects "FRAME boost=7 legacy=1 effect=0 pattern=0
        // volume=100\n"; with default EffectProperties the frame carries volume=100.
        String frame = "FRAME boost=7 legacy=1 effect=" + effect + " pattern=" + pattern + " volume=100\n";
        // contains rather than equals, because the link also carries the identify request and
        // every earlier frame.
        Host.waitFor(() -> received.get().contains(frame));
        sdk.stopAll();
        // The 50 ms let a frame already on its way land; the length sampled after them must then
        // stay the same over the next 100 ms, which shows the frames have ended.
        Thread.sleep(50);
        int length = received.get().length();
        Thread.sleep(100);
        assertEquals(length, received.get().length());
    }

    @Test
    public void bluetoothCarriesTheIdentifyRequestTheVersionAndFrames() throws Exception {
        BluetoothDevice device = Host.bond("Skinetic 01")[0];
        ShadowBluetoothSocket socket = shadowOf(device.createRfcommSocketToServiceRecord(SERIAL_PORT));
        StringBuffer received = Host.bluetoothVest(socket.getOutputStreamSink(), socket.getInputStreamFeeder(), "BT-1.0");
        connect(OUTPUT_TYPE.E_BLUETOOTH);
        Host.waitFor(() -> "BT-1.0".equals(sdk.getDeviceVersion()));
        // startsWith: the identify request must be the first thing the SDK sends on the link.
        assertTrue(received.toString().startsWith("IDENTIFY"));
        assertEquals(ScanTest.BLUETOOTH_SERIAL, sdk.getDeviceSerialNumber());
        // The string form is the serial in unsigned decimal, as SkineticSDKTest shows with
        // 4294967295.
        assertEquals(String.valueOf(ScanTest.BLUETOOTH_SERIAL), sdk.getDeviceSerialNumberAsString());
        assertEquals(DEVICE_TYPE.E_VEST, sdk.getDeviceType());
        // While linked, a second connect is refused whatever serial it names, here 0.
        assertEquals(ERROR.E_DEVICE_ALREADY_CONNECTED.getValue(), sdk.connect(OUTPUT_TYPE.E_BLUETOOTH, 0));
        framesFlowWhileAnEffectPlays(received::toString);

        assertEquals(ERROR.E_NO_ERROR.getValue(), sdk.disconnect());
        assertEquals(CONNECTION_STATE.E_DISCONNECTED, sdk.connectionStatus());
        // The serial reads 0 again once disconnected.
        assertEquals(0, sdk.getDeviceSerialNumber());
    }

    @Test
    public void wifiCarriesTheIdentifyRequestTheVersionAndFramesAndCloseEndsTheLoops() throws Exception {
        // try-with-resources closes the vest's socket on fixed port 41000, so the next test can
        // bind that port again.
        try (WifiVest vest = new WifiVest("WIFI-1.0")) {
            // Counted after the vest opened its own socket and before connecting, so an equal
            // count after disconnect shows that the link's socket was closed.
            int sockets = Host.udpSockets();
            connect(OUTPUT_TYPE.E_WIFI);
            Host.waitFor(() -> "WIFI-1.0".equals(sdk.getDeviceVersion()));
            // contains, not a check on the first message: connect scans first, so the vest also
            // received the discovery request.
            assertTrue(vest.received().contains("IDENTIFY"));
            assertEquals(ScanTest.WIFI_SERIAL, sdk.getDeviceSerialNumber());
            // The datagrams are joined into one string so that the helper can search and measure
            // them as it does the Bluetooth buffer.
            framesFlowWhileAnEffectPlays(() -> String.join("", vest.received()));
            assertEquals(ERROR.E_NO_ERROR.getValue(), sdk.disconnect());
            assertEquals(CONNECTION_STATE.E_DISCONNECTED, sdk.connectionStatus());
            assertEquals("the link's socket is closed", sockets, Host.udpSockets());

            // Connects again and closes without disconnecting: close must end the SDK's threads,
            // and any live thread with a frame whose method name ends in Loop counts as one still
            // running.
            connect(OUTPUT_TYPE.E_WIFI);
            sdk.close();
            assertFalse(Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                    .anyMatch(frame -> frame.getMethodName().endsWith("Loop")));
        }
    }

    @Test
    public void usbConnectsAndDisconnects() throws Exception {
        // Only a device with vendor id 13480 is listed by a USB scan, as ScanTest shows, so this
        // is the one connect picks.
        Host.plug(activity, "/dev/bus/usb/001/002", 13480);
        connect(OUTPUT_TYPE.E_USB);
        // The permission answer goes to this app alone.
        PendingIntent permission = ReflectionHelpers.getField(sdk.hidMessenger, "m_permissionIntent");
        assertEquals(activity.getPackageName(), shadowOf(permission).getSavedIntent().getPackage());
        // Robolectric's UsbRequest ends a send once the device side has written as many bytes, and
        // keeps what is sent to itself: so the vest only takes the identify request here.
        UsbDeviceConnection connection = ReflectionHelpers.getField(sdk.hidMessenger, "mConnection");
        shadowOf(connection).writeIncomingData("IDENTIFY".getBytes(StandardCharsets.UTF_8));
        assertEquals(ScanTest.USB_SERIAL, sdk.getDeviceSerialNumber());
        assertEquals(DEVICE_TYPE.E_VEST, sdk.getDeviceType());
        assertEquals(ERROR.E_NO_ERROR.getValue(), sdk.disconnect());
        assertEquals(CONNECTION_STATE.E_DISCONNECTED, sdk.connectionStatus());
    }

    @Test
    public void failedConnectionsAndABrokenLinkEndDisconnected() throws Exception {
        // With nothing connected the SDK's disconnect answers E_NOT_CONNECTED, while the
        // messenger's own disconnectUSB answers E_NO_ERROR.
        assertEquals(ERROR.E_NOT_CONNECTED.getValue(), sdk.disconnect());
        assertEquals(ERROR.E_NO_ERROR.getValue(), sdk.hidMessenger.disconnectUSB());
        // A USB name that matches no plugged device, e.g. unplugged since the scan.
        assertEquals(ERROR.E_DEVICE_NOT_REACHABLE.getValue(), sdk.hidMessenger.connectUSB("/dev/bus/usb/001/009"));
        // The failed USB connect must leave no broadcast receiver registered behind.
        assertTrue(shadowOf(activity.getApplication()).getRegisteredReceivers().isEmpty());
        // No WifiVest runs yet, so nothing answers for this serial and connect fails at once.
        assertEquals(ERROR.E_DEVICE_NOT_REACHABLE.getValue(), sdk.connect(OUTPUT_TYPE.E_WIFI, 12345));
        // Serial 0 with nothing scanned tries any bonded vest over Bluetooth: there is none.
        assertEquals(ERROR.E_NO_ERROR.getValue(), sdk.connect(OUTPUT_TYPE.E_BLUETOOTH, 0));
        // Here the failure shows only through connectionStatus, since connect itself returned
        // E_NO_ERROR.
        Host.waitFor(() -> sdk.connectionStatus() == CONNECTION_STATE.E_DISCONNECTED);

        WifiVest vest = new WifiVest("WIFI-1.0");
        connect(OUTPUT_TYPE.E_WIFI);
        sdk.playEffect(sdk.loadPatternFromJSON("{}"), new EffectProperties(activity));
        // Closing the vest's socket while an effect sends frames breaks the link; the SDK must
        // notice this by itself and end disconnected.
        vest.close();
        Host.waitFor(() -> sdk.connectionStatus() == CONNECTION_STATE.E_DISCONNECTED);
    }
}
