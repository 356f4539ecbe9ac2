/*
 * Turns each BACnet service request into calls on the BACnetClientHelper. The call is chosen from
 * the request's numeric type, and the reply is stored back in the request's argument container or
 * results. processRequest numbers the request, reports it to the status observable, may register a
 * MAC-based address binding, checks for a dead device or object, and then dispatches it. Each
 * handler sends any CommException through standardExceptionProcess, which traces it, may log it,
 * and rethrows it. File transfers are split into segments, and these are submitted in batches to a
 * BACnetFileTorrent that receives this instance; submit waits for each batch and rethrows any
 * failure it recorded.
 */
package com.callazo.green.comm.bacnet.service;

import com.callazo.green.comm.DeviceInfo;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetAddressBinding;
import com.callazo.green.comm.bacnet.protocol.BACnetClientException;
import com.callazo.green.comm.bacnet.protocol.BACnetClientHelper;
import com.callazo.green.comm.bacnet.protocol.BACnetErrorException;
import com.callazo.green.comm.bacnet.protocol.BACnetRejectException;
import com.callazo.green.comm.bacnet.protocol.RnetHost;
import com.callazo.green.commbase.Buffer;
import com.callazo.green.commbase.api.CommDeadException;
import com.callazo.green.commbase.api.CommEnvironment;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTimeStamp;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.common.service.CJServiceRequestCancelledException;
import com.callazo.green.serviceframework.ServiceStatusObservable;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Processes BACnetServiceRequests by dispatching each one, according to its
 * type, to the matching call on the BACnetClientHelper.
 */

public class BACnetClientThread {
    /**
     * Its flags (verbose, detail, general, on) gate every trace and hex dump in this class, so
     * turning them off removes all diagnostic decoding work.
     */
    private static final CJTrace trace = new CJTrace(BACnetClientThread.class);

    /**
     * Read once when the class loads and defaults to true. RPM failures use it alone, and property
     * uploads AND it with the per-call flag to decide whether an error reaches the BACnet debug
     * log.
     */
    private static boolean log_error_override = CommEnvironment.getBoolProperty("log.comm_errors",true);

    /**
     * Supplies the NetworkBindingParser inner class and the address binding table that
     * processRequest uses for containers flagged to use a MAC address.
     */
    private BACnetClientRequestProcessor processor;

    private BACnetClientHelper client;

    /**
     * Receives a text status for every request, plus start and end messages around MULTI requests.
     */
    private ServiceStatusObservable status;

    /**
     * Shared by all instances of this class. processRequest pre-increments it, so the first
     * request gets number 1, and each nested request of a MULTI gets its own number after its
     * parent's.
     */
    static int globalNumber = 0;

    /**
     * The processor, status observable and helper are held for the object's lifetime; every
     * request handled here goes through the same helper.
     */
    public BACnetClientThread(BACnetClientRequestProcessor processor, ServiceStatusObservable status, BACnetClientHelper client) {
        this.processor = processor;
        this.client = client;
        this.status = status;
    }

    public BACnetClientHelper getHelper() {
        return client;
    }

    /**
     * Executes the given request according to its type.
     */
    public int processRequest(BACnetServiceRequest r) throws CJException {

    	// The number is assigned before any check, so a request rejected below still uses up a
    	// number and still shows in the status text.
    	r.setRequestNumber(++globalNumber);

        status.setStatus("Request: " + r.getRequestNumber());

        if (trace.verbose) {
            trace.info("In processRequest for: " + r.getRequestNumber() + " " + r.toString());
        }

        // processRequest throws CJExcep if there are errors processing
        // the service request
        if (trace.verbose) {
            trace.info("In processRequest for: " + r.getRequestNumber() + " " + Thread.currentThread());
        }

        // A request whose session is closed fails before any address binding, dead-device check or
        // network traffic.
        if (!r.shouldExecute()) {
            throw new CJException("No need to run this upload request because my session is closed. " + r);
        }

        // For any type except 0 and 1, if the arguments are a BACnetContainer flagged to use a MAC
        // address, the MAC string is parsed with the fixed value 47808. A binding from the
        // container's device id to the resulting network/MAC address is then added to the
        // processor's table before the dispatch below runs.
        if (((r.getType() != 1) && (r.getType() != 0)) && (r.getArgs() instanceof BACnetContainer)) {
            BACnetContainer container = (BACnetContainer) r.getArgs();

            if (container != null)
                if (container.isUseMacAddress()) {
                    BACnetClientRequestProcessor.NetworkBindingParser parser = processor.new NetworkBindingParser(container.getMacAddress(), 47808);
                    BACnetAddress addr = new BACnetAddress(parser.getNet(), parser.getMac());
                    processor.getAddressBindingTable().addAddressBinding(new BACnetAddressBinding(container.getDevid(), addr), false);

                }

        }

        // Every request carrying a BACnetContainer, type 0 included, goes through the dead check.
        // A device or object already marked dead is rejected here, before any handler sends
        // traffic.
        if (r.getArgs() instanceof BACnetContainer) {
            BACnetContainer container = (BACnetContainer) r.getArgs();
            checkForDead(container);
        }

        // Some types share a handler: 101 and 132 both upload a property with error logging on,
        // 119 and 131 both do a private transfer, 114 and 115 are RPM without and with fallback,
        // and 128 and 129 are unconfirmed and confirmed generic requests.
        switch (r.getType()) {

            // Type 0 does nothing beyond the checks above and returns 0, so it can serve as a
            // check that the session and the device are usable.
            case 0:
                if (trace.detail)
                    trace.info("NULL service request responds with SC_OK");
                break;

            case 1:
                // The arguments of a MULTI request are a list of further requests. Each of them
                // comes back through processRequest and gets the full numbering, binding and dead
                // check.
                processMulti(r);
                break;

            case 100:
                processUploadPropertyValue(r, false);
                break;

            // Both types log failures; processUploadPropertyValue itself tells them apart to
            // choose between the retrying read and the single-try read.
            case 101:
            case 132:
                processUploadPropertyValue(r, true);
                break;

            case 102:
                processDownloadPropertyValue(r);
                break;

            case 106:
                processUploadFileValue(r);
                break;

            case 107:
                processDownloadFileValue(r);
                break;

            case 108:
                processReinitializeDevice(r);
                break;

            case 109:
                processCreateFileObject(r);
                break;

            case 110:
                processDeleteObject(r);
                break;

            case 117:
                processAckAlarm(r);
                break;

            case 118:
                processSetTime(r);
                break;

            case 111:
                processAddListElement(r);
                break;

            case 112:
                processRemoveListElement(r);
                break;

            case 119:
            case 131:
                processPrivateTransfer(r);
                break;

            case 122:
                processSetUTCTime(r);
                break;

            case 103:
                processReadRange(r);
                break;

            case 121:
                processEventInformation(r);
                break;

            case 120:
                processEnrollmentSummary(r);
                break;

            case 123:
                processAlarmSummary(r);
                break;

            case 114:
                processReadPropertyMulti(r, false);
                break;

            case 113:
                processWritePropertyMulti(r);
                break;

            case 115:
                processReadPropertyMulti(r, true);
                break;
            // The boolean is the confirmed flag passed on to genericRequest; a broadcast container
            // ignores it.
            case 129:
                processGeneric(r, true);
                break;
            case 128:
                processGeneric(r, false);
                break;
            case 198:
                processDeviceInformation(r);
                break;

            case 130:
                processNetworkGeneric(r);
                break;

            case 124:
                processRnetHostId(r);
                break;
                
            case 125:
                processColorPrimeRead(r);
                break;
            case 199:
                processBXML(r);
                break;
                

            // By the time this is reached the request has already been numbered, shown in the
            // status text and possibly bound, because those steps come before the switch.
            default:
                throw new CJException("Unknown request type for this service. Request was: " + r.getType());

        }

        // Success is always reported as 0; every failure leaves this method as an exception.
        return 0;

    }

