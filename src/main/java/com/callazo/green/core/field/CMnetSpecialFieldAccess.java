package com.callazo.green.core.field;

import com.callazo.green.comm.cmnet.protocol.CMnetBuffer;
import com.callazo.green.comm.cmnet.service.CMnetFileContainer;
import com.callazo.green.comm.cmnet.service.CMnetServiceRequest;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJServiceRequestMonitor;
import com.callazo.green.core.access.AccessSpecifierImpl;
import com.callazo.green.core.access.Encoding;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.ConnectionSession;
import com.callazo.green.core.data.AccessSpecifier;
import com.callazo.green.core.data.CoreNode;

import java.util.List;

/**
 * Field access of the CMnet special values (access method "cmem"): values a module keeps in its
 * memory rather than in one of its files, read and written at the memory address of the access
 * (CMnetMemAccessMethod) as CMnetFileFieldAccess reads and writes a file: the value's bytes,
 * coded by its encoding.
 */
class CMnetSpecialFieldAccess extends CMnetFieldAccess {
    private static final CJTrace trace = new CJTrace(CMnetSpecialFieldAccess.class);

    public CMnetSpecialFieldAccess(FieldDataSession fds) {
        super(fds);
    }

    /**
     * @return the memory address of the access
     * @throws CJException when the access gives none
     */
    private static int address(AccessSpecifier access) throws CJException {
        // The access's offset is the memory address. A negative offset means no address was given.
        int address = access.getOffset();
        if (address < 0)
            throw new CJException("CMnet special value without a memory address: " + access);
        return address;
    }

    /**
     * Always asynchronous, as a file download: the node's value is coded into its size and
     * written to the module's memory.
     */
    public void download(AccessSpecifier access, int priority) throws CJException {
        CoreNode node = access.getOwner();
        ConnectionSession cs = ConnectionManager.connectTo(node);
        // The container, the buffer and the coding all use this size, so exactly size bytes are
        // written at the address.
        int size = access.getSize();
        Encoding encoding = ((AccessSpecifierImpl) access).getEncodingAsEnum();

        CMnetFileContainer container = new CMnetFileContainer(access.getSite(), access.getGcm(), access.getCm(), access.getFb(), address(access), size);
        CMnetBuffer buffer = new CMnetBuffer(size);
        // The node's value is coded into the buffer before the buffer is attached to the
        // container.
        FileCoder.getCoder().writeFile(node, buffer, size, encoding, "CMnet");
        container.setBuffer(buffer);
        CMnetServiceRequest request = new CMnetServiceRequest(CMnetServiceRequest.TYPE_WRITE_MEMORY, priority, container, new DownloadServiceCallback(node));
        request.setGroupId(node.getSession().getSessionId());
        request.setRequester(fds);
        request.setRequestMonitor(fds.getRequestMonitor());
        request.setDisableAutoMark(fds.getAutoMarkState());
        // Queued without waiting. DownloadServiceCallback receives the outcome.
        cs.getConnection().getClientService().putAsyncRequest(request);
    }

    public void upload(AccessSpecifier access, boolean waitForReturn, CJServiceRequestMonitor monitor, int priority) throws CJException {
        CoreNode node = access.getOwner();
        ConnectionSession cs = ConnectionManager.connectTo(node);
        CMnetFileContainer container = new CMnetFileContainer(access.getSite(), access.getGcm(), access.getCm(), access.getFb(), address(access), access.getSize());
        if (trace.detail) trace.info("Upload CMnet memory " + container);
        request(cs, container, new UploadFileCallback(fds, node), waitForReturn, monitor, priority);
    }

    /**
     * One memory read covers every access of the group, from the lowest address to the end of the
     * highest value, addressed by the first access's site, gateway, module and fb.
     */
    public void uploadFileDeferred(DeferredAccessGroup accessGroup, boolean waitForReturn, CJServiceRequestMonitor monitor, int priority) throws CJException {
        AccessSpecifier first = accessGroup.first();
        List<AccessSpecifier> accessSpecifierList = accessGroup.getAccessSpecifierList();
        // min starts at the largest int and max at zero, so the first access sets both. For
        // example, accesses at 10 (size 4) and at 20 (size 2) give min 10 and max 22, a read of 12
        // bytes from address 10.
        int min = Integer.MAX_VALUE;
        int max = 0;
        for (AccessSpecifier access : accessSpecifierList) {
            // address refuses a negative offset, so zero is a valid floor for max.
            int start = address(access);
            min = Math.min(min, start);
            max = Math.max(max, start + access.getSize());
        }
        CoreNode node = first.getOwner();
        ConnectionSession cs = ConnectionManager.connectTo(node);
        // Only the first access's site, gateway, module and fb are used, so the group must share
        // them.
        CMnetFileContainer container = new CMnetFileContainer(first.getSite(), first.getGcm(), first.getCm(), first.getFb(), min, max - min);
        // The callback is given every access of the group, not only the first.
        request(cs, container, new UploadDeferredFileCallback(node.getSession(), accessSpecifierList), waitForReturn, monitor, priority);
    }

    private void request(ConnectionSession cs, CMnetFileContainer container, com.callazo.green.common.service.CJServiceCallback callback,
                         boolean waitForReturn, CJServiceRequestMonitor monitor, int priority) throws CJException {
        CMnetServiceRequest request = new CMnetServiceRequest(CMnetServiceRequest.TYPE_READ_MEMORY, priority, container, callback);
        request.setGroupId(fds.getSession().getSessionId());
        request.setRequester(fds);
        // A monitor passed in takes the place of the field data session's own.
        request.setRequestMonitor(monitor != null ? monitor : fds.getRequestMonitor());
        commandHelper(cs.getConnection(), request, waitForReturn);
    }
}
