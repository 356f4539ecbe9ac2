/*
 * Reads the list of source files a field device holds and copies those files from the device to
 * disk. Construction uploads the device's index file and rejects the device unless the decoded
 * summary marker allows upload. It then splits the listed files by program number: program 0 gives
 * the driver, BACview and TouchView files, and every other program gives at most one logic file
 * and any number of view files. uploadSourceFiles opens a connection, uploads the program 0 files
 * first, then each program's files in ascending order, with one progress step per file. Static
 * dbid sets, shared by all instances, mark devices and their type-233 routers as busy.
 */
package com.callazo.green.core.field;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.CancelMechanism;
import com.callazo.green.common.foundation.permissions.FromDeviceSummaryMarker;
import com.callazo.green.common.foundation.permissions.Manager;
import com.callazo.green.core.bacnet.discovery.SingleDeviceProgress;
import com.callazo.green.core.bacnet.discovery.StepProgress;
import com.callazo.green.core.comm.connection.BACnetRnetConnection;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.gcp.MpxPermissionHandler;
import com.callazo.green.discovery.bacnet.DiscoveryException;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class SourceFileUploader
{
    private static final CJTrace trace = new CJTrace(SourceFileUploader.class);

    /**
     * Dbids of routers (ancestors of type 233) and devices with an upload or index read in
     * progress; static, so every uploader instance and the static queries see the same marks.
     */
    private static Set<Long> busyRouterDbids = new TreeSet<Long>();
    private static Set<Long> busyDeviceDbids = new TreeSet<Long>();

    private CoreHWDevice device;
    private CoreHWDevice.DownloadOptionSetting downloadOptionSetting;
    /**
     * Sorted program numbers from the index, without 0; filled by initialize and also sets the
     * order of per-program uploads.
     */
    private List<Integer> cpsInDevice = new ArrayList<Integer>();
    private SourceFile driverSrcFile;
    private SourceFile bacviewSrcFile;
    private SourceFile touchviewSrcFile;
    /**
     * One logic-type file per program; a later file for the same program replaces an earlier one.
     */
    private Map<Integer, SourceFile> logicSrcFiles = new TreeMap<Integer, SourceFile>();
    /**
     * View files per program, kept in the order the index lists them.
     */
    private Map<Integer, List<SourceFile>> viewSrcFiles = new TreeMap<Integer, List<SourceFile>>();
    /**
     * Progress tracker per listed file, built in setupProgress and looked up by file during each
     * upload step.
     */
    private Map<SourceFile, SourceFileUploadProgress> uploadProgressSteps = new HashMap<SourceFile, SourceFileUploadProgress>();

    /**
     * Contacts the device at once: initialize uploads and checks the index file, so a constructed
     * uploader already knows every file it will upload.
     */
    public SourceFileUploader(CoreHWDevice device) throws FileObjectNotFoundException, CJException
    {
        this.device = device;
        initialize();
    }

    /**
     * Answers for the device's router when it has a type-233 ancestor, so any device under an
     * uploading router reports busy; only a device with no such ancestor is checked by its own
     * dbid.
     */
    public static boolean isBusy(CoreNode device)
    {
        try
        {
            CoreNode router = device.findAncestorOfType((short) 233);
            return busyRouterDbids.contains(router.getDbidObject());
        }
        catch (CoreNotFoundException e)
        {
            return busyDeviceDbids.contains(device.getDbidObject());
        }
    }

    /**
     * Unlike isBusy, this does not climb the tree: a router node (type 233) is looked up in the
     * router set, any other node only in the device set.
     */
    public static boolean isUploading(CoreHWDevice device)
    {
        if (device.getNodeType() == 233)
            return busyRouterDbids.contains(device.getDbidObject());
        else
            return busyDeviceDbids.contains(device.getDbidObject());
    }

    /**
     * The device dbid is added or removed before the router lookup, so a device without a router
     * still gets marked; the lookup then throws and the router step is skipped. Removing an absent
     * dbid does nothing, so clearing twice is harmless.
     */
    private void setBusy(boolean busy)
    {
        try
        {
            if (busy)
            {
                busyDeviceDbids.add(device.getDbidObject());
                busyRouterDbids.add(device.findAncestorOfType((short) 233).getDbidObject());
            }
            else
            {
                busyDeviceDbids.remove(device.getDbidObject());
                busyRouterDbids.remove(device.findAncestorOfType((short) 233).getDbidObject());
            }
        }
        catch (CoreNotFoundException e)
        {
            // no router. so nothing to do.
        }
    }

    /**
     * Resolves each busy device dbid in the given session; dbids the session cannot find are
     * skipped, and logged only when general tracing is on.
     */
    public static Set<CoreNode> getDevicesBeingUploaded(CoreDataSession session)
    {
        Set<CoreNode> devices = new TreeSet<CoreNode>();
        for (Long deviceDbid : busyDeviceDbids)
        {
            try
            {
                CoreNode device = session.getNode(deviceDbid);
                devices.add(device);
            }
            catch (CoreNotFoundException e)
            {
                if (trace.general)
                    trace.error("Error finding node being uploaded in given session", e);
            }
        }
        return devices;
    }

    /**
     * Get a set of all program numbers found in the device. This has to be loaded when the object is created.
     * @return the program numbers.
     * @throws CJException if there is an error fetching the list.
     */
    public List<Integer> getAllProgramNumbersInDevice() throws CJException
    {
        // Returns the list held by this uploader, not a copy, so a caller's changes also change
        // which programs uploadSourceFilesForEquipments visits.
        return cpsInDevice;
    }

    public CoreHWDevice.DownloadOptionSetting getDownloadOptionSetting()
    {
        return downloadOptionSetting;
    }

    /**
     * Uploads all the source files from the field device.
     * @throws CJException if there is an error communicating or writing to disk.
     */
    public void uploadSourceFiles(SingleDeviceProgress progress, CancelMechanism cancelMechanism) throws CJException
    {
        // Busy is set before connecting. If connectTo throws, the finally block still clears
        // the busy marks on the device and router.
        setBusy(true);
        Connection conn = null;
        try
        {
            // The connection is kept so the finally block can undo the broadcast suppression on
            // the same connection.
            conn = ConnectionManager.connectTo(device).getConnection();
            // Broadcasts are suppressed only on a BACnetRnetConnection and only for the length of
            // the upload; other connection types are used as they are.
            if (conn instanceof BACnetRnetConnection)
                ((BACnetRnetConnection)conn).setSuppressBroadcasts(true);
            // Device-level files go first, then per-program files; an exception from either stops
            // the remaining uploads.
            uploadSourceFilesForDevice(progress, cancelMechanism);
            uploadSourceFilesForEquipments(progress, cancelMechanism);
        }
        finally
        {
            // If connectTo threw, conn is still null and instanceof is false, so nothing is reset
            // here.
            if (conn instanceof BACnetRnetConnection)
                ((BACnetRnetConnection)conn).setSuppressBroadcasts(false);
            setBusy(false);
        }
    }

    /**
     * Sorts the programs ascending and drops program 0, which holds the device-level files.
     * Example: keys {7, 0, 2} become [0, 2, 7], then [2, 7].
     */
    private void setCpsInDevice(Set<Integer> allProgramNumbers)
    {
        cpsInDevice = new ArrayList<Integer>(allProgramNumbers);
        Collections.sort(cpsInDevice);
        if (!cpsInDevice.isEmpty() && cpsInDevice.get(0) == 0)
        {
            cpsInDevice.remove(0);
        }
    }

    private void initialize() throws FileObjectNotFoundException, NoPermissionsException, CJException
    {
        //create IndexSourceFile object and see if it exists whether we have the permissions.  At the same time, we can
        //load the index source file for later use.
            IndexSourceFile sourceFile = SourceFile.createIndexSourceFile(device);
            try
            {
                // Busy marks cover only the index upload; the finally block clears them again if
                // the upload or the permission check throws.
                setBusy(true);
                // The index upload runs with no progress tracker and no cancel mechanism.
                sourceFile.uploadFileContents(null, null);
                setBusy(false);
                String cipheredSummaryMarker = sourceFile.getSummaryMarker();
                FromDeviceSummaryMarker summaryMarker = null;
                // A missing marker string leaves summaryMarker null, which fails the check below
                // just like a marker that does not allow upload.
                if (cipheredSummaryMarker != null)
                    summaryMarker = Manager.getFromDeviceSummaryMarkerFromEncryptedString(cipheredSummaryMarker);
                if (summaryMarker == null || !MpxPermissionHandler.isUploadable(summaryMarker))
                {
                    if(trace.general)
                        trace.info("Aborting upload because the current product does not have permissions to uploade device" + device.getPath());
                    throw new NoPermissionsException("Not enough permissions to upload device " + device, summaryMarker);
                }
            }
            catch (CJException e)
            {
                // Error number 4003 and a FileNotFoundException cause both become
                // FileObjectNotFoundException; any other CJException is rethrown unchanged.
                if (e.getErrorNumber() == 4003)
                {
                    throw new FileObjectNotFoundException("The specified file object (94) does not exist in the device " + device + " (" + device + ")", e);
                }
                if (e.getCause() instanceof FileNotFoundException)
                {
                    throw new FileObjectNotFoundException("An index file was not located for device " + device + " (" + device + ")", e.getCause());
                }
                throw e;
            }
            finally
            {
                setBusy(false);
            }
        // Enum valueOf needs the exact constant name: an unknown name throws
        // IllegalArgumentException and a null one throws NullPointerException.
        String option = sourceFile.getDownloadOptionSetting();
        downloadOptionSetting = CoreHWDevice.DownloadOptionSetting.valueOf(option);

        Map<Integer, List<SourceFile>> sourceFiles = sourceFile.getSourceFiles();
        // Progress steps are built from the full map, program 0 included, before the files are
        // split into fields.
        setupProgress(sourceFiles);
        Set<Integer> programs = sourceFiles.keySet();
        setCpsInDevice(programs);
        // setCpsInDevice must run first, because extractEquipmentSourceFiles visits only the
        // programs in cpsInDevice.
        extractDriverSourceFiles(sourceFiles);
        extractEquipmentSourceFiles(sourceFiles);
    }

    /**
     * A file counts as new only when it is not on disk and its plain name has not been seen yet.
     * The || short-circuits, so a name is recorded only for files missing from disk. Example: two
     * programs list the same missing plain name; the first is new and the second is not.
     */
    private void setupProgress(Map<Integer, List<SourceFile>> sourceFiles)
    {
        Set<String> uniqueJavaFiles = new HashSet<String>();
        Set<Integer> programs = sourceFiles.keySet();
        for (Integer key : programs)
        {
            List<SourceFile> myList = sourceFiles.get(key);
            for (SourceFile srcFile : myList)
            {
                boolean newSrcfile = true;
                if (srcFile.getFile().exists() || !uniqueJavaFiles.add(srcFile.getPlainFileName()))
                    newSrcfile = false;
                uploadProgressSteps.put(srcFile, new SourceFileUploadProgress(srcFile, newSrcfile));
            }
        }
    }

    public List<StepProgress> getUploadSteps()
    {
        // The order follows the HashMap, not the upload order.
        List<StepProgress> totalProgress = new ArrayList<StepProgress>(uploadProgressSteps.size());
        for (SourceFileUploadProgress sourceFileUploadProgress : uploadProgressSteps.values())
        {
            totalProgress.add(sourceFileUploadProgress.getStepProgress());
        }
        return totalProgress;
    }

    /**
     * Keeps the last file of each type under program 0; any other type there throws CJException.
     * With no program 0 entry, all three fields stay null.
     */
    private void extractDriverSourceFiles(Map<Integer, List<SourceFile>> sourceFiles) throws CJException
    {
        // the driver, bacview and touchview source files are listed under program number 0.
        List<SourceFile> driverSourceFiles = sourceFiles.get(0);
        if (driverSourceFiles != null)
        {
            for (SourceFile driverSourceFile : driverSourceFiles)
            {
                switch (driverSourceFile.getType())
                {
                    case DRIVER:
                        driverSrcFile = driverSourceFile;
                        break;
                    case BACVIEW:
                        bacviewSrcFile = driverSourceFile;
                        break;
                    case TOUCHVIEW:
                        touchviewSrcFile = driverSourceFile;
                        break;
                    default:
                        throw new CJException("Unexpected file type " + driverSourceFile.getType() + " found in device "
                                              + device.getPath());
                }
            }
        }
    }

    /**
     * EQUIPMENT, LOGIC and GATEWAY files all go into logicSrcFiles, while VIEW files are appended
     * to the program's list, which is created on first use. Any other type throws.
     */
    private void extractEquipmentSourceFiles(Map<Integer, List<SourceFile>> sourceFiles) throws CJException
    {
        for (Integer program : cpsInDevice)
        {
            List<SourceFile> programSourceFiles = sourceFiles.get(program);
            if (programSourceFiles != null)
            {
                for (SourceFile programSourceFile : programSourceFiles)
                {
                    switch (programSourceFile.getType())
                    {
                        // should the gateway be here?
                        case EQUIPMENT:
                        case LOGIC:
                        case GATEWAY:
                            logicSrcFiles.put(program, programSourceFile);
                            break;
                        case VIEW:
                            List<SourceFile> vfiles = viewSrcFiles.get(program);
                            if (vfiles == null)
                            {
                                vfiles = new ArrayList<SourceFile>();
                                viewSrcFiles.put(program, vfiles);
                            }
                            vfiles.add(programSourceFile);
                            break;
                        default:
                            throw new CJException("Unexpected file type " + programSourceFile.getType() + " found in device " + device.getPath() + " at program number: " + program);
                    }
                }
            }
        }
    }

    /**
     * Each step is made current, its file uploaded, then the step completed; if an upload throws,
     * its step is left incomplete. Unlike the BACview and TouchView files, the driver file has no
     * null check here, so this relies on the index listing a driver under program 0.
     */
    private void uploadSourceFilesForDevice(SingleDeviceProgress progress, CancelMechanism cancelMechanism) throws CJException
    {
        SourceFileUploadProgress uploadProgress =  uploadProgressSteps.get(driverSrcFile);
        progress.setCurrentStep(uploadProgress.getStepProgress());
        driverSrcFile.uploadFileContents(uploadProgress, cancelMechanism);
        uploadProgress.complete();
        if(bacviewSrcFile != null)
        {
           uploadProgress = uploadProgressSteps.get(bacviewSrcFile);
           progress.setCurrentStep(uploadProgress.getStepProgress());
           bacviewSrcFile.uploadFileContents(uploadProgress, cancelMechanism);
           uploadProgress.complete();
        }
        if(touchviewSrcFile != null)
        {
            uploadProgress = uploadProgressSteps.get(touchviewSrcFile);
            progress.setCurrentStep(uploadProgress.getStepProgress());
            try
            {
                touchviewSrcFile.uploadFileContents(uploadProgress, cancelMechanism);
            }
            catch (DiscoveryException e)
            {
                // discovery errors while uploading the touchview file are ignored.
            }
            // This is reached after a swallowed DiscoveryException too, so the TouchView step is
            // completed either way; other exceptions still propagate.
            uploadProgress.complete();
        }

    }

    /**
     * Walks programs in ascending order; for each program the logic file goes before its view
     * files, which keep index order.
     */
    private void uploadSourceFilesForEquipments(SingleDeviceProgress progress, CancelMechanism cancelMechanism) throws CJException
    {
        for(Integer program: cpsInDevice)
        {
            SourceFile logicSourceFile = logicSrcFiles.get(program);
            if (logicSourceFile != null)
            {
                SourceFileUploadProgress uploadProgress = uploadProgressSteps.get(logicSourceFile);
                progress.setCurrentStep(uploadProgress.getStepProgress());
                logicSourceFile.uploadFileContents(uploadProgress, cancelMechanism);
                uploadProgress.complete();
            }
            if (viewSrcFiles != null)
            {
                List<SourceFile> viewSourceFilesForProgram = viewSrcFiles.get(program);
                if (viewSourceFilesForProgram != null)
                {
                    for (SourceFile viewSourceFile : viewSourceFilesForProgram)
                    {
                        SourceFileUploadProgress uploadProgress = uploadProgressSteps.get(viewSourceFile);
                        progress.setCurrentStep(uploadProgress.getStepProgress());
                        viewSourceFile.uploadFileContents(uploadProgress, cancelMechanism);
                        uploadProgress.complete();
                    }
                }
            }
        }
    }

    /**
     * Throws instead of returning null when program 0 listed no driver file.
     */
    public SourceFile getDriverSourceFile() throws FileObjectNotFoundException
    {
        if (driverSrcFile == null)
        {
            throw new FileObjectNotFoundException("Driver source file not found for device: " + device);
        }
        return driverSrcFile;
    }

    /**
     * Null when program 0 listed no BACview file.
     */
    public SourceFile getBACviewSourceFile()
    {
        return bacviewSrcFile;
    }
    /**
     * Null when program 0 listed no TouchView file.
     */
    public SourceFile getTouchviewSrcFile()
    {
        return touchviewSrcFile;
    }

    /**
     * Throws when no logic-type file was listed for the program, which always happens for program
     * 0 because it is never in cpsInDevice.
     */
    public SourceFile getLogicSourceFile(int programNumber) throws FileObjectNotFoundException
    {
        // question: Can there be only one instance for this combination? What about the BACTEXT variants?
        SourceFile logicSrcFile = logicSrcFiles.get(programNumber);
        if (logicSrcFile == null)
        {
            throw new FileObjectNotFoundException("Logic source file not found for device: " + device + ", program: " + programNumber);
        }
        return logicSrcFile;
    }

    /**
     * Returns the uploader's own list, or an immutable empty list when the program has no view
     * files.
     */
    public Collection<SourceFile> getViewSourceFiles(int programNumber)
    {
        Collection<SourceFile> viewSourceFiles = viewSrcFiles.get(programNumber);
        return viewSourceFiles == null ? Collections.<SourceFile>emptyList() : viewSourceFiles;
    }

    /**
     * Returns a list of file names that have not been uploaded.
     * @return a list of file names that have not been uploaded.  This will be an empty list in normal circumstances.
     */
    public List<String> getMissingSourceFiles()
    {
        List<String> missingFiles = new ArrayList<String>(5);

        if (driverSrcFile != null)
        {
            if (!driverSrcFile.fileExists())
            {
                missingFiles.add(driverSrcFile.getPlainFileName());
            }
        }


        if (bacviewSrcFile != null)
        {
            if (!bacviewSrcFile.fileExists())
            {
                missingFiles.add(bacviewSrcFile.getPlainFileName());
            }
        }
        if (touchviewSrcFile != null)
        {
            if (!touchviewSrcFile.fileExists())
            {
                missingFiles.add(touchviewSrcFile.getPlainFileName());
            }
        }
      if (logicSrcFiles != null)
        {
            for (SourceFile logic : logicSrcFiles.values())
            {
                if (!logic.fileExists())
                {
                    missingFiles.add(logic.getPlainFileName());
                }
                else if (logic.getFileName().contains("#"))
                {
                    //unupdated base logic variant
                    missingFiles.add(logic.getFileName());
                }
            }
        }

        if (viewSrcFiles != null)
        {
            for (List<SourceFile> viewlst : viewSrcFiles.values())
            {
                for (SourceFile view : viewlst)
                {
                    if (!view.fileExists())
                    {
                        missingFiles.add(view.getPlainFileName());
                    }
                    else if (view.getFileName().contains("#"))
                    {
                        //unupdated base view variant
                        missingFiles.add(view.getFileName());
                    }
                }
            }
        }

        if(trace.detail)
            trace.info("Missing Files Found: " + missingFiles);

        return missingFiles;
    }
}