    /**
     * Runs the nested requests in list order, and a failure in one does not stop the rest. Each
     * request is marked finished or failed before its callback runs. Example: with three requests
     * where the second and third fail, all three callbacks run, the summary lists two messages,
     * and the thrown exception's cause is the second request's exception.
     */
    private void processMulti(CJServiceRequest r) throws CJException {
        status.setStatus("Processing MULTI request");

        boolean failure = false;
        List<String> failures = new ArrayList<String>();
        CJException firstFailure = null;
        // The list is cast without a check and each element is cast to BACnetServiceRequest below.
        // A ClassCastException is not a CJException, so it is not caught here, and the requests
        // after it would not run.
        List<CJServiceRequest> nextr = (List<CJServiceRequest>) r.getArgs();

        for (CJServiceRequest req : nextr) {
            try {
                processRequest((BACnetServiceRequest) req);
                req.setFinished();
            } catch (CJException e) {
                if (trace.on) trace.error("Request Error: ", e);
                failures.add(e.getMessage());
                req.setResultFailure(e);
                failure = true;
                if (firstFailure == null)
                    firstFailure = e;
            }
            // The callback runs on both the success and the failure path, always after the
            // request's outcome has been recorded on it.
            req.doCallback();
        }

        status.setStatus("Done processing MULTI request");

        if (failure) {
            // The summary joins every failure message, and the first failure is attached as the
            // cause so its stack trace is kept.
            throw new CJException("One or more requests failed. Here is a summary: " + failures.toString(), firstFailure);
        }

    }


    /**
     * The host id is stored in the request's results, not in a container. Failures propagate
     * directly, without the tracing and logging of standardExceptionProcess.
     */
    private void processRnetHostId(CJServiceRequest r) throws CommException {
        RnetHost host = client.askHostId();
        r.setResults(host);
    }

    /**
     * Expired entries are cleared first, so a device whose dead status has lapsed passes the
     * check. The check then throws CommDeadException if the helper still has the device or object
     * marked dead.
     */
    private void checkForDead(BACnetContainer container) throws CommDeadException {
        client.clearExpired();
        if (container != null) {
            client.checkForDeadDeviceObject(container.getDevid(), container.getObjid());
        }

    }

    /**
     * Sends the container's encoded list elements for the given property and array index. Nothing
     * is stored in the container on success.
     */
    private void processRemoveListElement(CJServiceRequest r) throws CommException {
        BACnetPropertyContainer pc = (BACnetPropertyContainer) r.getArgs();
        String baseMsg;
        try {
            client.removeListElement(pc.getDevid(), pc.getObjid(), pc.getPropertyId(), pc.getIndex(), pc.getBuffer());
        } catch (CommException e) {
            baseMsg = "Add list element error (" + pc.whoIs() + ") ";
            standardExceptionProcess(baseMsg, e, true);
        }
    }

    /**
     * Same argument shape as list removal: device, object, property, array index and the encoded
     * elements. Success leaves the container untouched.
     */
    private void processAddListElement(CJServiceRequest r) throws CommException {
        BACnetPropertyContainer pc = (BACnetPropertyContainer) r.getArgs();
        String baseMsg;
        try {
            client.addListElement(pc.getDevid(), pc.getObjid(), pc.getPropertyId(), pc.getIndex(), pc.getBuffer());
        } catch (CommException e) {
            baseMsg = "Add list element error (" + pc.whoIs() + ") ";
            standardExceptionProcess(baseMsg, e, true);
        }
    }

    /**
     * Accepts either single-property containers or ready-made per-object containers, and checks
     * only the first element to decide which. Single-property entries are grouped by runs of equal
     * object id. For example, object ids A, A, B, A give three groups: A with two values, then B,
     * then A again. The device id always comes from the first entry.
     */
    private void processWritePropertyMulti(CJServiceRequest r) throws CommException {
        List containers = (List) r.getArgs();
        // An empty list is rejected with REJECT_OTHER before anything is sent.
        if (containers.size() == 0) throw new BACnetRejectException(BACnetRejectException.REJECT_OTHER, "List of properties to write was too small. ");
        
        int devid = -1;
        int objid = -1;
                
        List<BACnetObjectPropertyContainer> newContainers = new ArrayList<BACnetObjectPropertyContainer>();
        
        if (containers.get(0) instanceof BACnetPropertyContainer) {
            BACnetPropertyContainer pc = (BACnetPropertyContainer) containers.get(0);
            devid = pc.getDevid();
            objid = pc.getObjid();
            BACnetObjectPropertyContainer pob = new BACnetObjectPropertyContainer(BACnet.intToString(devid),BACnet.intToString(objid));
            for (int i = 0; i < containers.size(); i++){
                BACnetPropertyContainer pcv = (BACnetPropertyContainer) containers.get(i);
                // If an entry cannot be added, its stack trace is printed and the loop moves on,
                // so the rest of the write still goes out without that entry.
                try{
                    if (pcv.getObjid() == objid) 
                        pob.addValuePair(pcv);
                    else{
                        newContainers.add(pob);
                        objid = pcv.getObjid();
                        pob = new BACnetObjectPropertyContainer(BACnet.intToString(devid),BACnet.intToString(objid));
                        pob.addValuePair(pcv);
                    }
                }catch (CJException e){
                    e.printStackTrace();
                }
            }
            // The loop only flushes a group when the object id changes, so the last group is added
            // here.
            newContainers.add(pob);
        } else {
            // Per-object containers are passed through unchanged. devid and objid from the first
            // one are used as the request target and in the error text.
            BACnetObjectPropertyContainer pob = (BACnetObjectPropertyContainer) containers.get(0);
            devid = pob.getDevid();
            objid = pob.getObjid();            
            newContainers.addAll(containers);            
        }
            
        try {
            // All groups go out in one request to the single device id taken above.
            client.writePropertyMultiple(devid, newContainers);
        } catch (CommException e) {
            String baseMsg = "Write property Multiple error ( Dev=" + BACnet.intToDisplayString(devid) + " Obj=" + BACnet.intToDisplayString(objid) + ") ";
            standardExceptionProcess(baseMsg, e, true);
        }

    }

