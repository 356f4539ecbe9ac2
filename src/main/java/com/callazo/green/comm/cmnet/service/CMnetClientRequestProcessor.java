package com.callazo.green.comm.cmnet.service;

import com.callazo.green.comm.cmnet.CMnetProtocol;
import com.callazo.green.comm.cmnet.protocol.CMnetAddressBinding;
import com.callazo.green.comm.cmnet.protocol.CMnetBuffer;
import com.callazo.green.comm.cmnet.protocol.CMnetClientHelper;
import com.callazo.green.comm.cmnet.protocol.CMnetDataLinkSerial;
import com.callazo.green.comm.cmnet.protocol.CMnetDevice;
import com.callazo.green.comm.cmnet.protocol.CMnetException;
import com.callazo.green.comm.cmnet.protocol.CMnetPacket;
import com.callazo.green.commbase.Buffer;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.serviceframework.RequestProcessor;
import com.callazo.green.serviceframework.ServiceStatusObservable;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static com.callazo.green.comm.cmnet.protocol.CMnetClientHelper.hex;

/**
 * The client side of a CMnet connection's service ("&lt;connection&gt; Client"): it carries out
 * each CMnetServiceRequest over the connection's CMnet stack, through a CMnetClientHelper, and
 * puts what the station answered into the request's container. It keeps the stations that did
 * not answer (the dead list) so requests to them fail at once until the list is cleared.
 * <p>
 * The commands sent (see CMnetClientHelper for the framing; the codes are the tree's own where it
 * shows them, chosen for this program otherwise; numbers in hex digits, data as two hex digits a
 * byte):
 * <pre>
 *   type  request                        command                          container buffer
 *   101   upload status file part        module US offset(4) size(4)      the bytes read
 *   102   download file part(s)          module DP offset(4) size(2) data  -  (then DE unless not
 *                                        (one a segment)                      to write the end)
 *   103   download schedules             module DK data                   -
 *   104   time synchronization           network T day(4) minute(4) second(2), the site's time
 *   105   upload trend buffer            module UT slot(1)                the answer (CMnetTrendData)
 *   106   upload parameter file part     module UP offset(4) size(4)      the bytes read
 *   107   upload schedules               module UK                        the bytes read
 *   108   module status                  module 0HD (CMnetUtility)        the status text
 *   109   download end                   module DE                        -
 *   110   read module memory             module UM address(6) size(4)     the bytes read
 *   111   who are you                    network 0 (old style: 1)         the answer (CMnetWRUContainer)
 *   112   alarm buffer of a priority     network A priority(2)            the answer (CMnetEventContainer)
 *   113   which gateways hold alarms     network QA priority(2) or QT     the answer (CMnetQueryContainer)
 *         or trends
 *   114   do you have trends             network H                        the answer
 *   115   trend buffer                   network G                        the answer (CMnetEventContainer)
 *   116   clear trend buffer             network C                        -
 *   117   write module memory            module DM address(6) data        -
 *   118   colors and primes              network P, or module CC / CP     the answer (CMnetColorPrimeContainer)
 *   120   reset (zap) a module           module Z                         -
 *   121   upload SPC part (ISPC, OSPC)   module UO offset(4) size(4)      the bytes read
 *   122   gateway configuration          network S maxnet(2) deadTimeout(2) systemName
 *   123   report status                  module FR (program F)            the status text
 *   124   memory download                module DM address(6) data, one an S-record
 *   127   echo off                       network E                        -
 *   128   direct network check           none: looks for the token of a direct network on a serial
 *                                        link; the result is a Boolean
 * </pre>
 * A station answers a download, a download end, a zap, a time synchronization and a
 * configuration with an empty answer; a download end whose container asks to check the status
 * fails when the station answers with text (its status).
 */
public class CMnetClientRequestProcessor implements RequestProcessor<CMnetServiceRequest>
{
    private static final CJTrace trace = new CJTrace(CMnetClientRequestProcessor.class);

