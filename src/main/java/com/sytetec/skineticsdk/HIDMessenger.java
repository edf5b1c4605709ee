package com.sytetec.skineticsdk;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.TimeoutException;

/**
 * USB HID transport. Reads and writes go through two UsbRequest objects on a single claimed
 * interface.
 */
public class HIDMessenger {

    /**
     * Only devices with this vendor ID are listed or opened.
     */
    private final int mVID = 13480;

    private Context mContext;
    private Activity _activity;

    private UsbManager mManager;
    private UsbDevice mdevice;
    private UsbDeviceConnection mConnection;

    private UsbInterface mInterface;

    /**
     * True while an IN request from a timed-out read is still queued, so the next read waits on it
     * instead of queuing again.
     */
    private boolean reqInSent;

    private UsbEndpoint mEndpointOUT;
    private UsbEndpoint mEndpointIN;
    private UsbRequest mRequestOUT;
    private UsbRequest mRequestIN;

    final int INDEXIN = 0;
    final int INDEXOUT = 1;

    private static final String ACTION_USB_PERMISSION = "com.sytetec.skineticsdk.USB_PERMISSION";
    private PendingIntent m_permissionIntent;
    private IntentFilter m_filter;
    private volatile boolean requestAnswered = false;

    public HIDMessenger(@NonNull Context context, @NonNull Activity activity) {
        mContext = context;
        this._activity = activity;
        mManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);

