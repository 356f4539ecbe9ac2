/*
 * Handles replies to BACnet uploads of an array property and decodes them into a node. If the
 * whole-array read at index -1 is rejected with a BACnet error, it switches to a loop: read index
 * 0 for the size, then each element. Each later read reuses this same callback, unless
 * waitForReturn leaves the next request to the caller. After the last element it stamps the node
 * and deletes children beyond the decoded size. Any decode or request failure is recorded on the
 * node, and a dirty-data notification is sent after each reply.
 */
package com.callazo.green.core.field;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnetException;
import com.callazo.green.comm.bacnet.service.BACnetContainer;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJServiceCallback;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.core.data.AccessSpecifier;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;

import java.util.List;

public class UploadArrayPropertyCallback implements CJServiceCallback {
    private static final CJTrace                trace       = new CJTrace(UploadArrayPropertyCallback.class);
    CoreNode                    node;
    FieldDataSession            fdsession;
    ASNArrayCoder               coder;
    List                        children;
    /**
     * Array index of the next element to decode; starts from the access specifier and is copied
     * back into it before each chained request.
     */
    int                         index;
    /**
     * Element count decoded from index 0; stays -1 until the loop reads it.
     */
    int                         size;
    boolean                     processingLoop = false;
    AccessSpecifier             access         = null;
    boolean                     waitForReturn  = false;

    /**
     * Package-level accessors let same-package callers see whether the element loop has started
     * and the decoded size.
     */
    int getSize(){
        return size;
    }

    boolean needToProcessLoop(){
        return processingLoop;
    }
    public UploadArrayPropertyCallback(FieldDataSession session, CoreNode node, AccessSpecifier access, boolean waitForReturn){
        this.node = node;
        this.waitForReturn = waitForReturn;
        this.access = access;
        fdsession = session;
        index = access.getIndex();
        size = -1;
        children = null;
        // A single coder instance from ASNArrayCoder.getCoder is used for every reply this
        // callback receives.
        coder = (ASNArrayCoder) ASNArrayCoder.getCoder();
    }

    public void serviceCompleted(CJServiceRequest originalRequest) {
        if(trace.verbose) trace.info("UploadArrayPropertyCallback result = " + originalRequest);
        try
        {
            // Checked before any decoding; on a closed session this throws ZombieException or a
            // runtime exception, both handled at the end.
            node.getSession().checkHealth();


            if (!originalRequest.failed())
            {
                ASNBuffer buffer = (ASNBuffer) (((BACnetContainer) originalRequest.getArgs()).getBuffer());
                try{
                    if(processingLoop){
                        if(index == 0){
                            // Index 0 carries the array length; the sorted children are taken now
                            // so that surplus children can be deleted once the loop ends.
                            size   = coder.decodeSize(node, buffer);
                            children = node.getSortedChildren();
                        }
                        else{
                            coder.decode(node, buffer, index);
                        }
                        index++;
                        access.setIndex(index);
                        // Elements run from 1 to size: with size 3, requests go out for indexes 1,
                        // 2 and 3, each reply queuing the next.
                        if(index <= size && !waitForReturn)
                            ((BACnetPropFieldAccess)fdsession.getFactory().getFieldAccess(access)).uploadProperty(access,false, this, FieldPriority.DEFAULT.intValue());
                        // Example: size 3 with 6 sorted children ends with index 4, so the
                        // children at list positions 4 and 5 are deleted, each followed by its own
                        // notification.
                        if(index > size){
                            //we are done with this array loop, keep any nodes in cache we need for details (if any) and purge the rest
                            //because we know there are none
                            node.setTimestamp((int) (System.currentTimeMillis()/1000));
                            CoreNode extraChild;
                            while (index < children.size()){
                                extraChild = (CoreNode) children.get(index++);
                                extraChild.getSession().deleteWithTempNotification(extraChild);
                                extraChild.getSession().doTemporaryDirtyDataNotification();
                            }
                        }
                    }
                    else{
                        // Outside the loop, the whole reply is decoded at the starting index.
                        coder.decode(node, buffer, index);
                    }

                }catch (CJException e){
                    if(trace.general) trace.error("Decoding uploaded data for " + node + " failed. ", e);
                    FieldDataSession.setErrorOnNode(node, e);
                }
            }
            else{
                // whole-array read (index -1) was rejected by the device: read the size first, then element by element
                if(index == -1 && isErrorResponse(originalRequest)){
                    // The switch from the whole-array read to the element loop happens once, only
                    // for index -1 and only when the failure is a BACnetException; other failures
                    // are simply recorded on the node.
                    index++;
                    access.setIndex(0);
                    processingLoop = true;
                    if(!waitForReturn){
                        try{
                            ((BACnetPropFieldAccess) fdsession.getFactory().getFieldAccess(access)). uploadProperty(access, false, this,FieldPriority.DEFAULT.intValue());
                        }catch(CJException e){
                            String msg = "Could not get list size. ";
                            if(trace.general) trace.error(msg + node, e);
                            //uploadProperty failed though it shouldn't have, something more serious is hosed
                            e.addInfo(msg);
                            FieldDataSession.setErrorOnNode(node, e);
                        }
                    }
                }
                else{
                    // Any other failure, including a failure inside the element loop, is recorded
                    // on the node and ends the upload.
                    FieldDataSession.setErrorOnNode(node, originalRequest.getResultFailure());
                }
            }
            node.getSession().doTemporaryDirtyDataNotification();
        }catch(CoreDataSession.ZombieException e) {
            //there's nothing we can do... probably the user switched sessions or deleted them
        }catch(RuntimeException e){
            // ignore failures caused by a session that was closed while the upload was in progress
            if(node.getSession().isHealthy()) {
                // A runtime failure on a healthy session is passed to the caller; only failures
                // after the session closed are logged and dropped.
                throw e;
            }
            CJProduct.logFault("Ignoring exception because session has been closed..",e);
        }
    }

    /**
     * True only when the request's failure is a BACnetException, that is, an error the device
     * itself reported.
     */
    boolean isErrorResponse(CJServiceRequest req){
        if(req.getResultFailure() instanceof BACnetException)
             return true;
        return false;
    }
}
