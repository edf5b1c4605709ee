/*
 * Runs one whole session against a Bluetooth vest faked with Robolectric, and prints each call
 * with its result instead of asserting. Host bonds a single named device and starts a thread that
 * answers the identify request on the shadow socket's streams. The SDK then scans, connects by the
 * scanned serial, waits for the version, loads and plays a pattern, stops everything, disconnects
 * and closes. Each asynchronous step is followed by a loop that polls every 10 ms; these loops
 * have no deadline of their own, unlike Host.waitFor.
 */
package com.sytetec.skineticsdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;

import com.sytetec.skineticsdk.SkineticSDK.CONNECTION_STATE;
import com.sytetec.skineticsdk.SkineticSDK.ERROR;
import com.sytetec.skineticsdk.SkineticSDK.OUTPUT_TYPE;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.util.List;
import java.util.UUID;

/**
 * The SDK as an app uses it: scan for a vest over Bluetooth, connect, play a pattern, disconnect.
 * Robolectric stands in for Android and the vest. Run it with: mvn -q test -Dtest=BluetoothExample
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothExample {

    @Test
    public void scanConnectPlayAndDisconnect() throws Exception {
        // The host's part: the activity, a bonded vest, and the vest's answer to the identify request.
        Activity activity = Host.activity();
        BluetoothDevice vest = Host.bond("Skinetic 01")[0];
        // The vest thread works on this shadow's streams; ConnectionTest asserts that the SDK's
        // identify request arrives on the same sink, so the SDK's own socket for this device
        // shares them.
        ShadowBluetoothSocket link = shadowOf(vest.createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")));
        // The output sink carries what the SDK writes and the input feeder what it reads, so the
        // version goes back to the SDK once exactly IDENTIFY has arrived.
        Host.bluetoothVest(link.getOutputStreamSink(), link.getInputStreamFeeder(), "SKINETIC-1.0");

        // The app's part.
        SkineticSDK sdk = new SkineticSDK(activity, activity);
        print("scanDevices(E_BLUETOOTH)", ERROR.get(sdk.scanDevices(OUTPUT_TYPE.E_BLUETOOTH)));
        // scanStatus returns an ERROR value as an int, so it is compared with E_NO_ERROR's value;
        // the loop leaves once the scan has finished without error.
        while (sdk.scanStatus() != ERROR.E_NO_ERROR.getValue()) {
            Thread.sleep(10);
        }
        print("scanStatus()", ERROR.get(sdk.scanStatus()));
        List<DeviceInfo> devices = sdk.getScannedDevices();
        // get(0) throws if the scan found nothing; with one bonded vest the list holds that vest
        // alone.
        DeviceInfo first = devices.get(0);
        print("getScannedDevices()", devices.size() + " device(s), the first: " + first.deviceType + " on "
                + first.outputType + ", serial " + SkineticSDK.serialNumberToString(first.serialNumber));
        // connect returns before the link is up, so the state must be polled next.
        print("connect(E_BLUETOOTH, serial)", ERROR.get(sdk.connect(OUTPUT_TYPE.E_BLUETOOTH, first.serialNumber)));
        while (sdk.connectionStatus() != CONNECTION_STATE.E_CONNECTED) {
            Thread.sleep(10);
        }
        print("connectionStatus()", sdk.connectionStatus());
        // The version only comes back once the vest thread has answered IDENTIFY, which can be
        // later than E_CONNECTED, hence a second wait.
        while (sdk.getDeviceVersion() == null) {
            Thread.sleep(10);
        }
        print("getDeviceVersion()", sdk.getDeviceVersion());
        int pattern = sdk.loadPatternFromJSON("{\"boost\": 10}");
        print("loadPatternFromJSON(pattern)", pattern);
        int effect = sdk.playEffect(pattern, new EffectProperties(activity));
        print("playEffect(pattern, new EffectProperties(activity))", effect);
        // Right after playEffect the effect reads E_PLAY; after stopAll the same call reads
        // E_STOP.
        print("effectState(effect)", sdk.effectState(effect));
        print("stopAll()", ERROR.get(sdk.stopAll()));
        print("effectState(effect)", sdk.effectState(effect));
        print("disconnect()", ERROR.get(sdk.disconnect()));
        // After close the instance is freed, and further calls answer E_NO_INSTANCE or empty
        // values, as SkineticSDKTest shows.
        sdk.close();
        print("close()", "done");
    }

    private static void print(String call, Object result) {
        System.out.println(call + " -> " + result);
    }
}