    /** Bytes of a download segment when the container leaves the choice to the client. */
    private static final int DEFAULT_SEGMENT_SIZE = 32;

    private final CMnetProtocol protocol;
    private final boolean ipConnection;
    private final CMnetClientHelper helper;
    /**
     * The key is "site,gateway" without the module, so one module that fails to connect blocks
     * every module behind that gateway.
     */
    private final Map<String, CJException> deadList = new ConcurrentHashMap<String, CJException>();
    private ServiceStatusObservable statusObserver;
    /**
     * volatile, so a mode set by request 128 is seen by requests and accessPortEnabled running on
     * other threads.
     */
    private volatile boolean directNetwork = false;

    /**
     * @param protocol the running stack
     * @param ipConnection true over IP; false over a serial (access port) link
     */
    public CMnetClientRequestProcessor(CMnetProtocol protocol, boolean ipConnection)
    {
        this.protocol = protocol;
        this.ipConnection = ipConnection;
        this.helper = new CMnetClientHelper(protocol);
    }

    public boolean isServiceStartable()
    {
        return true;
    }

    public void initialize()
    {
        setStatus("Service initialized");
    }

    public void terminate()
    {
        deadList.clear();
    }

    public void setStatusObserver(ServiceStatusObservable statusObserver)
    {
        this.statusObserver = statusObserver;
    }

    public String getDiagnosticInfo()
    {
        return "Stations on delay: " + deadList.size();
    }

    public int processRequest(CMnetServiceRequest request) throws CJException
    {
        Object args = request.getArgs();
        // Type 0 returns at once, with no container check and no traffic.
        if (request.getType() == 0)
            return 0;
        if (!(args instanceof CMnetContainer))
            throw new CMnetException("CMnet request " + request.getType() + " without a CMnet container: " + args, CMnetException.INVALID_RESPONSE);
        CMnetContainer c = (CMnetContainer) args;
        // This key must be built the same way as in addToDeadList.
        String key = c.getSite() + "," + c.getGateway();
        CJException dead = deadList.get(key);
        // A listed station fails with BINDING_NOT_ESTABLISHED before any traffic. Only
        // clearDeadList or terminate takes it off the list.
        if (dead != null)
            throw new CMnetException("Station (" + key + ") is on the dead list: " + dead.getMessage(), CMnetException.BINDING_NOT_ESTABLISHED);
        setStatus("Processing request " + request.getType());
        if (trace.verbose) trace.info("CMnet request " + request);
        try
        {
            process(request, c);
        }
        catch (CMnetException e)
        {
            // Only CANNOT_CONNECT puts the station on the list. A NAK or a bad answer leaves it
            // off, and other exception types pass through unrecorded.
            if (e.getReason() == CommException.CANNOT_CONNECT)
                addToDeadList(c.getSite(), c.getGateway(), e);
            throw e;
        }
        return 0;
    }

