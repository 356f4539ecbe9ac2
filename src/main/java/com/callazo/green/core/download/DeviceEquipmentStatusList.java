package com.callazo.green.core.download;

import com.callazo.green.cachemanager.Cache;
import com.callazo.green.commbase.CommUtility;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.field.ParameterUpload;
import com.callazo.green.serviceframework.ServiceWorkerFutureTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps queued download requests to a DeviceEquipmentStatus per node and answers permission
 * questions by combining that status with the rules for the node's protocol family.
 */
public class DeviceEquipmentStatusList
{
    private static final CJTrace trace = new CJTrace(DeviceEquipmentStatusList.class);
    
    private DeviceEquipmentStatusList()
    {
        // Not to be instantiated - all methods are static.
    }

    public static DeviceEquipmentStatus getStatus(CoreNode statusItemNode)
    {
        return getStatus(statusItemNode, null);
    }
    
    /**
     * Looks up the network service request queued for the dbid of the given node. If there is one and its status
     * is not GOOD, that status is returned. Otherwise, if the node is a driver, the status of its device is returned.
     *
     * @param statusItemNode the node for which we are fetching the DeviceEquipmentStatus
     * @param equOrDriverDevice has meaning only if the equipment has one or more drivers, it then disambiguates the specific device.
     * @return the DeviceEquipmentStatus for this node
     */
    public static DeviceEquipmentStatus getStatus(CoreNode statusItemNode, CoreNode equOrDriverDevice) {
        // Requests are keyed by node dbid; the read lock is held for the whole lookup, including
        // the recursive call for a driver's device.
        Cache<Integer, DownloadServiceWorkerFutureTask> networkRequests = DownloadQueueManager.getDownloadCache();
        DeviceEquipmentStatus status = DeviceEquipmentStatus.GOOD;

		/*
         * If there is an entry in the queue about the statusItemNode
		 * the download cause has bearing on the value returned.
		 */
        try {
            DownloadQueueManager.acquireReadLock();

            @SuppressWarnings({"unchecked"})
            ServiceWorkerFutureTask<NetworkServiceRequest> networkRequestFutureTask =
                    (ServiceWorkerFutureTask) networkRequests.getUnique(networkRequests.getSearchable().findSearchAttribute("dbid"),
                            statusItemNode.getDbid());
            // request found in cache, return current status
            if (networkRequestFutureTask != null)
                status = getStatus(networkRequestFutureTask.getRequest());

            /*
             * If a status was found and it tells us we cannot edit this parameter for now...
             */
            if (status != DeviceEquipmentStatus.GOOD)
                return status;
            // Only reached when the node itself has no non-GOOD request; a driver then takes the
            // status of its device.
            try {
                // Check for Drivers class or driver derived class
                if (statusItemNode.isInCategory(8192) || statusItemNode.isInCategory(1048576)) {

                    /*
                     * Use the status of the device the driver belongs to.
                     */
                    if (equOrDriverDevice == null)
                        equOrDriverDevice = statusItemNode.findMyDevice();
                    // The device is passed as both arguments, so a device that is also in one of
                    // these categories would call findMyDevice again rather than stop.
                    return getStatus(equOrDriverDevice, equOrDriverDevice);

                }  // if it is a driver

            } catch (CoreDatabaseException e) {
                // A database failure is logged and the method falls through to GOOD, so a failed
                // lookup never blocks the caller.
                CJProduct.logFault("Unexpected exception getting status for dbid [" + statusItemNode.getDbidObject() + "]", e);
            }
        } finally {
            // Runs on every return path, including the early returns above.
            DownloadQueueManager.freeReadLock();
        }

        return DeviceEquipmentStatus.GOOD;
    }

