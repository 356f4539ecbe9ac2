/*
 * Customizes the BACnet download steps for one family of devices. Before a download it applies any
 * staged driver definition and may statically bind the device. During a download it sends memory
 * and parameter work to a BACnetDeviceUtilities built for the target device. After a memory
 * download to a CCN gateway it asks the CCN client service to transfer bindings. After an upload
 * it marks the equipment as synced in a separate session and activates driver changes. A static
 * lock makes staged-driver updates run one at a time across every instance. The progress stage and
 * connection come from the base class.
 */
package com.callazo.green.core.download;

import com.callazo.green.comm.ccn.CcnClientRequestProcessor;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.core.comm.StaticBindingUtility;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.data.CoreBACnetEquipmentNode;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreCcnGroup;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.download.api.IllegalNetworkTaskException;
import com.callazo.green.core.download.api.NetworkFailureDetail;
import com.callazo.green.core.download.api.NetworkStage;
import com.callazo.green.core.download.api.TaskSet;
import com.callazo.green.core.gcp.BACnetDeviceUtilities;
import com.callazo.green.core.gcp.BACnetDownloadException;
import com.callazo.green.core.gcp.DownloadProgressReporter;
import com.callazo.green.core.gcp.FirmwareDownloadFactory;
import com.callazo.green.core.gcp.IFirmwareDownload;
import com.callazo.green.core.gcp.MpxDeviceUtilities;
import com.callazo.green.core.gcp.MpxException;
import com.callazo.green.serviceframework.Service;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class MpxDownloadProcessor extends BACnetDownloadProcessor {
    private final static CJTrace trace = new CJTrace(MpxDownloadProcessor.class);

    public MpxDownloadProcessor(DownloadProgressReporter progressObserver, CoreDataSession session, List categories, Map scheduleManagers) {
        super(progressObserver, session, categories, scheduleManagers);
    }

    @Override
    protected void prepareForDownload(CoreNode node, TaskSet tasks) throws DownloadTaskException {
        // This runs before the base preparation, so any driver change is already in the database
        // when the rest of preparation runs. If the node has no device, getDeviceFromNode throws
        // and preparation stops.
        if (tasks.isInstall() || tasks.isMemory()) {
            // Apply any staged driver definition before installing or downloading memory.
            setDriverToStagedDefinition(getDeviceFromNode(node));
        }
        super.prepareForDownload(node, tasks);
        // Binding needs only one condition: a memory task on a category 4352 node, or a parameter
        // task on a category 1048576 node.
        boolean doingMemory = tasks.isMemory() && node.isInCategory(4352);
        boolean doingDriverParams = tasks.isParameterDown() && node.isInCategory(1048576);
        if (doingMemory || doingDriverParams)
            // Static bind
            doBindDevice(node);
    }

    @Override
    protected void finishDownload(CoreNode node, TaskSet tasks) {
        // The base class finishes first. Only a memory task on a category 4352 node goes on to the
        // CCN step.
        super.finishDownload(node, tasks);
        boolean doingMemory = tasks.isMemory() && node.isInCategory(4352);
        if (doingMemory) {
            try {
                // The cast assumes that category 4352 nodes are CoreBACnetHWDevice instances.
                CoreBACnetHWDevice device = (CoreBACnetHWDevice) node;
                // If the node is a CCN Gateway, ask the CCN client service to transfer its bindings.
                if (device.supportsCCN() && device.isCCNGateway()) {
                    CoreCcnGroup ccnGroup = CoreCcnGroup.findCcnGroupForSite((CoreSiteNode) device.findMySite());
                    Connection ccnIPConnection = ConnectionManager.getConnection(ccnGroup);
                    Service ccnClientService = ccnIPConnection.getClientService();
                    // If the gateway's connection has no client service, the binding transfer is
                    // skipped without a message.
                    if (ccnClientService != null) {
                        CcnClientRequestProcessor requestProcessor = (CcnClientRequestProcessor) ccnClientService.getRequestProcessor();
                        requestProcessor.serviceTransferBindings(1);
                    }
                }
            } catch (CJException e) {
                // A CCN failure is only logged. The download itself has already finished and is
                // not marked as failed.
                trace.error("Could not register with CCN gateway " + node + " after download completed.", e);
            }
        }
    }

    protected void doBindDevice(CoreNode node) throws BACnetDownloadException {
        try {
            StaticBindingUtility.bindDevice(node);
        } catch (CJException e) {
            // The progress stage at the moment of failure is attached, so the failure is reported
            // against the step that was running.
            throw new BACnetDownloadException(progress.getStage(), NetworkFailureDetail.BindToControllerFailed, e);
        }
    }

    @Override
    protected void downloadMemory(CoreNode node, NetworkResults.NodeResults nr) throws BACnetDownloadException {
        CoreHWDevice device = getDeviceFromNode(node);
        // A new utility is built for each call and tied to the inherited connection and progress
        // reporter.
        BACnetDeviceUtilities util = createMpxUtility(device);
        util.downloadMemory(node, nr);
    }

    private CoreHWDevice getDeviceFromNode(CoreNode node) throws MpxException {
        try {
            return (CoreHWDevice) node.findMyDevice();
        } catch (CoreNotFoundException e) {
            String displayPath = node.getDisplayPath(LanguageManager.getSystemLocale());
            // The display path uses the system locale, not the requesting user's locale, so the
            // message reads the same for everyone.
            throw new MpxException(progress.getStage(), NetworkFailureDetail.ControlProgramNotAttached, displayPath, e);
        }
    }

    @Override
    protected void downloadParameters(CoreNode node, final NetworkResults.NodeResults nr) throws DownloadTaskException, IllegalNetworkTaskException {
        CoreHWDevice device = getDeviceFromNode(node);
        BACnetDeviceUtilities util = createMpxUtility(device);
        // History is preserved before the node type is checked, so it also runs for a node that
        // the final branch then rejects.
        util.preserveBAVParameterHistory(node);
        // Category 4096 means the whole device: driver parameters, then each equipment. Category
        // 8192 means one equipment. Category 1048576 means a driver node, whose parent is taken as
        // the device. A node in more than one category goes to the first match.
        if (node.isInCategory(4096))
            downloadAll(util, (CoreHWDevice) node, nr);
        else if (node.isInCategory(8192))
            downloadThisEquipment(util, (CoreEquipmentNode) node);
        else if (node.isInCategory(1048576))
            downloadDriver(util, (CoreHWDevice) node.getParent(), nr);
        else
            throw new IllegalNetworkTaskException("Can't download \"" + nr.getDisplayPath() + "\" of type " + node.getNodeType());
    }

    protected BACnetDeviceUtilities createMpxUtility(CoreHWDevice device) {
        return BACnetDeviceUtilities.createUtility(device, connection, progress);
    }

    @Override
    protected void uploadParameters(CoreEquipmentNode equipment) throws CJException {
        // If the sync-stamp update throws, driver activation is not reached.
        super.uploadParameters(equipment);
        updateSyncParstampInSession(equipment);
        activateChangesOnDriverUpload(equipment);
    }
    /**
     * After an upload we mark the equipment as sync'ed. The CoreNode passed in
     * is in a different CoreDataSession than the one that should get the value,
     * so we find the corresponding node in another CoreDataSession and mark it.
     * Gen5 devices are skipped.
     *
     * @param equipment the equipment uploaded
     */
    private void updateSyncParstampInSession(CoreEquipmentNode equipment) throws CoreDatabaseException {
        // The session uses mode 5 and is built from the same user session as the upload.
        // Try-with-resources closes it on every path.
        try (CoreDataSession session = CoreDataSession.open(equipment.getSession().getUserSession(), 5);)
        {
            CoreHWDevice device = (CoreHWDevice) equipment.findMyDevice();
            
            // For Gen5 devices nothing is written and no commit happens, so the session closes
            // with no changes.
            if (!device.isAccessTypeGen5()) {
                // The equipment is looked up again in this session, because the node passed in
                // belongs to a different session.
                CoreBACnetEquipmentNode myEquipment = (CoreBACnetEquipmentNode) session.getCorrespondingCoreNode(equipment);
                MpxDeviceUtilities.updateSyncParstampHelper(myEquipment);
                session.commit();
            }
        } catch (CJException e) {
            throw e;
        }
    }

    /**
     * Activate changes after uploading a driver.
     */
    public void activateChangesOnDriverUpload(CoreEquipmentNode equipment) throws CJException
    {
        // Only driver-category equipment is activated. Its parent must be the hardware device. An
        // MpxException is wrapped so that callers only deal with CJException.
        if (equipment.isInCategory(1048576)) {
            try {
                CoreHWDevice device = (CoreHWDevice) equipment.getParent();
                IFirmwareDownload fd = FirmwareDownloadFactory.create(device);
                fd.activateChanges();
            }
            catch (MpxException e) {
                throw new CJException("Failed to activate changes", e);
            }
        }
    }

    private void downloadThisEquipment(BACnetDeviceUtilities util, CoreEquipmentNode equNode) throws BACnetDownloadException {
        util.downloadEquipmentParameters(equNode);
    }

    private void downloadDriver(BACnetDeviceUtilities util, CoreHWDevice device, NetworkResults.NodeResults nr) throws BACnetDownloadException {
        util.downloadDriverParameters(device, nr);
        // The stage is set before setTime so that a clock failure is reported as TimeSyncModule.
        // It is not reset afterward.
        progress.setStage(NetworkStage.TimeSyncModule);
        util.setTime(device);   // throws BACnetDownloadException
    }

    private void downloadAll(BACnetDeviceUtilities util, CoreHWDevice node, NetworkResults.NodeResults nr) throws BACnetDownloadException {
        // The driver goes first, then each equipment in the order getEquipment(false) returns
        // them. The first exception stops the loop, so the remaining equipment is not downloaded.
        downloadDriver(util, node, nr);
        List equNodes = node.getEquipment(false);
        for (Iterator iterator = equNodes.iterator(); iterator.hasNext();) {
            CoreEquipmentNode equNode = (CoreEquipmentNode) iterator.next();
            downloadThisEquipment(util, equNode);
        }
        equNodes.clear();
    }
    /**
     * The lock is static, so every processor instance shares it. Only one thread applies a staged
     * driver at a time.
     */
    private static ReentrantLock applyStagedDriverlock = new ReentrantLock();

    private void setDriverToStagedDefinition(CoreHWDevice device) throws MpxException {
        try {
            long startTime = System.currentTimeMillis();
            // The wait is at most 60 seconds. A timeout or an interrupt both end up as
            // ControlProgramInstallError with the same message.
            if (applyStagedDriverlock.tryLock(60L, TimeUnit.SECONDS)) {
                try {
                    if (trace.detail) trace.info("Entered lock for setting driver to staged definition for "+device.getPath()+" after "+(System.currentTimeMillis()-startTime)+" ms");
                    // The timer is reset so that the exit log shows time spent holding the lock,
                    // not time spent waiting for it.
                    startTime = System.currentTimeMillis();
                    if (device.hasStagedDownload()) {
                        if (trace.general) trace.info("Setting driver to staged definition '" + device.getStagedDownload() + "' for " + device.getPath());
                        // The ignore-download flag surrounds the definition change.
                        device.setIgnoreDownloadMark(true);
                        device.setDriverToStagedDefinition();
                        device.setIgnoreDownloadMark(false);
                    }
                } catch (CJException e) {
                    throw new MpxException(progress.getStage(), NetworkFailureDetail.BadDriver, e);
                } finally {
                    // The lock is released in finally, so a failed driver update cannot block
                    // other threads.
                    applyStagedDriverlock.unlock();
                    if (trace.detail) trace.info("Left lock for setting driver to staged definition for "+device.getPath()+" after "+(System.currentTimeMillis()-startTime)+" ms");
                }
            } else {
                throw new MpxException(progress.getStage(), NetworkFailureDetail.ControlProgramInstallError, "Unable to update driver in database");
            }
        } catch (InterruptedException e) {
            throw new MpxException(progress.getStage(), NetworkFailureDetail.ControlProgramInstallError, "Unable to update driver in database");
        }
    }
}
