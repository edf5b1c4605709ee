/*
 * Checks scanDevices for each output: only the bonded device with the vest's name over Bluetooth,
 * only the device with one vendor id over USB, and the UDP vest that answers discovery over Wi-Fi,
 * then all three at once under autodetect. Each scan is started, polled until scanStatus reports
 * E_NO_ERROR, and then read with getScannedDevices. Each vest found must carry its output, the
 * vest type and a serial fixed by its identifier.
 */
package com.sytetec.skineticsdk;

import static org.junit.Assert.assertEquals;


import com.sytetec.skineticsdk.SkineticSDK.DEVICE_TYPE;
import com.sytetec.skineticsdk.SkineticSDK.ERROR;
import com.sytetec.skineticsdk.SkineticSDK.OUTPUT_TYPE;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScanTest extends Host {

    // Serial numbers: the 32-bit FNV-1a hash of the identifier that the messenger gives.
    static final long BLUETOOTH_SERIAL = 3478909208L; // "00:11:22:33:44:50"
    static final long USB_SERIAL = 348390224L;         // "/dev/bus/usb/001/002"
    static final long WIFI_SERIAL = 2588560824L;       // "10.77.0.1:41000"

    private List<DeviceInfo> scan(OUTPUT_TYPE output) throws InterruptedException {
        assertEquals(ERROR.E_NO_ERROR.getValue(), sdk.scanDevices(output));
        Host.waitFor(() -> sdk.scanStatus() == ERROR.E_NO_ERROR.getValue());
        return sdk.getScannedDevices();
    }

    private static void assertVest(DeviceInfo device, OUTPUT_TYPE output, long serial) {
        assertEquals(output, device.outputType);
        assertEquals(DEVICE_TYPE.E_VEST, device.deviceType);
        assertEquals(serial, device.serialNumber);
    }

    @Test
    public void bluetoothListsTheBondedVestOnly() throws Exception {
        // Of the three bonded devices only "Skinetic 01", at address :50, is listed; "Headset" and
        // the device with no name are dropped.
        Host.bond("Skinetic 01", "Headset", null);
        List<DeviceInfo> devices = scan(OUTPUT_TYPE.E_BLUETOOTH);
        assertEquals(1, devices.size());
        assertVest(devices.get(0), OUTPUT_TYPE.E_BLUETOOTH, BLUETOOTH_SERIAL);
    }

    @Test
    public void usbListsTheVendorsDeviceOnly() throws Exception {
        Host.plug(activity, "/dev/bus/usb/001/002", 13480);
        // Both devices are built the same way and differ only in vendor id, so the one with 1234
        // is left out because of its vendor id.
        Host.plug(activity, "/dev/bus/usb/001/003", 1234);
        List<DeviceInfo> devices = scan(OUTPUT_TYPE.E_USB);
        assertEquals(1, devices.size());
        assertVest(devices.get(0), OUTPUT_TYPE.E_USB, USB_SERIAL);
    }

    @Test
    public void wifiListsTheAnsweringVest() throws Exception {
        try (WifiVest vest = new WifiVest("v1")) {
            // Counted after the vest opened its own socket, so the same count after the scan shows
            // that the SDK closed its discovery socket.
            int sockets = Host.udpSockets();
            List<DeviceInfo> devices = scan(OUTPUT_TYPE.E_WIFI);
            assertEquals(1, devices.size());
            assertVest(devices.get(0), OUTPUT_TYPE.E_WIFI, WIFI_SERIAL);
            assertEquals("the discovery socket is closed", sockets, Host.udpSockets());
        }
    }

    @Test
    public void autodetectGathersEveryOutputAndASecondScanWaits() throws Exception {
        Host.bond("Skinetic 01");
        Host.plug(activity, "/dev/bus/usb/001/002", 13480);
        try (WifiVest vest = new WifiVest("v1")) {
            assertEquals(ERROR.E_NO_ERROR.getValue(), sdk.scanDevices(OUTPUT_TYPE.E_AUTODETECT));
            // A second scan while autodetect runs is refused without ending the first one.
            assertEquals(ERROR.E_ALREADY_RUNNING.getValue(), sdk.scanDevices(OUTPUT_TYPE.E_USB));
            Host.waitFor(() -> sdk.scanStatus() == ERROR.E_NO_ERROR.getValue());
            List<DeviceInfo> devices = sdk.getScannedDevices();
            assertEquals(3, devices.size());
            // The list comes in a fixed order: Bluetooth, then USB, then Wi-Fi.
            assertVest(devices.get(0), OUTPUT_TYPE.E_BLUETOOTH, BLUETOOTH_SERIAL);
            assertVest(devices.get(1), OUTPUT_TYPE.E_USB, USB_SERIAL);
            assertVest(devices.get(2), OUTPUT_TYPE.E_WIFI, WIFI_SERIAL);
        }
    }
}