    private static DeviceEquipmentStatus getStatus(NetworkServiceRequest networkServiceRequest)
    {
        // A request that is no longer queued counts as GOOD even if it still carries task flags.
        if (networkServiceRequest.getWaitState().isUnqueued())
            return DeviceEquipmentStatus.GOOD;
        return task2DeviceEquipmentStatus(networkServiceRequest.getRequestedTaskToDO());
}
    /**
     * Several flags can be set at once; the first match wins in the order memory, upload, version,
     * parameters, schedules. For example DO_UPLOAD plus DO_SCHEDULES gives READ_ONLY_U.
     */
    public static DeviceEquipmentStatus task2DeviceEquipmentStatus(DownloadTaskMasker taskToDo) {
        if (taskToDo.hasTaskFlag(Task.DO_MEMORY))
            return DeviceEquipmentStatus.DISABLED_M;
        //priority given to memory.
        if (taskToDo.hasTaskFlag(Task.DO_UPLOAD))
            return DeviceEquipmentStatus.READ_ONLY_U;
        if (taskToDo.hasTaskFlag(Task.DO_VERSION))
            return DeviceEquipmentStatus.READ_ONLY_V;
        if (taskToDo.hasTaskFlag(Task.DO_PARAMETERS)) //Software Parameters Download pending.
            return DeviceEquipmentStatus.READ_EDIT_P;
        if (taskToDo.hasTaskFlag(Task.DO_SCHEDULES)) //Schedule Download pending.
            return DeviceEquipmentStatus.GOOD_S;
        return DeviceEquipmentStatus.GOOD;
    }
    /**
     * Diagnostic listing, one line per cached request as "path (dbid) => status mark"; a GOOD
     * status gets the mark "UNKNOWN".
     */
    public static synchronized List enumStatusMap() {
        final List<String> myList = new ArrayList<String>();

        try  {
            DownloadQueueManager.acquireReadLock();

            DownloadQueueManager.getDownloadCache().visitAll(new Cache.Visitor<Integer, DownloadServiceWorkerFutureTask>() {
                @SuppressWarnings("unused")
                public boolean visit(Integer key, DownloadServiceWorkerFutureTask networkRequestFutureTask) {
                    NetworkServiceRequest networkServiceRequest = networkRequestFutureTask.getRequest();
                    DeviceEquipmentStatus status = getStatus(networkServiceRequest);
                    String mark;
                    if ( status == DeviceEquipmentStatus.READ_ONLY_U)
                        mark = "U";
                    else if (status == DeviceEquipmentStatus.READ_ONLY_V)
                           mark = "V";
                    else if (status == DeviceEquipmentStatus.READ_EDIT_P)
                        mark = "P";
                    else if (status == DeviceEquipmentStatus.DISABLED_M)
                        mark = "M";
                    else if (status == DeviceEquipmentStatus.GOOD_S)
                        mark = "S";
                    else mark = "UNKNOWN";
                    myList.add(networkServiceRequest.getId().getPath() + " (" + networkServiceRequest.getDbid() +
                              ") => " + status + " " + mark);
                    return true;
                }
            });
        }
        finally {
            DownloadQueueManager.freeReadLock();
        }

        return myList;
    }

    /*
     * Returns the nodes of all queued requests whose status equals desiredState.
     */
    public static synchronized List getItemsOfState (final CoreDataSession session, final DeviceEquipmentStatus desiredState) {

        // Requests whose dbid no longer resolves in the session are logged and left out rather
        // than failing the whole scan.
        final List rval = new ArrayList();
        try {
            DownloadQueueManager.acquireReadLock();

            DownloadQueueManager.getDownloadCache().visitAll(new Cache.Visitor<Integer, DownloadServiceWorkerFutureTask>() {
                @SuppressWarnings("unused")
                public boolean visit(Integer key, DownloadServiceWorkerFutureTask networkRequestFutureTask) {
                    NetworkServiceRequest networkServiceRequest = networkRequestFutureTask.getRequest();

                    DeviceEquipmentStatus status = getStatus(networkServiceRequest);
                    if (status == desiredState) {
                        Long dbidObj = networkServiceRequest.getDbid();
                        try {
                            rval.add(session.getNode(dbidObj));
                        } catch (CoreNotFoundException e) {
                            CJProduct.logFault("DeviceEquipmentStatusList contains dbid " + dbidObj +
                                    " not found in database");
                        }
                    }

                    // Returning true keeps the visitor going over every entry.
                    return true;
                }
            });
        }
        finally {
            DownloadQueueManager.freeReadLock();
        }

        return rval;
    }

    /**
     * Can be used to determine whether and user action (or internal service) can be permitted to write to the field device
     * @param statusItemNode the equipment or device whose status is checked
     * @param allowUVparamDevUpdate use this to allow writing to the field device even though
     *        the parameters are "read only" due to a READ_ONLY_U or READ_ONLY_V status.
     * @param deviceNode to disambiguate the actual device
     * @return true to say it is okay to write the value to the downloaded device
     */

    public static boolean canWriteToField(CoreNode statusItemNode, boolean allowUVparamDevUpdate, CoreNode deviceNode) {
        DeviceEquipmentStatus status = getStatus(statusItemNode, deviceNode);
        return getImpl(statusItemNode).canWriteToField(status,allowUVparamDevUpdate);
    }
    public static boolean canWriteToField(CoreNode statusItemNode) {
        return canWriteToField(statusItemNode, false, null);
    }

    /**
     * Return true if the user should be allowed to edit parameters
     * @param statusItemNode the equipment or device whose status is checked
     * @param deviceNode to disambiguate the actual device
     * @return true if the parameters for the of that parent item are editable
     */
    public static boolean canEditParameters(CoreNode statusItemNode, CoreNode deviceNode) {
        DeviceEquipmentStatus status = getStatus(statusItemNode, deviceNode);
        return getImpl(statusItemNode).canEditParameters(status);
    }
    public static boolean canEditParameters(CoreNode statusItemNode) {
        return canEditParameters(statusItemNode,null);
    }

    /**
     * Does a download on the given device or equipment have a mismatch condition?
     * @param statusItemNode the equipment/device being checked for mismatch
     * @return true if the download status is one which indicates a mismatch (as opposed to good).
     */
    public static boolean isInMismatch(CoreNode statusItemNode) {
        // Unlike the other checks, this uses a fixed rule for every protocol family and does not
        // consult getImpl.
        DeviceEquipmentStatus status = getStatus(statusItemNode);
        return (status == DeviceEquipmentStatus.READ_ONLY_U || status == DeviceEquipmentStatus.READ_ONLY_V);
    }
    /*
     * Whether values of the given equipment or device may be read from the field device.
     */
    public static boolean canReadFromField(CoreNode statusItemNode) {
        DeviceEquipmentStatus status = getStatus(statusItemNode, null);
        return getImpl(statusItemNode).canReadFromField(status);
    }

