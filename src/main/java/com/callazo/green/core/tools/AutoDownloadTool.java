/*
 * Downloads to devices. At startup, a background thread finds the embedded BACnet device and may
 * bring its driver up to date. It then waits for connections to leave the connecting state, checks
 * whether the device's firmware is running, and resumes a download to that device. The order is
 * fixed: driver update and commit, then the connection wait, then the firmware check (which may
 * mark the device for memory download and commit), then the download. Separately, the static
 * downloadAll adds pending MEMORY_BBMD downloads for every device under the network tree and can
 * block until they finish. functionalTestDownload runs that once when a system property is set,
 * and main runs it against a named system in unit-test server mode.
 */
package com.callazo.green.core.tools;

import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTimer;
import com.callazo.green.common.Feature;
import com.callazo.green.common.FileLogger;
import com.callazo.green.core.ccn.CcnCoreHelper;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.ConnectionSession;
import com.callazo.green.core.comm.connection.ConnectionUtility;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.download.api.NetworkTaskMonitorProgress;
import com.callazo.green.core.download.api.TaskSet;
import com.callazo.green.core.download.impl.Downloader;
import com.callazo.green.core.download.impl.NetworkTaskMonitorProgressImpl;
import com.callazo.green.core.gcp.MpxDeviceUtilities;
import com.callazo.green.core.main.AppMode;
import com.callazo.green.core.main.CoreApp;
import com.callazo.green.core.main.UnitTestServerAppMode;
import com.callazo.green.core.utility.DeviceNodeHelper;

import java.io.File;
import java.util.Iterator;

import org.apache.commons.lang.time.StopWatch;

/**
 * Provides functionality to download the embedded device on startup
 */
public class AutoDownloadTool {
    /**
     * System property read through Boolean.getBoolean; only the text "true" (in any case) enables
     * functionalTestDownload.
     */
    public static final String DOWNLOAD_OPTION =
        "controlj.test.download";
    /**
     * Four hours in milliseconds: 4 * 60 * 60 * 1000 = 14,400,000.
     */
    private static final int WAIT_TIMEOUT = 4 * 60 * 60 * 1000;
    /**
     * 150,000 ms is 2.5 minutes, and it is one budget shared by all connections, not a limit for
     * each connection.
     */
    private static final int CONNECTION_WAIT_TIMEOUT = 150000;

    /**
     * Shared by all calls to getEmbeddedDevice to recognise an embedded gateway.
     */
    private static final CcnCoreHelper ccnCoreHelper = new CcnCoreHelper();

    /**
     * Set only after downloadAllAndWait returns, so later calls of functionalTestDownload skip the
     * download.
     */
    private static boolean hasDownloaded = false;

    /**
     * Runs the embedded download in a separate thread on startup
     */
    public void downloadOnStartup() {
        //only do this when the embedded driver is supported in an open product
        if(!Feature.EmbeddedDriver.isSupported() || !CJProduct.isAOpen()) return;

        // Runs on its own thread so startup does not block on the connection wait, the firmware
        // polling or the download.
        Thread downloadThread = new Thread("Auto-Download Thread"){
            @Override
            public void run() {
                // Opened inside the thread and closed in finally, so it is released even when a
                // step throws.
                CoreDataSession session = null;
                try {
                    session = CoreDataSession.open(5);
                    // The driver update is committed before the firmware check and the download
                    // read the device.
                    if(Feature.UpdateDriverOnStartup.isSupported())
                        keepIvuDriverUpToDate(session);

                    //wait for connection objects to finish building and connecting
                    Iterator<Connection> connections = ConnectionManager.getConnectionsIterator();
                    // One timer covers the whole loop. If the first connection takes 100 s, the
                    // remaining connections share only 50 s.
                    CJTimer waitTimer = new CJTimer(CONNECTION_WAIT_TIMEOUT);
                    while (connections.hasNext()) {
                        Connection connection = connections.next();
                        // The state is checked again after each wait, and the loop stops once the
                        // shared timer expires, so a connection stuck in connecting cannot hold
                        // the thread past the budget.
                        while(connection.getState() == Connection.CONNECTING && !waitTimer.expired()){
                            connection.waitForStateChange(Connection.CONNECTING, waitTimer.remaining());
                        }
                    }

                    //if we reach here and timer expired just continue anyway
                    if(waitTimer.expired()){
                        // The text states 2.5 minutes by hand; it must be kept in step with
                        // CONNECTION_WAIT_TIMEOUT.
                        CJProduct.logFault("Connections did not finish starting up in the expected amount of time" +
                                " (2.5 minutes). Continuing with automatic download anyway.");
                    }

                    // Runs before the download so that any mark for memory download is already
                    // committed when the download starts.
                    confirmFirmwareRunning(session);

                    //now we're actually ready to download
                    autodownloadEmbedded(session,new NetworkTaskMonitorProgressImpl());
                } catch (Exception e) {
                    final String msg = "Download failed to complete.";
                    // Any failure in the sequence is only logged; the thread then ends without a
                    // retry.
                    CJProduct.logFault(msg, e);
                } finally {
                    if (session != null) {
                        session.close();
                    }
                }
            }
        };
        // Returns at once; the caller cannot tell when the download ends or whether it succeeds.
        downloadThread.start();
    }

