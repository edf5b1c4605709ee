package com.sytetec.skineticsdk;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Holds one RFCOMM link at a time; the fixed-size send and receive arrays are reused by every call
 * instead of being allocated per message.
 */
public class BluetoothMessenger {

    private Context _context;
    private Activity _activity;
    private BluetoothAdapter _BA; //Bluetooth adapter
    private Set<BluetoothDevice> _pairedDevices; //Bluetooth paired device
    private static final String[] ANDROID_BT_PERMISSIONS = { Manifest.permission.BLUETOOTH_CONNECT };
    /**
     * Standard Serial Port Profile UUID, so the device is reached as a plain serial stream.
     */
    private static final UUID BLUETOOTH_SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private BluetoothSocket _socket;
    private OutputStream _outputStream;
    private InputStream _inputStream;
    private byte[] _OUTArray;
    private byte[] _INArray;
    private final int _requestCode = 14;
    /**
     * Upper bound on actualSize in sendMessageToBT; a larger size makes the copy into this array
     * throw.
     */
    private final int _OUTSize = 1024;
    /**
     * One read returns at most this many bytes, so longer incoming data spans several
     * readMessageFromBT calls.
     */
    private final int _INSize = 105; //Raw data size


    public BluetoothMessenger(@NonNull Context context, @NonNull Activity activity){
        this._context = context;
        this._activity = activity;
        _BA = BluetoothAdapter.getDefaultAdapter();
        _OUTArray = new byte[_OUTSize];
        _INArray = new byte[_INSize];
    }

    /**
     * List available Skinetic compliant devices
     *
     * @return list of identifiers as an object array
     * */
    public Object[] getDevicesIdentifiers(){

        ArrayList<String> listMacAddresses = new ArrayList<>();

        // Without permission the result is an empty array, not null.
        if (!checkForPermission()) {
            return listMacAddresses.toArray();
        }

        _pairedDevices = _BA.getBondedDevices(); //Get paired device

        //Check name of all paired device
        Pattern p = Pattern.compile("(?i)((hsd)[-_\\s.]*(mk)[-_\\s.](i|v|x)+|skinetic)");
        for(BluetoothDevice device : _pairedDevices){
            if (device.getName() != null && p.matcher(device.getName()).find()){
                listMacAddresses.add(device.getAddress());
            }
        }

        return listMacAddresses.toArray();

    }

    /**
     * Connect to a Skinetic compliant device (if it is available) to send message bytes in a second moment
     *
     * @param deviceMacAddress MAC address of device to connect or "any" to search for any compliant Skinetic
     * @return connection status
     * */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public int connectBT(String deviceMacAddress){
        if (!checkForPermission()) {
            return SkineticSDK.ERROR.E_DEVICE_NOT_REACHABLE.getValue();
        }

        _pairedDevices = _BA.getBondedDevices(); //Get paired device

        //Check available device to connect
        for(BluetoothDevice device : _pairedDevices){
            // With "any", the first bonded device whose socket connects wins, in the order the
            // paired set iterates. A failed connect moves on to the next candidate.
            if ((deviceMacAddress.equals("any") || deviceMacAddress.equals(device.getAddress()))&& device.getBondState() == BluetoothDevice.BOND_BONDED){
                try {
                    _socket = device.createRfcommSocketToServiceRecord(BLUETOOTH_SPP);
                    _socket.connect();
                    _outputStream = _socket.getOutputStream();
                    _inputStream = _socket.getInputStream();
                    return SkineticSDK.ERROR.E_NO_ERROR.getValue();
                } catch (IOException ignored) {
                    // Closes the socket of this failed attempt before the next candidate.
                    try {
                        if (_socket != null) _socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Reached when no paired device matched or every connect attempt threw.
        return SkineticSDK.ERROR.E_DEVICE_NOT_REACHABLE.getValue();

    }

    /**
     * Disconnect from a connected Skinetic compliant device
     *
     * @return disconnection status
     * */
    public int disconnectBT(){

        // Streams close before the socket. If one close throws, the later ones are skipped and
        // E_OTHER is returned.
        try {
            _inputStream.close();
            _outputStream.close();
            _socket.close();
            return SkineticSDK.ERROR.E_NO_ERROR.getValue();
        } catch (IOException e) {
            e.printStackTrace();
            return SkineticSDK.ERROR.E_OTHER.getValue();
        }

    }

    /**
     * Write a message to the connected Skinetic compliant device
     *
     * @param messageToSend data bytes to send
     * @param actualSize size of data to send
     * @return error code
     * */
    public int sendMessageToBT(ByteBuffer messageToSend, int actualSize){

        // Always sends from index 0, whatever the caller's position, and leaves the buffer's limit
        // set to actualSize.
        messageToSend.position(0);
        messageToSend.limit(actualSize);
        messageToSend.get(_OUTArray, 0, actualSize);
        try {
            _outputStream.write(_OUTArray,0, actualSize);
            return SkineticSDK.ERROR.E_NO_ERROR.getValue();
        } catch (IOException e) {
            e.printStackTrace();
            return SkineticSDK.ERROR.E_OTHER.getValue();
        }

    }

    /**
     * Try to receive a message from the connected Skinetic compliant device. Return size of data if available to read and 0 if not.
     *
     * @param messageReceived ByteBuffer where to write received data
     * @return size of data received
     * */
    public int readMessageFromBT(ByteBuffer messageReceived){

        int dataSize = 0;

        messageReceived.clear();

        try {
            // available() keeps this from blocking. With no pending bytes the buffer is left empty
            // and 0 is returned.
            if (_inputStream.available() > 0) {
                dataSize = _inputStream.read(_INArray);
                // messageReceived needs room for up to 105 bytes or put throws
                // BufferOverflowException.
                messageReceived.put(_INArray, 0, dataSize);
            }
            // Flip so the caller reads from 0 up to dataSize.
            messageReceived.flip();
            return dataSize;
        } catch (IOException e) {
            e.printStackTrace();
            return SkineticSDK.ERROR.E_OTHER.getValue();
        }

    }

    /**
     * Check for Bluetooth permission and try to request it on Android >= 12
     *
     * @return permission check status
     * */
    private boolean checkForPermission() {

        // For API level 31 and above request the permission at runtime and wait up to 60 s for it
        if (Build.VERSION.SDK_INT >= 31 && ActivityCompat.checkSelfPermission(_context, Manifest.permission.BLUETOOTH_CONNECT) !=  PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(_activity, ANDROID_BT_PERMISSIONS, _requestCode);
            final long startTime = System.currentTimeMillis();
            double elapsedTimeMilli = 0;
            while (elapsedTimeMilli < 60000){
                if (ActivityCompat.checkSelfPermission(_context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED){
                    break;
                }
                elapsedTimeMilli = System.currentTimeMillis() - startTime;
            }
            // Only a full 60 s without a grant gives false; an earlier grant breaks out with less
            // elapsed time.
            if (elapsedTimeMilli>=60000){
                return false;
            }
        }

        return true;

    }

}
