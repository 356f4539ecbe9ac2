/*
 * Handles the completion of a single-property upload request for one node. On success, it stamps
 * the node with the current time in seconds and decodes the returned ASN buffer into it. On
 * request failure or decode error, it records the error on the node instead. It then starts a
 * separate thread for the session's dirty-data notification. A closed session is ignored, and
 * runtime exceptions are rethrown only while the session still reports healthy.
 */
package com.callazo.green.core.field;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.service.BACnetContainer;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJServiceCallback;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;

/**
 * This is the callback called by Data Session upon transmission of an Upload property
 * Request to BACnet.
 *
 * @exclude
 */
public class UploadPropertyCallback implements CJServiceCallback {
    private static final CJTrace trace = new CJTrace(UploadPropertyCallback.class);
    CoreNode node;
    FieldDataSession session;
    ASNCoder coder;


    public UploadPropertyCallback(FieldDataSession session, CoreNode node) {
        this.node = node;
        this.session = session;
        // The coder is fetched once here and reused for every decode this callback performs.
        coder = ASNCoder.getCoder();
    }


    public void serviceCompleted(final CJServiceRequest originalRequest) {
        if (trace.verbose) trace.info("UploadPropertyCallback result = " + originalRequest);
        try {
            // Runs before any decoding, so a closed session lands in the ZombieException handler
            // below and no node is touched or notified.
            node.getSession().checkHealth();
            if (!originalRequest.failed()) {
                BACnetContainer container = (BACnetContainer) originalRequest.getArgs();
                ASNBuffer buffer = (ASNBuffer) container.getBuffer();

                try {
                    // The timestamp is set before decoding, so the node is stamped even when
                    // decoding then fails. The value is whole seconds, cast to int.
                    node.setTimestamp((int) (System.currentTimeMillis() / 1000L));
                    coder.decode(node, buffer);
                } catch (CJException e) {
                    if(trace.general)trace.error("Decoding uploaded data for "+node+" had problem: ", e);
                    FieldDataSession.setErrorOnNode(node, e);
                }
            } else {
                FieldDataSession.setErrorOnNode(node, originalRequest.getResultFailure());
            }

            // Notification runs on its own thread, so this callback returns without waiting for
            // listeners. A session closed meanwhile is silently skipped.
            new Thread(new Runnable() {
                public void run() {
                    try {
                        node.getSession().doTemporaryDirtyDataNotification();
                    } catch (CoreDataSession.ZombieException e1) {
                        // session closed, nothing to notify
                    }
                }
            }, "upload RP callback notify thread.").start();
        } catch (CoreDataSession.ZombieException e) {
            //Session has been closed, so just ignore.
        } catch (RuntimeException e) {
            // The runtime exception propagates only for a live session; after closure it is logged
            // as a fault and dropped.
            if (node.getSession().isHealthy()) {
                throw e;
            } else {
                CJProduct.logFault("Ignoring exception because session has been closed..", e);
            }
        }
    }

}