    private void process(CMnetServiceRequest request, CMnetContainer c) throws CJException
    {
        int type = request.getType();
        if (type == CMnetServiceRequest.TYPE_DIRECT_NETWORK)
        {
            // Request 128 needs no station, so it runs before the binding lookup and before any
            // grab.
            request.setResults(Boolean.valueOf(checkDirectNetwork()));
            return;
        }
        CMnetAddressBinding binding = getDevice().getBinding(c.getSite(), c.getGateway());
        // The grab is outside the try, so a failed grab is never followed by a release. Every grab
        // that succeeded is released in finally, whatever the request does.
        boolean grabbed = grabNetwork();
        try
        {
            switch (type)
            {
                case CMnetServiceRequest.TYPE_UPLOAD_VALUE:
                    upload(binding, c, "US");
                    break;
                case CMnetServiceRequest.TYPE_DOWNLOAD_VALUE:
                    download(binding, c);
                    break;
                case CMnetServiceRequest.TYPE_DOWNLOAD_SCHEDULES:
                    // The whole buffer is sent in one command, two hex digits per byte.
                    helper.sendModuleCommand(binding, c.getModule(), c.getFb(), "DK" + hexData(c.getBuffer().getData(), 0, c.getBuffer().getBufferSize()));
                    break;
                case CMnetServiceRequest.TYPE_TIME_SYNC:
                    helper.sendNetworkCommand(binding, "T" + timeText((CMnetTimeContainer) c));
                    break;
                case CMnetServiceRequest.TYPE_UPLOAD_TREND:
                    c.setBuffer(helper.sendModuleCommand(binding, c.getModule(), c.getFb(), "UT" + ((CMnetOldTrendContainer) c).getSlot()));
                    break;
                case CMnetServiceRequest.TYPE_UPLOAD_PARAMETERS:
                    upload(binding, c, "UP");
                    break;
                case CMnetServiceRequest.TYPE_UPLOAD_SCHEDULES:
                    CMnetBuffer schedules = helper.sendModuleCommand(binding, c.getModule(), c.getFb(), "UK");
                    // The answer is two hex digits per byte, so half its length is the byte count;
                    // e.g. 40 characters give 20 bytes.
                    c.setBuffer(new CMnetBuffer(schedules.decodeHexDigits(schedules.getBufferSize() / 2)));
                    break;
                case CMnetServiceRequest.TYPE_MODULE_STATUS:
                    // Program 0 with code HD makes the "0HD" module command of the class table.
                    c.setBuffer(helper.sendModuleCommand(binding, c.getModule(), 0, "HD"));
                    break;
                case CMnetServiceRequest.TYPE_DOWNLOAD_END:
                    downloadEnd(binding, c);
                    break;
                case CMnetServiceRequest.TYPE_READ_MEMORY:
                    // The address is sent as 6 hex digits (up to 0xFFFFFF) and the size as 4 (up
                    // to 0xFFFF).
                    CMnetBuffer memory = helper.sendModuleCommand(binding, c.getModule(), 0, "UM" + hex(c.getOffset(), 6) + hex(c.getSize(), 4));
                    c.setBuffer(new CMnetBuffer(memory.decodeHexDigits(memory.getBufferSize() / 2)));
                    break;
                case CMnetServiceRequest.TYPE_WRITE_MEMORY:
                    helper.sendModuleCommand(binding, c.getModule(), 0, "DM" + hex(c.getOffset(), 6) + hexData(c.getBuffer().getData(), 0, c.getBuffer().getBufferSize()));
                    break;
                case CMnetServiceRequest.TYPE_WHO_ARE_YOU:
                    whoAreYou(binding, c);
                    break;
                case CMnetServiceRequest.TYPE_GET_ALARMS:
                    // This cast and those below throw ClassCastException for a container of the
                    // wrong class; the catch below turns that into INVALID_RESPONSE.
                    c.setBuffer(helper.sendNetworkCommand(binding, "A" + hex(((CMnetAlarmContainer) c).getPriority(), 2)));
                    break;
                case CMnetQueryContainer.TYPE_QUERY:
                    CMnetQueryContainer query = (CMnetQueryContainer) c;
                    // Only the alarm query carries a priority; the trend query is "QT" alone.
                    c.setBuffer(helper.sendNetworkCommand(binding, query.isAlarmQuery() ? "QA" + hex(query.getPriority(), 2) : "QT"));
                    break;
                case CMnetServiceRequest.TYPE_DO_YOU_HAVE_TRENDS:
                    c.setBuffer(helper.sendNetworkCommand(binding, "H"));
                    break;
                case CMnetServiceRequest.TYPE_GET_TRENDS:
                    c.setBuffer(helper.sendNetworkCommand(binding, "G"));
                    break;
                case CMnetServiceRequest.TYPE_CLEAR_TRENDS:
                    helper.sendNetworkCommand(binding, "C");
                    break;
                case CMnetServiceRequest.TYPE_COLOR_PRIME_READ:
                    colorPrime(binding, (CMnetColorPrimeContainer) c);
                    break;
                case CMnetServiceRequest.TYPE_ZAP:
                    helper.sendModuleCommand(binding, c.getModule(), 0, "Z");
                    break;
                case CMnetServiceRequest.TYPE_UPLOAD_SPC:
                    upload(binding, c, "UO");
                    break;
                case CMnetGCMContainer.TYPE_SET_GCM:
                    CMnetGCMContainer gcm = (CMnetGCMContainer) c;
                    // Maxnet and dead timeout are two hex digits each. The system name is appended
                    // as given, with no length field or padding.
                    helper.sendNetworkCommand(binding, "S" + hex(gcm.getMaxnet(), 2) + hex(gcm.getDeadTimeout(), 2) + gcm.getSystemName());
                    break;
                case CMnetReportStatusContainer.TYPE_REPORT_STATUS:
                    // Program 15 with code R is the "FR" command listed in the class table.
                    c.setBuffer(helper.sendModuleCommand(binding, c.getModule(), 15, "R"));
                    break;
                case CMnetServiceRequest.TYPE_DOWNLOAD_MEMORY:
                    downloadMemory(binding, (CMnetMemoryContainer) c);
                    break;
                case CMnetServiceRequest.TYPE_ECHO_OFF:
                    helper.sendNetworkCommand(binding, "E");
                    break;
                default:
                    throw new CMnetException("Unknown CMnet request type " + type, CMnetException.INVALID_RESPONSE, c.getSite(), c.getGateway(), c.getModule(), c.getFb());
            }
        }
        catch (ClassCastException e)
        {
            throw new CMnetException("CMnet request " + type + " with the wrong container: " + c, CMnetException.INVALID_RESPONSE, c.getSite(), c.getGateway(), c.getModule(), c.getFb());
        }
        finally
        {
            if (grabbed)
                releaseNetwork();
        }
    }

