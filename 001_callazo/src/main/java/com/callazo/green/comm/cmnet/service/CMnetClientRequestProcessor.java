package com.callazo.green.comm.cmnet.service;

import com.callazo.green.comm.cmnet.CMnetProtocol;
import com.callazo.green.comm.cmnet.protocol.CMnetDevice;
import com.callazo.green.comm.cmnet.protocol.CMnetException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.serviceframework.RequestProcessor;
import com.callazo.green.serviceframework.ServiceStatusObservable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The client side of a CMnet connection's service ("&lt;connection&gt; Client"): it carries out
 * each CMnetServiceRequest over the connection's CMnet stack. It keeps the stations that did not
 * answer (the dead list) so requests to them fail at once until the list is cleared.
 * <p>
 * Stand-in part: the CMnet command formats of the request types (who-are-you, uploads,
 * downloads, alarm and trend buffers, time sync, ...) are not shown anywhere in this tree, so
 * every request but the null request (type 0) is refused with a CMnetException naming the request.
 */
public class CMnetClientRequestProcessor implements RequestProcessor<CMnetServiceRequest>
{
    private static final CJTrace trace = new CJTrace(CMnetClientRequestProcessor.class);

    private static final String NOT_AVAILABLE = " is not available in this build (the CMnet command format is not part of this source tree)";

    private final CMnetProtocol protocol;
    private final boolean ipConnection;
    private final Map<String, CJException> deadList = new ConcurrentHashMap<String, CJException>();
    private ServiceStatusObservable statusObserver;

    /**
     * @param protocol the running stack
     * @param ipConnection true over IP; false over a serial (access port) link
     */
    public CMnetClientRequestProcessor(CMnetProtocol protocol, boolean ipConnection)
    {
        this.protocol = protocol;
        this.ipConnection = ipConnection;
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
        if (request.getType() == 0)
            return 0;
        String key = null;
        if (args instanceof CMnetContainer)
        {
            CMnetContainer c = (CMnetContainer) args;
            key = c.getSite() + "," + c.getGateway();
            CJException dead = deadList.get(key);
            if (dead != null)
                throw new CMnetException("Station (" + key + ") is on the dead list: " + dead.getMessage(), CMnetException.BINDING_NOT_ESTABLISHED);
        }
        setStatus("Processing request " + request.getType());
        if (trace.verbose) trace.info("CMnet request " + request);
        throw new CMnetException("CMnet request " + request.getType() + NOT_AVAILABLE, CMnetException.BUFFER_WRITE_FAILED);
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
     * True when the connection goes through a module's access port (a serial link), where only
     * that module's site is reached directly.
     */
    public boolean accessPortEnabled()
    {
        return !ipConnection;
    }

    /**
     * Puts a station on the dead list.
     */
    public void addToDeadList(int site, int gateway, CJException reason)
    {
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
