package com.callazo.green.core.field;

import com.callazo.green.comm.cmnet.protocol.CMnetBuffer;
import com.callazo.green.comm.cmnet.service.CMnetColorPrimeContainer;
import com.callazo.green.comm.cmnet.service.CMnetFileContainer;
import com.callazo.green.comm.cmnet.service.CMnetServiceRequest;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJServiceCallback;
import com.callazo.green.common.service.CJServiceRequestMonitor;
import com.callazo.green.core.access.AccessSpecifierImpl;
import com.callazo.green.core.access.AccessType;
import com.callazo.green.core.access.CachedCmnetAccessMethod;
import com.callazo.green.core.access.Encoding;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.ConnectionSession;
import com.callazo.green.core.data.AccessSpecifier;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.serviceframework.Service;

import java.util.List;

class CMnetFileFieldAccess extends CMnetFieldAccess {
    private static final CJTrace trace = new CJTrace(CMnetFileFieldAccess.class);

    public CMnetFileFieldAccess(FieldDataSession fds)
    {
        super(fds);
    }

    /**
     * Always asynchronous. The node's current value is encoded into a buffer of the access size,
     * and checked status is requested before the download request is queued.
     */
    @Override
    public void download(AccessSpecifier access, int priority) throws CJException {
        CoreNode node = access.getOwner();
        ConnectionSession cs = ConnectionManager.connectTo(node);
        Service service = cs.getConnection().getClientService();

        int site = access.getSite();
        int gateway = access.getGcm();
        int module = access.getCm();
        int fb = access.getFb();
        int offset = access.getOffset();

        int size = access.getSize();
        Encoding encoding = ((AccessSpecifierImpl) access).getEncodingAsEnum();

        CMnetFileContainer container = new CMnetFileContainer(site, gateway, module, fb, offset, size);
        container.setCheckStatus(true);
        CMnetBuffer buffer = new CMnetBuffer(size);
        FileCoder coder = FileCoder.getCoder();
        coder.writeFile(node, buffer, size, encoding, "CMnet");
        container.setBuffer(buffer);
        CMnetServiceRequest request = new CMnetServiceRequest(102,
                priority, container, new DownloadServiceCallback(node));
        request.setGroupId(node.getSession().getSessionId());
        request.setRequester(fds);
        request.setRequestMonitor(fds.getRequestMonitor());
        // The flag comes from the session's auto-mark state.
        request.setDisableAutoMark(fds.getAutoMarkState());
        service.putAsyncRequest(request);
    }

    @Override
    public void upload(AccessSpecifier access, boolean waitForReturn, CJServiceRequestMonitor monitor, int priority) throws CJException {
        CoreNode node = access.getOwner();
        ConnectionSession cs = ConnectionManager.connectTo(node);
        CMnetFileContainer container = new CMnetFileContainer(access.getSite(),
                access.getGcm(), access.getCm(), access.getFb(),
                access.getOffset(), access.getSize());
        // A new callback per upload, so concurrent uploads never share callback state.
        UploadFileCallback callback = new UploadFileCallback(fds, node);     //no chance I want to reuse the same callback

        if (trace.detail) trace.info("Upload CMnet file for ("
                + access.getSite()
                + "," + access.getGcm()
                + "," + access.getCm()
                + "," + access.getFb() + ")"
                + " offset=" + access.getOffset()
                + " size=" + access.getSize());

        AccessType type = access.getTypeAsEnum();
        // Exec3 ISPC/OSPC access is skipped with no request and no callback, so nothing updates
        // for it.
        if ((type == AccessType.ACCESS_TYPE_OSPC || type == AccessType.ACCESS_TYPE_ISPC)
                && access.isExec3()) {
            // exec3 ISPC/OSPC access is not uploaded as a file
        } else {
            uploadFileHelper(cs.getConnection(), container, callback, type, waitForReturn, monitor, priority);
        }
    }

    /**
     * One file read covers every access in the group. It is addressed by the first access's site,
     * gateway, module and fb, so all entries are assumed to share that address.
     */
    @Override
    public void uploadFileDeferred(DeferredAccessGroup accessGroup, boolean waitForReturn, CJServiceRequestMonitor monitor, int priority) throws CJException {
        AccessSpecifier access1 = accessGroup.first();
        CoreNode node = access1.getOwner();
        int min = Integer.MAX_VALUE;
        int max = 0;

        // Need to grab the access list once so that it can be shared by this and the callback object
        List<AccessSpecifier> accessSpecifierList = accessGroup.getAccessSpecifierList();
        // The read spans the union of ranges, gaps included; for example 10..14 and 20..28 give
        // offset 10 and size 18. An empty group gives offset MAX_VALUE and size -MAX_VALUE.
        for (AccessSpecifier access : accessSpecifierList) {
            int start = access.getOffset();
            int end = start + access.getSize();
            if (start < min) {
                min = start;
            }
            if (end > max) {
                max = end;
            }
        }
        int offset = min;
        int size = max - min;

        if (trace.detail) trace.info("UploadCMnetFileDeferred for (" + access1.getSite()
                + "," + access1.getGcm()
                + "," + access1.getCm()
                + "," + access1.getFb() + ")"
                + " Offset=" + offset
                + " size=" + size);

        ConnectionSession cs = ConnectionManager.connectTo(node);
        CMnetFileContainer container = new CMnetFileContainer(access1.getSite(),
                access1.getGcm(), access1.getCm(), access1.getFb(), offset, size);
        UploadDeferredFileCallback callback = new UploadDeferredFileCallback(node.getSession(),
                accessSpecifierList);     //no chance I want to reuse the same callback

        AccessType type = access1.getTypeAsEnum();
        if ((type == AccessType.ACCESS_TYPE_OSPC || type == AccessType.ACCESS_TYPE_ISPC)
                && access1.isExec3()) {
            // exec3 ISPC/OSPC access is not uploaded as a file
        } else {
            uploadFileHelper(cs.getConnection(), container, callback, type, waitForReturn, monitor, priority);
        }
    }

