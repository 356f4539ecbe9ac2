/*
 * Handles completion of a batched cache upload from a BACnet device. On success, ASNCacheCoder
 * decodes the reply buffer against the access list, and each entry the decode returns is then
 * uploaded again on its own through its field access. A reject from the device sends the whole
 * list down that one-at-a-time path instead, and any other failure puts the request's failure on
 * every entry. Apart from the early return for an empty list, each path ends with a temporary
 * dirty-data notification on the session. Runtime exceptions from a session that is no longer
 * healthy are logged and dropped rather than rethrown.
 */
package com.callazo.green.core.field;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnetRejectException;
import com.callazo.green.comm.bacnet.service.BACnetPTContainer;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJServiceCallback;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.core.data.AccessSpecifier;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;

import java.util.Iterator;
import java.util.List;

/**
 *
 * Class for decoding the result of a cache upload from a BACnet device
 *
 */
public class UploadBACnetCacheCallback implements CJServiceCallback {
    private final static CJTrace trace = new CJTrace(UploadBACnetCacheCallback.class);
    CoreDataSession session=null;

    /**
     * Access specifiers covering the batch. The list is kept by reference, not copied, unlike in
     * the deferred file callbacks.
     */
    List accessList;
    ASNCacheCoder coder;

    public UploadBACnetCacheCallback(CoreDataSession session, List accessList)
    {
        this.accessList = accessList;
        this.session = session;
        this.coder = ASNCacheCoder.getCoder();
    }

    public void serviceCompleted(CJServiceRequest originalRequest) {
        if(trace.detail)
            trace.info("UploadBACnetCacheCallback result = " + originalRequest);

        try {
            // An unhealthy session makes this throw before any node is touched, and a
            // ZombieException is then dropped silently by the outer catch.
            if(session != null)
                session.checkHealth();//force exception to be thrown if not healthy.
            if (!originalRequest.failed())
            {
                BACnetPTContainer container = (BACnetPTContainer) originalRequest.getArgs();
                ASNBuffer buffer = (ASNBuffer) container.getBuffer();

                // An empty access list returns here, before the dirty-data notification.
                if(accessList.size() == 0)
                    return;
                List unsatisfiedList = null;
                try {
                    // If decode throws, the assignment never happens and unsatisfiedList stays
                    // null, so the catch puts the error on the whole access list. A non-null list
                    // in the catch means the failure came from the one-by-one upload of the
                    // leftover entries.
                    unsatisfiedList = coder.decode(accessList, buffer);
                    getUnsatisfiedList(unsatisfiedList);
                } catch (CJException e) {
                    if(unsatisfiedList != null)
                        FieldDataSession.setErrorOnList(unsatisfiedList,e);
                    else
                        FieldDataSession.setErrorOnList(accessList,e);
                }
            }
            else if(originalRequest.getResultFailure() instanceof BACnetRejectException)
            {
                //just try to upload the cached read one at a time
                try {
                    // A reject carries no values, so every access is retried as an individual
                    // upload.
                    getUnsatisfiedList(accessList);
                } catch (CJException e) {
                    FieldDataSession.setErrorOnList(accessList,e);
                }
            }
            else
            {
                FieldDataSession.setErrorOnList(accessList, originalRequest.getResultFailure());
            }
            session.doTemporaryDirtyDataNotification();
        } catch (CoreDataSession.ZombieException e) {
            // session is no longer usable, just ignore.
        } catch (RuntimeException e) {
            // Runtime failures are rethrown only while the session is still healthy; once it has
            // closed they are logged as faults and dropped.
            if(session.isHealthy())
                throw e;
            // otherwise ignore it
            CJProduct.logFault("Ignoring exception because session has been closed..",e);
        }
    }

    /**
     * Walks the given specifiers and starts a separate upload at FieldPriority.DEFAULT for each
     * one whose owner node can be read from the field. Owners that cannot be read get a
     * needs-download error instead. A CJException from any upload stops the walk, leaves later
     * entries unprocessed and passes to the caller.
     */
    private void getUnsatisfiedList(List unsatisfiedList) throws CJException{
        Iterator iter = unsatisfiedList.iterator();
        while(iter.hasNext())
        {
            AccessSpecifier access = (AccessSpecifier) iter.next();
            // The field data session is looked up again for every entry rather than once before
            // the loop.
            FieldDataSession fds = session.getFieldDataSession();
            CoreNode owner = access.getOwner();
            if (owner.canReadFromField())
            {
                fds.getFactory().getFieldAccess(access).upload(access, false, null, FieldPriority.DEFAULT.intValue());
            }
            else
            {
                FieldDataSession.setErrorOnNode(owner, new CJException("Cannot read - device needs download."));
            }

        }
    }
}
