/*
 * Adapts the generic download processor to BACnet devices by hooking its lifecycle:
 * prepareForDownload readies the inherited connection before tasks run, finishDownload undoes that
 * setup afterward, and the task hooks download BBMD tables and upload trends and schedules. On an
 * Rnet connection, broadcasts are suppressed and the connection is pointed at the node's device
 * during preparation, then broadcasts are re-enabled and the destination cleared at finish. After
 * some router-related downloads, the connection's binding table is reset and the thread then
 * sleeps. Schedule upload walks the device's equipment and loads only schedules whose database
 * object name matches the one read from the field device.
 */
package com.callazo.green.core.download;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.RnetHost;
import com.callazo.green.commbase.api.CommRnetUnconfiguredException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.core.comm.RefreshBinding;
import com.callazo.green.core.comm.RnetUtility;
import com.callazo.green.core.comm.StaticBindingUtility;
import com.callazo.green.core.comm.bbmd.BBMDSetup;
import com.callazo.green.core.comm.bbmd.BBMDSetupException;
import com.callazo.green.core.comm.connection.BACnetIPConnectionBase;
import com.callazo.green.core.comm.connection.BACnetIPServicePortConnection;
import com.callazo.green.core.comm.connection.BACnetRnetConnection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.ConnectionUtility;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.download.api.IllegalNetworkTaskException;
import com.callazo.green.core.download.api.NetworkFailureDetail;
import com.callazo.green.core.download.api.NetworkStage;
import com.callazo.green.core.download.api.TaskSet;
import com.callazo.green.core.field.BACnetFileFieldAccess;
import com.callazo.green.core.gcp.BACnetDeviceUtilities;
import com.callazo.green.core.gcp.DownloadProgressReporter;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.sched.ModeledReadScheduleUtility;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BACnetDownloadProcessor extends GenericDownloadProcessor
{
    /**
     * Used only for gated logging; the detail, on and general flags each decide whether a message
     * is built at all.
     */
    private static final CJTrace trace = new CJTrace(BACnetDownloadProcessor.class);

    public BACnetDownloadProcessor(final DownloadProgressReporter progressObserver,
                                   final CoreDataSession session,
                                   final List categories,
                                   final Map scheduleManagers)
    {
        super(progressObserver, session, categories, scheduleManagers);
    }
    
    /**
     * Sets the inherited connection field from the device's own connection point before
     * uploadTrends runs, replacing whatever connection was set before.
     */
    public void uploadTrendsForManualCommands(CoreNode device) throws CJException {
    	connection = ConnectionManager.getConnection(device.findMyConnectionPoint());
    	uploadTrends(device);
    }

    /**
     * Rejects nodes outside category 4352 before anything is sent. For nodes configured for auto
     * BBMD, it downloads the table, then calls registerFDAfterDownload when the connection type
     * supports FDR. The progress operation is completed only on the normal path.
     */
    @Override
    protected void downloadBBMDs(CoreNode node, NetworkResults.NodeResults nr) throws DownloadTaskException, IllegalNetworkTaskException
    {
        progress.beginOperation("Downloading BBMD tables", NetworkStage.DownloadBBMD);
        // 4352: BACnet hardware device category
        if (!node.isInCategory(4352))
        {
            throw new IllegalNetworkTaskException("Can not download BBMD tables to node that is not in category BACNET_HW_DEVICE");
        }

        if (doesBBMD((CoreBACnetHWDevice)node))
        {
            doDownloadBBMD(node);
            // The cast assumes that any connection whose type reports FDR support is a
            // BACnetIPConnectionBase.
            if (connection.getType().supportsFDR())
                ((BACnetIPConnectionBase)connection).registerFDAfterDownload(node);
        }

        progress.operationComplete();
    }

    /**
     * Guards the cast below, so only nodes in category 4352 are asked whether they are configured
     * for auto BBMD; every other node reports false.
     */
    @Override
    protected boolean doesBBMD(CoreNode node)
    {
        if (!node.isInCategory(4352))
        {
            return false;
        }

        return ((CoreBACnetHWDevice)node).isConfiguredForAutoBBMD();
    }

    /**
     * Runs the generic preparation first, then prepares the connection according to its type. An
     * Rnet connection is pointed at the node's device. For any other connection, a BACnet hardware
     * device that uses dynamic addressing has its binding refreshed by device id when needed.
     */
    @Override
    protected void prepareForDownload(CoreNode node, TaskSet tasks) throws DownloadTaskException
    {
        super.prepareForDownload(node, tasks);

        if (connection instanceof BACnetRnetConnection)
        {
            // Broadcasts are turned off before setRnetHere, so they stay off even if it throws;
            // finishDownload turns them back on.
            disableRnetBroadcasts();
            try
            {
                CoreHWDevice device = (CoreHWDevice)node.findMyDevice();
                setRnetHere(device);
            }
            catch(CoreNotFoundException e)
            {
                // The node's display path, in the system locale, names the node without a device
                // in the ControlProgramNotAttached failure.
                String displayPath = node.getDisplayPath(LanguageManager.getSystemLocale());
                throw new DownloadTaskException(progress.getStage(), NetworkFailureDetail.ControlProgramNotAttached, displayPath, e);
            }
        }
        else if (node instanceof CoreBACnetHWDevice)
        {
            CoreBACnetHWDevice deviceNode = (CoreBACnetHWDevice) node;
            if(deviceNode.isUsingDynamicAddressing())
            {
                RefreshBinding rp = new RefreshBinding(connection, deviceNode.getDeviceId());
                rp.refreshIfNecessary();
            }
        }

    }

    /**
     * Reverses the Rnet setup from prepareForDownload, resets router bindings where one of the two
     * cases below applies, and then defers to the generic finish.
     */
    @Override
    protected void finishDownload(CoreNode node, TaskSet tasks)
    {
        if ( connection instanceof BACnetRnetConnection )
        {
            enableRnetBroadcasts();
            clearRnetHere();
        }
        if (trace.detail)
            trace.info("Finishing download -- Checking if BDRV of BHWRD or BHWR: "+node);
        // At most one reset per call. A node of type 233 on a service-port connection requests
        // 6000 ms; otherwise, the driver of a router requests 3000 ms.
        if(connection instanceof BACnetIPServicePortConnection &&
                node.getNodeType() == 233)
            resetRouterAddressBindings(node, 6000);
        else if (isBACnetDriverOfRouter(node))
            resetRouterAddressBindings(node, 3000);

        super.finishDownload(node, tasks);
    }

    /**
     * Determines if the node is the driver of a BACnet router.
     */
    private boolean isBACnetDriverOfRouter(CoreNode node)
    {
        try {
            // Both conditions must hold: node type 253 and a device of type 233 or 237. A node
            // without a device is logged as a fault and treated as not a router, so finishDownload
            // carries on without a reset.
            return ((node.getNodeType() == 253) && (isBACnetRouter( node.findMyDevice() )));
        }
        catch( CoreNotFoundException e )
        {
            if (trace.on)
                trace.error("Node "+ node +" doesn't have a device. ");
            CJProduct.logFault("Could not find device for node " + node, e);
            return false;
        }
    }

    private boolean isBACnetRouter(CoreNode node)
    {
        return node.getNodeType() == 233 ||
               node.getNodeType() == 237;
    }

    /**
     * Downloads the table to the node cast to CoreHWDevice, and wraps a BBMDSetupException as a
     * DownloadTaskException with the current stage and the BbmdSetup detail.
     */
    protected void doDownloadBBMD(CoreNode node) throws DownloadTaskException
    {
        try
        {
            BBMDSetup.downloadBBMDtoRouter(connection, (CoreHWDevice)node);
        }
        catch(BBMDSetupException e)
        {
            throw new DownloadTaskException(progress.getStage(), NetworkFailureDetail.BbmdSetup, e);
        }
    }

    /**
     * Looks up the device's Rnet host to check that the connection is configured. If it is
     * unconfigured and this is the only task on the list, rnetHere is issued with true; if it is
     * unconfigured with several tasks, the call fails.
     */
    protected void setRnetHere(CoreHWDevice device) throws DownloadTaskException
    {
        RnetHost host = null;
        try
        {
            host = RnetUtility.rnetHost(device);
        }
        catch (CommRnetUnconfiguredException ex)
        {
            // With more than one task on the list, the Rnet connection must already be configured
            if( networkResults.getTasksOnList() > 1 )
                throw new DownloadTaskException( progress.getStage(), NetworkFailureDetail.RnetConnectionUnconfigured );

            try
            {
                // A CJException at this point means a host could be addressed but the connection
                // did not work, reported as RnetConnectionNotFunctional.
                RnetUtility.rnetHere(device, true);
            }
            catch (CJException e)
            {
                throw new DownloadTaskException(progress.getStage(), NetworkFailureDetail.RnetConnectionNotFunctional, e);
            }
            if (trace.general) trace.info("Rnet here performed for device " + device);
        }
        catch (CJException e)
        {
            // Any other CJException from the host lookup becomes RnetConnectionNotFound.
            throw new DownloadTaskException(progress.getStage(), NetworkFailureDetail.RnetConnectionNotFound, e);
        }
    }

    /**
     * Failures are only traced, never thrown, so a failed clear cannot keep finishDownload from
     * resetting router bindings and running the generic finish.
     */
    protected void clearRnetHere()
    {
        try
        {
            RnetUtility.rnetClear(connection);
        }
        catch (CJException e)
        {
            if (trace.on) trace.error("Could not clear the destination for Rnet connection. ", e);
        }
    }

    /**
     * The caller must first check that the connection is a BACnetRnetConnection, as
     * prepareForDownload does; otherwise the cast throws ClassCastException.
     */
    protected void disableRnetBroadcasts() throws DownloadTaskException
    {
        ((BACnetRnetConnection)connection).setSuppressBroadcasts(true);
    }

    /**
     * Same precondition as disableRnetBroadcasts; finishDownload checks the connection type before
     * calling it.
     */
    protected void enableRnetBroadcasts()
    {
        ((BACnetRnetConnection)connection).setSuppressBroadcasts(false);
    }

    /**
     * Routers should have their address bindings cleared.
     * Resets the binding table, then waits at least the default delay
     * (overridable by the "download.router.delay" property).
     */
    protected void resetRouterAddressBindings(CoreNode node, int requestedTimeToDelay)
    {
        if(trace.detail)
            trace.info("Driver of Router found.  Doing extra work.");

        // The binding table is reset before the delay, not after it.
        StaticBindingUtility.resetBindingTable(connection);

        // Wait a few seconds after the download.
        final int DEFAULT_DOWNLOAD_ROUTER_DELAY = 3000;
        // Raises the request to at least 3000 ms, so 6000 stays 6000 and a request of 1000 becomes
        // 3000. The result is only the fallback for the download.router.delay property, so a
        // configured property replaces it outright.
        int i = requestedTimeToDelay < DEFAULT_DOWNLOAD_ROUTER_DELAY ? DEFAULT_DOWNLOAD_ROUTER_DELAY : requestedTimeToDelay;

        try
        {
            int timedelay = Core.getIntProperty("download.router.delay", i);
            if (trace.on) trace.info("Delay for " + timedelay + " milli-seconds after download of " + node + ".");
            // Blocks the calling thread; an interrupt ends the wait early, and the method returns
            // normally.
            Thread.sleep(timedelay);
        }
        catch( InterruptedException e ) {}
    }

    /**
     * Uploads the schedule for each equipment on the device being downloaded.
     *
     * @param node node being downloaded
	 */
    @Override
    protected void uploadSchedules(CoreNode node)
    {
        // Sets the stage without beginning a progress operation.
        progress.setStage(NetworkStage.UploadSchedules);

        CoreEquipmentNode equip = null;
        // Casts the node to CoreHWDevice, so the node must be a hardware device.
        List eqList = ((CoreHWDevice)node).getEquipment();
        boolean hadFailure = false;
        // get the schedule for each piece of equipment
        Iterator iter = eqList.iterator();
        while(iter.hasNext())
        {
            // Failures are handled per equipment: each is logged, and the loop moves on to the
            // next equipment.
            try
            {
	    		equip = (CoreEquipmentNode)iter.next();
	    		CoreNode mbSched = getScheduleNode(equip);
	    		if(mbSched == null)
                    continue;

	    		// use the object name to disambiguate schedules
	    		if( compareDbAndFieldSchedObjNames(mbSched, (CoreHWDevice)node) )
	    			uploadSchedule(equip);
            }
            catch (DownloadTaskException e)
            {
                CJProduct.logFault("Failed to upload schedules for equipment \"" + equip + "\". Reason: " + e.getMessage(), e);
                hadFailure = true;
            }
            catch (CJException e)
            {
                CJProduct.logFault("Failed to upload schedules for equipment \"" + equip + "\". Reason: " + e.getMessage(), e);
                hadFailure = true;
            }
        }

        // After at least one failure, the dead list of the connection's client service is cleared
        // once before returning.
        if(hadFailure)
            ConnectionUtility.clearDeadList(connection.getClientService());
    }


	/**
	 * Passes false to loadModeledSchedule. Any CJException is turned into a failure detail derived
	 * from that exception and tagged with the current stage.
	 */
	protected void uploadSchedule(CoreEquipmentNode equipment) throws DownloadTaskException
    {
        try {
            ModeledReadScheduleUtility.loadModeledSchedule(equipment, false);
        } catch (CJException e) {
            NetworkFailureDetail failureDetail = NetworkFailureDetail.getCommFailureDetailFromException(e);
            throw new DownloadTaskException(progress.getStage(), failureDetail, e);
        }
    }


    /**
     * Reads the field device's object name for the schedule's object_identifier and compares it
     * with the database object_name. A null database name counts as a match. A failed read throws
     * CJException, which uploadSchedules logs for that equipment.
     */
    protected boolean compareDbAndFieldSchedObjNames(CoreNode mbSchedule, CoreHWDevice device) throws CJException
    {
		// Find the object name of the modeled schedule node
        String objId = mbSchedule.eval("object_identifier");
        ASNBuffer buffer = BACnetFileFieldAccess.getPropertyHelper(device, objId, 77); // Object Name property
        String fieldObjectName = buffer.decodeAnyIntoString(-1);
		String dbObjectName = mbSchedule.eval("object_name");

        if(dbObjectName != null)
            return dbObjectName.equals(fieldObjectName);
        else
        {
            if(trace.general)
                trace.info("dbObjectName of schedule was null.  Assuming schedule " + fieldObjectName + " (" + objId + ") should be uploaded.");
            return true;
        }
	}


	/**
	 * Returns null, which uploadSchedules skips, when the equipment has no schedulable nodes;
	 * otherwise it returns the first schedulable node or its child.
	 */
	private CoreNode getScheduleNode(CoreEquipmentNode equip) throws CoreNotFoundException
	{
		// use the first schedulable node of the equipment
		List<CoreNode> schedNodes = equip.getSchedulableNodes(null);
		if (schedNodes == null || schedNodes.size() == 0)
			return null;

		// Use its "schedule" child if it has one
		CoreNode mbSchedNode = schedNodes.get(0);
		if (mbSchedNode.hasChild("schedule"))
		{
			mbSchedNode = mbSchedNode.getChild("schedule");
		}
		return mbSchedNode;
	}


    /**
     * Wraps the time set in its own progress operation, and switches the stage to TimeSyncModule
     * after the operation has begun.
     */
    protected void setTimeWithProgress(final CoreHWDevice device)
    {
        progress.beginOperation("Set time on device{$DEV}");
        progress.setStage(NetworkStage.TimeSyncModule);
        BACnetDeviceUtilities.createUtility(connection, device).setTime(device);
        progress.operationComplete();
    }
}