    /**
     * A single container is wrapped into a one-element list, so the helper always gets a list. The
     * decoded reply buffer is stored only on the first container, so callers read every result
     * from there.
     */
    private void processReadPropertyMulti(CJServiceRequest r, boolean useFallback) throws CommException {
        List<BACnetMultiplePropertyContainer> mpc_list;
        if (r.getArgs() instanceof List){
            mpc_list = (List<BACnetMultiplePropertyContainer>) r.getArgs();
        }else{
            BACnetMultiplePropertyContainer pc = (BACnetMultiplePropertyContainer) r.getArgs();
            mpc_list = new ArrayList<BACnetMultiplePropertyContainer>(1);
            mpc_list.add(pc);
        }
        // An empty list is rejected with REJECT_OTHER before the helper is called.
        if (mpc_list.size() == 0){
            throw new BACnetRejectException(BACnetRejectException.REJECT_OTHER, "List of properties to read was too small. ");
        }
        BACnetMultiplePropertyContainer mpc = mpc_list.get(0);
        try {
            Buffer buffer = client.readPropertyMultiple(mpc_list, useFallback);
            mpc.setBuffer(buffer);
        } catch (CommException e) {
            String baseMsg = "RPM error (" + mpc.whoIs() + ") ";
            // RPM failures are logged only when the global override is on; there is no per-type
            // flag here.
            standardExceptionProcess(baseMsg, e, log_error_override);
        }
    }

    /**
     * On input the container's buffer holds the encoded request arguments; on success the reply
     * replaces it.
     */
    private void processEnrollmentSummary(CJServiceRequest r) throws CommException {
        BACnetContainer bc = (BACnetContainer) r.getArgs();
        String baseMsg;
        try {
            Buffer result = client.getEnrollmentSummary(bc.getDevid(), bc.getBuffer());
            bc.setBuffer(result);
        } catch (CommException e) {
            baseMsg = "Enrollment Summary error (" + bc.whoIs() + ") ";
            standardExceptionProcess(baseMsg, e, true);
        }
    }

    /**
     * Asks by device and object id; the container's buffer is overwritten with the reply.
     */
    private void processEventInformation(CJServiceRequest r) throws CommException {
        BACnetContainer bc = (BACnetContainer) r.getArgs();
        String baseMsg;
        try {
            Buffer result = client.getEventInformation(bc.getDevid(), bc.getObjid());
            bc.setBuffer(result);
        } catch (CommException e) {
            baseMsg = "Event Information error (" + bc.whoIs() + ") ";
            standardExceptionProcess(baseMsg, e, true);
        }
    }

    /**
     * Needs only the device id; the reply buffer replaces the container's buffer.
     */
    private void processAlarmSummary(CJServiceRequest r) throws CommException {
        BACnetContainer bc = (BACnetContainer) r.getArgs();
        String baseMsg;
        try {
            Buffer result = client.getAlarmSummary(bc.getDevid());
            bc.setBuffer(result);
        } catch (CommException e) {
            baseMsg = "Event Information error (" + bc.whoIs() + ") ";
            standardExceptionProcess(baseMsg, e, true);
        }
    }

    /**
     * Does nothing, and still succeeds, unless the arguments are an NPDU container. Send failures
     * propagate directly, without standardExceptionProcess.
     */
    private void processNetworkGeneric(CJServiceRequest r) throws CommException {
        if (r.getArgs() instanceof BACnetNpduContainer) {
            BACnetNpduContainer npduContainer = (BACnetNpduContainer) r.getArgs();
            client.genericNPDURequest(npduContainer.getBuffer(), npduContainer.getDestinationAddress(), npduContainer.isBroadcast());
        }
    }

    /**
     * A broadcast container sends the raw buffer on the given network and stores nothing. Any
     * other container is sent to its device with the confirmed flag, and the reply replaces the
     * container's buffer.
     */
    private void processGeneric(CJServiceRequest r, boolean confirmed) throws CommException {
        if (r.getArgs() instanceof BACnetBroadcastContainer) {
            BACnetBroadcastContainer bbc = (BACnetBroadcastContainer) r.getArgs();
            try {
                client.genericBroadcastRequest(bbc.getNetwork(), bbc.getBuffer());
                // do not set result for broadcast request
            } catch (CommException e) {
                String baseMsg = "Generic Broadcast Error.  Failed to send message on network: " + bbc.getNetwork() + ". ";
                standardExceptionProcess(baseMsg, e, true);
            }
        } else {
            BACnetContainer bc = (BACnetContainer) r.getArgs();
            String baseMsg;
            try {
                Buffer result = client.genericRequest(bc.getDevid(), bc.getBuffer(), confirmed);
                bc.setBuffer(result);
            } catch (CommException e) {
                baseMsg = "Generic " + (confirmed ? "Confirmed" : "Unconfirmed") + " (" + bc.whoIs() + ") ";
                standardExceptionProcess(baseMsg, e, true);
            }
        }
    }

    /**
     * Always passes true as the third argument to bxmlRequest; the reply replaces the request
     * buffer in the container.
     */
    private void processBXML(CJServiceRequest r) throws CommException {
        BACnetContainer bc = (BACnetContainer) r.getArgs();
        String baseMsg;
        try {
            Buffer result = client.bxmlRequest(bc.getDevid(), bc.getBuffer(), true);
            bc.setBuffer(result);
        } catch (CommException e) {
            baseMsg = "BXML (" + bc.whoIs() + ") ";
            standardExceptionProcess(baseMsg, e, true);
        }
    }

    /**
     * Value holder whose four fields are set once in the constructor and only read afterwards; it
     * keeps a device id both as a string and as an int, next to a program number and a type.
     */
    public static class FlatColorPrimeProgEntry {
        private String deviceIdStr;
        private int deviceId;
        private int progNumber;
        private int type;
        
        public FlatColorPrimeProgEntry(String deviceIdStr, int deviceId, int progNumber, int type) {
            this.deviceIdStr = deviceIdStr;
            this.deviceId = deviceId;
            this.progNumber = progNumber;
            this.type = type;
        }

        public String getDeviceIdStr() {
            return deviceIdStr;
        }

        public int getDeviceId() {
            return deviceId;
        }

        public int getProgNumber() {
            return progNumber;
        }

        public int getType() {
            return type;
        }
    }
    
    /**
     * Sent as a private transfer using the container's service number and its confirmed field. The
     * reply replaces the request buffer, and it is hex-dumped when detail tracing is on.
     */
    private void processColorPrimeRead(CJServiceRequest r) throws CommException {
        BACnetColorPrimeReadContainer cc = (BACnetColorPrimeReadContainer) r.getArgs();
        String baseMsg;
        Buffer result = null;
        try {
            Buffer buffer = null;
            buffer = cc.getBuffer();
            result = client.confirmedPrivateTransfer(cc.getDevid(), cc.getServiceNumber(), buffer, cc.confirmed);
            cc.setBuffer(result);
            if (trace.detail) {
                // The dump decodes from a clone of the result rather than from the buffer handed
                // to the container.
                Buffer tmpBuffer = (Buffer) result.clone();
                dumpPropertyResult(-1, tmpBuffer);
            }
        } catch (CommException e) {
            baseMsg = "ProcessColorPrimeRead (" + cc.whoIs() + ") ";
            standardExceptionProcess(baseMsg, e, true);
        }
    }

