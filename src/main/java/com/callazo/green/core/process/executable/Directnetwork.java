/*
 * Developer command that walks every connection in ConnectionManager and acts only on those that
 * are in the CONNECTED state and are CMnetSerialConnection instances. For each one it either sends
 * a do-nothing CMnet request to exercise the link, or only reports the link's mode. The mode comes
 * from the connection's client request processor: Direct Network when accessPortEnabled is true,
 * otherwise Direct Connect. requestCommand does the synchronous send and turns failures into a
 * CMnetException. testDirectNetwork ignores that failure and reports the mode either way.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.comm.cmnet.protocol.CMnetException;
import com.callazo.green.comm.cmnet.service.CMnetClientRequestProcessor;
import com.callazo.green.comm.cmnet.service.CMnetContainer;
import com.callazo.green.comm.cmnet.service.CMnetServiceRequest;
import com.callazo.green.commbase.Buffer;
import com.callazo.green.commbase.api.TuningParameter;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.comm.connection.CMnetSerialConnection;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.serviceframework.Service;

import java.util.Iterator;

public class Directnetwork extends CoreBuiltinBase
{
    private static final CJTrace trace = new CJTrace(Directnetwork.class);

    public static final CoreProcInfo info = new CoreProcInfo();

    static
    {
        info.userType = CoreProcInfo.USERTYPE_DEVELOPER;
        info.helpType = CoreProcInfo.HELPTYPE_DEVELOPER;
        info.description = "Re-evaluate the connection for direct network.";
        info.usage =
                "directnetwork [test] .............. test connection for direct network.\r\n" +
                        "directnetwork status ................. show current state of connection.\r\n";
    }

    public static final CoreProcInfo getProcInfo()
    {
        return info;
    }

    @Override
    public int builtinMain()
    {
        // With no argument the default is test; any other word, such as status, takes the
        // report-only path.
        String runcommand = nextStringArg("test");

        Iterator iter = ConnectionManager.getConnectionsIterator();
        while (iter.hasNext())
        {
            Connection conn = (Connection) iter.next();
            // Connections that are not connected, or are not serial CMnet connections, are skipped
            // without output, so the command prints nothing when none match.
            if (conn.getState() == Connection.CONNECTED)
                if ((Object) conn instanceof CMnetSerialConnection)
                {
                    // This line is printed on both the test and the status path, before the
                    // branch.
                    stdout.println("Testing connection " + conn.getName());
                    if (runcommand.equals("test"))
                    {
                        testDirectNetwork(conn);
                    } else
                        stdout.println("Connection is in " + (((CMnetClientRequestProcessor) (Object) conn.getClientService().getRequestProcessor()).accessPortEnabled()
                                ? "Direct Network" : "Direct Connect") + " mode.");
                }
        }

        return 0;
    }

    /**
     * The mode is read only after the request has returned or failed, so it shows the processor
     * state once the request has been handled.
     */
    private void testDirectNetwork(Connection conn)
    {
        // Do nothing request purely to exercise the connection
        CMnetContainer cc = new CMnetContainer(-1, 0, -1, -1, -1, -1);

        try
        {
            // The Buffer returned by requestCommand is not used; only the side effect of sending
            // matters here.
            requestCommand(conn, 128, cc, "Direct Network Update");
        } catch (CJException e)
        {
            // ignored; the resulting mode is reported below either way
        }

        stdout.println("Connection " + conn.getName() + " is in " +
                (((CMnetClientRequestProcessor) (Object) conn.getClientService().getRequestProcessor()).accessPortEnabled()
                ? "Direct Network" : "Direct Connect") + " mode.");
    }

    private Buffer requestCommand(Connection conn, int type, CMnetContainer cc, String msg) throws CJException
    {
        Service service = conn.getClientService();
        // The tuning value is fetched before the null check and handed to doSyncRequest together
        // with the request.
        TuningParameter waitTime = conn.getTuningParameter(TuningParameter.DOSYNC);

        // If the connection has no client service, this returns null without sending anything.
        if (service == null)
        {
            return null;
        }
        CMnetServiceRequest request = new CMnetServiceRequest(type, 20, cc, null);

        // send the message synchronously, i.e., wait for it to be processed
        try {
            service.doSyncRequest(request, waitTime);
        } catch (CJException e) {
            // The failure text is built from the caller's label and the container's site and
            // gateway. It is traced only when general tracing is on, then rethrown as a
            // CMnetException with code 110 that carries the original message.
            String msg1 = "Request for " + msg + " (" + cc.getSite() + "," + cc.getGateway() + ",) failed. ";
            if (trace.general) {
                trace.error(msg1, e);
            }
            throw new CMnetException(msg1 + e.getMessage(), (short) 110);
        }

        // request done, retrieve the results
        return ((CMnetContainer) request.getArgs()).getBuffer();
    }

}
