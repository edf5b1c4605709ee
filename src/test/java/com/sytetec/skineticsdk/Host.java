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

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** What the app's host gives the SDK in the tests: an activity, bonded and plugged-in devices. */
final class Host {

    static Activity activity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        return activity;
    }

    /** Bonds one Bluetooth device a name, each named as given, at addresses 00:11:22:33:44:5x. */
    static BluetoothDevice[] bond(String... names) {
        Set<BluetoothDevice> bonded = new HashSet<>();
        BluetoothDevice[] devices = new BluetoothDevice[names.length];
        for (int i = 0; i < names.length; i++) {
            devices[i] = ShadowBluetoothDevice.newInstance("00:11:22:33:44:5" + i);
            shadowOf(devices[i]).setName(names[i]);
            shadowOf(devices[i]).setBondState(BluetoothDevice.BOND_BONDED);
            bonded.add(devices[i]);
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(bonded);
        return devices;
    }

    /** Plugs in a USB device, with permission, whose interface 3 has an IN and an OUT endpoint. */
    static UsbDevice plug(Context context, String name, int vendorId) {
        UsbInterface[] interfaces = new UsbInterface[4];
        for (int i = 0; i < interfaces.length; i++) {
            interfaces[i] = new UsbInterface(i, 0, "hid", 3, 0, 0);
            interfaces[i].setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x81, 3, 64, 1), new UsbEndpoint(0x01, 3, 64, 1)});
        }
        UsbConfiguration configuration = new UsbConfiguration(1, "vest", 0, 100);
        configuration.setInterfaces(interfaces);
        UsbDevice device = new UsbDevice.Builder(name, vendorId, 1, 0, 0, 0, "Sytetec", "vest", "1.0",
                new UsbConfiguration[] {configuration}, "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        return device;
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }
}
