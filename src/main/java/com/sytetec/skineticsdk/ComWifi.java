package com.sytetec.skineticsdk;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * UDP transport. The Runnable side runs only the discovery listener thread started by
 * getDevicesIdentifiers.
 */
public class ComWifi implements Runnable{

    private Context _context;
    private Activity _activity;
    private DatagramChannel _datagramChannel;
    /**
     * Filled by the listener thread and read by the caller only after join.
     */
    private ArrayList<String> _listAnsweringIPs;
    public void run() {
        listenBroadcastAnswers();
    }

    /**
     * Hold on Networking settings and UDP connections
     * */
    public ComWifi(@NonNull Context context, @NonNull Activity activity){
        this._context = context;
        this._activity = activity;
        _listAnsweringIPs = new ArrayList<>();
    }

    /**
     * List available Skinetic compliant devices
     *
     * @return list of identifiers as an object array
     * */
    public Object[] getDevicesIdentifiers(){

        // One IPv4 broadcast address per up, non-loopback interface address.
        ArrayList<String> listBroadcastIps = getBroadcastIps();

        try {
            _datagramChannel = DatagramChannel.open();
            // setOption with SO_BROADCAST needs API 24; older releases go through the legacy
            // socket.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                _datagramChannel.setOption(StandardSocketOptions.SO_BROADCAST, true);
            } else {
                _datagramChannel.socket().setBroadcast(true);
            }
            // Non-blocking, so receive in the listener returns null at once when no datagram is
            // waiting.
            _datagramChannel.configureBlocking(false);
            _datagramChannel.socket().setSoTimeout(50);
        } catch (IOException e) {
            _datagramChannel = null;
            e.printStackTrace();
            // Setup failure returns null, whereas finding no device returns an empty array.
            return null;
        }

        byte[] broadcastCommand = getBroadcastMessage();
        int[] discoveryPorts = getBroadcastPorts();

        // The listener clears the list and starts its timeout before any probe goes out, so its
        // window covers every answer.
        final Thread thread = new Thread(this);
        thread.start();