    /**
     * Sends the container's service number and buffer through confirmedPrivateTransfer, honouring
     * its confirmed field. The reply is stored in the container and, at detail level, hex-dumped
     * with type -1.
     */
    private void processPrivateTransfer(CJServiceRequest r) throws CommException {
        BACnetPTContainer cc = (BACnetPTContainer) r.getArgs();
        String baseMsg;
        Buffer result = null;
        try {
            result = client.confirmedPrivateTransfer(cc.getDevid(), cc.getServiceNumber(), cc.getBuffer(), cc.confirmed);
            cc.setBuffer(result);
            if (trace.detail) {
                Buffer tmpBuffer = (Buffer) result.clone();
                dumpPropertyResult(-1, tmpBuffer);
            }
        } catch (CommException e) {
            baseMsg = "Private Transfer (SN#=" + cc.serviceNumber + ") (" + cc.whoIs() + ") ";
            standardExceptionProcess(baseMsg, e, true);
        }
    }

    /**
     * standardExceptionProcess traces the error, writes it to the BACnet debug
     * log unless logging is off or the device is temporarily disabled, and
     * rethrows it.
     * 
     * @param baseMsg
     *            error message to insert into String
     * @param e
     *            CommException causing this error
     * @param logError
     *            whether to write the error to the debug log
     * @throws CommException
     *             always, rethrowing e
     */
    protected void standardExceptionProcess(String baseMsg, CommException e, boolean logError) throws CommException {
        if (trace.general) {
            trace.error(baseMsg, e);
        }
        if ( logError) {
        	String msg = baseMsg + e.getMessage();
        	// Matched as a substring of the combined text. Example: "RPM error (...) Device is
        	// temporarily disabled." is not written to the debug log, but it is still traced and
        	// rethrown.
        	boolean isDeadError = msg.contains("Device is temporarily disabled.");
        	if ( ! isDeadError) {
        		CommEnvironment.writeBACnetDebugError(msg, e);  
        	}
        }
        // Always ends by throwing, so every handler's catch block finishes here, and no handler
        // code after a failed call runs.
        throw e;
    }

    /**
     * Method 0 reads by position, 1 by time, 2 over a begin/end time range, 3 by sequence and 4 by
     * time using readRangeByTimeNew. Methods 0, 1, 3 and 4 take a reference plus a count. Any
     * other value, including negative ones, reads the whole range with no range arguments.
     */
    private void processReadRange(CJServiceRequest r) throws CommException {
        BACnetReadRangeContainer brrc = (BACnetReadRangeContainer) r.getArgs();
        Buffer result = null;
        String baseMsg;
        try {
            switch (brrc.getMethod()) {
                case 0:
                    result = client.readRangeByPosition(brrc.getDevid(), brrc.getObjid(), brrc.getPropertyId(), brrc.getIndex(), brrc.getReferenceIndex(), brrc
                            .getCount());
                    break;
                case 1:
                    result = client.readRangeByTime(brrc.getDevid(), brrc.getObjid(), brrc.getPropertyId(), brrc.getIndex(), brrc.getReferenceDateTime(), brrc
                            .getCount());
                    break;
                case 2:
                    result = client.readRangeTimeRange(brrc.getDevid(), brrc.getObjid(), brrc.getPropertyId(), brrc.getIndex(), brrc.getBeginningDateTime(), brrc
                            .getEndingDateTime());
                    break;
                case 3:
                    result = client.readRangeBySequence(brrc.getDevid(), brrc.getObjid(), brrc.getPropertyId(), brrc.getIndex(), brrc.getReferenceIndex(), brrc
                            .getCount());
                    break;
                case 4:
                    result = client.readRangeByTimeNew(brrc.getDevid(), brrc.getObjid(), brrc.getPropertyId(), brrc.getIndex(), brrc.getReferenceDateTime(), brrc
                            .getCount());
                    break;
                default:
                    result = client.readRange(brrc.getDevid(), brrc.getObjid(), brrc.getPropertyId(), brrc.getIndex());
            }
            brrc.setBuffer(result);
            if (trace.detail) {
                Buffer tmpBuffer = (Buffer) result.clone();
                dumpPropertyResult(-1, tmpBuffer);
            }
        } catch (CommException e) {
            baseMsg = "Read Range (" + brrc.whoIs() + ") ";
            standardExceptionProcess(baseMsg, e, true);
        }
    }

    /**
     * Types 100, 101 and 132 end up here. The debug log is written only when both the per-call
     * flag and the global override are true, so type 100 never logs its failures.
     */
    private void processUploadPropertyValue(CJServiceRequest r, boolean logError) throws CommException {
        BACnetPropertyContainer bpc = (BACnetPropertyContainer) r.getArgs();
        if (trace.verbose) trace.info("Upload propertyValue for " + bpc);
        Buffer result = null;
        String baseMsg;
        try {
            // 132 reads with a single try (no application level retry)
            if (r.getType() == BACnetServiceRequest.TYPE_UPLOAD_PROPERTY_NORETRIES)
                result = client.readPropertyNoRetries(bpc.getDevid(), bpc.getObjid(), bpc.getPropertyId(), bpc.getIndex());
            else
                result = client.readProperty(bpc.getDevid(), bpc.getObjid(), bpc.getPropertyId(), bpc.getIndex());
            // The dump uses the container's type to choose a typed decode (unsigned, real, string,
            // enumerated), and falls back to a hex dump for any other type.
            if (trace.detail) {
                Buffer tmpBuffer = (Buffer) result.clone();
                dumpPropertyResult(bpc.getType(), tmpBuffer);
            }
            bpc.setBuffer(result);
        } catch (CommException e) {
            baseMsg = "Could not upload Property " + bpc.getPropertyId() + " for (" + bpc.whoIs() + ") ";
            // The non-short-circuit & on two booleans gives the same result as && here.
            standardExceptionProcess(baseMsg, e, logError & log_error_override);
        }
    }

    /**
     * Writes the container's encoded value at its priority. Nothing is stored on success.
     */
    private void processDownloadPropertyValue(CJServiceRequest r) throws CommException {
        BACnetPropertyContainer bpc = (BACnetPropertyContainer) r.getArgs();
        String baseMsg;
        try {
            client.writeProperty(bpc.getDevid(), bpc.getObjid(), bpc.getPropertyId(), bpc.getIndex(), bpc.getPriority(), bpc.getBuffer());
        } catch (CommException e) {
            baseMsg = "Download Property (" + bpc.whoIs() + ") ";
            standardExceptionProcess(baseMsg, e, true);
        }
    }