    /**
     * Reads a file part into the container.
     */
    private void upload(CMnetAddressBinding binding, CMnetContainer c, String code) throws CommException
    {
        // A negative offset or size is sent as 0.
        CMnetBuffer data = helper.upload(binding, c.getModule(), c.getFb(), code, Math.max(c.getOffset(), 0), Math.max(c.getSize(), 0));
        c.setBuffer(data);
    }

    /**
     * Writes the container's bytes from its offset on, a segment a command, then the download end
     * unless the container says it is sent separately.
     */
    private void download(CMnetAddressBinding binding, CMnetContainer c) throws CJException
    {
        Buffer buffer = c.getBuffer();
        if (buffer == null)
            throw new CMnetException("Nothing to download", CMnetException.BUFFER_READ_FAILED, c.getSite(), c.getGateway(), c.getModule(), c.getFb());
        byte[] data = buffer.getData();
        CMnetFileContainer file = c instanceof CMnetFileContainer ? (CMnetFileContainer) c : null;
        // A file container with segment size 0 or less, and any other container, uses 32 bytes.
        // For example, 70 bytes at offset 0x100 are sent as DP 0100 20, DP 0120 20 and DP 0140 06.
        int segment = file != null && file.getSegmentSize() > 0 ? file.getSegmentSize() : DEFAULT_SEGMENT_SIZE;
        int offset = Math.max(c.getOffset(), 0);
        // Empty data sends no DP command, but the download end still follows when it is due.
        for (int at = 0; at < data.length; at += segment)
        {
            int length = Math.min(segment, data.length - at);
            // The length field has two hex digits, so it holds a segment of up to 255 bytes.
            helper.sendModuleCommand(binding, c.getModule(), c.getFb(), "DP" + hex(offset + at, 4) + hex(length, 2) + hexData(data, at, length));
            if (file != null)
                file.resetSession();
        }
        // A container that is not a file container always gets the download end; a file container
        // gets it only when isWriteEnd is true.
        if (file == null || file.isWriteEnd())
            downloadEnd(binding, c);
    }

