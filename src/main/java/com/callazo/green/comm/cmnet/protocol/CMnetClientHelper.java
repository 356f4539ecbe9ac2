package com.callazo.green.comm.cmnet.protocol;

import com.callazo.green.comm.cmnet.CMnetProtocol;
import com.callazo.green.commbase.Buffer;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJTrace;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Does CMnet services with a station through a running CMnet stack: it frames a command, sends it
 * to the station of a binding and waits for the station's reply, retrying as the stack's tuning
 * says (timeout and retries). One exchange at a time goes to a station; different stations are
 * served at the same time.
 * <p>
 * A command is framed as CMnetPacket shows: '{' network command '}' for the gateway itself,
 * '[' module command ']' for a module behind it, each with its checksum. The texts inside are the
 * tree's own where it shows them (the test stack's "{z005F07A}" who-are-you, "[01FR06]" report
 * status, CMnetUtility's "[mm0HD cs]" module status) and chosen for this program otherwise:
 * <pre>
 *   network command:  gateway (CMnetBuffer.encodeGateway) + code + parameters
 *   module command:   module (2 hex digits) + program (CMnetBuffer.encodeBase60) + code + parameters
 * </pre>
 * The station answers '&lt;' text checksum '&gt;'; the reply is the text between, its checksum
 * checked as that of a command. What a reply holds is read by the container of the request.
 */
public class CMnetClientHelper
{
    private static final CJTrace trace = new CJTrace(CMnetClientHelper.class);

    /** Who-are-you command codes: the reply of the new style carries context blocks. */
    private static final String WRU_NEW = "0";
    private static final String WRU_OLD = "1";

    /** Status upload: offset and size follow as 4 hex digits each; the reply is the bytes in hex. */
    public static final String UPLOAD_STATUS = "US";

    private CMnetProtocol protocol;

    /**
     * One lock per station: a station answers one command at a time.
     */
    private final Map<CMnetAddress, Object> stationLocks = new ConcurrentHashMap<CMnetAddress, Object>();

    public CMnetClientHelper(CMnetProtocol protocol)
    {
        this.protocol = protocol;
    }

    public CMnetProtocol getProtocol()
    {
        return protocol;
    }

    /**
     * Asks the gateway of the binding who it is.
     * @param oldStyle true for the old request, answered by a fixed short reply
     * @return the reply text (see CMnetWRUContainer.parse)
     */
    public Buffer whoAreYou(CMnetAddressBinding binding, boolean oldStyle) throws CommException
    {
        return sendNetworkCommand(binding, oldStyle ? WRU_OLD : WRU_NEW);
    }

    /**
     * Reads a part of the status file of a program of a module.
     * @return the bytes read
     */
    public Buffer uploadPartialStatus(CMnetAddressBinding binding, int module, int fb, int offset, int size) throws CommException
    {
        return upload(binding, module, fb, UPLOAD_STATUS, offset, size);
    }

    /**
     * Reads a part of a file of a program of a module: the module command code followed by the
     * offset and size (4 hex digits each); the reply holds the bytes as hex digits.
     * @return the bytes read
     */
    public CMnetBuffer upload(CMnetAddressBinding binding, int module, int fb, String code, int offset, int size) throws CommException
    {
        CMnetBuffer reply = sendModuleCommand(binding, module, fb, code + hex(offset, 4) + hex(size, 4));
        // Each byte is two hex digits, so 8 digits give 4 bytes; an odd last digit is not read.
        return new CMnetBuffer(reply.decodeHexDigits(reply.getBufferSize() / 2));
    }

    /**
     * Sends a network command (to the gateway itself) and waits for the reply.
     * @param code the command code and its parameters
     * @return the reply text
     */
    public CMnetBuffer sendNetworkCommand(CMnetAddressBinding binding, String code) throws CommException
    {
        CMnetPacket frame = new CMnetPacket();
        frame.encodeOpenCommand();
        frame.encodeGateway(binding.getGateway());
        frame.encodeASCII(code);
        frame.encodeCloseCommand();
        return exchange(binding, frame.getData());
    }

    /**
     * Sends a module command (to a module behind the gateway) and waits for the reply.
     * @param fb the program of the module the command is for (0 and 15 address the module itself)
     * @param code the command code and its parameters
     * @return the reply text
     */
    public CMnetBuffer sendModuleCommand(CMnetAddressBinding binding, int module, int fb, String code) throws CommException
    {
        CMnetPacket frame = new CMnetPacket();
        frame.setModuleCommand(true);
        frame.encodeOpenCommand();
        frame.encodeHexDigits(module, 2);
        frame.encodeBase60(fb);
        frame.encodeASCII(code);
        frame.encodeCloseCommand();
        return exchange(binding, frame.getData());
    }

    /**
     * The value as uppercase hex digits, as the command texts carry numbers.
     */
    public static String hex(int value, int digits)
    {
        // Left-padded with zeros and cut to the last digits: hex(26, 4) is "001A", hex(0x12345, 4)
        // is "2345" and hex(-1, 4) is "FFFF".
        StringBuilder s = new StringBuilder(Integer.toHexString(value).toUpperCase());
        while (s.length() < digits)
            s.insert(0, '0');
        return s.substring(s.length() - digits);
    }