    /**
     * Resumes downloads for the embedded device alone, with TaskSet.NONE over Downloader.DEVICES;
     * failures surface as exceptions, and on a normal return the result is true.
     */
    private boolean autodownloadEmbedded(CoreDataSession session,NetworkTaskMonitorProgress progress) throws CJException {
        Downloader downloader = new Downloader(progress,session.getUserSession());
        CoreBACnetHWDevice hwDevice = getEmbeddedDevice(session);
        try {
            downloader.getResumeAction(TaskSet.NONE).performActionSingly(hwDevice, Downloader.DEVICES);
        } finally {
            // In finally, so the downloader is closed even when the action throws.
            downloader.closeOnComplete();
        }
        return true;
    }

    private static void keepIvuDriverUpToDate(CoreDataSession session) throws CJException {
        CoreBACnetHWDevice embeddedDevice = getEmbeddedDevice(session);

        //Make sure that the installed driver is up to date
        DeviceNodeHelper helper = new DeviceNodeHelper(embeddedDevice);
        // Commits only when the helper reports that it changed the driver.
        if(helper.updateDriverToLatest())
            session.commit();
    }

    /**
     * Scans every device and returns the first node in category 4352 that passes either embedded
     * test; the startup sequence calls this three times, and each call scans again.
     */
    private static CoreBACnetHWDevice getEmbeddedDevice(CoreDataSession session) throws CJException{
        for(CoreNode deviceNode : CoreHWDevice.getAllDevices(session)){

            if(deviceNode.isInCategory(4352)){
                // The cast depends on category membership; a node in this category that is not a
                // CoreBACnetHWDevice would raise ClassCastException.
                CoreBACnetHWDevice bacnetDevice = (CoreBACnetHWDevice)deviceNode;
                if(ccnCoreHelper.isEmbeddedCcnGateway(bacnetDevice) || bacnetDevice.isEmbeddedIvuOpenRouter()){
                    return bacnetDevice;
                }
            }
        }
        // If no device matches, the startup sequence stops here and its catch logs the failure.
        throw new CoreNotFoundException("No embedded device found.");
    }

    /**
     * Polls the device's system status until a value other than -1 or 0x40 arrives or the timeout
     * expires. Unless the final status is 0 or 1, it logs why and marks the device for memory
     * download.
     */
    private static void confirmFirmwareRunning(CoreDataSession session) throws CJException {        
        final CoreBACnetHWDevice hwDevice = getEmbeddedDevice(session);

        final ConnectionSession connSess = ConnectionManager.connectTo(hwDevice);
        final MpxDeviceUtilities util = new MpxDeviceUtilities(connSess.getConnection());
        
        final int WARMSTART_FPS_POLL_TIME=90000;

        // -1 means no status was received; it stays -1 if the executable is missing or every poll
        // throws.
        int status = -1;

        int timeout = MpxDeviceUtilities.getWarmstartPollTimeout(hwDevice);
        // A device timeout of -1 means none is set, so the 90,000 ms default applies.
        timeout = (timeout == -1 ? WARMSTART_FPS_POLL_TIME : timeout);

        final CJTimer pollTimer = new CJTimer(timeout);

        final File firmwareExecutable = util.getEmbeddedIntegratorExecutable(hwDevice);
        // With no executable the method throws, and the startup thread then skips the download as
        // well.
        if(firmwareExecutable == null)
            throw new CJException("AutoDownloadTool cannot determine firmware executable file");

        // If the file is missing, no polling takes place, status stays -1, and the device is
        // marked for download below.
        if(firmwareExecutable.exists()){
            // Try to get a system status from the module
            while(!pollTimer.expired()){
                // clear dead list and wake up module
                ConnectionUtility.clearDeadList(connSess.getConnection().getClientService());

                try{
                    status = util.checkSystemStatus(hwDevice,false);
                    // -1 and 0x40 keep the loop polling; any other value, including 0 and 1, ends
                    // it.
                    if(status == -1 || status == 0x40){ //got some status, but not what we want yet
                    }else{//got some real status. No need to wait for what we want
                        break;
                    }
                }catch(CJException x){
                    //Eat that puppy so we don't bail out. We will download firmware whenever
                    //status is not what we want.
                }

                // throttle the loop (don't overwhelm the device with queries)
                try {
                    // Waits 2 s between polls, so a 90 s timeout allows at most about 45 polls.
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    // The loop goes on after an interrupt; the sleep clears the thread's
                    // interrupted status when it throws.
                    CJProduct.logFault("AutoDownloadTool thread interrupted. Ignoring...",e);
                }
            }
        }

        // Only 0 and 1 count as running. For example, 0x40 still seen at timeout takes the third
        // branch, which logs the status name and the seconds elapsed.
        if((status != 0) && (status != 1)){
            if(status == -1 && !firmwareExecutable.exists())
                CJProduct.logFault("Downloading firmware because firmware executable does not exist");
            else if(status == -1)
                CJProduct.logFault("Downloading firmware because we did not receive system status after " + timeout/1000 + " seconds");
            else
                CJProduct.logFault("Downloading firmware because we received a system status of '"
                        + BACnet.deviceStatusIntToString(status) + "' after " + (timeout-pollTimer.remaining())/1000 + " seconds");

            hwDevice.markForMemoryDownload();
            // Committed so that the mark is stored before autodownloadEmbedded runs.
            session.commit();
        }
    }

