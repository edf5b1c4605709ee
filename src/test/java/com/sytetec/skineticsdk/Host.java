/*
 * Gives the tests an Android host under Robolectric: an activity that targets SDK 35 and holds the
 * Bluetooth permission, bonded Bluetooth devices, a plugged USB device, a thread that plays the
 * Bluetooth vest, a count of open UDP sockets and a polling wait. Tests that extend it get a new
 * activity and SkineticSDK before each test and have the SDK closed after it. The static helpers
 * are also used on their own, as BluetoothExample does. Every test calls bond or plug before it
 * scans, so the devices are in place when the scan looks.
 */
package com.sytetec.skineticsdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

/**
 * What the app's host gives the SDK in the tests: an activity, bonded and plugged-in devices, the
 * Bluetooth vest; a test that extends it gets an SDK started before and closed after it.
 */
abstract class Host {

    /**
     * Both fields are set anew by start before each test.
     */
    Activity activity;
    SkineticSDK sdk;

    @Before
    public void start() {
        activity = activity();
        sdk = new SkineticSDK(activity, activity);
    }

    @After
    public void close() {
        // Runs after every test, passed or failed; a test may already have closed the SDK, so
        // close must bear a second call.
        sdk.close();
    }

    static Activity activity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // An app of today targets SDK 35, where Android checks how receivers are registered.
        activity.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.VANILLA_ICE_CREAM;
        // Android 12 and later require BLUETOOTH_CONNECT for bonded devices and sockets.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        return activity;
    }

    /** Bonds one Bluetooth device a name, each named as given, at addresses 00:11:22:33:44:5x. */
    static BluetoothDevice[] bond(String... names) {
        Set<BluetoothDevice> bonded = new HashSet<>();
        BluetoothDevice[] devices = new BluetoothDevice[names.length];
        for (int i = 0; i < names.length; i++) {
            // The index becomes the address's last digit: three names give addresses ending 50, 51
            // and 52, and the first device is always at 00:11:22:33:44:50.
            devices[i] = ShadowBluetoothDevice.newInstance("00:11:22:33:44:5" + i);
            // A null name is passed through as is, so a test can bond a device without a name.
            shadowOf(devices[i]).setName(names[i]);
            shadowOf(devices[i]).setBondState(BluetoothDevice.BOND_BONDED);
            bonded.add(devices[i]);
        }
        // The set replaces the adapter's bonded devices, so each call stands for all bonded
        // devices at once.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(bonded);
        return devices;
    }

    /** Plugs in a USB device, with permission, whose interface 3 has an IN and an OUT endpoint. */
    static UsbDevice plug(Context context, String name, int vendorId) {
        UsbInterface[] interfaces = new UsbInterface[4];
        for (int i = 0; i < interfaces.length; i++) {
            // Four identical interfaces of class 3 (HID), each with endpoint 0x81 (IN, bit 7 set)
            // and 0x01 (OUT), both of type 3 (interrupt), with 64-byte packets and an interval of
            // 1.
            interfaces[i] = new UsbInterface(i, 0, "hid", 3, 0, 0);
            interfaces[i].setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x81, 3, 64, 1), new UsbEndpoint(0x01, 3, 64, 1)});
        }
        UsbConfiguration configuration = new UsbConfiguration(1, "vest", 0, 100);
        configuration.setInterfaces(interfaces);
        UsbDevice device = new UsbDevice.Builder(name, vendorId, 1, 0, 0, 0, "Sytetec", "vest", "1.0",
                new UsbConfiguration[] {configuration}, "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
        // true grants permission to the device straight away.
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        return device;
    }

    /** The Bluetooth vest: keeps what the SDK sends and answers the identify request. */
    static StringBuffer bluetoothVest(InputStream fromSdk, OutputStream toSdk, String version) {
        // A StringBuffer, since the vest thread appends while the test thread reads, and its
        // methods are synchronized.
        StringBuffer received = new StringBuffer();
        Thread thread = new Thread(() -> {
            byte[] bytes = new byte[256];
            // The loop ends only once n is -1: at the end of the stream, or on an IOException
            // other than the dead-writer one.
            for (int n = 0; n >= 0; ) {
                try {
                    n = fromSdk.read(bytes);
                    // Math.max keeps the -1 of the end of the stream from becoming a negative
                    // length.
                    received.append(new String(bytes, 0, Math.max(n, 0), StandardCharsets.UTF_8));
                    // equals: the version is sent only while IDENTIFY is the whole of what has
                    // arrived, so nothing sent afterwards gets an answer.
                    if (received.toString().equals("IDENTIFY")) {
                        toSdk.write(version.getBytes(StandardCharsets.UTF_8));
                    }
                } catch (IOException e) {
                    // A pipe says "Write end dead" while empty once the thread that wrote last has
                    // ended: the SDK's next thread writes on. Anything else: the link is closed.
                    n = "Write end dead".equals(e.getMessage()) ? 0 : -1;
                    // Waits 2 ms after each exception, so a pipe that stays empty does not spin
                    // the thread.
                    LockSupport.parkNanos(2_000_000);
                }
            }
        });
        // Daemon, so a thread blocked in read does not keep the JVM alive after the tests.
        thread.setDaemon(true);
        thread.start();
        return received;
    }

    /** UDP sockets open in the test JVM's network namespace, which is its own. */
    static int udpSockets() throws IOException {
        // Each file starts with one header line, so only the difference between two calls counts;
        // for example 3 before and 3 after means no socket is left open.
        return Files.readAllLines(Paths.get("/proc/self/net/udp")).size()
                + Files.readAllLines(Paths.get("/proc/self/net/udp6")).size();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Fails the test with "timed out" after 5 seconds; a condition that already holds returns
        // at once, without sleeping.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }
}