    /**
     * Sends the framed command to the station of the binding and waits for its reply, sending
     * again when none comes in time.
     * @return the reply text, its checksum checked
     * @throws CMnetException CANNOT_CONNECT when the station does not answer
     */
    private CMnetBuffer exchange(CMnetAddressBinding binding, byte[] frame) throws CommException
    {
        // The stack is read once, so a close() during the exchange does not null it midway.
        CMnetProtocol stack = protocol;
        if (stack == null || stack.getNetLayer() == null)
            throw new CMnetException("The CMnet stack is not running", CommException.CANNOT_CONNECT, binding.getSite(), binding.getGateway(), -1, -1);
        CMnetAddress address = binding.getAddress();
        // Without tuning values, the timeout is 2000 and there is a single send. Negative retries
        // count as 0.
        int timeout = stack.getTimeout() == null ? 2000 : stack.getTimeout().getValue();
        int retries = stack.getRetries() == null ? 0 : Math.max(0, stack.getRetries().getValue());
        Object lock = stationLocks.computeIfAbsent(address, a -> new Object());
        // The station's lock is held for the whole exchange, so a second caller to the same
        // station waits until the first has its reply or has given up.
        synchronized (lock)
        {
            CMnetDevice device = stack.getDevice();
            // Opened inside the lock, because the device keeps one transaction per station address
            // and a second one would replace it.
            TransactionHandler th = device.startTransaction(address);
            try
            {
                // There are retries + 1 sends in all: with 3 retries and a timeout of 3000, up to
                // 4 sends and about 12 seconds.
                for (int attempt = 0; attempt <= retries; attempt++)
                {
                    // Emptied before each send, so what arrived for an earlier attempt is not
                    // taken as this attempt's reply.
                    th.clear();
                    CMnetPacket p = new CMnetPacket();
                    // Module commands open with '[', so the first byte of the frame tells the kind
                    // of command.
                    p.setModuleCommand(frame[0] == '[');
                    p.getCMnetBuffer().writeBytes(frame);
                    p.setDestinationAddress(address);
                    if (trace.verbose) trace.info("To " + binding + ": " + new String(frame));
                    stack.getNetLayer().send(p, true);
                    CMnetBuffer reply = awaitReply(th, timeout);
                    if (reply != null)
                        return reply;
                    if (trace.detail) trace.info("No reply from " + binding + " to " + new String(frame) + " (attempt " + (attempt + 1) + ")");
                }
            }
            catch (InterruptedException e)
            {
                // The interrupt flag is restored before throwing, so callers further up still see
                // it.
                Thread.currentThread().interrupt();
                throw new CMnetException("Interrupted while waiting for a reply to " + new String(frame), CommException.CANNOT_CONNECT,
                        binding.getSite(), binding.getGateway(), -1, -1);
            }
            finally
            {
                // Ended in every case, so the device does not keep pointing at a finished
                // transaction.
                device.endTransaction(th);
            }
        }
        // Reached only after every attempt timed out or had a wrong checksum.
        throw new CMnetException("No reply to " + new String(frame), CommException.CANNOT_CONNECT, binding.getSite(), binding.getGateway(), -1, -1);
    }

    /**
     * Collects what the station sends until a whole reply ('&lt;' ... '&gt;') has come, or the time
     * is up. Anything before the '&lt;' (the echo of a serial port) is skipped.
     * @return the reply text, or null when none (or one with a wrong checksum) came in time
     */
    private CMnetBuffer awaitReply(TransactionHandler th, int timeout) throws InterruptedException
    {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        boolean started = false;
        // One deadline covers the whole reply, which may come in several packets; each wait gets
        // only the time left.
        long deadline = System.currentTimeMillis() + timeout;
        long left;
        while ((left = deadline - System.currentTimeMillis()) > 0)
        {
            CMnetPacket in = th.waitForPacket(left);
            // Nothing more arrived before the deadline.
            if (in == null)
                break;
            for (byte b : in.getData())
            {
                if (!started)
                {
                    // Bytes before the first '<' are dropped, and so is the '<' itself.
                    started = b == '<';
                    continue;
                }
                if (b != '>')
                {
                    text.write(b);
                    continue;
                }
                // Bytes after the '>' in the same packet are ignored.
                byte[] all = text.toByteArray();
                // A reply shorter than its two checksum characters, or with a wrong checksum,
                // counts as no reply, so the caller sends again.
                if (all.length >= 2 && checkSumMatches(all))
                {
                    byte[] body = new byte[all.length - 2];
                    System.arraycopy(all, 0, body, 0, body.length);
                    return new CMnetBuffer(body);
                }
                if (trace.general) trace.error("Reply with a wrong checksum dropped: <" + new String(all) + ">");
                return null;
            }
        }
        return null;
    }

    /**
     * The last two characters are the checksum of the others: 0xFF minus the low byte of their sum.
     */
    private static boolean checkSumMatches(byte[] all)
    {
        int sum = 0;
        for (int i = 0; i < all.length - 2; i++)
            sum += all[i] & 0xFF;
        int hi = Character.digit((char) all[all.length - 2], 16);
        int lo = Character.digit((char) all[all.length - 1], 16);
        // For example, text "AB" sums 0x41 + 0x42 = 0x83, so its checksum is 0xFF - 0x83 = 0x7C,
        // sent as "7C". Lowercase digits also pass, while a non-hex character gives -1 and fails.
        return hi >= 0 && lo >= 0 && ((hi << 4) | lo) == (0xFF - (sum & 0xFF));
    }

    /**
     * Lets go of the stack; it is stopped by its owner.
     */
    public void close()
    {
        // Exchanges already running keep their stack, and later ones throw CANNOT_CONNECT.
        protocol = null;
    }
}