    /**
     * Download all devices in the network
     */
    public static void downloadAll() {
        downloadAll(false);
    }

    /**
     * Download all devices in the network and then blocks until these downloads are complete.
     */
    public static void downloadAllAndWait() {
        downloadAll(true);
    }

    /**
     * True only when the property is "true" and no download has completed in this class load.
     */
    private static boolean shouldDownload() {
        boolean result = false;

        final Boolean propertyValue = Boolean.getBoolean(DOWNLOAD_OPTION);
        if (propertyValue) {
            result = !hasDownloaded;
        }
        return result;
    }

    /**
     * downloadAllAndWait logs failures instead of throwing, so hasDownloaded becomes true even
     * after a failed download.
     */
    public static void functionalTestDownload() {
        if (shouldDownload()) {
            System.out.println("************* About to download ************");
            final StopWatch watch = new StopWatch();
            watch.start();
            downloadAllAndWait();
            hasDownloaded = true;
            System.out.printf("************* Finished download in %s ************\n", watch.toString());
        }
    }

    /**
     * Download all devices in the network, optionally blocking until these downloads are complete.
     * @param waitForComplete if true then wait for complete.
     */
    public static void downloadAll(boolean waitForComplete) {
        CoreDataSession session = null;
        Downloader downloader = null;
        try {
            session = CoreDataSession.open();
            // Downloads start at this tree node and work down through it.
            final CoreNode node = session.getExpectedNode("/trees/network");
            downloader = new Downloader(session.getUserSession());

            // Adds pending MEMORY_BBMD tasks to every device found recursively under the network
            // node.
            downloader.getAddPendingAction(TaskSet.MEMORY_BBMD).performActionRecursively(node, Downloader.DEVICES);
            if (waitForComplete) {
                // Blocks until the downloader reports that all queued tasks are complete.
                downloader.waitForComplete();
            }

        } catch (CoreDatabaseException e) {
            final String msg = "Could not open session. Database may not be opened.";
            CJProduct.logFault(msg, e);
        } catch (CJException e) {
            final String msg = "Download failed.";
            CJProduct.logFault(msg, e);
        } catch (Exception e) {
            final String msg = "Download failed to complete.";
            CJProduct.logFault(msg, e);
        } finally {
            if (downloader != null) {
                // Uses close rather than closeOnComplete, and does so after the optional wait.
                downloader.close();
            }
            if (session != null) {
                session.close();
            }
        }
    }
    
    /**
     * Needs exactly one argument naming the system. It starts the application in unit-test server
     * mode, queues the downloads without waiting, and then asks for a normal shutdown.
     */
    public static void main(String[] args){
    	new AutoDownloadTool();
    	
    	if (args.length != 1){
    		System.err.println("Must specify the system to download as the first (and only) argument");
    		// Exit code 1 for wrong arguments, as for a failed start.
    		System.exit(1);
    	}
    	
    	String system = args[0];
    	
    	try{
    		AppMode app = new UnitTestServerAppMode(system, false);
    		CoreApp.startApplication(app, FileLogger.UNITTEST, null);
    		
    		AutoDownloadTool.downloadAll();
    		CoreApp.shutdown(CoreApp.ExitCode.SHUTDOWN_NORMAL_NOW);
    	} catch (CoreApp.StartupException e){
    		System.err.println("Error launching application: "+ e.getMessage());
    		System.exit(1);
    	}
    }
}
