/*
 * Handles the completion of a ReadPropertyMultiple upload covering several nodes. Each result in
 * the response buffer is matched by object, property and array index to an entry in a private copy
 * of the access list, whose owning node is then stamped and decoded. A request failure or a
 * decoding problem is written to every uploaded node in the list. Reject, abort or error failures
 * also disable RPM on the device of the first listed node. Dirty-data notification then runs on a
 * separate thread. A closed session is ignored, and runtime exceptions are rethrown only while the
 * session is healthy.
 */
package com.callazo.green.core.field;

import com.callazo.green.comm.bacnet.ReadPropertyMultipleResultIterator;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetAbortException;
import com.callazo.green.comm.bacnet.protocol.BACnetErrorException;
import com.callazo.green.comm.bacnet.protocol.BACnetException;
import com.callazo.green.comm.bacnet.protocol.BACnetRejectException;
import com.callazo.green.comm.bacnet.service.BACnetContainer;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJServiceCallback;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.core.data.AccessSpecifier;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

import java.util.ArrayList;
import java.util.List;

/**
 * This is the callback called by Data Session upon transmission of an Upload request to BACnet
 *
 * @exclude
 */
public class UploadReadPropMultiCallback implements CJServiceCallback {
    private static final CJTrace trace = new CJTrace(UploadReadPropMultiCallback.class);

    CoreDataSession session = null;
    FieldDataSession fdsession = null;
    List<AccessSpecifier> accessList;
    ASNCoder coder;
    boolean waitForReturn = false;

    public UploadReadPropMultiCallback(CoreDataSession session, List<AccessSpecifier> accessList,
                                       FieldDataSession fdsession, boolean waitForReturn) {
        super();
        // The list is copied, so later changes to the caller's list do not change which entries
        // responses are matched against.
        this.accessList = new ArrayList<AccessSpecifier>(accessList);
        this.session = session;
        this.coder = ASNCoder.getCoder();
        this.fdsession = fdsession;
        this.waitForReturn = waitForReturn;
    }

    /**
     * Linear search with all three fields required to match; among duplicate entries, the first
     * one wins. No match throws, which stops processing of any remaining results in the buffer and
     * becomes the failure for the whole request.
     */
    private static AccessSpecifier findCorrespondingAccess(List<AccessSpecifier> accessList, int objid, int propid, int index) throws CJException {
        for (AccessSpecifier access : accessList) {
            if (access.getObjectAsInt() == objid) {
                if (access.getProperty() == propid) {
                    if (access.getIndex() == index) {
                        return access;
                    }

                }
            }
        }
        throw new CJException("Object (" + BACnet.intToDisplayString(objid) + ") with property (" + propid + ") and index (" + index + ") cannot be " +
                "mapped to an item in the access specifier list.");
    }

    /**
     * Returns null when every result was matched, or the exception that stopped processing. A
     * BACnet error on one item is recorded on that node only and does not count as a failure here.
     */
    private CJException processContainer(ASNBuffer buffer) {
        CJException failureException = null;
        // Decode the return buffer

        if (buffer == null) {
            // A null buffer is reported as a failure, which the caller then writes onto every
            // uploaded node in the list.
            if (trace.on) trace.error("In UploadReadPropMultiCallback: Buffer is empty and should not be...");
            return new CJException("Buffer was empty.");
        }

        // One timestamp, taken once, is shared by every node updated from this response.
        int timeNow = (int) (System.currentTimeMillis() / 1000L);

        ReadPropertyMultipleResultIterator myiter =
                new ReadPropertyMultipleResultIterator (
                        buffer,
                        false

                );
        CoreNode currentNode;
        try {
            while (myiter.next()) {

                int objid = myiter.getObjectIdentifier();
                int propid = myiter.getPropertyIdentifier();
                int index = myiter.getIndex();

                AccessSpecifier access = findCorrespondingAccess(accessList, objid, propid, index);

                currentNode = access.getOwner();
                currentNode.setTimestamp(timeNow);
                if (index != access.getIndex()) {
                    throw new CJException("Error with " + currentNode + ", found arrayIndex=" + index + " but expected " + access.getIndex());
                }

                try {
                    // A BACnetException here means the device could not supply this one item. Only
                    // that node gets the error, and the loop moves on to the next result. Any
                    // other CJException ends the loop and fails the whole request.
                    coder.decode(currentNode, myiter.getValueBuffer());
                } catch (BACnetException be) {
                    // this happens when BACnet says that it can't read the data.
                    FieldDataSession.setErrorOnNode(currentNode, be);
                }
            }
            if (trace.verbose)
                trace.info("Completed deferred read prop multi callback.  Updated " + accessList.size() + " nodes.");
        } catch (CJException e) {
            String msg = "Decoding uploaded data for had problem: ";
            if (trace.general) trace.error(msg, e);
            e.addInfo(msg);
            failureException = e;
        }
        return failureException;
    }

