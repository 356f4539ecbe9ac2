package com.callazo.green.comm.bacnet;

import com.callazo.green.comm.bacnet.protocol.BACnetPacket;
import com.callazo.green.comm.bacnet.protocol.BACnetServer;
import com.callazo.green.comm.bacnet.service.IPTServiceConsumerEx;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tests only: a controller's IP settings answering network-EAPI commands (NetworkEapiProtocol)
 * wrapped in BACnet private transfers (service 2) to the stack it serves, or framed on its serial
 * local port (there also the CMnet module status, '[' module 0HD checksum ']'). Each answer is
 * '&lt;' text ' ' checksum '&gt;'; the commands are kept as received, unframed.
 */
public class EapiModuleStandIn implements IPTServiceConsumerEx
{
    /** The settings by variable: 0 IP address, 1 subnet mask, 2 default gateway, 3 UDP port. */
    public final Map<Integer, String> settings = new ConcurrentHashMap<Integer, String>();
    /**
     * Concurrent collections because the serving thread adds to them while the test reads them.
     */
    public final List<String> commands = new CopyOnWriteArrayList<String>();
    /** The target address each packet named. */
    public final List<String> targets = new CopyOnWriteArrayList<String>();
    /**
     * Padded to 16 characters in every answer; a name longer than 16 makes repeat throw, so no
     * answer is sent.
     */
    private final String name;

    public EapiModuleStandIn(String name)
    {
        this.name = name;
    }

    /** The reply text of a command: the value of a get, the status of a modstat, else the return code of success. */
    String answer(String command)
    {
        commands.add(command);
        // The second character is the variable digit, 0 to 3. A command shorter than two
        // characters throws here.
        int variable = command.charAt(1) - '0';
        switch (command.charAt(0))
        {
            case 'G':
                // A variable never set answers "E1".
                return settings.getOrDefault(variable, "E1");
            case 'S':
                settings.put(variable, command.substring(2));
                return "E0";
            case 'M':
                // The modstat answer names this module.
                return "MODULE " + name + " OK";
            default:
                return "E0";
        }
    }

    static String framed(String text)
    {
        // The space is added before the checksum is taken, so the checksum covers it: "<" + "E0 "
        // + checksum + ">".
        text = text + " ";
        return "<" + text + new NetworkEapiProtocol(null).calculateChecksum(text) + ">";
    }

    public int getServiceNumber()
    {
        // Private transfers with service number 2 are routed here.
        return 2;
    }

    public boolean useDeadList()
    {
        return false;
    }

    /** A packet: address and invoke ID (16 characters each), then '{' command checksum '}'. */
    public void process(BACnetServer server, BACnetPacket p)
    {
        try
        {
            String packet = new String(p.decodeOctetString(-1), StandardCharsets.ISO_8859_1);
            // Characters 0-15 are the target address and 16-31 the invoke ID. Character 32 is '{',
            // and the last three are the two-character checksum and '}'. For example, "{G0xx}"
            // gives "G0".
            String header = packet.substring(0, 32);
            String command = packet.substring(33, packet.length() - 3);
            targets.add(header.substring(0, 16).trim());
            // The answer names this module in place of the target and echoes the invoke ID, so the
            // caller can match it to its request.
            String reply = name + " ".repeat(16 - name.length()) + header.substring(16) + framed(answer(command));
            BACnetPacket r = new BACnetPacket();
            r.setDestinationAddress(p.getSourceAddress());
            // Unconfirmed service 4, UnconfirmedPrivateTransfer: [0] vendor 0, [1] service number
            // 2, [2] the reply octets.
            r.setServiceChoice(4);
            r.encodeUnsigned(0, 0);
            r.encodeUnsigned(1, 2);
            r.encodeOpen(2);
            byte[] bytes = reply.getBytes(StandardCharsets.ISO_8859_1);
            r.encodeOctetString(-1, bytes, bytes.length);
            r.encodeClose(2);
            server.sendUnconfirmed(r);
        }
        catch (Exception e)
        {
            // Only printed: a packet that fails to parse or send gets no answer.
            e.printStackTrace();
        }
    }

    /**
     * Answers the frames read from a serial line until it ends: '{' command checksum '}', and the
     * CMnet module status '[' module 0HD checksum ']' with '&lt;' status checksum '&gt;'.
     */
    public void serve(InputStream in, OutputStream out)
    {
        StringBuilder frame = new StringBuilder();
        try
        {
            int c;
            while ((c = in.read()) >= 0)
            {
                // An opener always starts a new frame, dropping any partial one before it.
                if (c == '{' || c == '[')
                    frame.setLength(0);
                frame.append((char) c);
                String reply = null;
                // A frame is answered only when its closer matches its opener; a '}' in a '['
                // frame is kept as text.
                if (c == '}' && frame.charAt(0) == '{')
                    reply = framed(answer(frame.substring(1, frame.length() - 3)));
                else if (c == ']' && frame.charAt(0) == '[')
                {
                    // Stores the two-character module and "0HD" without the checksum and ']'.
                    commands.add(frame.substring(1, frame.length() - 3));
                    String status = "MODULE " + frame.substring(1, 3) + " STATUS";
                    // Unlike framed, the status gets no trailing space before its checksum.
                    reply = "<" + status + new NetworkEapiProtocol(null).calculateChecksum(status) + ">";
                }
                if (reply != null)
                {
                    out.write(reply.getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                }
            }
        }
        catch (Exception e)
        {
            // the line was closed
        }
    }
}
