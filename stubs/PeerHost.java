// Stand-in for the other hosts on the LAN that run the answering side of the discovery protocol.
// Run inside the `lan` namespace: ip netns exec lan java stubs/PeerHost.java PORT ADDRESS=DATA...
// It listens on PORT on all addresses and answers each inquiry (0x11 0x7E ...) with 0x10 0x7E followed
// by each host's DATA, sent from that host's ADDRESS to the sender's address and port.

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class PeerHost
{
    public static void main(String[] args) throws Exception
    {
        int port = Integer.parseInt(args[0]);
        DatagramSocket[] hosts = new DatagramSocket[args.length - 1];
        byte[][] answers = new byte[args.length - 1][];

        for (int i = 1; i < args.length; i++)
        {
            String[] host = args[i].split("=", 2);
            hosts[i - 1] = new DatagramSocket(0, InetAddress.getByName(host[0]));
            byte[] data = host[1].getBytes(StandardCharsets.UTF_8);
            answers[i - 1] = new byte[data.length + 2];
            answers[i - 1][0] = (byte) 0x10;
            answers[i - 1][1] = (byte) 0x7E;
            System.arraycopy(data, 0, answers[i - 1], 2, data.length);
        }

        DatagramSocket listener = new DatagramSocket(null);
        listener.setReuseAddress(true);
        listener.bind(new InetSocketAddress(port));
        System.out.println("PeerHost: " + hosts.length + " hosts answering on port " + port);

        byte[] buffer = new byte[2048];
        while (true)
        {
            DatagramPacket inquiry = new DatagramPacket(buffer, buffer.length);
            listener.receive(inquiry);

            if (inquiry.getLength() < 2 || buffer[0] != (byte) 0x11 || buffer[1] != (byte) 0x7E)
            {
                continue;
            }

            for (int i = 0; i < hosts.length; i++)
            {
                hosts[i].send(new DatagramPacket(answers[i], answers[i].length, inquiry.getSocketAddress()));
            }
        }
    }
}