    /**
     * Whether the equipment can be in mismatch.
     * If its parameters still need writing, it cannot; in that case, when no download is queued,
     * the parameter download is marked again.
     * @param equipmentNode the equipment being checked
     * @return true if the equipment can be in mismatch
     */
    public static boolean canBeInMismatch (CoreEquipmentNode equipmentNode ) {
        // While parameters still need writing, a GOOD or GOOD_S status means no download is queued
        // to write them, so one is queued again; any other pending state is left alone.
        DeviceEquipmentStatus status = getStatus(equipmentNode, null);
        boolean requiresDownload = equipmentNode.getParNeedsWriting();
        if (requiresDownload) {
            if (status == DeviceEquipmentStatus.GOOD || status == DeviceEquipmentStatus.GOOD_S) {
                String msg = "Recovering parameter download for " + equipmentNode;
                ParameterUpload.markForParameterDownload(equipmentNode, msg);
            }
            // parameters still need writing
            return false;
        }
        return getImpl(equipmentNode).canBeInMismatch(status);
    }

    /**
     * needScheduleDownload(CoreNode statusItemNode)
     * @param statusItemNode the node whose status is checked
     * @return true when a schedule download is pending for the node
     */
    public static boolean needScheduleDownload (CoreNode statusItemNode) {
        return ( getStatus(statusItemNode) == DeviceEquipmentStatus.GOOD_S );
    }

    public static synchronized boolean needScheduleDownload() {
        // A one-element array so the anonymous visitor can set the result.
        final Boolean[] needSchedDownload = {Boolean.FALSE};
        try  {
            DownloadQueueManager.acquireReadLock();

            DownloadQueueManager.getDownloadCache().visitAll(new Cache.Visitor<Integer, DownloadServiceWorkerFutureTask>() {
                @SuppressWarnings("unused")
                public boolean visit(Integer key, DownloadServiceWorkerFutureTask networkRequestFutureTask) {
                    NetworkServiceRequest networkServiceRequest = networkRequestFutureTask.getRequest();
                    if ( getStatus(networkServiceRequest) == DeviceEquipmentStatus.GOOD_S )
                        needSchedDownload[0] = Boolean.TRUE;
                    return !needSchedDownload[0];   // exit the visiting loop as soon as we detect one!!!
                }
            });
        }
        finally {
            DownloadQueueManager.freeReadLock();
        }

        return needSchedDownload[0];
    }

    public static boolean isStatusGood(CoreNode statusItemNode) {
        DeviceEquipmentStatus status = getStatus(statusItemNode);
        return (status == DeviceEquipmentStatus.GOOD || status == DeviceEquipmentStatus.GOOD_S);
    }

    /**
     * Devices carry their own access type; any other node uses its equipment's. The cast assumes
     * findMyEquipment returns a CoreEquipmentNode.
     */
    static DeviceEquipmentStatusInterface getImpl(CoreNode node) {
        String accessType;
        
        // Note that getting the access type varies depending on whether we're
        // giving a device or an equipment.
        try {
            if (node instanceof CoreHWDevice)
                accessType = ((CoreHWDevice)node).getAccessType();
            else
                accessType = ((CoreEquipmentNode)node.findMyEquipment()).getAccessType();
        } catch (CoreNotFoundException e) {
            throw new IllegalArgumentException("Cannot get DeviceEquipmentStatusInterface, findMyEquipment() failed for " +node);
        }
        // Access types are compared as strings; an access type not listed here throws
        // IllegalArgumentException, so every permission check on such a node throws too.
        if (CommUtility.ACCESS_TYPE_MPX_1.toString().equals(accessType))
            return DeviceEquipmentStatusInterface.MPX;
        else if (CommUtility.ACCESS_TYPE_GEN5.toString().equals(accessType))
            return DeviceEquipmentStatusInterface.GEN5;
        else if (CommUtility.ACCESS_TYPE_BACNET_EX.toString().equals(accessType))
            return DeviceEquipmentStatusInterface.BACNET;
        else if (CommUtility.ACCESS_TYPE_BACNET.toString().equals(accessType))
            return DeviceEquipmentStatusInterface.BACNET;
        else if (CommUtility.ACCESS_TYPE_EXEC_6.toString().equals(accessType))
            return DeviceEquipmentStatusInterface.CMNET;
        else if (CommUtility.ACCESS_TYPE_EXEC_4.toString().equals(accessType))
            return DeviceEquipmentStatusInterface.CMNET;
        else if (CommUtility.ACCESS_TYPE_EXEC_3.toString().equals(accessType))
            return DeviceEquipmentStatusInterface.CMNET;
        else 
            // No implementation for this access type.
            throw new IllegalArgumentException("Unhandled access type: " + accessType);
    }

}
