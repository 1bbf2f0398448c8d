/*
 * Sends one datagram and waits for one reply, opening and closing its own socket on every call.
 */
package bririnor.isentech.com.bririnor.network;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UdpClient {
    int localPort;
    int remotePort;
    String host;

    public UdpClient(int localPort, int remotePort, String host) {
        this.localPort = localPort;
        this.remotePort = remotePort;
        this.host = host;
    }

    /**
     * Returns null for null or empty content, on timeout, and on any failure such as an unknown
     * host or a local port still bound; the stack trace is printed instead of thrown.
     */
    String sendAndReceive(String content, int timeout) {
        if (content == null || content.isEmpty()) {
            return null;
        }
        DatagramSocket datagramSocket = null;
        try {
            datagramSocket = new DatagramSocket(localPort);
            datagramSocket.setSoTimeout(timeout);
            // Uses the platform default charset here and again when decoding the reply.
            byte[] bytes = content.getBytes();
            DatagramPacket datagramPacketSend = new DatagramPacket(bytes, bytes.length);
            datagramPacketSend.setAddress(InetAddress.getByName(host));
            datagramPacketSend.setPort(remotePort);
            datagramSocket.send(datagramPacketSend);

            // receive
            byte[] buffer = new byte[2048];
            DatagramPacket datagramPacketReceive = new DatagramPacket(buffer, buffer.length);
            // Blocks for at most the timeout set above; a reply longer than 2048 bytes is cut to
            // fit.
            datagramSocket.receive(datagramPacketReceive);
            String resp = new String(datagramPacketReceive.getData(), 0, datagramPacketReceive.getLength());
            return resp;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing in finally frees localPort so the next call can bind it again.
            if (datagramSocket != null) {
                datagramSocket.close();
            }
        }
        return null;
    }
}
