package com.callazo.green.core.download;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.download.api.IllegalNetworkTaskException;
import com.callazo.green.core.download.api.NetworkWaitState;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NetworkConsolidator {
    private static final CJTrace trace = new CJTrace(NetworkConsolidator.class);

    private DownloadQueueManager dlqm;

    public NetworkConsolidator(DownloadQueueManager dlqm) {
        this.dlqm = dlqm;
    }

    protected class ParameterizedReference<T> {
        private T t;

        public void set(T t) {
            this.t = t;
        }

        public T get() {
            return t;
        }
    }

    /**
     * Returns null when the target is not a device or the request has no memory, parameters or
     * upload task, and a list, possibly empty, otherwise; the caller treats null as "not a device
     * request".
     */
    private List<NetworkServiceRequest> findConsolidatedEquRequestsByDevice(NetworkServiceRequest newRequest)
            throws IllegalNetworkTaskException {
        CoreDataSession tmpSession = null;
        List<NetworkServiceRequest> removedRequests = null;
        try {
            // The temporary session is always closed in the finally block, even when the node
            // lookup throws.
            tmpSession = dlqm.getWorkingDataSession(4);
            String targetPath = newRequest.getPathToDownload();
            CoreNode targetNode = tmpSession.getExpectedNode(targetPath);
            // find out if this is a device request. If so then remove requests for any of its equipment
            if (targetNode.isInCategory(4096)
                    && newRequest.getRequestedTaskToDO().anyTaskSet(Task.DO_MEMORY, Task.DO_PARAMETERS, Task.DO_UPLOAD)) {
                removedRequests = new ArrayList<NetworkServiceRequest>();
                List children = ((CoreHWDevice) targetNode).getEquipment(true);
                for (Iterator iter = children.iterator(); iter.hasNext(); ) {
                    CoreNode childNode = (CoreNode) iter.next();
                    // find out if there are waiting requests concerning this equipment
                    NetworkServiceRequest existingRequest = dlqm.findRequest(childNode.getPath());
                    // Requests already actively queued, done or cancelled are left untouched, so
                    // only waiting equipment requests can be cancelled by the device request.
                    if (existingRequest != null && !existingRequest.getWaitState().isActivelyQueued() && !existingRequest.getWaitState().isDoneOrCancelled()) {
                        // Remove the equipment request in the following cases:
                        // 1) both the new and the existing request are parameters only
                        // 2) the new request is for memory
                        // 3) the new request is for parameters or upload and the existing one is version only
                        if ((newRequest.getRequestedTaskToDO().onlyTaskSet(Task.DO_PARAMETERS) &&
                                existingRequest.getRequestedTaskToDO().onlyTaskSet(Task.DO_PARAMETERS)) ||
                                newRequest.getRequestedTaskToDO().anyTaskSet(Task.DO_MEMORY) ||
                                ((newRequest.getRequestedTaskToDO().anyTaskSet(Task.DO_PARAMETERS, Task.DO_UPLOAD)) && existingRequest.getRequestedTaskToDO().onlyTaskSet(Task.DO_VERSION))
                                ) {
                            removedRequests.add(existingRequest);
                        }
                    }
                }
            }
        } catch (CoreDatabaseException e) {
            // Database failures are reported as an illegal task, so a caller sees one exception
            // type for a bad target.
            throw new IllegalNetworkTaskException("");
        } finally {
            dlqm.close(tmpSession);
        }
        return removedRequests;
    }

    /**
     * Fills deviceRequestToKeep with any request found for the owning device and adds newRequest
     * to equRequestsToReject when that request covers it; the returned list is the one passed in.
     */
    private List<NetworkServiceRequest> findConsolidatedDevRequestsByEquipment(NetworkServiceRequest newRequest,
                                                                               ParameterizedReference<NetworkServiceRequest> deviceRequestToKeep,
                                                                               List<NetworkServiceRequest> equRequestsToReject)
            throws IllegalNetworkTaskException {
        CoreDataSession tmpSession = null;
        NetworkServiceRequest request = null;
        try {
            tmpSession = dlqm.getWorkingDataSession(4);
            String targetPath = newRequest.getPathToDownload();
            CoreNode targetNode = tmpSession.getExpectedNode(targetPath);
            // is this an equipment request concerning an attached equipment?
            if (targetNode.isInCategory(8192) || targetNode.isInCategory(1048576)) {
                CoreEquipmentNode equNode = (CoreEquipmentNode) targetNode;
                // Equipment that is not attached has no device to download through, so its request
                // is always rejected.
                if (equNode.isAttached()) {
                    CoreNode deviceNode = targetNode.findMyDevice();
                    // find out if there is a waiting request for this device that is not active or finished;
                    // if there is then reject the equipment request because the device request covers its equipment
                    request = dlqm.findRequest(deviceNode.getPath());
                    // The device request is stored even when it is active or finished, so the
                    // caller sees it as the replacing request whether or not the equipment request
                    // is rejected.
                    deviceRequestToKeep.set(request);
                    // Unlike the device-side check, this uses isActive rather than
                    // isActivelyQueued, so the two checks can disagree about which states count as
                    // busy.
                    if (deviceRequestToKeep.get() != null && !deviceRequestToKeep.get().getWaitState().isActive()
                            && !deviceRequestToKeep.get().getWaitState().isDoneOrCancelled()) {
                        boolean rejectEquipmentRequest = true;
                        // a parameters-only request is kept when the device request only does schedules or BBMD
                        if (newRequest.getRequestedTaskToDO().onlyTaskSet(Task.DO_PARAMETERS) &&
                                (deviceRequestToKeep.get().getRequestedTaskToDO().onlyTaskSet(Task.DO_SCHEDULES) ||
                                        deviceRequestToKeep.get().getRequestedTaskToDO().onlyTaskSet(Task.DO_BBMD)
                                )) {
                            rejectEquipmentRequest = false;
                        }
                        if (rejectEquipmentRequest) {
                            equRequestsToReject.add(newRequest);
                        }
                    }
                } else {
                    if (trace.general)
                        trace.info("Equipment requested for download is not attached [" + targetPath + "].");
                    equRequestsToReject.add(newRequest);
                }
            }
        } catch (CoreDatabaseException e) {
            throw new IllegalNetworkTaskException("");
        } finally {
            dlqm.close(tmpSession);
        }
        return equRequestsToReject;
    }

    /**
     * Consolidates a new request with the requests already queued for the same device or its equipment.
     *
     * @param newRequest the request being added
     * @return the kept request, the request replacing others and the replaced or rejected requests
     */
    protected ConsolidationsContainer consolidateRequests(NetworkServiceRequest newRequest) throws IllegalNetworkTaskException, CoreDatabaseException, CJDataValueException, CoreExpressionException {
        // 1) determine if this is a device request
        // 2) determine what requests are contained by the new device request (could be multiple child requests)
        // 3) cancel these requests
        List<NetworkServiceRequest> equRequestsToRemove = findConsolidatedEquRequestsByDevice(newRequest);
        ConsolidationsContainer consolidations;

        // if equRequestsToRemove is not null then we have a device request - subsume all the equipment requests
        if (equRequestsToRemove != null) {
            // sets state to cancelled
            dlqm.transitionWaitStateByRequest(equRequestsToRemove, NetworkWaitState.cancelled);

            // and then clears their task bits
            dlqm.clearTasksByRequests(equRequestsToRemove);

            // A device request both stays and replaces the equipment requests, so it fills the
            // first two slots.
            consolidations = new ConsolidationsContainer(newRequest, newRequest, equRequestsToRemove);
        } else {

            ParameterizedReference<NetworkServiceRequest> deviceRequestToKeep = new ParameterizedReference<NetworkServiceRequest>();
            List<NetworkServiceRequest> equRequestsToReject = new ArrayList<NetworkServiceRequest>();

            findConsolidatedDevRequestsByEquipment(newRequest, deviceRequestToKeep, equRequestsToReject);

            // A rejected equipment request is not kept, so the new-request slot is null;
            // replacedByRequest may be null when no device request exists.
            consolidations = new ConsolidationsContainer(equRequestsToReject.size() > 0 ? null : newRequest,
                    deviceRequestToKeep.get(),
                    equRequestsToReject);
        }

        return consolidations;
    }

    /**
     * Result of consolidation: the request to keep (null when rejected), the request that covers
     * the others, and the requests it replaced or rejected.
     */
    protected static class ConsolidationsContainer {
        public NetworkServiceRequest newRequest;
        public NetworkServiceRequest replacedByRequest;
        public List<NetworkServiceRequest> replacedRequests;

        private ConsolidationsContainer(NetworkServiceRequest newRequest, NetworkServiceRequest replacedByRequest, List<NetworkServiceRequest> replacedRequests) {
            this.newRequest = newRequest;
            this.replacedByRequest = replacedByRequest;
            this.replacedRequests = replacedRequests;
        }

        public NetworkServiceRequest getReplacedByRequest() {
            return replacedByRequest;
        }

        public List<NetworkServiceRequest> getReplacedRequests() {
            return replacedRequests;
        }

        public NetworkServiceRequest getNewRequest() {
            return newRequest;
        }
    }
}