    @Override
    public void uploadCacheDeferred(DeferredAccessGroup accessGroup, boolean useBatch, boolean waitForReturn, int priority) throws CJException {
        List<AccessSpecifier> accessSpecifierList = accessGroup.getAccessSpecifierList();

        if (useBatch) {
            uploadCacheBatch(accessSpecifierList, waitForReturn, priority);
        } else {
            // Only accesses whose method is cached are uploaded one by one; the batch path does
            // not filter this way.
            for (Object anAccessList : accessSpecifierList) {
                AccessSpecifier access = (AccessSpecifier) anAccessList;
                if (access.getAccessMethodSpec().isCached())
                    uploadCache(access, waitForReturn, priority);
            }
        }
    }

    @Override
    public void uploadCache(AccessSpecifier access, boolean waitForReturn, int priority) throws CJException {

        CoreNode node = access.getOwner();
        ConnectionSession cs = ConnectionManager.connectTo(node);

        int site = access.getSite();

        int gateway = access.getGcm();

        int module = access.getCm();

        int fb = access.getFb();
        // The cast assumes every cached access here uses a CachedCmnetAccessMethod.
        boolean getColor = ((CachedCmnetAccessMethod) access.getAccessMethodSpec()).isColor();
        if (trace.detail) trace.info("Upload CMnet cache for ("
                + site + "," + gateway + "," + module + "," + fb + ") isColor=" + getColor);

        CMnetColorPrimeContainer container =
                new CMnetColorPrimeContainer(site, gateway, module, fb, getColor);
        CMnetServiceRequest request = new CMnetServiceRequest(118,
                priority, container, new CMnetCacheCallback(node.getSession(), node));
        request.setGroupId(node.getSession().getSessionId());
        request.setRequester(fds);
        request.setRequestMonitor(fds.getRequestMonitor());
        commandHelper(cs.getConnection(), request, waitForReturn);
    }

    /**
     * This method uploads in cache/batch mode from the CMnet stack, for the
     * site and gateway of the first access specifier in the list.
     *
     * @param accessList the list the com.callazo.green.core.data.AccessSpecifiers to
     *                   upload.
     * @noinspection unchecked
     */
    private void uploadCacheBatch(List accessList, boolean waitForReturn, int priority)
            throws CJException {
        // The whole list is handled in one request addressed by the first entry's site and
        // gateway, so an empty list throws.
        AccessSpecifier access = (AccessSpecifier) accessList.get(0);
        CoreNode node = access.getOwner();
        ConnectionSession cs = ConnectionManager.connectTo(node);
        int site = access.getSite();
        int gateway = access.getGcm();
        if (trace.detail) trace.info("Upload CMnet in cache/batch mode for "
                + site + "," + gateway);

        CMnetColorPrimeContainer container = new CMnetColorPrimeContainer(site, gateway);
        CMnetServiceRequest request = new CMnetServiceRequest(118,
                priority, container, new CMnetCacheCallback(node.getSession(), accessList));
        request.setGroupId(node.getSession().getSessionId());
        request.setRequester(fds);
        request.setRequestMonitor(fds.getRequestMonitor());
        commandHelper(cs.getConnection(), request, waitForReturn);
    }

    /*************************************************************************
     * Peforms the CMnet specific uploading logic by creating an appropriate
     * request object depending upon the type of request, the container, and
     * the callback. The actual protocol request is put into the protocol
     * worker queue.
     *
     * @param conn           the connection associated with the access specifiers
     * @param container      the container of objects to be uploaded
     * @param callback       callback object to receive the protocol response
     * @param type           the type of upload (ISPC, PAR etc )
     * @param waitForReturn  if true callback waits for response and then executed,
     *                       else callback is called and no response is fetched
     * @param monitor        protocol service monitor
     * @param priority       priority of this request
     * @throws CJException if something goes wrong putting request on queue
     */
    protected void uploadFileHelper(Connection conn, CMnetFileContainer container, CJServiceCallback callback,
                                    AccessType type, boolean waitForReturn, CJServiceRequestMonitor monitor,
                                    int priority) throws CJException {
        // PAR uses 106, ISPC/OSPC use 121, and all other types use 101.
        int requestType;
        // ISPCs and OSPCs get uploaded with a different request type.
        if (type == AccessType.ACCESS_TYPE_PAR) {
            requestType = 106;
        } else if ((type == AccessType.ACCESS_TYPE_ISPC) || (type == AccessType.ACCESS_TYPE_OSPC)) {
            requestType = 121;
        } else {
            requestType = 101;
        }

        CMnetServiceRequest request = new CMnetServiceRequest(requestType, priority, container, callback);
        request.setGroupId(fds.getSession().getSessionId());
        request.setRequester(fds);
        // An explicit monitor wins; otherwise the session's monitor is used.
        if (monitor != null) {
            request.setRequestMonitor(monitor);
        } else {
            request.setRequestMonitor(fds.getRequestMonitor());
        }
        commandHelper(conn, request, waitForReturn);
    }
}
