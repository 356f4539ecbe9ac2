/*
 * Handles completion of a deferred multi-file read over BACnet. The reply buffer goes to
 * MultiFileCoder together with a copy of the access list. A decode error or a failed request is
 * written onto every access's owner node, and after either path the session gets a temporary
 * dirty-data notification. A CoreNodeModifyException is ignored, and other runtime exceptions are
 * rethrown only while the session is healthy.
 */
package com.callazo.green.core.field;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.service.BACnetPTContainer;
import com.callazo.green.commbase.Buffer;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJServiceCallback;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.core.data.AccessSpecifier;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeModifyException;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * Class for decoding the result of a deferred multi-file read from a BACnet device
 *
 */
public class UploadDeferredMultiFileCallback implements CJServiceCallback {
    private final static CJTrace trace = new CJTrace(UploadDeferredMultiFileCallback.class);
    CoreDataSession session=null;

    List accessList;
    MultiFileCoder coder;

    public UploadDeferredMultiFileCallback(CoreDataSession session, List accessList)
    {
        this(session, accessList, MultiFileCoder.getCoder());
    }
    
    /**
     * Takes the coder explicitly, so code in this package can supply a coder other than
     * MultiFileCoder.getCoder().
     */
    UploadDeferredMultiFileCallback(CoreDataSession session, List accessList, MultiFileCoder coder)
    {
        // The list is copied, so later changes by the caller do not alter the set of nodes
        // updated.
        this.accessList = new ArrayList(accessList);
        this.session = session;
        this.coder = coder;
    }

    public void serviceCompleted(CJServiceRequest originalRequest) {
        if(trace.detail)
            trace.info("UploadDeferredMultiFileCallback result = " + originalRequest);

        try {
            session.checkHealth();//force exception to be thrown if not healthy.
            if (!originalRequest.failed())
            {
                BACnetPTContainer container = (BACnetPTContainer) originalRequest.getArgs();
                Buffer buffer = container.getBuffer();

                // An empty list returns before the buffer is cast and before any notification.
                if(accessList.size() == 0)
                    return;

                try {
                    @SuppressWarnings("ConstantConditions")
                    ASNBuffer b = (ASNBuffer)buffer;
                    coder.decode(accessList, b);
                } catch (CJException e) {
                    // A decode error is written to every node in the list, including any the coder
                    // had already filled.
                    setErrorOnList(accessList, e);
                }

                if(trace.verbose)
                    trace.info("Completed deferred callback.  Updated " + accessList.size() + " nodes.");
            }
            else
            {
                if(trace.verbose)
                    trace.info("Completed deferred callback with error.  Updated " + accessList.size() + " nodes.");

                setErrorOnList(accessList, originalRequest.getResultFailure());
            }
            session.doTemporaryDirtyDataNotification();
        } catch (CoreDataSession.ZombieException e) {
            // session is no longer usable, just ignore.
        } catch (RuntimeException e) {
            // This check comes first, so a modified-database exception is ignored even while the
            // session is healthy.
            if(e instanceof CoreNodeModifyException) {
                if (trace.general)
                    trace.info("Ignoring this error, incoming data cannot be mapped to the now modified database.");
            } else if (!session.isHealthy()) {
                CJProduct.logFault("Ignoring exception because session has been closed..", e);
            } else {
                throw e;
            }
        }
    }

    /**
     * Writes the same exception onto the owner node of each access, in list order.
     */
    void setErrorOnList(List accessList, CJException e) {
        for(int i=0; i < accessList.size(); i++) {
            AccessSpecifier access = (AccessSpecifier) accessList.get(i);
            CoreNode node = access.getOwner();
            FieldDataSession.setErrorOnNode(node, e);
        }
    }
}
