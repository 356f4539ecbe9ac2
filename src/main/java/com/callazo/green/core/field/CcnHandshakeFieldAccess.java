package com.callazo.green.core.field;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.service.BACnetCcnHandshakeContainer;
import com.callazo.green.comm.bacnet.service.BACnetServiceRequest;
import com.callazo.green.commbase.api.TuningParameter;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.common.service.CJServiceRequestMonitor;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.ConnectionSession;
import com.callazo.green.core.data.AccessSpecifier;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.serviceframework.Service;
import com.callazo.green.serviceframework.ServiceRequestCountMonitor;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads CCN values through a handshake first: the device is asked whether its data is fresh, and
 * the callback uploads the group once it is. Downloads go straight to BACnetFileFieldAccess.
 */
public class CcnHandshakeFieldAccess extends BACnetFieldAccess
{
    private static final CJTrace trace = new CJTrace(CcnHandshakeFieldAccess.class);

    private static final int CCN_HANDSHAKE_SERVICE_NUMBER = 12;

    public CcnHandshakeFieldAccess(FieldDataSession fds)
    {
        super(fds);
    }

    @Override
    public void download(AccessSpecifier access, int priority) throws CJException
    {
        new BACnetFileFieldAccess(fds).download(access, priority);
    }

    @Override
    public void upload(AccessSpecifier access, boolean waitForReturn, CJServiceRequestMonitor simpleRequestMonitor, int priority) throws CJException
    {
        List<AccessSpecifier> accessList = new ArrayList<AccessSpecifier>(1);
        accessList.add(access);
        // A single upload is wrapped in a one-element group, so it follows the same
        // handshake-then-upload path.
        uploadFileDeferred(new DeferredAccessGroup(accessList), waitForReturn, simpleRequestMonitor, priority);
    }

    @Override
    public void uploadFileDeferred(DeferredAccessGroup accessGroup, boolean waitForReturn, CJServiceRequestMonitor monitor, int priority) throws CJException
    {
        AccessSpecifier acc = accessGroup.first();
        CoreNode node = acc.getOwner();

        // the device is taken from the first specifier of the group
        String device = acc.getDevice();
        // The program number sent in the handshake comes from the equipment above the first
        // specifier's owner; the other specifiers are assumed to share that equipment.
        CoreEquipmentNode equip = (CoreEquipmentNode) node.findMyEquipment();

        // now pull out the program number
        int cpNumber = equip.getProgramNumber();
        
        // get connection
        ConnectionSession cs = ConnectionManager.connectTo(node);

        ASNBuffer buffer = new ASNBuffer(50);
        buffer.encodeUnsigned(-1, cpNumber);

        // create service container
        if (trace.detail) trace.info("Asking handshake for " + node, new Throwable());
        BACnetCcnHandshakeContainer container = new BACnetCcnHandshakeContainer(device, CcnHandshakeFieldAccess.CCN_HANDSHAKE_SERVICE_NUMBER, buffer, true);

        // set up the service request
        BACnetServiceRequest request = new BACnetServiceRequest(BACnetServiceRequest.TYPE_PRIVATE_TRANSFER, priority, container, new CcnHandshakeCallback(fds, node, accessGroup));
        // The request is grouped by data session id, and its callback carries the whole access
        // group so the whole group can be uploaded or failed together.
        request.setGroupId(node.getSession().getSessionId());
        request.setRequester(fds);

        // Monitor precedence: the caller's monitor first, then the session's, and otherwise a new
        // counting monitor, so the request always has one.
        CJServiceRequestMonitor monitor2use = null;
        if (monitor != null) monitor2use = monitor;
        else if (fds.getRequestMonitor() != null)  monitor2use = fds.getRequestMonitor();
        else monitor2use = new ServiceRequestCountMonitor();
        request.setRequestMonitor(monitor2use);

        // submit request to connection
        commandHelper(cs.getConnection(), request, waitForReturn);
    }

    /**
     *  General command processing.
     * @param conn the connection whose client service handles the request
     * @param request the request to submit
     * @param waitForReturn true to wait for the request to complete
     * @throws CJException if the request fails
     */
    protected static void commandHelper(Connection conn, CJServiceRequest request, boolean waitForReturn) throws CJException {

        //  The connection contains the service queue, so get the service queue:
        Service service = conn.getClientService();

        TuningParameter waitTime = conn.getTuningParameter(TuningParameter.DOSYNC);

        // An identical async request that is already queued is not queued again.
        if (!waitForReturn && service.exists(request))
        {
            // When an identical request already exists nothing is submitted; sync requests are
            // always submitted so the caller waits for the result.
            return;
        }

        // Submit the request as a sync or async request accordingly:
        if (waitForReturn)
        {
            if (trace.verbose) trace.info("Calling doSync() with priority: " + Integer.toString(request.getPriority()));

            // always wait with a timeout
            service.doMonitoredSyncRequest(request, waitTime);
        }
        else
        {
            if (trace.verbose) trace.info("Calling putAsync() with priority: " + Integer.toString(request.getPriority()));
            service.putAsyncRequest(request);
        }
    }

}