    /**
     * The cap is (maxAPDU − 22) × min(maxSegAccepted, MAX_SEGMENTS_ALLOWED), and the smaller of
     * that and filesize is returned. Example: maxAPDU 1476 with 16 segments accepted (if the
     * allowed maximum is at least 16) gives 1454 × 16 = 23264; a 10000-byte file returns 10000. A
     * zero segment count or a filesize of -1 gives a result of 0 or below.
     */
    private int getMaxRequestSize(int filesize, int maxAPDU, int maxSegAccepted)
    {
        //the maximum number of segments for a segmented response message
        int maxSegs = Math.min(maxSegAccepted, BACnetClientHelper.MAX_SEGMENTS_ALLOWED);
        int calcMaxDueToSegmentRestrictions = (maxAPDU - 22) * maxSegs;
        int maxSegmentSize = Math.min(calcMaxDueToSegmentRestrictions, filesize);
        if(trace.detail)
            trace.info("MaxRequestSize = " + maxSegmentSize);
        return maxSegmentSize;
    }

    /**
     * Learns the file size if needed, picks a segment size, then requests segments in batches no
     * larger than the upload concurrency until the byte count is covered.
     */
    private void processUploadFileValue(CJServiceRequest r) throws CommException, CJServiceRequestCancelledException {
        long sTime = 0;
        if (trace.on) {
            sTime = System.currentTimeMillis();
        }
        // check the size to see if it is set and then set the segmentsize to
        // either the segmentsize, or the size
        String baseMsg;

        BACnetFileContainer bfc = (BACnetFileContainer) r.getArgs();

        if (trace.verbose)
     		trace.info("Upload fileValue for " + bfc);

        int size = bfc.getSize();
        int offset = bfc.getOffset();
        // Sets how many segment reads are queued into one batch before submit waits for all of
        // them.
        int concurrentUploadRequests = bfc.getConcurrencySettings().getFileUploadConcurrency();

        // Used only by the size lookup below, which runs only when the size is -1 and the upload
        // starts at offset 0. The post-decrement allows at most getNumberOfTries attempts. A null
        // reply leaves the size at -1 and the loop tries again.
        int tries = bfc.getNumberOfTries();

        // if the size is -1 then get it from the server and store it for later
        // use in the BACnetFileContainer
        while (size == -1 && offset == 0 && tries-- > 0) {
            try {
	              ASNBuffer buffer = (ASNBuffer)client.readProperty(bfc.getDevid(), bfc.getObjid(), BACnet.PROPID_FILE_SIZE, -1);
	              if (buffer != null) {
	                  // The file-size property decodes as an unsigned value, which becomes the
	                  // byte count that drives segmentation.
	                  size = buffer.decodeUnsigned(-1);
	              }
	              else {
	            	  if (trace.general)
	            		  trace.error("problem getting file size");
	              }
            } catch (CommException e) {
                // tries has already been decremented, so 0 means this was the last attempt. A
                // resource timeout on an earlier attempt is retried silently; any other error is
                // rethrown at once.
                if (tries == 0 || !isBacnetResourceTimeout(e)) {
                    baseMsg = "Can not get file size before uploading file " + "(" + bfc.whoIs() + ")";
                    standardExceptionProcess(baseMsg, e, true);
                }
            }
        }
        // Stored even if it is still -1. In that case remainingSize is -1 and no segment is
        // requested.
        bfc.setSize(size);

        int remainingSize = size;

        // A negative segment size means none has been set, so one is derived from the device's
        // path information.
        int maxSegmentSize = bfc.getMaxSegmentSize();
        if (maxSegmentSize < 0) {

            DeviceInfo deviceInfo = client.determinePathMaxAPDU(bfc.getDevid(), true);
            int maxAPDU = deviceInfo.getMaxAPDU();

            boolean segSupported = deviceInfo.isSegmentationSupported();

            // With segmentation and more than one concurrent request, the container is given the
            // APDU size and its segment size is read back. A single-threaded upload instead uses
            // getMaxRequestSize, so one segmented reply can cover up to the whole file.
            if (segSupported) {
                if (concurrentUploadRequests > 1) {
                    bfc.setMaxAPDUSize(maxAPDU);
                    maxSegmentSize = bfc.getMaxSegmentSize(); //does the setting of max APDU trigger a recalculation of segment size?
                } else {
                    maxSegmentSize = getMaxRequestSize(size, maxAPDU, deviceInfo.getMaxSegmentsAccepted());
                    bfc.setMaxSegmentSize(maxSegmentSize);
                }
            } else {
                bfc.setMaxAPDUSize(maxAPDU);
                maxSegmentSize = bfc.getMaxSegmentSize();
            }
            if(trace.detail)
                trace.info("Calculated max size: " + maxSegmentSize + " Device Info: " + deviceInfo.getMaxAPDU() + " " + deviceInfo.getMaxSegmentsAccepted());
        }

        // BACnetFileTorrent part
        BACnetFileTorrent singleDeviceTorrent = new BACnetFileTorrent(this);
        // The same list is handed to every submit call in this transfer, and each batch is built
        // in it.
        LinkedList<BACnetFileSegmentRequestResponse> concurrentSegmentQueueResponse = new LinkedList<BACnetFileSegmentRequestResponse>();

        // A zero or negative result, for example from a getMaxRequestSize of 0, falls back to 400
        // bytes per segment.
        if ( maxSegmentSize <= 0) {
        	// No usable segment size was found, so fall back to 400.
        	if ( trace.on) {
        		trace.error("maxSegmentSize is " + maxSegmentSize + ".  Resetting to 400. FileContainer is: " + bfc);
        	}
        	maxSegmentSize = 400;
        }
        
        int segmentStart = 0;
        // Example: size 1000, segment size 400, concurrency 2. The first batch holds segments
        // (offset 0, 400) and (400, 400). The second batch holds (800, 200). segmentStart counts
        // from 0 in the result, while offset starts at the container's file offset.
        while (remainingSize > 0) {
            do {
                // calculate bytes to read for segment
                if (remainingSize <= maxSegmentSize) {
                    size = remainingSize;
                    remainingSize = 0;
                } else {
                    size = maxSegmentSize;
                    remainingSize -= size;
                }
                // offset is the position in the device file, and segmentStart is where the bytes
                // belong in the assembled result.
                concurrentSegmentQueueResponse.add(new BACnetFileSegmentRequestResponse(BACnetFileSegmentRequestResponse.FileOperation.upload, offset, size, segmentStart, bfc));

                segmentStart += size;
                offset += size;

            } while (remainingSize > 0
                    && concurrentSegmentQueueResponse.size() < concurrentUploadRequests);

            // Blocks until the whole batch has answered, and throws the first recorded
            // communication or runtime failure.
            submit(singleDeviceTorrent, concurrentSegmentQueueResponse);

            // Cancellation is checked only between batches, so a batch already submitted always
            // completes first.
            if (r.hasBeenCancelled()){
                throw new CJServiceRequestCancelledException("Uploading of file object ("
                        + BACnet.intToDisplayString(bfc.getDevid()) + "," 
                        + BACnet.intToDisplayString(bfc.getObjid()) + ") has been cancelled");
            }
        }
        // Record whether the torrent saw the end of the file.
        bfc.setEndOfFile(singleDeviceTorrent.isEndOfFile());

        // The rate is in kilobits per second: bytes × 8 × 1000 / (ms × 1024). Example: 51200 bytes
        // in 400 ms gives 409600000 / 409600 = 1000 Kbps. An elapsed time of 0 ms leaves the rate
        // at 0.
        if (trace.on && bfc.getBuffer() != null) {
            long uploadTime = System.currentTimeMillis() - sTime;
            long uploadRate = 0;
            if (uploadTime != 0) {
                uploadRate = (bfc.getBuffer().getData().length * 8 * 1000L) / (uploadTime * 1024L);
            }
            trace.info("Time to upload file object (" + bfc.getObjid() + ") from device (" + bfc.getDevid() + "): " 
                    + (System.currentTimeMillis() - sTime)
                    + " msecs. Uploaded file size: " + bfc.getBuffer().getData().length 
                    + " bytes, upload rate: " + uploadRate
                    + " Kbps. Threads:" + concurrentUploadRequests);
        }

    }
    