        m_filter = new IntentFilter(ACTION_USB_PERMISSION);
        // Mutable so the system can add the device and grant result to the broadcast, and explicit
        // so that only this app receives it.
        m_permissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_USB_PERMISSION)
                .setPackage(mContext.getPackageName()), PendingIntent.FLAG_MUTABLE);
    }

    /**
     * List available Skinetic compliant devices
     *
     * @return list of identifiers as an object array
     * */
    public Object[] getDevicesIdentifiers() {

        ArrayList<String> listIdentifiers = new ArrayList<>();
        Log.e("HIDMESSENGERJ", "device size: " + mManager.getDeviceList().size());

        // Get identifiers for all connected devices that match SkineticDevice criteria
        for (UsbDevice device : mManager.getDeviceList().values()) {
            Log.e("HIDMESSENGERJ", "device name: " + device.getDeviceName() + " - pid: " + device.getProductId() + " - vid: " + device.getVendorId() + " - manufact: " + device.getManufacturerName());
            // The identifier is the device name, which connectUSB matches exactly.
            if (device.getVendorId() == mVID) {
                listIdentifiers.add(device.getDeviceName());
            }
        }

        Log.e("HIDMESSENGERJ", "identifiers size: " + listIdentifiers.size());
        return listIdentifiers.toArray();

    }

    /**
     * Prepare the HID link between Android and the connected Skinetic compliant device
     *
     * @param identifier unique HID name of the Skinetic compliant device
     * @return connection status
     * */
    public int connectUSB(String identifier){

        // Registered only for the permission wait and unregistered right after it.
        ContextCompat.registerReceiver(mContext, m_usbPermissionReceiver, m_filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // If nothing matches, mdevice stays null and the device is not reachable.
        mdevice = null;
        for (UsbDevice device: mManager.getDeviceList().values()){
            if (device.getVendorId() == mVID) {
                if (device.getDeviceName().equals(identifier)){
                    mdevice = device;
                    break;
                }
            }
        }
        if (mdevice == null) {
            mContext.unregisterReceiver(m_usbPermissionReceiver);
            return SkineticSDK.ERROR.E_DEVICE_NOT_REACHABLE.getValue();
        }

        if (!mManager.hasPermission(mdevice)) {
            requestAnswered = false;
            mManager.requestPermission(mdevice, m_permissionIntent);
            final long startTime = System.currentTimeMillis();
            double elapsedTimeMilli = 0;
            // Spins up to 60 s on the calling thread. The broadcast ends the wait on denial too,
            // then the check below returns E_USB_PERMISSION_DENIED.
            while (!requestAnswered && elapsedTimeMilli < 60000){
                if (mManager.hasPermission(mdevice)){
                    break;
                }
                elapsedTimeMilli = System.currentTimeMillis() - startTime;
            }
        }

        mContext.unregisterReceiver(m_usbPermissionReceiver);

        if (!mManager.hasPermission(mdevice)) {
            return SkineticSDK.ERROR.E_USB_PERMISSION_DENIED.getValue();
        }

        //Initialize connection
        mConnection = mManager.openDevice(mdevice);
        if (null == mConnection){
            return SkineticSDK.ERROR.E_OTHER.getValue();
        } else {
            mInterface = mdevice.getInterface(3); //Interface 3 correspond to HID with input and output report
            if (mConnection.claimInterface(mInterface, true)){
                if (mInterface.getEndpointCount() == 2){ //1 in 1 out endpoint
                    // Assumes endpoint 0 is IN and endpoint 1 is OUT.
                    mEndpointIN = mInterface.getEndpoint(INDEXIN);
                    mEndpointOUT = mInterface.getEndpoint(INDEXOUT);
                    mRequestOUT = new UsbRequest();
                    mRequestIN = new UsbRequest();
                    reqInSent = false;
                    if (!mRequestIN.initialize(mConnection,mEndpointIN)){
                        return SkineticSDK.ERROR.E_OTHER.getValue();
                    }
                    if (!mRequestOUT.initialize(mConnection,mEndpointOUT)){
                        return SkineticSDK.ERROR.E_OTHER.getValue();
                    }
                } else {
                    return SkineticSDK.ERROR.E_OTHER.getValue();
                }
            } else {
                return SkineticSDK.ERROR.E_OTHER.getValue();
            }
        }

        return SkineticSDK.ERROR.E_NO_ERROR.getValue();

    }

    /**
     * Destroy the HID link between Android and the connected Skinetic compliant device
     *
     * @return disconnection status
     * */
    public int disconnectUSB(){

        // Shares the lock with queueing and requestWait, so the connection is never closed in the
        // middle of those calls.
        synchronized (this){
            if (mConnection != null) {
                if (mInterface != null) {
                    mConnection.releaseInterface(mInterface);
                    mInterface = null;
                }
                mConnection.close();
                mConnection = null;
            }

            if (mInterface != null) {
                mInterface = null;
            }

            if (mRequestOUT != null) {
                mRequestOUT.close();
                mRequestIN.close();
            }
        }

        return SkineticSDK.ERROR.E_NO_ERROR.getValue();

    }

    /**
     * Write a message to the connected Skinetic compliant device
     *
     * @param messageToSend data bytes to send
     * @param actualSize size of data to send
     * @return error code
     * */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public int sendMessageToUSB (ByteBuffer messageToSend, int actualSize) {

        // queue sends from position to limit, i.e. bytes 0..actualSize.
        messageToSend.position(0);
        messageToSend.limit(actualSize);

        synchronized (this){
            // The ByteBuffer form of queue requires API 26, hence the annotation.
            if (!mRequestOUT.queue(messageToSend)) {
                return SkineticSDK.ERROR.E_OTHER.getValue();
            }
        }

        return SkineticSDK.ERROR.E_NO_ERROR.getValue();

    }

    /**
     * Try to receive a message from the connected Skinetic compliant device. Return size of data if available to read and 0 if not.
     *
     * @param messageReceived ByteBuffer where to write received data
     * @return size of data received
     * */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public int readMessageFromUSB(ByteBuffer messageReceived){

        boolean message_received = false;
        UsbRequest tempRequest = null;

        messageReceived.clear();

        // After a timed-out read the earlier IN request stays queued on the buffer given then, so
        // callers must pass the same buffer every time.
        if (!reqInSent && !mRequestIN.queue(messageReceived)){
            return SkineticSDK.ERROR.E_DEVICE_NOT_REACHABLE.getValue();
        }

        while (!message_received){
            try {
                synchronized (this) {
                    if (mConnection != null) {
                        // Returns any finished request or throws after 5 ms. Finished OUT requests
                        // are skipped and the loop waits again.
                        tempRequest = mConnection.requestWait(5);
                    } else {
                        return SkineticSDK.ERROR.E_DEVICE_NOT_REACHABLE.getValue();
                    }
                }
            } catch(TimeoutException e) {
                // Leaves the IN request outstanding and reports 0 bytes for this call.
                reqInSent = true;
                return 0;
            }
            if (tempRequest == mRequestIN) {
                message_received = true;
            } else if (tempRequest == mRequestOUT) {
                //EMPTY, no need to do anything
            }
        }

        reqInSent = false;
        // The completed request leaves the position at the end of the received bytes; flip turns
        // that into the returned limit.
        messageReceived.flip();

        return messageReceived.limit();
    }


    //USB PERMISSIONS
    public class UsbPermissionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    // Set whether permission was granted or denied; it only ends the wait loop in
                    // connectUSB.
                    requestAnswered = true;
                }
            }
        }
    }
    
    private final BroadcastReceiver m_usbPermissionReceiver = new UsbPermissionReceiver();
}
