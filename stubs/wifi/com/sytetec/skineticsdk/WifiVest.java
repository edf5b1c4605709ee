/*
 * Stand-in for the Skinetic vest over Wi-Fi, for the tests: a small UDP program on port 41000 that
 * answers the discovery request and the identify request of the native engine stand-in
 * (stubs/native/SkineticSDK.c lists their bytes) and keeps every message it receives.
 */
package com.sytetec.skineticsdk;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WifiVest implements AutoCloseable {

    private final DatagramSocket socket;
    private final String version;
    private final List<String> received = new CopyOnWriteArrayList<>();

    /** Starts answering at once; version is the answer to the identify request. */
    public WifiVest(String version) throws SocketException {
        this.version = version;
        socket = new DatagramSocket(41000);
        Thread thread = new Thread(this::serve, "wifi-vest");
        thread.setDaemon(true);
        thread.start();
    }

    private void serve() {
        byte[] data = new byte[1024];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(data, data.length);
                socket.receive(packet);
                String message = new String(data, 0, packet.getLength(), StandardCharsets.UTF_8);
                received.add(message);
                String answer = message.equals("SKINETIC_DISCOVER") ? "SKINETIC_VEST"
                        : message.equals("IDENTIFY") ? version : null;
                if (answer != null) {
                    byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
                    socket.send(new DatagramPacket(bytes, bytes.length, packet.getSocketAddress()));
                }
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Every message received so far, in order. */
    public List<String> received() {
        return received;
    }

    @Override
    public void close() {
        socket.close();
    }
}
