/*
 * Processes the reply to a Gen5 upload request for one property group set held by a field data
 * session. A successful reply is decoded while the session's lock object is held; a failed one
 * puts the request's failure on the affected nodes. Either way, listeners are then told of dirty
 * data on a separate thread. A released session, signalled by ZombieException, makes the callback
 * drop the rest of its work without error.
 */
package com.callazo.green.core.field;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.service.BACnetContainer;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJServiceCallback;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.core.comm.gen5.Gen5Property;
import com.callazo.green.core.comm.gen5.Gen5PropertyGroup;
import com.callazo.green.core.comm.gen5.Gen5PropertyGroupSet;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;

import java.util.List;

/**
 * A ServiceCallback that handles the gen5 upload response.
 *
 */
public class Gen5UploadCallback implements CJServiceCallback {

    private static final CJTrace trace = new CJTrace(Gen5UploadCallback.class);

    private final Gen5PropertyGroupSet propertyGroupSet;
    private final FieldDataSession fsession;

    public Gen5UploadCallback(FieldDataSession session, Gen5PropertyGroupSet propertyGroupSet) {
        this.fsession = session;
        this.propertyGroupSet = propertyGroupSet;
    }

    @Override
    public void serviceCompleted(CJServiceRequest originalRequest) {

        if (trace.verbose) {
            trace.info("Gen5UploadCallback result = " + originalRequest);
        }
        try {
            if (!originalRequest.failed()) {
                decodeGen5Response(originalRequest);
            } else {
                handleFailure(originalRequest);
            }
            // Runs after both success and failure, so listeners are notified even when only error
            // states were set.
            notifyListeners();
        } catch (CoreDataSession.ZombieException e) {
            // just ignore the async response...  the session has been released
        }
    }

    /**
     * With a null failure no node is touched, and notification still follows in serviceCompleted.
     */
    private void handleFailure(CJServiceRequest originalRequest) {
        CJException failureException = originalRequest.getResultFailure();
        if (failureException != null) {
            reportException(failureException);
        } // else it's a non-failure -- possible cancellation
    }

    private void decodeGen5Response(CJServiceRequest originalRequest) {
        BACnetContainer container = (BACnetContainer) originalRequest.getArgs();
        ASNBuffer buffer = (ASNBuffer) container.getBuffer();

        // A new helper is built for each reply over the same group set, so no helper instance is
        // shared between replies.
        Gen5DecodeHelper gen5DecodeHelper = new Gen5DecodeHelper(propertyGroupSet);

        // Decoding runs while holding the session's lock object, so it does not interleave with
        // other code synchronizing on that lock; a CommException from decoding becomes error
        // states on the requested nodes instead.
        synchronized (fsession.getLockObject()) {
            try {
                gen5DecodeHelper.decodeGen5Response(buffer, false);
            } catch (CommException commException) {
                reportException(commException);
            }
        }
    }

    /**
     * Notification runs on a newly started thread, so serviceCompleted returns without waiting for
     * listeners; a ZombieException there is swallowed inside that thread.
     */
    private void notifyListeners() {
        Thread notifyListenerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    fsession.getSession().doTemporaryDirtyDataNotification();
                } catch (CoreDataSession.ZombieException e) {
                    // just ignore the async response...  the session has been released
                }
            }
        }, "upload Gen5 callback notify thread.");
        notifyListenerThread.start();
    }

    /**
     * Groups flagged as recursive get the error on their uploaded descendants; otherwise each
     * listed property node gets it directly.
     */
    private void reportException(CJException failureException) {
        for (Gen5PropertyGroup propertyGroup : propertyGroupSet.getPropertyGroups()) {
            if (propertyGroup.isRecursiveRequest()) {
                final CoreNode groupNode = (CoreNode) propertyGroup.getNode();
                setErrorOnNodeRecursively(groupNode, failureException);
                continue;
            }
            for (Gen5Property property : propertyGroup.getGen5Properties()) {
                final CoreNode node = (CoreNode) property.getNode();
                // True means the session was released, so the whole report stops here, skipping
                // any remaining properties and groups.
                if (setErrorOnNode(node, failureException)) return;
            }
        }
    }

    /**
     * Depth-first walk: a node gets the error only when it has a non-empty access string and is
     * uploaded, but its children are visited either way. Returns true as soon as the session is
     * found released, which unwinds the walk back to reportException.
     */
    private boolean setErrorOnNodeRecursively(CoreNode node, CJException failureException) {
        if (!node.getAccessString().isEmpty() && node.getIsUploaded()) {
            // only set the error status on the uploaded property.
            if (setErrorOnNode(node, failureException)) {
                return true;
            }
        }
        // check if it has any children
        if (node.hasChildren()) {
            List<CoreNode> children = node.getChildren();
            for (CoreNode child : children) {
                if (setErrorOnNodeRecursively(child, failureException)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true only when the static setter throws ZombieException; a normal set returns false
     * so callers keep going.
     */
    private boolean setErrorOnNode(CoreNode node, CJException failureException) {
        try {
            FieldDataSession.setErrorOnNode(node, failureException);
        } catch (CoreDataSession.ZombieException e) {
            // just ignore the async response...  the session has been released
            return true;
        }
        return false;
    }

}