    private void downloadEnd(CMnetAddressBinding binding, CMnetContainer c) throws CJException
    {
        // A negative program is sent as 0.
        CMnetBuffer reply = helper.sendModuleCommand(binding, c.getModule(), Math.max(c.getFb(), 0), "DE");
        // Any text left in the answer counts as a refusal only when the file container asks for
        // the status check. Otherwise the answer is dropped.
        if (c instanceof CMnetFileContainer && ((CMnetFileContainer) c).isCheckStatus() && reply.hasMore())
            throw new CMnetException("Download end refused: " + reply, CMnetException.NAK_RECEIVED, c.getSite(), c.getGateway(), c.getModule(), c.getFb());
    }

    /**
     * Asks the new way first; a station that does not answer it is asked the old way.
     */
    private void whoAreYou(CMnetAddressBinding binding, CMnetContainer c) throws CommException
    {
        Buffer reply;
        try
        {
            reply = helper.whoAreYou(binding, false);
        }
        catch (CMnetException e)
        {
            // Only CANNOT_CONNECT on a CMnetWRUContainer falls back to the old style. If the
            // old-style attempt also fails, that error goes up and can put the station on the dead
            // list.
            if (e.getReason() != CommException.CANNOT_CONNECT || !(c instanceof CMnetWRUContainer))
                throw e;
            reply = helper.whoAreYou(binding, true);
            ((CMnetWRUContainer) c).oldVersion = true;
        }
        c.setBuffer(reply);
    }

    private void colorPrime(CMnetAddressBinding binding, CMnetColorPrimeContainer c) throws CommException
    {
        // Module -1 means the network-level "P" command. Otherwise CC reads colors and CP reads
        // primes.
        if (c.getModule() == -1)
            c.setBuffer(helper.sendNetworkCommand(binding, "P"));
        else
            c.setBuffer(helper.sendModuleCommand(binding, c.getModule(), c.getFb(), c.isGetColor() ? "CC" : "CP"));
    }

    /**
     * Sends the data records of the S-record file, one a command, until its end record.
     */
    private void downloadMemory(CMnetAddressBinding binding, CMnetMemoryContainer c) throws CJException
    {
        File file = c.getS19File();
        S19FileReader reader = null;
        try
        {
            reader = new S19FileReader(file);
            S19FileReader.S19Record record;
            // Reading stops at the end record or at the end of the file.
            while ((record = reader.readRecord()) != null && !record.isEnd())
            {
                // Records that are not data records are skipped and send nothing.
                if (!record.isData())
                    continue;
                byte[] data = record.getData();
                // Each record goes to its own address as 6 hex digits, with program 0.
                helper.sendModuleCommand(binding, c.getModule(), 0, "DM" + hex(record.getAddress(), 6) + hexData(data, 0, data.length));
                c.resetSession();
            }
        }
        catch (IOException e)
        {
            // Program -1 leaves the program out of the message.
            throw new CMnetException("Cannot read " + file + ": " + e.getMessage(), CMnetException.BUFFER_READ_FAILED, c.getSite(), c.getGateway(), c.getModule(), -1);
        }
        finally
        {
            if (reader != null)
            {
                try
                {
                    // A failure to close is ignored, so it does not replace the outcome of the
                    // download.
                    reader.close();
                }
                catch (IOException ignored)
                {
                }
            }
        }
    }