        // Every broadcast address gets every port, e.g. 2 addresses and 3 ports give 6 datagrams.
        // A failed send is logged and the rest still go out.
        for (String broadcastIP: listBroadcastIps){
            for (int port: discoveryPorts){
                try{
                    InetSocketAddress address = new InetSocketAddress(broadcastIP, port);
                    ByteBuffer buffer = ByteBuffer.wrap(broadcastCommand);
                    _datagramChannel.send(buffer,address);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        try {
            // Blocks for the whole listener window. If interrupted, whatever answers were
            // collected so far are returned.
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        try {
            _datagramChannel.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        _datagramChannel = null;

        // Entries are "ip:port", the same form connect takes. A device answering on several
        // addresses or ports appears more than once.
        return _listAnsweringIPs.toArray();

    }

    /**
     * Create an UDP point-to-point session with the Skinetic compliant device
     *
     * @param ipAndPort IP and port info
     * @return connection status
     * */
    public int connect(String ipAndPort) {

        SocketAddress address;

        try {

            _datagramChannel = DatagramChannel.open();
            _datagramChannel.configureBlocking(false);
            _datagramChannel.socket().setSoTimeout(50);

            // Expects "ip:port". A missing port or a non-numeric port throws an exception that
            // this catch does not handle.
            String ip = ipAndPort.split(":")[0];
            int port = Integer.parseInt(ipAndPort.split(":")[1]);
            address = new InetSocketAddress(ip, port);
            // After connect, read and write exchange datagrams with this peer only.
            _datagramChannel.connect(address);

        } catch (IOException e) {
            e.printStackTrace();
            return SkineticSDK.ERROR.E_DEVICE_NOT_REACHABLE.getValue();
        }

        return SkineticSDK.ERROR.E_NO_ERROR.getValue();

    }

    /**
     * Destroy the UDP data flow with the connected Skinetic compliant device
     *
     * @return disconnection status
     * */
    public int disconnect() {
        try {
            _datagramChannel.disconnect();
            _datagramChannel.close();
            _datagramChannel = null;
        } catch (IOException e) {
            e.printStackTrace();
            return SkineticSDK.ERROR.E_NOT_CONNECTED.getValue();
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
    public int write(ByteBuffer messageToSend, int actualSize) {

        // Sends bytes 0..actualSize of the buffer as one datagram. actualSize above the capacity
        // throws IllegalArgumentException.
        messageToSend.position(0);
        messageToSend.limit(actualSize);

        try {
            _datagramChannel.write(messageToSend);
        } catch (IOException e) {
            e.printStackTrace();
            return SkineticSDK.ERROR.E_OTHER.getValue();
        }

        return SkineticSDK.ERROR.E_NO_ERROR.getValue();

    }

    /**
     * Try to receive a message from the connected Skinetic compliant device. Return size of data if available to read and 0 if not.
     *
     * @param messageReceived ByteBuffer where to write received data
     * @return size of data received
     * */
    public int read(ByteBuffer messageReceived){

        messageReceived.clear();

        try {
            // Non-blocking: reads nothing when no datagram is waiting. A datagram longer than the
            // buffer is cut to fit.
            _datagramChannel.read(messageReceived);
        } catch (IOException e) {
            e.printStackTrace();
            return SkineticSDK.ERROR.E_OTHER.getValue();
        }

        messageReceived.flip();

        // After flip the limit equals the bytes read, so 0 means nothing arrived.
        return messageReceived.limit();
    }

    /**
     * In seconds, as the listener multiplies it by 1000 to compare against milliseconds; 0.5 gives
     * a 500 ms window.
     */
    private static native float getTimeoutValue();

    private static native byte[] getBroadcastMessage();

    private static native int[] getBroadcastPorts();

    /**
     * Size of the discovery receive buffer; longer answers are cut to this length before
     * validation.
     */
    private static native int getMaxMessageSize();

    private static native boolean checkMessageValidity(byte[] message, int length);

    /**
     * Retrieve all broadcast addresses from the network interfaces on Android
     *
     * @return list of Strings illustrating the broadcast addresses
     * */
    private ArrayList<String> getBroadcastIps(){

        // Create a list to hold all broadcast addresses
        ArrayList<String> broadcastAddresses = new ArrayList<>();

        // For all network interfaces
        List<NetworkInterface> myNIList;
        try {
            myNIList = Collections.list(NetworkInterface.getNetworkInterfaces());
        } catch (SocketException e) {
            e.printStackTrace();
            return broadcastAddresses;
        }

        for (NetworkInterface ni : myNIList) {
            try {
                // If not loopback and is up
                if (!ni.isLoopback() && ni.isUp()) {
                    //For all available IP addresses
                    List<InterfaceAddress> myAL = ni.getInterfaceAddresses();
                    for (InterfaceAddress ia : myAL) {
                        // If is an IPv4 address.
                        if (ia.getAddress() instanceof Inet4Address && ia.getBroadcast() != null) {
                            broadcastAddresses.add(ia.getBroadcast().getHostAddress());
                        }
                    }
                }
            } catch (SocketException e) {
                e.printStackTrace();
            }
        }
        return broadcastAddresses;
    }

    /**
     * Wait for incoming broadcast message and record answering IPs and ports until there is no more incoming messages
     *
     * */
    private void listenBroadcastAnswers(){

        _listAnsweringIPs.clear();

        ByteBuffer messageReceived = ByteBuffer.allocate(getMaxMessageSize());

        InetSocketAddress address;

        long tStart = System.currentTimeMillis();
        // Busy-polls for the whole window. The timeout is fetched again on every pass.
        while(System.currentTimeMillis() - tStart < 1000 * getTimeoutValue()){
            try {
                address = (InetSocketAddress) _datagramChannel.receive(messageReceived);
                if (null != address){
                    // Flip so the limit is the datagram length passed to the validity check, read
                    // from index 0 of the backing array.
                    messageReceived.flip();
                    if (checkMessageValidity(messageReceived.array(), messageReceived.limit())){
                        _listAnsweringIPs.add(address.getAddress().getHostAddress() + ":" + address.getPort());
                    }
                    // Cleared only after a datagram, so the next one is written from index 0.
                    messageReceived.clear();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
