/*
 * Extends the BACnet processor for devices handled through BACnetExtendedDeviceUtilities. It binds
 * the device statically before a memory download to a node in category 4352, or before a parameter
 * download to a node in category 1048576. Memory and parameter downloads each use a new utility
 * instance. Parameter downloads dispatch on category: a device gets its driver parameters, a time
 * set and then each equipment; an equipment node gets only its own parameters; a node in category
 * 1048576 downloads its parent device's driver parameters and then sets the time.
 */
package com.callazo.green.core.download;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.comm.StaticBindingUtility;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.download.api.IllegalNetworkTaskException;
import com.callazo.green.core.download.api.NetworkFailureDetail;
import com.callazo.green.core.download.api.NetworkFailureType;
import com.callazo.green.core.download.api.TaskSet;
import com.callazo.green.core.gcp.BACnetExtendedDeviceUtilities;
import com.callazo.green.core.gcp.DownloadProgressReporter;
import com.callazo.green.core.gcp.MpxException;

import java.util.List;
import java.util.Map;

public class BACnetExtendedDownloadProcessor extends BACnetDownloadProcessor
{
    private static final CJTrace trace = new CJTrace(BACnetExtendedDownloadProcessor.class);

    public BACnetExtendedDownloadProcessor(final DownloadProgressReporter progressObserver,
                                           final CoreDataSession session,
                                           final List categories,
                                           final Map scheduleManagers)
    {
        super(progressObserver, session, categories, scheduleManagers);
    }

    @Override
    protected void prepareForDownload(CoreNode node, TaskSet tasks) throws DownloadTaskException
    {
        super.prepareForDownload(node, tasks);

        // Binding runs after the BACnet preparation, so on an Rnet connection broadcasts are
        // already suppressed and the connection already points at the device.
        boolean doingMemory = tasks.isMemory() && node.isInCategory(4352);
        boolean doingDriverParams = tasks.isParameterDown() && node.isInCategory(1048576);

        if(doingMemory || doingDriverParams)
            doBindDevice(node);
    }

    /**
     * Wraps a binding CJException as BindToControllerFailed with the current stage.
     */
    protected void doBindDevice(final CoreNode node) throws MpxException
    {
        try
        {
            StaticBindingUtility.bindDevice(node);
        }
        catch (CJException e)
        {
            throw new MpxException(progress.getStage(), NetworkFailureDetail.BindToControllerFailed, e);
        }
    }

    @Override
    protected void finishDownload(CoreNode node, TaskSet tasks)
    {
        super.finishDownload(node, tasks);
    }

    /**
     * Builds a new utility over the current connection and progress on each call, so it uses
     * whichever connection is set at that moment.
     */
    protected BACnetExtendedDeviceUtilities createUtility()
    {
        BACnetExtendedDeviceUtilities util = new BACnetExtendedDeviceUtilities(connection, progress);
        return util;
    }

    /**
     * Downloads memory to the node's device and then sets its time. A node without a device fails
     * as Critical, with no specific detail.
     */
    @Override
    protected void downloadMemory(final CoreNode node, final NetworkResults.NodeResults nr) throws DownloadTaskException, IllegalNetworkTaskException
    {
        BACnetExtendedDeviceUtilities util = createUtility();
        try
        {
            CoreHWDevice device = (CoreHWDevice)node.findMyDevice();
            util.downloadMemory(device, nr);

            setTimeWithProgress(device);
        }
        catch (CoreNotFoundException ex)
        {
            throw new DownloadTaskException(NetworkFailureType.Critical, progress.getStage(), ex);
        }
    }

    @Override
    protected void downloadParameters(final CoreNode node, final NetworkResults.NodeResults nr) throws DownloadTaskException, IllegalNetworkTaskException
    {
        BACnetExtendedDeviceUtilities util = createUtility();

        // A node in none of the three categories falls through, and nothing is downloaded.
        if(node.isInCategory(4096))
        {
            downloadAll(util, (CoreHWDevice)node, nr);
        }
        else if(node.isInCategory(8192))
        {
            downloadThisEquipment(util, (CoreEquipmentNode)node, nr);
        }
        else if(node.isInCategory(1048576))
        {
            // A node in category 1048576 downloads through its parent, cast to CoreHWDevice; false
            // for memoryDownload means a time set follows.
            downloadDriverParameters(util, (CoreHWDevice)node.getParent(), nr, false);
        }
    }

    /**
     * Downloads the driver and sets the time before any equipment. Each equipment gets its own
     * NodeResults built from the shared request flags and requesting operator, and the first
     * failure stops the remaining equipment.
     */
    private void downloadAll(BACnetExtendedDeviceUtilities util, CoreHWDevice node, NetworkResults.NodeResults nr) throws DownloadTaskException
    {
        downloadDriver(util, node, nr);
        List<CoreEquipmentNode> equNodes = node.getEquipment(false);
        for(CoreEquipmentNode equNode : equNodes)
        {
            //Show path of equipment node we are downloading to.
            NetworkResults.NodeResults myNr = NetworkResults.createNodeResults(equNode, networkResults.requestFlags, networkResults.getRequestingOperator());
            downloadThisEquipment(util, equNode, myNr);
        }
        equNodes.clear();
        equNodes = null;
    }

    private void downloadDriver(BACnetExtendedDeviceUtilities util, CoreHWDevice device, NetworkResults.NodeResults nr) throws DownloadTaskException
    {
        util.downloadDriverParameters(device, nr);

        setTimeWithProgress(device);
    }

    private void downloadThisEquipment(BACnetExtendedDeviceUtilities util, CoreEquipmentNode equNode, NetworkResults.NodeResults nr) throws DownloadTaskException
    {
        util.downloadEquipmentParameters(equNode);
    }

    /**
     * When memoryDownload is true, the time set is skipped; the only caller here passes false.
     */
    private void downloadDriverParameters(final BACnetExtendedDeviceUtilities util, final CoreHWDevice device, final NetworkResults.NodeResults nr, final boolean memoryDownload) throws DownloadTaskException, IllegalNetworkTaskException
    {
        util.downloadDriverParameters(device, nr);

        if(!memoryDownload)
            setTimeWithProgress(device);
    }

}
