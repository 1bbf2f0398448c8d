/*
 * Stand-in for the Wi-Fi ad router that network/DeviceClient talks to, which can't be had here.
 * It listens on UDP port 6688 of loopback and answers each request to the port it came from, in
 * lines that end in CRLF: ping -> pingok and its address; auth_<tag> -> authok for the app's build
 * tag DoitAX_001, noauth otherwise; g -> gok and the entry lines last saved, a slot saved with flag
 * 1 in full and one saved with flag 0 as its index and flag alone ("030"); stat -> statok and 1
 * while open, 0 while closed; open -> openok; close -> closeok; a save frame (s, then entry lines)
 * -> sok, keeping its entry lines.
 * Run: java stubs/servers/standin/Device.java
 */
package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Device implements Runnable {
    private final DatagramSocket socket;
    private List<String> entries = new ArrayList<>();
    private boolean open = false;

    public Device(int port) throws IOException {
        socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
    }

    public static void main(String[] args) throws IOException {
        System.out.println("device stand-in on 127.0.0.1:6688");
        new Device(6688).run();
    }

    @Override
    public void run() {
        byte[] buffer = new byte[2048];
        while (!socket.isClosed()) {
            try {
                DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                socket.receive(request);
                String text = new String(request.getData(), 0, request.getLength(), StandardCharsets.UTF_8);
                byte[] reply = answer(text).getBytes(StandardCharsets.UTF_8);
                socket.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
            } catch (IOException e) {
                if (!socket.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    synchronized String answer(String request) {
        List<String> lines = Arrays.asList(request.split("\r\n"));
        String command = lines.get(0);
        System.out.println("got: " + lines);
        if (command.equals("ping")) {
            return "pingok\r\n" + socket.getLocalAddress().getHostAddress() + "\r\n";
        } else if (command.startsWith("auth_")) {
            return command.equals("auth_DoitAX_001") ? "authok\r\n" : "noauth\r\n";
        } else if (command.equals("g")) {
            StringBuilder reply = new StringBuilder("gok\r\n");
            for (String entry : entries) {
                reply.append(entry.startsWith("0", 2) ? entry.substring(0, 3) : entry).append("\r\n");
            }
            return reply.toString();
        } else if (command.equals("stat")) {
            return "statok\r\n" + (open ? 1 : 0) + "\r\n";
        } else if (command.equals("open")) {
            open = true;
            return "openok\r\n";
        } else if (command.equals("close")) {
            open = false;
            return "closeok\r\n";
        } else if (command.equals("s")) {
            entries = lines.subList(1, lines.size());
            return "sok\r\n";
        }
        return "unknown\r\n";
    }

    public void close() {
        socket.close();
    }
}
