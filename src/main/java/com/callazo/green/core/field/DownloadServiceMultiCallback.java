/*
 * Handles completion of one request that wrote several nodes. On success each node is marked
 * download complete. On failure only the first node is marked for parameter download. A
 * multiple-write failure names the first node whose access property matches the failed property
 * id, and the error is reported through the first node's session.
 */
package com.callazo.green.core.field;

import com.callazo.green.comm.bacnet.protocol.WritePropertyMultipleException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJServiceCallback;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;

import java.util.List;

public class DownloadServiceMultiCallback implements CJServiceCallback {
    private static final CJTrace trace = new CJTrace(DownloadServiceMultiCallback.class);

    /**
     * The failure path and the exception handler read element 0, so the failure branch expects a
     * non-empty list.
     */
    List<CoreNode> nodelist;

    /**
     *
     * @param nodelist      The list of nodes to update upon success
     */
    public DownloadServiceMultiCallback(List<CoreNode> nodelist) {
        this.nodelist = nodelist;
    }

    public void serviceCompleted(CJServiceRequest originalRequest) {
        if (trace.verbose)
            trace.info("DownloadServiceMultiCallback result = " + originalRequest);

        try {
            if (!originalRequest.failed()) {
                if (trace.detail)
                    trace.info("Download complete for " + nodelist.size() + " nodes.");

                for(CoreNode node : nodelist){
                    if (trace.verbose)
                        trace.info("Download complete for " + node);
                    node.setValueDownloadComplete();
                }

            } else {
                if (trace.detail)
                    trace.info("Request failed so mark for download here. ");
                if (originalRequest.autoMark()) {
                    FieldUtility.markForParamDownload(nodelist.get(0));
                } else if (trace.on)
                    trace.info("Request does not wish to be marked for download upon failure. ");

                CJException failure = originalRequest.getResultFailure();
                // The failure carries the id of the property that failed; the loop stops at the
                // first node accessing that property, so at most one path is added.
                if (failure instanceof WritePropertyMultipleException) {
                    int propid = ((WritePropertyMultipleException) failure).getPropid();
                    for (CoreNode node : nodelist) {
                        if (node.getAccess().getAccessTypeSpec().getProperty() == propid) {
                            failure.addInfo("Failed to write \"" + node.getDisplayPath() + "\" to the field. ");
                            break;
                        }
                    }
                }

                nodelist.get(0).getSession().getUserSession().notifyUserOfError(failure.getErrorNumber(), "" + originalRequest);
            }
        } catch (CoreDataSession.ZombieException e) {
            // ignore
        } catch (RuntimeException e) {
            // With no nodes there is no session to check, so the exception always propagates.
            if(nodelist==null||nodelist.isEmpty())
                throw e;
            if (nodelist.get(0).getSession().isHealthy())
                throw e;
            CJProduct.logFault("Ignoring exception because session has been closed..", e);
        }
    }
}
