/*
 * Downloads to CMnet devices through Exec6DeviceUtilities. A memory download adds the collector's
 * operation count to progress, downloads memory, runs the full parameter download, and finishes
 * with a time step via downloadMemoryEnd. Parameter downloads dispatch on the node's category,
 * reject any other node with IllegalNetworkTaskException, and end each accepted dispatch with a
 * warm start through downloadEnd. Each equipment of a device is reloaded through a newly opened
 * data session that is closed afterward.
 */
package com.callazo.green.core.download;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.download.api.IllegalNetworkTaskException;
import com.callazo.green.core.download.api.NetworkFailureDetail;
import com.callazo.green.core.download.api.NetworkStage;
import com.callazo.green.core.gcp.DownloadProgressReporter;
import com.callazo.green.core.gcp.Exec6DeviceUtilities;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CMnetDownloadProcessor extends GenericDownloadProcessor
{
    private static final CJTrace trace = new CJTrace(CMnetDownloadProcessor.class);

    public CMnetDownloadProcessor(final DownloadProgressReporter progressObserver,
                                  final CoreDataSession session,
                                  final List categories,
                                  final Map scheduleManagers)
    {
        super(progressObserver, session, categories, scheduleManagers);
    }

    /**
     * Adds one operation only when parameters are requested without memory. When memory is
     * requested, downloadMemory adds the collector's total at run time instead.
     */
    @Override
    protected int calculateOperations(CoreNode node, DownloadTaskMasker taskToDo, boolean hasSchedulePoints, boolean doBbmd)
    {
        int operations = super.calculateOperations(node, taskToDo, hasSchedulePoints, doBbmd);

        //If we are not downloading memory but we are downloading parameters
        if(!taskToDo.hasTaskFlag(Task.DO_MEMORY) && taskToDo.hasTaskFlag(Task.DO_PARAMETERS))
            operations += 1;

        return operations;
    }

    @Override
    protected void downloadMemory(CoreNode node, NetworkResults.NodeResults nr) throws DownloadTaskException, IllegalNetworkTaskException
    {
        CMnetProgressOperationCollector collector = new CMnetProgressOperationCollector(node);

        // For a device with 3 equipment this adds 1 + (1 + 3 + 1) + 1 = 7 operations on top of the
        // current total.
        progress.addOperations(collector.collectTotalOperationCount());

        Exec6DeviceUtilities util = createDeviceUtilities();
        util.downloadMemory(node);

        // Parameters are downloaded between the memory and time steps, so their warm start runs
        // before downloadMemoryEnd.
        downloadParameters(node, nr);

        progress.beginOperation("Setting time {$FOR_DEV}", NetworkStage.TimeSyncModule);

        util.downloadMemoryEnd(node);

        progress.operationComplete();
    }

    /**
     * Returns a new utility over the current connection and progress on each call.
     */
    protected Exec6DeviceUtilities createDeviceUtilities()
    {
        return new Exec6DeviceUtilities(connection, progress);
    }

    @Override
    protected void downloadParameters(CoreNode node, NetworkResults.NodeResults nr) throws DownloadTaskException, IllegalNetworkTaskException
    {
        Exec6DeviceUtilities util = createDeviceUtilities();

        if(node.isInCategory(4096))
            downloadAll(util, (CoreHWDevice)node, nr);
        else if(node.isInCategory(8192))
            downloadThisEquipment(util, (CoreEquipmentNode)node, nr);
        else if(node.isInCategory(1048576))
            downloadDriver(util, (CoreHWDevice)node.getParent(), nr);
        else
            throw new IllegalNetworkTaskException("Can't download to \"" + nr.getDisplayPath() + "\" of type " + node.getNodeType());

        warmStart(util, node, nr);
    }

    private void downloadThisEquipment(Exec6DeviceUtilities util, CoreEquipmentNode equNode, NetworkResults.NodeResults nr) throws DownloadTaskException, IllegalNetworkTaskException
    {
        util.downloadEquipmentParameters(equNode);
    }

    private void downloadDriver(Exec6DeviceUtilities util, CoreHWDevice device, NetworkResults.NodeResults nr) throws DownloadTaskException
    {
        util.downloadDriverParameters(device);
    }

    /**
     * Downloads the driver first, then each equipment. Each equipment is looked up again in a
     * session opened from its user session and closed in finally. A CoreNotFoundException maps to
     * ControllerNotFound and a CoreDatabaseException to FailedToOpenDatabase; either one stops the
     * remaining equipment.
     */
    private void downloadAll(Exec6DeviceUtilities util, CoreHWDevice device, NetworkResults.NodeResults nr) throws DownloadTaskException, IllegalNetworkTaskException
    {
        List equNodes = device.getEquipment(false);

        downloadDriver(util, device, nr);
        Iterator equIter = equNodes.iterator();
        while(equIter.hasNext())
        {
            CoreDataSession session = null;
            try
            {
                CoreEquipmentNode equNode = (CoreEquipmentNode)equIter.next();

                //Show path of equipment node we are downloading to.
                NetworkResults.NodeResults myNr = NetworkResults.createNodeResults(equNode, networkResults.requestFlags, networkResults.getRequestingOperator());
                session = CoreDataSession.open(equNode.getSession().getUserSession());
                CoreEquipmentNode myequip = (CoreEquipmentNode) session.getCorrespondingCoreNode(equNode);
                downloadThisEquipment(util, myequip, myNr);
            }
            catch (CoreNotFoundException ex)
            {
                throw new DownloadTaskException(progress.getStage(), NetworkFailureDetail.ControllerNotFound, ex);
            }
            catch (CoreDatabaseException dex)
            {
                throw new DownloadTaskException(progress.getStage(), NetworkFailureDetail.FailedToOpenDatabase, dex);
            }
            finally
            {
                if(session != null)
                    session.close();
            }
        }
        equNodes.clear();
        equNodes = null;
    }

    /**
     * Wraps downloadEnd in a progress operation labelled with the node's display path and the
     * WarmStartModule stage.
     */
    private void warmStart(Exec6DeviceUtilities util, CoreNode node, NetworkResults.NodeResults nr) throws DownloadTaskException
    {
        progress.beginOperation("Warmstart Module for \""+nr.getDisplayPath()+"\"", NetworkStage.WarmStartModule);

        util.downloadEnd(node);

        progress.operationComplete();
    }
}