    /**
     * True only when the reason code equals the one built from the resource error class and the
     * timeout error code.
     */
    private boolean isBacnetResourceTimeout(CommException e) {
        return e.getReason() == BACnetErrorException.buildReason(BACnetErrorException.ERROR_RESOURCE,
                BACnetErrorException.ERROR_TIMEOUT);
    }

    /**
     * Reads one segment and decodes it in place. It reads the end-of-file flag, rejects a
     * record-access reply, opens tag 0, skips the start position, and adds the octet string to the
     * container at segmentStart. Returns the end-of-file flag.
     */
    private boolean readSegment(BACnetFileContainer bfc, int offset, int size, int segmentStart) throws CommException {

        String baseMsg;
        boolean endOfFile = false;

        if (trace.verbose) trace.info("Reading segmnet: " + bfc + " offset=" + offset + " size=" + size + " segmentStart=" + segmentStart);

        try {
            // for the file topic it is easier to use the full
            // file interface as it handles the decoding
            ASNBuffer buffer = (ASNBuffer) client.readAtomicStreamFile(bfc.getDevid(), bfc.getObjid(), offset, size);
            if (trace.detail) {
                Buffer tmpBuffer = (Buffer) buffer.clone();
                dumpFileResult(tmpBuffer);
            }
            endOfFile = buffer.decodeBoolean(-1);

            if (buffer.isContext(1)) {
                // Context tag 1 marks record access; only stream-access replies can be added to
                // the container.
                throw new BACnetRejectException(BACnetRejectException.REJECT_INVALID_TAG, "Expected stream access");
            }
			buffer.decodeOpen(0);
			// skip the start position
			buffer.decodeInteger(-1);
			int bytesRead = buffer.decodeOctetStringOpen(-1);

			// A short read is only traced; the actual byte count is what the container receives.
			if (bytesRead != size) {
				if (trace.detail)
					trace.info("WARNING: number of bytes read not equal to what was requested");
			}

            bfc.addBuffer(buffer, bytesRead, endOfFile, segmentStart);

        } catch (CommException e) {
            baseMsg = "Read Segment (" + bfc.whoIs() + " Offset: " + offset + " Size: " + size + ") ";
            standardExceptionProcess(baseMsg, e, true);
        }

        return endOfFile;

    }
    
    /**
     * The network half of a segment read. It returns the raw reply for processSegment to decode,
     * or throws through standardExceptionProcess if the read fails.
     */
    protected final ASNBuffer baseReadSegment(BACnetFileContainer bfc, int offset, int size, int segmentStart) throws CommException {

        String baseMsg;
        ASNBuffer buffer = null;

        if (trace.verbose) trace.info("Reading segmnet: " + bfc + " offset=" + offset + " size=" + size + " segmentStart=" + segmentStart);

        try {
            // for the file topic it is easier to use the full
            // file interface as it handles the decoding
            buffer = (ASNBuffer) client.readAtomicStreamFile(bfc.getDevid(), bfc.getObjid(), offset, size);
        } catch (CommException e) {
            baseMsg = "Read Segment (" + bfc.whoIs() + " Offset: " + offset + " Size: " + size + ") ";
            standardExceptionProcess(baseMsg, e, true);
        }

        return buffer;
    }

    
    
    /**
     * The decode half, matching baseReadSegment. It checks for stream access, skips the start
     * position, adds the bytes at segmentStart, and returns the end-of-file flag.
     */
    protected final boolean processSegment(ASNBuffer buffer, BACnetFileContainer bfc, int offset, int size, int segmentStart) throws CommException {
        String baseMsg;
        boolean endOfFile = false;
        
        try {
            if (trace.detail) {
                Buffer tmpBuffer = (Buffer) buffer.clone();
                dumpFileResult(tmpBuffer);
            }
            endOfFile = buffer.decodeBoolean(-1);

            if (buffer.isContext(1)) {
                throw new BACnetRejectException(BACnetRejectException.REJECT_INVALID_TAG, "Expected stream access");
            }
            buffer.decodeOpen(0);
            // skip the start position
            buffer.decodeInteger(-1);
            // the returned size of the buffer may be less than the segment size
            // if we are at the end of the file, so this is important to double
            // check...
            int bytesRead = buffer.decodeOctetStringOpen(-1);

            if (bytesRead != size) {
                if (trace.detail) trace.info("WARNING: number of bytes read not equal to what was requested");
            }

            bfc.addBuffer(buffer, bytesRead, endOfFile, segmentStart);

        } catch (CommException e) {
            baseMsg = "Read Segment (" + bfc.whoIs() + " Offset: " + offset + " Size: " + size + ") ";
            standardExceptionProcess(baseMsg, e, true);
        }

        return endOfFile;

    }

