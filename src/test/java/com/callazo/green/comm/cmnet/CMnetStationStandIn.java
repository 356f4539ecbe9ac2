package com.callazo.green.comm.cmnet;

import com.callazo.green.comm.cmnet.protocol.CMnetPacket;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/**
 * Tests only: a CMnet/IP station on loopback (UDP port 47806, the port CMnet/IP stations listen
 * on): it answers each command it receives with the text a function gives for it (null: no
 * answer), framed '&lt;' text checksum '&gt;' behind the IP header of CMnetPacket, and can send a
 * message unasked to the last sender. The commands are kept without their frame and checksum.
 */
public class CMnetStationStandIn implements AutoCloseable
{
    public static final int PORT = 47806;

    private final DatagramSocket socket;
    private final Function<String, String> answers;
    private final Thread thread;
    public final List<String> commands = new CopyOnWriteArrayList<String>();
    private volatile SocketAddress client;
    private volatile String clientName = "";

    public CMnetStationStandIn(String ip, Function<String, String> answers) throws Exception
    {
        this.answers = answers;
        // The socket is created unbound because setReuseAddress takes effect only if it is set
        // before bind.
        socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getByName(ip), PORT));
        thread = new Thread(this::run, "CMnet station " + ip);
        thread.setDaemon(true);
        thread.start();
    }

    private void run()
    {
        // A datagram longer than 5120 bytes is cut to that length by receive.
        byte[] buf = new byte[5120];
        while (!socket.isClosed())
        {
            try
            {
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                socket.receive(in);
                // The receive buffer is reused, so only the received length is copied.
                byte[] data = new byte[in.getLength()];
                System.arraycopy(buf, 0, data, 0, data.length);
                CMnetPacket p = new CMnetPacket(data, data.length);
                p.decodeHeader();
                // The sender is remembered before answering so that send, possibly from the test
                // thread, replies to it.
                client = in.getSocketAddress();
                clientName = p.getSourceName();
                String frame = new String(p.getData(), StandardCharsets.ISO_8859_1);
                // This drops the opening bracket, the two checksum digits and the closing bracket:
                // "{z005F278}" leaves "z005F2".
                String command = frame.substring(1, frame.length() - 3);
                commands.add(command);
                String answer = answers.apply(command);
                if (answer != null)
                    send("<" + answer + checksum(answer) + ">");
            }
            catch (Exception e)
            {
                // Closing the socket makes receive throw; that exception is expected and ends the
                // loop quietly.
                if (!socket.isClosed())
                    e.printStackTrace();
            }
        }
    }

    /** Sends text (with the IP header) to the last sender. */
    public void send(String text) throws Exception
    {
        CMnetPacket p = new CMnetPacket();
        p.setSourceName("station");
        p.setDestName(clientName);
        p.getCMnetBuffer().encodeASCII(text);
        p.encodeHeader();
        byte[] data = p.getData();
        socket.send(new DatagramPacket(data, data.length, client));
    }

    /** Two uppercase hex digits: 0xFF minus the low byte of the sum of the characters. */
    public static String checksum(String text)
    {
        int sum = 0;
        for (char c : text.toCharArray())
            sum += c;
        // The characters of "z005F2" sum to 391, whose low byte is 0x87; 0xFF minus 0x87 is 0x78,
        // as in "{z005F278}".
        return String.format("%02X", 0xFF - (sum & 0xFF));
    }

    @Override
    public void close() throws Exception
    {
        socket.close();
        // The join is bounded so that close cannot hang on a stuck thread.
        thread.join(2000);
    }
}
