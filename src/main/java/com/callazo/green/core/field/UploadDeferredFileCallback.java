/*
 * Handles completion of a deferred file read that covers several accesses. One file buffer comes
 * back for the whole batch, and FileCoder.readFile decodes each access from its own slice of it
 * into the owner node. The slice starts at the access's file offset, made relative to the offset
 * the container was read from. Failures are recorded per node: on one node when its size or decode
 * is bad, or on all nodes when the request failed. The session then gets a temporary dirty-data
 * notification.
 */
package com.callazo.green.core.field;

import com.callazo.green.commbase.Buffer;
import com.callazo.green.commbase.FileContainer;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJServiceCallback;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.core.access.AccessSpecifierImpl;
import com.callazo.green.core.access.Encoding;
import com.callazo.green.core.data.AccessSpecifier;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * Class for decoding the result of a deferred file read for a list of accesses
 *
 */
public class UploadDeferredFileCallback implements CJServiceCallback {
    private final static CJTrace trace = new CJTrace(UploadDeferredFileCallback.class);
    CoreDataSession session=null;

    List accessList;
    FileCoder coder;

    public UploadDeferredFileCallback(CoreDataSession session, List accessList)
    {
        // A copy is taken, so later changes to the caller's list do not change which nodes this
        // callback updates.
        this.accessList = new ArrayList(accessList);
        this.session = session;
        this.coder = FileCoder.getCoder();
    }

    public void serviceCompleted(CJServiceRequest originalRequest) {
        if(trace.detail)
            trace.info("UploadDeferredFileCallback result = " + originalRequest);

        try {
            // An unhealthy session makes this throw, and a ZombieException is then dropped without
            // touching any node.
            session.checkHealth();//force exception to be thrown if not healthy.
            if (!originalRequest.failed())
            {
                FileContainer container = (FileContainer) originalRequest.getArgs();
                Buffer buffer = container.getBuffer();

                // An empty batch returns before the dirty-data notification.
                if(accessList.size() == 0)
                    return;

                for(int i=0; i < accessList.size(); i++) {
                    AccessSpecifierImpl access = (AccessSpecifierImpl) accessList.get(i);
                    CoreNode node = access.getOwner();
                    int offset = access.getOffset();
                    int size = access.getSize();
                    Encoding encoding = access.getEncodingAsEnum();
                    // The timestamp, in whole seconds since the epoch, is set before decoding, so
                    // a node whose decode then fails still carries the time of the attempt.
                    node.setTimestamp((int)(System.currentTimeMillis()/1000));

                    // Example: an access at file offset 120 in a container read from offset 100
                    // starts at index 20 of the buffer.
                    int newreadcursor = offset-container.getOffset(); // readCursor is the index into the array, offset is the file offset
                    buffer.setReadCursor(newreadcursor);

                    // The check compares the access size with the whole buffer size, not with what
                    // remains after the cursor.
                    if(size > buffer.getBufferSize()) {
                        if (trace.general)
                            trace.error("Returned buffer is too small, can not decode it.");
                        FieldDataSession.setErrorOnNode(node, new CJException("Buffer returned from module is too small."));
                    }
                    else {
                        try {
                            // A decode failure marks only this node, and the loop carries on with
                            // the next access.
                            coder.readFile(node, buffer, size, encoding);
                            if(trace.verbose)
                                trace.info("Uploaded value for " + node);
                        } catch (CJException e) {
                            if(trace.general)
                                trace.error("Uploading " + node + "failed. "+e);
                            FieldDataSession.setErrorOnNode(node, e);
                        }
                    }
                }

                if(trace.verbose)
                    trace.info("Completed deferred callback.  Updated " + accessList.size() + " nodes.");
            }
            else
            {
                // On request failure, each owner node gets the same failure, and timestamps are
                // not updated on this path.
                for(int i=0; i < accessList.size(); i++) {
                    AccessSpecifier access = (AccessSpecifier) accessList.get(i);
                    CoreNode node = access.getOwner();
                    FieldDataSession.setErrorOnNode(node, originalRequest.getResultFailure());
                }

                if(trace.verbose)
                    trace.info("Completed deferred callback with error.  Updated " + accessList.size() + " nodes.");
            }
            session.doTemporaryDirtyDataNotification();
        } catch (CoreDataSession.ZombieException e) {
            // session is no longer usable, just ignore.
        } catch (RuntimeException e) {
            if(session.isHealthy())
                throw e;
            // otherwise ignore it
            CJProduct.logFault("Ignoring exception because session has been closed..",e);
        }
    }
}