    /**
     * Splits the container's buffer into segments written at increasing file offsets, submitting
     * batches no larger than the download concurrency.
     */
    private void processDownloadFileValue(CJServiceRequest r) throws CommException {
    	long sTime = 0;
        if (trace.on) {
            sTime = System.currentTimeMillis();
        }
        BACnetFileContainer bfc = (BACnetFileContainer) r.getArgs();

        int offsetToWriteAt = bfc.getOffset();
        int concurrentDownloadRequests = bfc.getConcurrencySettings().getFileDownloadConcurrency();

        // The segment size is derived only when it is not positive. Unlike upload, the concurrent
        // path does not read it back here; the loop below reads getMaxSegmentSize directly.
        if (bfc.getMaxSegmentSize() <= 0) {

            DeviceInfo deviceInfo = client.determinePathMaxAPDU(bfc.getDevid(), true);
            int maxAPDUAllowed = deviceInfo.getMaxAPDU();

            boolean segSupported = deviceInfo.isSegmentationSupported();

            if (segSupported) {
                if (concurrentDownloadRequests > 1) {
                    bfc.setMaxAPDUSize(maxAPDUAllowed);
                } else {
                    // The buffer's size stands in for the file size when capping a single-threaded
                    // segmented write.
                    int maxsegsize = getMaxRequestSize(bfc.getBuffer().getBufferSize(), maxAPDUAllowed, deviceInfo.getMaxSegmentsAccepted());
                    bfc.setMaxSegmentSize(maxsegsize);
                }
            } else {
                bfc.setMaxAPDUSize(maxAPDUAllowed);
            }
        }

        // BACnetFileTorrent Part
        BACnetFileTorrent singleDeviceTorrent = new BACnetFileTorrent(this);
        LinkedList<BACnetFileSegmentRequestResponse> concurrentSegmentQueueResponse = new LinkedList<BACnetFileSegmentRequestResponse>();

        // We start with the amount to write being the buffers buffer size
        int remaining = bfc.getBuffer().getBufferSize();
        int sizeToWrite = 0;
        // Segments index into the data starting at the buffer's current read cursor, not at its
        // first byte.
        int segmentStart = bfc.getBuffer().getReadCursor();
        int bytesWritten = 0;
        int saveRemaining = 0;

        // A declared file size of 0 sends one segment entry of size 0 at the container's offset,
        // instead of looping over the buffer.
        if (bfc.getSize() == 0) { // single message
            concurrentSegmentQueueResponse.add(new BACnetFileSegmentRequestResponse(BACnetFileSegmentRequestResponse.FileOperation.download, offsetToWriteAt, sizeToWrite, segmentStart, bfc));
            submit(singleDeviceTorrent, concurrentSegmentQueueResponse);
        } else {
        	while (remaining > 0) {

        		// A pass where remaining equals its value from the previous pass leaves the loop,
        		// so a batch that writes nothing cannot cause an endless retry.
        		if (remaining != saveRemaining) {

        			saveRemaining = remaining;

        			// Example: buffer 1000, segment size 400, concurrency 2. The first batch is
        			// 400 and 400, leaving 200. The second pass queues 200, sets remaining to 0
        			// and then subtracts 200, so remaining ends at -200 and bytesWritten at 1000.
        			while (true) {
        				// calculate bytes to write for segment
                        if (remaining > bfc.getMaxSegmentSize()) {
                            sizeToWrite = bfc.getMaxSegmentSize();
                        } else {
                            sizeToWrite = remaining;
                            remaining = 0;
                        }

        				concurrentSegmentQueueResponse.add(new BACnetFileSegmentRequestResponse(BACnetFileSegmentRequestResponse.FileOperation.download, offsetToWriteAt, sizeToWrite, segmentStart, bfc));

        				// prepare for next segment
        				segmentStart += sizeToWrite;
        				offsetToWriteAt += sizeToWrite;
        				remaining -= sizeToWrite;
        				bytesWritten += sizeToWrite;

        				if (remaining <= 0 || concurrentSegmentQueueResponse.size() >= concurrentDownloadRequests) {
        					break;
        				}
        			}
        			submit(singleDeviceTorrent, concurrentSegmentQueueResponse);
        		} else {
                    // Break out of this loop if we have not written anything
                    break;
                }
            }
        }
        // Uses the same Kbps formula as upload, based on the bytes queued for writing.
        if(trace.on && bfc.getBuffer() != null ) {
            long downloadTime = System.currentTimeMillis() - sTime;
            long downloadRate = 0;
            if (downloadTime != 0) {
                downloadRate = (bytesWritten * 8 * 1000L) / (downloadTime * 1024L);
            }
            trace.info("Time to download file object (" + bfc.getObjid() + ") from device (" + bfc.getDevid() + "): "
                    + (System.currentTimeMillis() - sTime)
                    + " msecs. Downloaded file size: " 
                    + bytesWritten 
                    + " bytes, upload rate: " 
                    + downloadRate
                    + " Kbps. Threads:" + concurrentDownloadRequests);
        }
        // Leftover bytes are only traced as an error; the method still returns normally.
        if (remaining > 0) {
            trace.error("We did not write all of the file (" + bfc.getObjid() + ") due to issues in our loop logic.  Remaining=" 
                    + remaining + " SizeToWrite=" + sizeToWrite + ".  Download is probably invalid.");
        }
    }

    /**
     * The checked CommException is preferred over a runtime exception when both were recorded.
     */
    private void submit(BACnetFileTorrent fileTorrent, LinkedList<BACnetFileSegmentRequestResponse> concurrentSegmentQueueResponse) throws CommException {

        fileTorrent.submit(concurrentSegmentQueueResponse);
        fileTorrent.waitForSegmentResponses();

        if(fileTorrent.getCommException() != null)
            throw fileTorrent.getCommException();
        if(fileTorrent.getRtException()!= null)
            throw fileTorrent.getRtException();
    }

    /**
     * Writes one buffer at the given file offset. The file position returned by the helper is only
     * traced.
     */
    protected void writeSegment(BACnetFileContainer bfc, int offset, Buffer buffer) throws CommException {

        String baseMsg;

        try {
            // returns the new file position
            int fileStartPosition = client.writeAtomicStreamFile(bfc.getDevid(), bfc.getObjid(), offset, buffer);
            if (trace.on)
                trace.info("Write Segment " + fileStartPosition + "successfully written.");

        } catch (CommException e) {
            baseMsg = "Write Segment (" + bfc.whoIs() + ") ";
            standardExceptionProcess(baseMsg, e, true);
        }
    }

    /**
     * Sends the requested reinitialize state and password. A null buffer in the container marks
     * success.
     */
    private void processReinitializeDevice(CJServiceRequest r) throws CommException {
        String baseMsg;
        BACnetRemoteDeviceMgtContainer container = (BACnetRemoteDeviceMgtContainer) r.getArgs();
        try {
            client.reinitializeDevice(container.getDevid(), container.getState(), container.getPassword());
            // set null buffer to indicate success
            container.setBuffer(null);
        } catch (CommException e) {
            baseMsg = "Reinitialize Device (" + container.whoIs() + ") ";
            standardExceptionProcess(baseMsg, e, true);
        }
    }

    /**
     * Creates the file object from the container's size, name, description and file time, and
     * stores the reply buffer in the container.
     */
    private void processCreateFileObject(CJServiceRequest r) throws CommException {
        String baseMsg;
        BACnetFileContainer container = (BACnetFileContainer) r.getArgs();
        try {

            Buffer result = client.createFileObject(container.getDevid(), container.getObjid(), container.getSize(), container.getName(), container
                    .getDescription(), container.getFileTime());
            container.setBuffer(result);
        } catch (CommException e) {
            baseMsg = "Create File Object (" + container.whoIs() + ") ";
            standardExceptionProcess(baseMsg, e, true);
        }

    }

    /**
     * Deletes the device's object and clears the container's buffer to mark success.
     */
    private void processDeleteObject(CJServiceRequest r) throws CommException {
        String baseMsg;
        BACnetContainer container = (BACnetContainer) r.getArgs();
        try {
            client.deleteObject(container.getDevid(), container.getObjid());
            container.setBuffer(null); // OK
        } catch (CommException e) {
            baseMsg = "Delete Object (" + container.whoIs() + ") ";
            standardExceptionProcess(baseMsg, e, true);
        }
    }