    public void serviceCompleted(final CJServiceRequest originalRequest) {
        if (trace.detail) trace.info("UploadDeferredFileCallback result = " + originalRequest);
        try {
            session.checkHealth();
            CJException failureException;

            if (!originalRequest.failed()) {
                //The args may be a List<BACnetContainer> rather than a single BACnetContainer
                if (originalRequest.getArgs() instanceof List) {

                    List<BACnetContainer> mylist = (List<BACnetContainer>) originalRequest.getArgs();
                    // An empty container list returns at once: no node is marked with an error and
                    // no notification is sent.
                    if (mylist.size() == 0) return;

                    // Only the first container of the list is decoded.
                    BACnetContainer container = mylist.get(0);
                    ASNBuffer buffer = (ASNBuffer) container.getBuffer();
                    failureException = processContainer(buffer);

                } else {
                    BACnetContainer container = (BACnetContainer) originalRequest.getArgs();
                    ASNBuffer buffer = (ASNBuffer) container.getBuffer();
                    failureException = processContainer(buffer);
                }

            } else {
                failureException = originalRequest.getResultFailure();
            }

            //Handle the failure exception(s)
            if (failureException != null) {

                // Only nodes flagged as uploaded receive the error. This includes any nodes
                // already decoded successfully before a mid-buffer failure.
                for (AccessSpecifier access : accessList) {
                    CoreNode node = access.getOwner();
                    if (node.getIsUploaded()) {
                        FieldDataSession.setErrorOnNode(node, failureException);
                    }
                }

                if (failureException instanceof BACnetException) {
                    if (trace.verbose)
                        trace.info("BACnet Failure on RPM checking to see if we can fallback.");
                    //The laundry list of errors which might indicate an RPM is not supported
                    BACnetException ex = ((BACnetException) failureException);
                    // The fallback is triggered when the reason code equals the
                    // unrecognized-service reject value, or when the failure is any abort or any
                    // error exception.
                    if (ex.getReason() == BACnetRejectException.REJECT_UNRECOGNIZED_SERVICE.getValue()
                            || ex instanceof BACnetAbortException
                            || ex instanceof BACnetErrorException
                            ) {
                        try {
                            // The device is taken from the owner of the first access entry.
                            // Disabling RPM there lets later reads fall back to another method; if
                            // no device is found, the fallback is skipped.
                            CoreBACnetHWDevice devNode = (CoreBACnetHWDevice) accessList.get(0).getOwner().findMyDevice();
                            if (trace.verbose)
                                trace.info("Fallback procedure being attempted for device: " + devNode);
                            devNode.disableRPM();
                        } catch (CoreNotFoundException e) {
                            //Ignore this
                        }
                    }
                }
                if (trace.verbose) {
                    trace.info("Completed deferred callback with error.  Updated " + accessList.size() + " nodes.");
                }
            }


            //Let listeners know that something has changed
            new Thread(new Runnable() {
                public void run() {
                    session.doTemporaryDirtyDataNotification();
                }
            }, "upload RPM callback notify thread.").start();

        } catch (CoreDataSession.ZombieException e) {
            //Session has been closed, so just ignore.
        } catch (RuntimeException e) {
            // The exception is rethrown only while the session is healthy; otherwise it is logged
            // as a fault and dropped.
            if (session.isHealthy()) {
                throw e;
            } else {
                CJProduct.logFault("Ignoring exception because session has been closed..", e);
            }
        }
    }
}
