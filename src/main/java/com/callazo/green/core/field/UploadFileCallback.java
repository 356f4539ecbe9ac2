/*
 * Handles completion of a single-node file read. On success, FileCoder.readFile decodes the
 * returned buffer into the node using the encoding from the node's access specifier; on failure,
 * the request's failure is recorded on the node. The node's own session supplies the health check
 * and the dirty-data notification, and decides whether a runtime exception is rethrown.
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
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;

/**
 * Callback used when a file is read
 */
public class UploadFileCallback implements CJServiceCallback {
    private final static CJTrace trace = new CJTrace(UploadFileCallback.class);
    CoreNode node;
    FieldDataSession fsession;
    FileCoder coder;

    public UploadFileCallback(FieldDataSession session, CoreNode node)
    {
        this.node = node;
        this.fsession = session;
        this.coder = FileCoder.getCoder();
    }

    public void serviceCompleted(CJServiceRequest originalRequest) {
        if(trace.verbose)
            trace.info("UploadFileCallback result = " + originalRequest);

        try {
            // Health is checked through the node's session, and a ZombieException from an unusable
            // session is dropped below.
            node.getSession().checkHealth();//force exception to be thrown if not healthy.
            if (!originalRequest.failed())
            {
                FileContainer container = (FileContainer) originalRequest.getArgs();
                Buffer buffer = container.getBuffer();
                AccessSpecifierImpl access = (AccessSpecifierImpl) node.getAccess();
                access.getOffset();
                int size = access.getSize();
                Encoding encoding = access.getEncodingAsEnum();
                // Decoding uses the byte count actually read, not the requested size. A mismatch
                // only produces a warning at general trace level, so a request for 64 bytes that
                // returns 48 decodes 48.
                int bytesRead = container.getBytesRead();
                if(bytesRead != size && trace.general)
                    trace.error("WARNING: bytes read not equal to size requested using size of " + bytesRead);
                // The timestamp, in seconds since the epoch, is set before decoding, so a failed
                // decode still records the time of the attempt.
                node.setTimestamp((int)(System.currentTimeMillis()/1000));
                try {
                    coder.readFile(node, buffer, bytesRead, encoding);
                    if(trace.verbose)
                        trace.info("uploaded " + node.getFullPath());
                } catch (CJException e) {
                    if(trace.general)
                        trace.error("Uploading " + node.getFullPath() + "failed. ",e);
                    FieldDataSession.setErrorOnNode(node, e);
                }
            }
            else
            {
                // The failure path leaves the node's timestamp unchanged.
                FieldDataSession.setErrorOnNode(node, originalRequest.getResultFailure());
            }
            node.getSession().doTemporaryDirtyDataNotification();
        } catch (CoreDataSession.ZombieException e) {
            // session is no longer usable, just ignore.
        } catch (RuntimeException e) {
            // Rethrown only while the node's session is healthy; otherwise the exception is logged
            // as a fault and dropped.
            if(node.getSession().isHealthy())
                throw e;
            // otherwise ignore it
            CJProduct.logFault("Ignoring exception because session has been closed..",e);
        }
    }
}
