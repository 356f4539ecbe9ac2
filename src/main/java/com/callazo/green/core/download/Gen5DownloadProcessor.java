/*
 * Gen5 form of the BACnet download processor. It binds the device before memory or
 * driver-parameter work. Firmware, memory and parameter transfers go through a new
 * Gen5DeviceUtilities built from the inherited connection and progress reporter. Parameter
 * downloads branch on node category. Category 4096 sends the driver and then every equipment node,
 * 8192 sends one equipment node, and 1048576 sends the parent device's driver. Any other category
 * is rejected.
 */
package com.callazo.green.core.download;

import com.callazo.green.common.CJException;
import com.callazo.green.core.comm.StaticBindingUtility;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.download.api.IllegalNetworkTaskException;
import com.callazo.green.core.download.api.NetworkFailureDetail;
import com.callazo.green.core.download.api.NetworkStage;
import com.callazo.green.core.download.api.TaskSet;
import com.callazo.green.core.gcp.BACnetDownloadException;
import com.callazo.green.core.gcp.DownloadProgressReporter;
import com.callazo.green.core.gcp.Gen5DeviceUtilities;
import com.callazo.green.core.gcp.Gen5Exception;

import java.util.List;
import java.util.Map;

public class Gen5DownloadProcessor extends BACnetDownloadProcessor {

    /**
     * Package-private; all arguments pass straight to the BACnet superclass.
     */
    Gen5DownloadProcessor(DownloadProgressReporter progressObserver,
                          CoreDataSession session, List bacnetCategories, Map scheduleManagers) {
        super(progressObserver, session, bacnetCategories, scheduleManagers);
    }

    @Override
    protected void prepareForDownload(CoreNode node, TaskSet tasks) throws DownloadTaskException {

        // The superclass preparation runs first. Binding follows only for a memory task on a
        // category 4352 node, or a parameter download on a category 1048576 node.
        super.prepareForDownload(node, tasks);
        boolean doingMemory = tasks.isMemory() && node.isInCategory(4352);
        boolean doingDriverParams = tasks.isParameterDown() && node.isInCategory(1048576);

        if (doingMemory || doingDriverParams) {
            doBindDevice(node);
        }
    }

    private void doBindDevice(CoreNode node) throws Gen5Exception
    {
        try
        {
            StaticBindingUtility.bindDevice(node);
        }
        catch (CJException e)
        {
            // A binding failure is reported as BindToControllerFailed at the current progress
            // stage.
            throw new Gen5Exception(progress.getStage(), NetworkFailureDetail.BindToControllerFailed, e);
        }
    }

    @Override
    protected void downloadStagedFirmware(CoreNode node, NetworkResults.NodeResults nodeResults) throws Gen5Exception {
        Gen5DeviceUtilities util = createGen5Utility();
        util.downloadMemory(node, nodeResults);
    }

    @Override
    protected void downloadMemory(CoreNode node, NetworkResults.NodeResults nodeResults) throws Gen5Exception {
        Gen5DeviceUtilities util = createGen5Utility();
        util.downloadMemory(node, nodeResults);
    }

    @Override
    protected void downloadParameters(CoreNode node, NetworkResults.NodeResults nodeResults) throws DownloadTaskException, IllegalNetworkTaskException {

        Gen5DeviceUtilities util = createGen5Utility();
        // BAV parameter history is preserved before any parameters are written. The category
        // checks below run in order, so a node in both 4096 and 8192 takes the full-device branch.
        util.preserveBAVParameterHistory(node);

        if (node.isInCategory(4096)) {
            downloadAll(util, (CoreHWDevice) node, nodeResults);
        } else if (node.isInCategory(8192)) {
            downloadThisEquipment(util, (CoreEquipmentNode) node);
        } else if (node.isInCategory(1048576)) {
            // The node is a driver, so the parameters are written to its parent, which is cast to
            // CoreHWDevice.
            downloadDriver(util, (CoreHWDevice) node.getParent(), nodeResults);
        } else {
            throw new IllegalNetworkTaskException("Can't download \"" + nodeResults.getDisplayPath() + "\" of type " + node.getNodeType());
        }
    }

    @Override
    protected void uploadParameters(CoreEquipmentNode equipment) throws CJException {
        // The superclass upload runs first; the changes are then activated on the device.
        super.uploadParameters(equipment);
        createGen5Utility().activateChangesOnDriverUpload(equipment);
    }

    /**
     * Each call builds a new utility, so the only state shared between calls is the inherited
     * connection and progress reporter.
     */
    private Gen5DeviceUtilities createGen5Utility() {
        return new Gen5DeviceUtilities(connection, progress);
    }

    private void downloadThisEquipment(Gen5DeviceUtilities util, CoreEquipmentNode equNode) throws BACnetDownloadException {
        util.downloadEquipmentParameters(equNode);
    }

    private void downloadDriver(Gen5DeviceUtilities util, CoreHWDevice device, NetworkResults.NodeResults results) throws BACnetDownloadException {
        util.downloadDriverParameters(device, results);
        // The stage changes before the time is set, so a clock failure is reported as
        // TimeSyncModule, not as a parameter failure.
        progress.setStage(NetworkStage.TimeSyncModule);
        util.setTime(device);
    }

    private void downloadAll(Gen5DeviceUtilities util, CoreHWDevice node, NetworkResults.NodeResults results)
            throws BACnetDownloadException {

        // The driver is written before any equipment; an exception stops the loop, leaving later
        // equipment nodes unsent.
        downloadDriver(util, node, results);
        List equNodes = node.getEquipment(false);
        for (Object equipmentObject : equNodes) {
            CoreEquipmentNode equNode = (CoreEquipmentNode) equipmentObject;
            downloadThisEquipment(util, equNode);
        }
        equNodes.clear();

    }


}
