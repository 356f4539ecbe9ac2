/*
 * Handles completion of a single-node field request. On success it marks the node's value download
 * complete. A momentary node also has its temporary value cleared if not uploaded, and a true
 * cmnet boolean is re-downloaded after a delay. For other nodes a pending parameter-write flag is
 * cleared in a separate session. On failure it may mark the node for parameter download and
 * reports the error to the node's user session. Errors from closed sessions are swallowed.
 */
package com.callazo.green.core.field;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.RefName;
import com.callazo.green.common.TimedEvent;
import com.callazo.green.common.service.CJServiceCallback;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.core.data.CoreBooleanNode;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.ServiceUserSession;
import com.callazo.green.core.main.Core;

public class DownloadServiceCallback implements CJServiceCallback {
    private static final CJTrace trace = new CJTrace(DownloadServiceCallback.class);
    CoreNode node;
    private boolean updateSyncParstamp;
    private boolean isMomentary;

    public void setUpdateSyncParStamp(boolean updateSynParStamp) {
        this.updateSyncParstamp = updateSynParStamp;
    }

    private static class MyTimedEvent extends TimedEvent {

        /**
         * Kept as a path, not a node, because the reset runs later in its own session and must
         * resolve the node again from that session's root.
         */
        String nodeToReset;

        public MyTimedEvent(String path) {
            super();
            this.nodeToReset = path;
            int interval = Core.getIntProperty("cmnet.momentaryreset", 2000);
            // Integer division of the millisecond property, so the default 2000 gives 2 and any
            // value below 1000 gives 0.
            schedule(interval / 1000);
        }

        @Override
        public void run() {
            CoreDataSession session = null;
            try {
                // Opens a fresh session for this event and closes it in finally, so every path
                // that opened one releases it.
                session = CoreDataSession.open(new ServiceUserSession("MomentaryReset"), 8);
                CoreNode myNode = session.getRoot().evalToNode(nodeToReset);
                session.getFieldDataSession().downloadNow(myNode);
            } catch (CJException ex) {
                if (trace.general)
                    trace.error("Can't reset our momentary value " + nodeToReset, ex);
            } finally {
                if (session != null)
                    session.close();
            }
        }

        @Override
        public String getName() {
            return "Reset Momentary";
        }

    }

    /**
     * Does not set updateSyncPar stamp
     *
     * @param node The node to update by default
     */
    public DownloadServiceCallback(CoreNode node) {
        this(node, false);
    }

    /**
     * @param node             The node to update by default upon success
     * @param updateSyncParstamp Update the parStamp value
     */
    public DownloadServiceCallback(CoreNode node, boolean updateSyncParstamp) {
        this.node = node;
        this.updateSyncParstamp = updateSyncParstamp;
        // Read once here, so the success and failure branches follow the node's momentary setting
        // as it was when the callback was built.
        isMomentary = node.getIsMomentary();
    }

    private boolean needsCMnetMomentaryReset(CoreNode node) {
        // Applies only to boolean nodes whose access string contains "cmnet" after its first
        // character; a string starting with "cmnet" gives indexOf 0 and does not match. A value
        // that cannot be read counts as no reset.
        if ((node.getAccessString().indexOf("cmnet") > 0) && (node instanceof CoreBooleanNode)) {
            try {
                return ((CoreBooleanNode) node).getValue();
            } catch (CJDataValueException e) {
                return false;
            }
        }
        return false;
    }

    private void finishMomentary(CoreNode node) {
        try {
            // The temporary value is cleared only while the node is not marked uploaded.
            if (!node.getIsUploaded())
                node.clearTempValueString(4);

            node.setValueDownloadComplete();

            node.getSession().doTemporaryDirtyDataNotification();
        } catch (CoreDataSession.ZombieException e) {
            // ignore
        }
    }

    @Override
    public void serviceCompleted(CJServiceRequest originalRequest) {
        if (trace.verbose)
            trace.info("DownloadServiceCallback result = " + originalRequest);

        try {
            if (!originalRequest.failed()) {

                if (isMomentary) {
                    if (needsCMnetMomentaryReset(node)) {
                        // The event schedules itself in its constructor, so no reference is kept.
                        new MyTimedEvent(node.getFullPath());
                    }
                    finishMomentary(node);
                } else {
                    if (trace.detail)
                        trace.info("Download complete for " + node);

                    node.setValueDownloadComplete();
                    // Cleanup runs only for non-momentary nodes that still carry the
                    // parameter-needs-writing flag.
                    if (node.getParNeedsWriting())
                        postWriteCleanup(node);
                }
            } else {
                if (trace.detail)
                    trace.info("Request failed so mark for download here. ");

                // Momentary nodes are finished on failure as well as on success, but they are
                // never auto-marked for download below.
                if(isMomentary)
                    finishMomentary(node);

                if (originalRequest.autoMark() && !isMomentary) {
                    FieldUtility.markForParamDownload(node);
                } else if (trace.on)
                    trace.info("Request does not wish to be marked for download upon failure. ");

                CJException failure = originalRequest.getResultFailure();
                failure.addInfo("Failed to write \"" + node.getDisplayPath() + "\" to the field. ");

                node.getSession().getUserSession().notifyUserOfError(failure.getErrorNumber(), "" + originalRequest);
            }
        } catch (CoreDataSession.ZombieException e) {
            // ignore
        } catch (RuntimeException e) {
            // A runtime error is rethrown while the node's session is healthy; once the session is
            // closed it is only logged.
            if (node.getSession().isHealthy())
                throw e;
            CJProduct.logFault("Ignoring exception because session has been closed..", e);
        }
    }

    private void postWriteCleanup(CoreNode node) {
        // Works on this session's copy of the node, and only the commit makes the cleared flag and
        // the copied stamp persist. A database error is logged, not thrown, so the caller's
        // completion handling continues.
        try (CoreDataSession session = CoreDataSession.open(5)) {
            CoreNode myNode = session.getCorrespondingCoreNode(node);
            myNode.setParNeedsWriting(false);
            if (updateSyncParstamp) {
                String parStampVal = myNode.getValueString();
                // Copies the node's current value string into the sibling SYNC_PAR_STAMP child
                // under the same parent.
                CoreNode synParStampNode = myNode.getParent().getExpectedChild(RefName.SYNC_PAR_STAMP);
                synParStampNode.setValueString(parStampVal);
            }
            session.commit();
        } catch (CoreDatabaseException e) {
            CJProduct.logFault("Cant clear PAR_NEEDS_WRITING flag",e);
        }
    }
}