    /**
     * Sends the acknowledgement with the container's process id, event state, time stamps, source
     * and character encoding.
     */
    private void processAckAlarm(CJServiceRequest r) throws CommException {
        String baseMsg;
        BACnetAckAlarmContainer container = (BACnetAckAlarmContainer) r.getArgs();
        byte encoding = container.getCharEncoding();
        try {
            client.acknowledgeAlarm(container.getDevid(), container.getObjid(), container.getProcessIdentifier(), container.getEventState(), container
                    .getTimeStamp(), container.getSource(), container.getTimeOfAck(), encoding);
        } catch (CommException e) {

            // an invalid time stamp error on acking is ignored
            if (e.getReason() == BACnetErrorException.buildReason(BACnetErrorException.ERROR_SERVICES, BACnetErrorException.ERROR_INVALID_TIME_STAMP)) {
                // ignore
            } else {
                baseMsg = "Ack Alarm (" + container.whoIs() + ") ";
                standardExceptionProcess(baseMsg, e, true);
            }

        }
    }

    /**
     * The timestamp is taken in the container's time zone before sending. A device id of -1
     * selects the net/MAC form. Only the pair "net -1 and MAC null" is refused; either one alone
     * still sends.
     */
    private void processSetTime(CJServiceRequest r) throws CommException {
        BACnetTimeSyncContainer container = (BACnetTimeSyncContainer) r.getArgs();
        CJTimeStamp timestamp = CJTimeStamp.getDateAtTimeZone(container.getTimeZone());

        try {
            // if we have a devid of -1 then we should be broadcasting the set
            // time to some network
            if (container.getDevid() == -1) {
                // if the net is -1 and then host is null then we are in trouble
                if (container.getNet() == -1 && container.getMac() == null)
                {
                	String msg = "Invalid deviceId (" + container.getDevid() + ") or Invalid net and mac ("
                				+ container.getNet() + ":" +  container.getMac() + ")";
                    BACnetClientException be = new BACnetClientException(BACnetClientException.ClientReason.CLIENT_ADDRESS_INVALID, msg);
                    throw be;
                }
                else {
                    // timesync to local network
                    if (trace.general)
                        trace.info("Sending time sync for network = " + container.getNet() + ", mac address = " + container.getMac() + ", time = " + timestamp);
                    client.sendTimeSynchronization(container.getNet(), container.getMac(), timestamp);
                    container.setBuffer(null);
                }
            } else {
                // normal time sync for a particular device
                if (trace.general)
                    trace.info("Sending time sync for device = " + container.getDevid() + ", time = " + timestamp);
                client.sendTimeSynchronization(container.getDevid(), timestamp);
                container.setBuffer(null);
            }
        } catch (CommException e) {
        	String msg = "Set Time failed. ";
            standardExceptionProcess(msg, e, true);
        }

    }

    /**
     * Same addressing rules and time-zone handling as processSetTime, but sends UTC time
     * synchronization.
     */
    private void processSetUTCTime(CJServiceRequest r) throws CommException {
        BACnetUTCTimeSyncContainer container = (BACnetUTCTimeSyncContainer) r.getArgs();
        CJTimeStamp timestamp = CJTimeStamp.getDateAtTimeZone(container.getTimeZone());

        try {
            // if we have a devid of -1 then we should be broadcasting the set
            // time to some network
            if (container.getDevid() == -1) {
                // if the net is -1 and then host is null then we are in trouble
                if (container.getNet() == -1 && container.getMac() == null)
                {
                	String msg = "Invalid deviceId (" + container.getDevid() + ") or Invalid net and mac ("
                	+ container.getNet() + ":" +  container.getMac() + ")";
                    BACnetClientException be = new BACnetClientException(BACnetClientException.ClientReason.CLIENT_ADDRESS_INVALID, msg);
                    throw be;
                }
                else {
                    // timesync to local network
                    if (trace.general)
                        trace.info("Sending time sync for network = " + container.getNet() + ", mac address = " + container.getMac() + ", time = " + timestamp);
                    client.sendUTCTimeSynchronization(container.getNet(), container.getMac(), timestamp);
                    container.setBuffer(null);
                }
            } else {
                // normal time sync for a particular device
                if (trace.general)
                    trace.info("Sending time sync for device = " + container.getDevid() + ", time = " + timestamp);
                client.sendUTCTimeSynchronization(container.getDevid(), timestamp);
                container.setBuffer(null);
            }
        } catch (CommException e) {
        	String msg = "Set Time failed. ";
            standardExceptionProcess(msg, e, true);
        }

    }

    /**
     * The arguments are a boxed device id. The helper's path information, looked up with false as
     * the second argument, is stored as the request's results with no error wrapping.
     */
    private void processDeviceInformation(CJServiceRequest r) {
        Integer devid = (Integer) r.getArgs();
        DeviceInfo myDeviceInfo = client.determinePathMaxAPDU(devid, false);
        r.setResults(myDeviceInfo);
    }

    /**
     * Decodes the end-of-file flag, the start position and the data of a stream-read reply into
     * one trace line. A decode error is swallowed and whatever text was built so far is logged.
     */
    private void dumpFileResult(Buffer buffer) {
        String valuestr = "";
        ASNBuffer asnbuffer = (ASNBuffer) buffer;
        try {
            boolean endOfFile = asnbuffer.decodeBoolean(-1);
            asnbuffer.decodeOpen(0);
            int startPosition = asnbuffer.decodeInteger(-1);
            valuestr = "EndOfFile = " + endOfFile + " startPosition = " + startPosition + " Value = ";
            byte[][] data = new byte[1][];
            data[0] = asnbuffer.decodeOctetString(-1);
            for (int i = 0; i < data[0].length; i++) {
                // Masking with 0xFF prints each byte as 0 to 255, so a byte of -1 shows as "ff"
                // and not "ffffffff".
                valuestr = valuestr + Integer.toHexString(data[0][i] & 0x00FF) + " ";
            }
        } catch (CommException e) {

        }
        if (trace.detail) trace.info(valuestr);
    }

    /**
     * Types 4, 5, 8 and 9 decode as unsigned, real, character string and enumerated. Any other
     * type, including the -1 that callers pass, hex-dumps the whole data array. A decode failure
     * leaves the text empty.
     */
    private void dumpPropertyResult(int type, Object result) {
        String valuestr = "";
        float fvalue;
        int nvalue;
        String svalue;
        int evalue;

        ASNBuffer buffer = (ASNBuffer) result;
        try {
            switch (type) {
                case 4:
                    nvalue = buffer.decodeUnsigned(-1);
                    valuestr = "Value = " + nvalue;
                    break;
                case 5:
                    fvalue = buffer.decodeReal(-1);
                    valuestr = "Value = " + fvalue;
                    break;
                case 8:
                    svalue = buffer.decodeCharacterString(-1);
                    valuestr = "Value = " + svalue;
                    break;
                case 9:
                    evalue = buffer.decodeEnumerated(-1);
                    valuestr = "Value = " + evalue;
                    break;
                default:
                    byte[] data = buffer.getData();
                    for (int i = 0; i < data.length; i++) {
                        valuestr = valuestr + Integer.toHexString(data[i] & 0x00FF) + " ";
                    }
                    break;
            }
        } catch (CommException e) {}

        if (trace.detail) trace.info(valuestr);
    }

}