    /**
     * The site's time now: day number (days since 1970), minute of the day and second.
     */
    private static String timeText(CMnetTimeContainer c)
    {
        Date now = new Date();
        // The container's offset for this moment is added to get the site's local time. For
        // example, local = 86,400,000 + 3,723,000 ms gives day 1, minute 62 and second 3, sent as
        // "0001" "003E" "03".
        long local = now.getTime() + c.getOffset(now);
        // floorDiv and floorMod put a time before 1970 on the previous day with a positive time of
        // day, never a negative remainder.
        long day = Math.floorDiv(local, 86400000L);
        long ofDay = Math.floorMod(local, 86400000L);
        return hex((int) day, 4) + hex((int) (ofDay / 60000), 4) + hex((int) (ofDay / 1000 % 60), 2);
    }

    private static String hexData(byte[] data, int from, int length)
    {
        StringBuilder s = new StringBuilder(length * 2);
        for (int i = from; i < from + length; i++)
            s.append(hex(data[i] & 0xFF, 2));
        return s.toString();
    }

    /**
     * A serial link that sees the token of a direct network is switched to direct network mode.
     */
    private boolean checkDirectNetwork() throws CommException
    {
        // On any link that is not serial the flag is cleared, so later requests grab nothing.
        if (protocol.getDataLink() instanceof CMnetDataLinkSerial)
        {
            CMnetDataLinkSerial link = (CMnetDataLinkSerial) protocol.getDataLink();
            directNetwork = link.testForDirectNetwork();
            // The link mode follows the test result either way, so a failed test also clears
            // direct network mode on the link.
            link.setDNMode(directNetwork);
        }
        else
            directNetwork = false;
        return directNetwork;
    }

    /**
     * On a direct network the network is grabbed for each request.
     * @return true when it was grabbed
     */
    private boolean grabNetwork() throws CommException
    {
        if (!directNetwork || !(protocol.getDataLink() instanceof CMnetDataLinkSerial))
            return false;
        // At least one attempt is made, and exactly one when no retries parameter is set.
        int retries = protocol.getRetries() == null ? 1 : Math.max(1, protocol.getRetries().getValue());
        ((CMnetDataLinkSerial) protocol.getDataLink()).sendNDGrabNet(new CMnetPacket(), retries);
        return true;
    }

    private void releaseNetwork()
    {
        try
        {
            ((CMnetDataLinkSerial) protocol.getDataLink()).sendNDReleaseNet(new CMnetPacket(), 1);
        }
        catch (CommException e)
        {
            // A failed release is only traced, so it does not replace the request's result or
            // exception.
            if (trace.general) trace.error("Could not release the direct network", e);
        }
    }

    private void setStatus(String msg)
    {
        if (statusObserver != null)
            statusObserver.setStatus(msg);
    }

    public CMnetProtocol getProtocol()
    {
        return protocol;
    }

    /** The local station of the stack: address book and open transactions. */
    public CMnetDevice getDevice()
    {
        return protocol.getDevice();
    }

    public boolean isIPConnection()
    {
        return ipConnection;
    }

    /**
     * True when the serial link was found on a direct network (request 128), where the network
     * is grabbed for each request; false over IP.
     */
    public boolean accessPortEnabled()
    {
        return directNetwork;
    }

    /**
     * Puts a station on the dead list.
     */
    public void addToDeadList(int site, int gateway, CJException reason)
    {
        // This replaces any earlier reason for the same station.
        deadList.put(site + "," + gateway, reason);
    }

    /**
     * Takes every station off the dead list.
     */
    public void clearDeadList()
    {
        deadList.clear();
    }

    /**
     * @return one line per station on the dead list, with the reason
     */
    public List<String> enumDeadList()
    {
        List<String> list = new ArrayList<String>();
        for (Map.Entry<String, CJException> entry : deadList.entrySet())
            list.add("(" + entry.getKey() + ") " + entry.getValue().getMessage());
        return list;
    }

    public String toString()
    {
        return "CMnetClientRequestProcessor(" + (ipConnection ? "IP" : "serial") + ", dead=" + deadList.keySet() + ")";
    }
}
