/*
 * Validates BACnet controllers for memory downloads and writes their source files to them as
 * BACnet File objects through a shared communications object and progress reporter. The static
 * factories choose a subclass from the device's access type and download support.
 * validateMemoryDownload runs the checks in a fixed order: session, owning device, screen type,
 * permissions, router media, networks and, when the device supports it, source files. The
 * source-file check fills the sourceFiles map, which the driver and index downloads then read.
 * Several public methods here are empty hooks or fixed results, meant to be overridden by
 * device-specific classes.
 */
package com.callazo.green.core.gcp;

import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTimeStamp;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.FileType;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.data.CoreBACnetEquipmentNode;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNodeUtility;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.core.download.NetworkProgress;
import com.callazo.green.core.download.NetworkResults;
import com.callazo.green.core.download.api.NetworkFailureDetail;
import com.callazo.green.core.download.api.NetworkStage;
import com.callazo.green.core.field.IndexSourceFile;
import com.callazo.green.core.field.SourceFile;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.pagebuilders.ActionSetFileInfo;
import com.callazo.green.core.pagebuilders.ActionSetFileManager;
import com.callazo.green.core.utility.DriverInfo;
import com.callazo.green.core.utility.OptimizeDownloadSettings;
import com.callazo.green.core.utility.TreeValidationUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

public class BACnetDeviceUtilities {
    /**
     * Each log call is guarded by a trace level flag (general, detail or verbose), so the message
     * strings are only built when that level is on.
     */
    private static final CJTrace trace = new CJTrace(BACnetDeviceUtilities.class);

    /**
     * Every device read and write in this class goes through this object, including file writes,
     * time setting and status checks.
     */
    private BACnetDeviceCommunications deviceCommunication;
    /**
     * The stage of this reporter is stamped on most MpxExceptions thrown here, and file downloads
     * report their operations to it.
     */
    private DownloadProgressReporter progress;

    /**
     * Source files grouped by program number, where key 0 holds the device-level files such as the
     * driver file and each equipment uses its INSTANCE_NUMBER. It is a TreeMap, so keys come back
     * in ascending order. verifySourceFiles replaces it, and the index file download embeds it, so
     * it must be filled before the index is written.
     */
    private Map<Integer, List<SourceFile>> sourceFiles = new TreeMap<Integer, List<SourceFile>>();

    public BACnetDeviceUtilities(BACnetDeviceCommunications deviceCommunication, DownloadProgressReporter progress) {
        this.deviceCommunication = deviceCommunication;
        this.progress = progress;
    }
    /**
     * Private, so only the factory below reaches it; it gives the utility its own NetworkProgress
     * instead of one supplied by a caller.
     */
    private BACnetDeviceUtilities(BACnetDeviceCommunications dc){
        deviceCommunication = dc;
        progress = new NetworkProgress();
    }

    /**
     * The checks run in order and the first match wins, so a Gen5 device that also supports
     * downloads still gets Gen5DeviceUtilities. This variant has no caller progress, so every
     * branch uses a fresh reporter or none at all.
     */
    public static BACnetDeviceUtilities createUtility(Connection conn, CoreHWDevice device){
        if(device.isAccessTypeGen5()){
            return new Gen5DeviceUtilities(conn);
        }
        else if (device.isAccessTypeMpx()){
            return new MpxDeviceUtilities(conn);
        }
        else if (device.supportsDownloads()){
            return new BACnetExtendedDeviceUtilities(conn, new NetworkProgress());
        }
        else{
            return new BACnetDeviceUtilities(new BACnetDeviceCommunications(conn));
        }
    }
    
    /**
     * Same choice of class as the other factory, except the caller's progress reporter is passed
     * to every branch so that all stages and operations reach it.
     */
    public static BACnetDeviceUtilities createUtility(CoreHWDevice device, Connection conn, DownloadProgressReporter progress){
    	if(device.isAccessTypeGen5()){
    		return new Gen5DeviceUtilities(conn, progress);
    	}
    	else if (device.isAccessTypeMpx()){
    		return new MpxDeviceUtilities(conn, progress);
    	}
    	else if (device.supportsDownloads()){
    		return new BACnetExtendedDeviceUtilities(conn, progress);
    	}
    	else{
    		return new BACnetDeviceUtilities(new BACnetDeviceCommunications(conn), progress);
    	}
    }

    public BACnetDeviceCommunications getDeviceCommunication(){
        return deviceCommunication;
    }

    public void downloadMemory(CoreNode node, NetworkResults.NodeResults nr) throws BACnetDownloadException {
      //This method is overridden by appropriate implementations of defined device classes.
    }

    public void downloadMemoryNoFirmware(CoreNode node) throws BACnetDownloadException {
      //This method is overridden by appropriate implementations of defined device classes.
    }

    public void downloadEquipmentParameters(CoreEquipmentNode equipment) throws BACnetDownloadException {
      //This method is overridden by appropriate implementations of defined device classes.
    }


    /**
     * Casts to CoreBACnetHWDevice, so the device must be a BACnet device or a ClassCastException
     * is thrown before the handler is reached.
     */
    protected void checkPermissions(MpxPermissionHandler downloadPermissionHandler, CoreHWDevice device) throws MpxException {
        downloadPermissionHandler.checkIsDownloadable((CoreBACnetHWDevice)device);
    }

    /**
     * Collects every node in the equipment subtree whose parameter is flagged as needing a write
     * and which also has an ACCESS attribute. process recurses by walking each node's children, so
     * the whole tree is visited. If the walk fails, the error is logged and the nodes gathered up
     * to that point are returned.
     */
    protected List<CoreNode> getParametersThatNeedWriting(CoreEquipmentNode equipmentNode){
        // Final because the anonymous TreeWalker below adds to it.
        final List<CoreNode> parametersThatNeedWriting = new ArrayList<CoreNode>();

        try {
            TreeWalker walker = new TreeWalker(true) {
                protected void process(CoreNode node) throws Exception {
                    if (node.getParNeedsWriting() && node.hasAttribute(CoreNodeConstants.ACCESS)){
                        parametersThatNeedWriting.add(node);
                    }
                    walkChildrenList(node.getChildren());
                }};
            walker.start(equipmentNode);
        }
        catch (TreeWalkerException twe){
            if (trace.general) trace.error("TreeWalker error in getParametersThatNeedWriting code.", twe);
        }
        return parametersThatNeedWriting;
    }

    /**
     * Returns the owning device of the equipment, or null when the equipment's node type is
     * neither 207 nor 253, so callers must treat null as "nothing to download". Equipment in a
     * field data session is rejected before the type is checked.
     */
    protected CoreHWDevice prepForDownload(CoreEquipmentNode equipment) throws MpxException {

        if (equipment.getSession().getFieldDataSession() != null){
            throw new MpxException(progress.getStage(), NetworkFailureDetail.FieldDatasessionNotSupported);
        }

        if(equipment.getNodeType() == 207 || equipment.getNodeType() == 253) {
           if (trace.detail) trace.info("Downloading parameters to " + equipment);
        }
         else {
           if (trace.general) trace.info("Can't download parameters to " + equipment);
           return null;
        }

        try{
            CoreHWDevice device = (CoreHWDevice)equipment.findMyDevice();
            return device;
        }
        catch (CoreNotFoundException e){
            String displayPath = equipment.getDisplayPath(LanguageManager.getSystemLocale());
            throw new MpxException(progress.getStage(), NetworkFailureDetail.ControlProgramNotAttached, displayPath, e);
        }
    }

    public boolean driverVersionInSync(CoreBACnetEquipmentNode driverNode) throws CJException {
        return true;
    }

    public void preserveBAVParameterHistory(CoreNode node) throws MpxException {
      //This method is overridden by appropriate implementations of defined device classes.
    }

    public int checkSystemStatus(CoreHWDevice device, boolean ignoreDeviceId) throws CJException{
        return deviceCommunication.checkSystemStatus(device.getDeviceId(false), ignoreDeviceId);
    }

    /**
     * When the site can't be found, the device is still sent the time, with a null time zone and
     * daylight saving off.
     */
    public void setTime(CoreHWDevice device){
        TimeZone timezone = null;
        boolean usesDaylightSavings = false;

        try{
            CoreSiteNode site = (CoreSiteNode) device.findMySite();
            timezone = site.getTimeZoneForSite();
            usesDaylightSavings = site.getUseDSTForSite();
            if (trace.detail) trace.info("site =" + site + ", timezone = " + timezone + " UsesDST=" + usesDaylightSavings);
        }
        catch (CoreNotFoundException e){
            if (trace.general) trace.error("Data integrity error, should always have a site node.");
        }

        deviceCommunication.setTime(device.getDeviceId(false), timezone, usesDaylightSavings);
    }

    public String getBACnetFirmwareRevision(CoreHWDevice deviceNode) throws CJException {
        String devid = deviceNode.getDeviceId(false);
        // This variant passes the fixed second argument "8:-1", while the String overload below
        // passes the device id twice.
        return deviceCommunication.getBACnetFirmwareRevision(devid, "8:-1");
    }

    public String getBACnetApplicationVersion(CoreHWDevice deviceNode) throws CJException {
        String devid = deviceNode.getDeviceId(false);
        return deviceCommunication.getBACnetApplicationVersion(devid, "8:-1");
    }


    public String getBACnetFirmwareRevision(String devid) throws CJException {
        return deviceCommunication.getBACnetFirmwareRevision(devid, devid);
    }

    public void verifyEquipments(CoreBACnetHWDevice device) throws MpxException {
        // do nothing
    }

    /**
     * Only MS/TP and ARCNET networks are checked, and only when the network's port identifier is
     * 1. The device's parent must be a CoreNetwork for the cast to hold. When the network hangs
     * off a hardware device, that router's selected port type is read from the field. UNKNOWN is
     * accepted as a good configuration, and a different media type aborts validation with the
     * stage fixed at ValidateDownload.
     */
    public void verifyRouterConfiguration(CoreHWDevice device) throws MpxException {
        CoreNetwork myparentnet = (CoreNetwork)device.getParent();
        if(myparentnet.getMediaType() == MediaType.MS_TP || myparentnet.getMediaType() == MediaType.ARCNET){
        if(myparentnet.getPortIdentifier() != 1){
            return;
        }
            CoreNode node = myparentnet.getParent();
            // A parent of node type 105 ends the check with no router query.
            if(node.getNodeType() == 105) {
                return;
            }
            else if(node instanceof CoreHWDevice){
                CoreHWDevice router = (CoreHWDevice)node;
                MediaType mt = getSelectedMediaType(router);
                if( mt == MediaType.UNKNOWN) {
                    if(trace.general)trace.info("We could not determine the media type selected in router (" + router + ").  Assuming good configuration to download.");
                    return;
                }
                else if(myparentnet.getMediaType() != mt) {
                    throw new MpxException(NetworkStage.ValidateDownload, NetworkFailureDetail.ControllerRespondedWithErrorDetail, "Media type in the database does not match the router's physical port setting for this device's network");
                }
            }
            if(trace.general)trace.info("We did not find a router so we didn't check for selected media type");
        }
    }

    /**
     * Reads the port type point at drv/bPortDLLType under the device's driver. Any CJException
     * while finding or reading it yields UNKNOWN, which verifyRouterConfiguration treats as
     * acceptable.
     */
    public MediaType getSelectedMediaType(CoreHWDevice device){
        MediaType result = MediaType.UNKNOWN;
        CoreEquipmentNode driver = device.getDriver();

        try {
            CoreNode portType = driver.getChild("drv").getChild("bPortDLLType");
            result = deviceCommunication.getPortTypeStatus(portType);
        } catch (CJException e){
            if (trace.detail) trace.error("Could not determine portType on this device.", e);
        }
        return result;
    }

    /**
     * Within this method progress is the parameter, which hides the field. The helpers it calls
     * take the stage for their exceptions from the field. Each check either returns or throws, so
     * the first failing check stops the download. On success the operation count from
     * calculateOperations is added and one operation is marked complete; the base
     * calculateOperations adds zero.
     */
    public CoreHWDevice validateMemoryDownload(CoreNode node, DownloadProgressReporter progress, MpxPermissionHandler downloadPermissionHandler) throws MpxException{
        progress.setStage(NetworkStage.ValidateDownload);

        // Downloads are refused while a field data session is open, which matches the check in
        // prepForDownload.
        if (node.getSession().getFieldDataSession() != null){
            throw new MpxException(progress.getStage(), NetworkFailureDetail.FieldDatasessionNotSupported);
        }

        CoreHWDevice device = null;
        try{
            device = (CoreHWDevice)node.findMyDevice();
        }
        catch (CoreNotFoundException e){
            String displayPath = node.getDisplayPath(LanguageManager.getSystemLocale());
            throw new MpxException(progress.getStage(), NetworkFailureDetail.ControlProgramNotAttached, displayPath, e);
        }

        checkScreenType(device);
        checkPermissions(downloadPermissionHandler, device);

        verifyRouterConfiguration(device);
        verifyEquipments((CoreBACnetHWDevice) device);

        verifyDeviceNetwork(device);
       // The stage moves to ValidateSourceFiles only when source files go with the download, so
       // later failures name that stage.
       boolean downloadSourceFiles = downloadIncludesSourceFiles(device);
        if (downloadSourceFiles){
            progress.setStage(NetworkStage.ValidateSourceFiles);
            verifySourceFiles(device);
        }


        String devid = device.getDeviceId(false);
        int sourceOperations = calculateOperations(device, devid, downloadSourceFiles);
        progress.addOperations(sourceOperations);
        progress.operationComplete();

        return device;
    }


    /**
     * Checks BACnet devices only; other device types pass without a check. A null screen type or a
     * BACview screen is accepted, and a touchview screen is accepted only with a positive
     * touchview version. Any other case, including a failure in DriverInfo.create, which runs
     * before the null check, is turned into UnsupportedScreen carrying the device's SCREENFILE
     * attribute.
     */
    private void checkScreenType(CoreHWDevice device) throws MpxException {
        if (device instanceof CoreBACnetHWDevice) {
            CoreBACnetHWDevice bacnetDevice = (CoreBACnetHWDevice)device;
            SourceFileHelper sfh = new SourceFileHelper(device);
            try {
                DriverInfo driverInfo = DriverInfo.create(bacnetDevice);
                FileType screenFileType = sfh.getScreenFileType();
                if (screenFileType == null){
                    return;
                }

                if (screenFileType == FileType.BACVIEW){
                    int bacview = driverInfo.getBacviewBrowserVersion();
                    // The BACview browser version is read and logged only; it doesn't affect
                    // acceptance.
                    if (trace.detail) trace.info("ignoring bacviewbrowserversion " + bacview);
                    return;
                }
                else if (screenFileType == FileType.TOUCHVIEW){
                    //A touchview screen is accepted only when the driver reports a touchview version.
                    if (driverInfo.getTouchviewVersion() > 0) return;
                }
                // Reached for a touchview screen whose version is 0 or less, or for any other
                // screen type, and caught just below.
                throw new CJException("unexpected screen file type");
            } catch (CJException e) {
                if (trace.detail) {
                    trace.error("screen type not supported details", e);
                }
                throw new MpxException(progress.getStage(), NetworkFailureDetail.UnsupportedScreen, new String[]{device.getAttribute(CoreNode.SCREENFILE)});
            }
        }
    }



    protected Map<Integer, List<SourceFile>> getSourceFiles(){
        return sourceFiles;
    }

    protected boolean downloadIncludesSourceFiles(CoreHWDevice device){
        return device.supportsSourceFileDownloads();
    }


    /**
     * The order matters. The PIC download option is set and committed first, so the FULL_SOURCE
     * test in the equipment check sees the site's choice. View file download flags are synced
     * next. Only then is the map loaded and each device and equipment file validated. Finally the
     * subclass fit check runs.
     */
    public void verifySourceFiles(CoreHWDevice device) throws MpxException {
        updateDownloadOptionSettingsForPics(device);
        updateDeviceEquipmentOptimizations(device);

        SourceFileHelper sfh = new SourceFileHelper(device);

        try {
            sourceFiles = sfh.getSourceFiles();
        } catch (CJException e) {
            throw new MpxException(progress.getStage(), NetworkFailureDetail.FailedToPrepare, device.toString(), e);
        }
        //Validate the device and equipment source files before they are downloaded.
        verifyAndAddDeviceSourceFiles(sfh);
        verifyAndAddEquipmentSourceFiles(device, sfh);
        verifySourceFilesFit(device);
    }

    /**
     * Empty in the base class, so here any set of source files is accepted as fitting.
     */
    protected void verifySourceFilesFit(CoreHWDevice device) throws MpxException {
    }

    /**
     * Validates only the device-level files under key 0. The loop expects that key to be present.
     * A bad file is reported by name, and a failure to build the file map is reported with an
     * empty name.
     */
    private void verifyAndAddDeviceSourceFiles(SourceFileHelper sfh) throws MpxException {
        try {
            List<SourceFile> sflist = sfh.getSourceFiles().get(0);
            for (SourceFile sf : sflist){
                try {
                    sf.validateForDownload();
                } catch (CJException ex){
                    throw new MpxException(progress.getStage(), NetworkFailureDetail.FailedToPrepare, sf.getFileName(), ex);
                }
            }
        }
        catch (CJException ex) {
            throw new MpxException(progress.getStage(), NetworkFailureDetail.FailedToPrepare, "", ex);
        }
    }

    /**
     * Only non-phantom equipment has its view download flags brought in line with the site
     * setting.
     */
    private void updateDeviceEquipmentOptimizations(CoreHWDevice device) {
     	List equipments = device.getEquipment(false);
    	Iterator it = equipments.iterator();
    	while(it.hasNext()){
    		CoreEquipmentNode equipment = (CoreEquipmentNode)it.next();
            //Phantom equipment is skipped.
            if (equipment.isPhantom()) {
            } else {
             	updateViewDownloadSettingsForProgrammableControllers(equipment);
            }
    	}
    }

    /**
     * Under the FULL_SOURCE option, equipment with any JSP view file is rejected. A null from
     * getViewFilesFailIfWapFound means a WAP view file was found, and that case is rejected too.
     * Each equipment's source files are then looked up by its INSTANCE_NUMBER and validated. A bad
     * file is named by file name, and a lookup failure is named as "<definition name>.equipment".
     */
    private void verifyAndAddEquipmentSourceFiles(CoreHWDevice device, SourceFileHelper sfh) throws MpxException {
    	List equipments = device.getEquipment(false);
    	Iterator it = equipments.iterator();

        List<File> jspViewFiles;

    	while(it.hasNext()){
    		CoreEquipmentNode equipment = (CoreEquipmentNode)it.next();

            //If this equipment is phantom, skip it.
            if (equipment.isPhantom()) {
                continue;
            }

            int programNumber = equipment.getIntAttribute(CoreNode.INSTANCE_NUMBER);

            boolean tryingFullSource = device.getDownloadOptionSetting() == CoreHWDevice.DownloadOptionSetting.FULL_SOURCE;
            jspViewFiles = CoreNodeUtility.getJSPViewFiles(equipment);
            if (tryingFullSource && jspViewFiles.size() > 0){
                throw new MpxException(progress.getStage(), NetworkFailureDetail.IllegalJSPFileForSourceDownload, equipment.getDisplayPath(LanguageManager.getSystemLocale()));
            }

            List<File> viewFiles;
            if ((viewFiles = CoreNodeUtility.getViewFilesFailIfWapFound(equipment, tryingFullSource)) == null){
                throw new MpxException(progress.getStage(), NetworkFailureDetail.IllegalWAPFileForSourceDownload, equipment.getDisplayPath(LanguageManager.getSystemLocale()));
            }

            try {
                List<SourceFile> sflist = sfh.getSourceFiles().get(programNumber);

                for (SourceFile sf : sflist){
                    try {
                        sf.validateForDownload();
                    } catch (CJException ex){
                        String equipmentName = sf.getFileName();
                        throw new MpxException(progress.getStage(), NetworkFailureDetail.FailedToPrepare, equipmentName, ex);
                    }
                }
            }
            catch (CJException e) {
                String equipmentName = equipment.getDefinitionName() + ".equipment";
                throw new MpxException(progress.getStage(), NetworkFailureDetail.FailedToPrepare, equipmentName, e);
            }
    	}
    }

    /**
     * Only nodes whose device is a programmable controller are touched. Each view file's
     * downloadable flag is set to the site's download-views setting wherever the two differ. The
     * action set is saved only if at least one flag changed, and a failed save is logged, not
     * thrown. If the site can't be found, nothing is changed.
     */
    private void updateViewDownloadSettingsForProgrammableControllers(CoreNode node){
        try {
            OptimizeDownloadSettings viewSettings = new OptimizeDownloadSettings();
            if(viewSettings.isProgrammableController((CoreHWDevice)node.findMyDevice())){
                boolean changed = false;
                CoreSiteNode site = (CoreSiteNode)node.findMySite();
                ActionSetFileManager fileManager = new ActionSetFileManager(node);
                List fileList = fileManager.getFiles();
                for(Object aFileList : fileList) {
                    ActionSetFileInfo fileInfo = (ActionSetFileInfo) aFileList;
                    if(fileInfo.getType() == ActionSetFileInfo.TYPE_VIEW){
                        // The two clauses together amount to "the flag differs from the site
                        // setting". For example, a non-downloadable view with download views
                        // turned on becomes downloadable.
                        if((!fileInfo.isDownloadable() && site.getDownloadViews()) ||
                                (fileInfo.isDownloadable() && !site.getDownloadViews())){
                            fileInfo.setDownloadable(site.getDownloadViews());
                            changed = true;
                        }
                    }
                }
                if (changed) {
                    try {
                        fileManager.saveClean();
                    } catch (CJException e) {
                        trace.error("Could not save changes to action set for " + node, e);
                    }
                }
            }
        } catch (CoreNotFoundException e){
            trace.error("Could not determine site for " + node + ".  View file options remain unchanged.");
        }
    }



    /**
     * For PIC device definitions, the site's optimize flag picks MARKER (optimized) or
     * FULL_SOURCE, and the session is committed at once so the new option persists. Non-PIC
     * devices are left alone. Failures are logged and leave the option as it was.
     */
    private void updateDownloadOptionSettingsForPics(CoreHWDevice device) {
        try {
            if(device.getDeviceDefinition().isPic()){
                CoreSiteNode site = (CoreSiteNode)device.findMySite();
                if (site.getOptimizePicDownload()) {
                    device.setAttribute(CoreNode.DOWNLOAD_OPTIONS, CoreHWDevice.DownloadOptionSetting.MARKER.toString());
                }
                else {
                    device.setAttribute(CoreNode.DOWNLOAD_OPTIONS, CoreHWDevice.DownloadOptionSetting.FULL_SOURCE.toString());
                }
                device.getSession().commit();
            }
        } catch (CJDataValueException ex) {
            trace.error("PIC device (" + device +  ") could not be set to correct download-option.", ex);
        } catch (CoreNotFoundException e) {
            trace.error("Could not determine if this device (" + device + ") is a PIC.  Download options remain unchanged.");
        }
    }

    protected int calculateOperations(CoreHWDevice device, String devid, boolean downloadSourceFiles) throws MpxException {
        return 0;
    }

    /**
     * Downloads only the first DRIVER-type file under key 0 and stops, so any further driver
     * entries there are ignored. It is passed no equipment, so the progress text uses the device
     * form.
     */
    protected void downloadDriverSourceFile(CoreHWDevice device) throws MpxException {
        progress.setStage(NetworkStage.DownloadDriverSourceFiles);
        List<SourceFile> drvSrcFiles = getSourceFiles().get(0);
        for (SourceFile sourceFile : drvSrcFiles){
            if (sourceFile.getType() == SourceFile.Type.DRIVER){
                downloadUserFile(device, null, sourceFile);
                break;
            }
        }
    }


    protected void prepareForSourceFileDownload(CoreHWDevice device, SourceFile sourceFile, int size, CJTimeStamp dbtimevalue) throws MpxException {
        //nothing to do, here.
    }

    protected void endOfSourceFileDownload(CoreHWDevice device, SourceFile sourceFile, CJTimeStamp dbtimevalue) throws MpxException {
        ///nothing to do here, either
    }

    /**
     * Picks the bytes to send from the file's own download option. FULL_SOURCE, or any touchview
     * file whatever its option, sends the deflated content. MARKER sends an empty array, and any
     * other option throws InvalidDownloadOption. One progress operation brackets the write. The
     * method returns true whenever it returns at all.
     */
    protected boolean downloadUserFile(CoreHWDevice device, CoreNode equipment, SourceFile sourceFile) throws MpxException {
        CoreHWDevice.DownloadOptionSetting option = sourceFile.getDownloadOption();
        boolean filesCreated = true;

        byte[] bytesFromFile;
        String downloadType;
        if (option == CoreHWDevice.DownloadOptionSetting.FULL_SOURCE || sourceFile.getType() == SourceFile.Type.TOUCHVIEW) {
            try {
                bytesFromFile = sourceFile.deflate();
                downloadType = "source";
            } catch (CJException e) {
                throw new MpxException(progress.getStage(), NetworkFailureDetail.FailedToPrepare, sourceFile.getFileName(), e);
            }
        } else if(option == CoreHWDevice.DownloadOptionSetting.MARKER){
            bytesFromFile = new byte[0];
            downloadType = "marker";
        } else {
            throw new MpxException(progress.getStage(), NetworkFailureDetail.InvalidDownloadOption, option.name());
        }

        int objectInstance = sourceFile.getBACnetInstanceNumber();
        // Used only for the verbose log; for instance 3 it reads "<type>:3", while the device
        // object written is "File:3".
        String objName = sourceFile.getType().toString() + ":" + objectInstance;
       if (trace.verbose) {
           trace.info( "Downloading source file with object instance: " + objectInstance + " Name: " + objName);
       }

        // Used as the progress suffix when no equipment is given; otherwise the equipment's
        // display path is named instead.
        String msg = "{$FOR_DEV}";
        if (equipment != null) {
            msg = " for " + equipment.getDisplayPath();
        }
        progress.beginOperation("Downloading " + sourceFile.getType().toString() + " " + downloadType + msg);

        downloadUserFile_internal(sourceFile, device, bytesFromFile);

        progress.operationComplete();
        return filesCreated;
    }


    /**
     * Writes at offset 0 of the File object named from the file's BACnet instance. The prepare and
     * end hooks wrap each write, and both are empty here.
     */
    protected void downloadUserFile_internal(SourceFile sourceFile, CoreHWDevice device, byte[] bytesFromFile) throws MpxException {

        int objectInstance = sourceFile.getBACnetInstanceNumber();
        String objid = "File:" + objectInstance;

        // The index file is always written and carries the download timestamp; other files only when not empty.
        if (sourceFile.getType() == SourceFile.Type.INDEX) {
            // The time is taken in GMT with milliseconds zeroed, so the stored value is a whole
            // second, for example 1,000-millisecond steps only. That same instant is saved on the
            // device node and handed to the hooks.
            Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
            cal.set(Calendar.MILLISECOND, 0);
            long dbTimeStamp = cal.getTimeInMillis();
            try {
                // The attribute is set before the write, so a timestamp that can't be saved stops
                // the index download before anything is sent.
                device.setAttribute(CoreNode.MEMORY_DOWNLOAD_TIMESTAMP, Long.toString(dbTimeStamp));
            } catch (CJDataValueException e) {
                throw new MpxException(progress.getStage(), NetworkFailureDetail.TimestampNotSaved, e);
            }
            CJTimeStamp fieldTimeStamp = new CJTimeStamp(cal);
            prepareForSourceFileDownload(device, sourceFile, bytesFromFile.length, fieldTimeStamp);
            deviceCommunication.writeFileObject(bytesFromFile, device, objid, 0, progress);
            endOfSourceFileDownload(device, sourceFile, fieldTimeStamp);
        } else {
            // A MARKER file's empty byte array makes no write and no hook calls, so for non-index
            // files only full source reaches the device.
            if (bytesFromFile.length > 0){
                prepareForSourceFileDownload(device, sourceFile, bytesFromFile.length, null);
                deviceCommunication.writeFileObject(bytesFromFile, device, objid, 0, progress);
                endOfSourceFileDownload(device, sourceFile, null);
            }
        }
    }

    /**
     * Both overloads turn a communication failure into the failure detail derived from the
     * exception, under the current stage. This one passes no file time.
     */
    protected void createFile(CoreHWDevice device, String objid, String name, int size) throws MpxException {
        try {
            deviceCommunication.createFileObject(device, objid, name, size, null);
        } catch (CJException e) {
            NetworkFailureDetail failureDetail = NetworkFailureDetail.getCommFailureDetailFromException(e);
            throw new MpxException(progress.getStage(), failureDetail, e);
        }
    }

    protected void createFile(CoreHWDevice device, String objid, String name, int size, CJTimeStamp fileTime) throws MpxException {
        try {
            deviceCommunication.createFileObject(device, objid, name, size, fileTime);
        } catch (CJException e) {
            NetworkFailureDetail failureDetail = NetworkFailureDetail.getCommFailureDetailFromException(e);
            throw new MpxException(progress.getStage(), failureDetail, e);
        }
    }

    /**
     * Resolves <system directory>/drivers/<driverName>.driver; for "abc" that is
     * drivers/abc.driver. A missing file is reported by file name only.
     */
    protected File getDriverFile(String driverName) throws MpxException {
        File file = new File(Core.getSystemDirectory(), "drivers" + File.separator + driverName + ".driver");
        if (!file.exists()){
            throw new MpxException(progress.getStage(), NetworkFailureDetail.MissingFile, file.getName());
        }
        return file;
    }


    /**
     * True only when the SCREENFILE attribute exists and is not empty.
     */
    protected boolean hasScreenFile(CoreHWDevice device){
        if (device.hasAttribute(CoreNode.SCREENFILE)){
            String path = device.getAttribute(CoreNode.SCREENFILE);
            return path.length() > 0;
        }
        return false;

    }

    /**
     * The file is looked up under the system's programs directory. getValidatedFile already throws
     * MissingFile when it is absent. A FileNotFoundException on opening it is mapped to the same
     * failure with the relative path. The opened stream goes to the overload below, which is empty
     * here.
     */
    protected void downloadScreenFile(CoreHWDevice device, CoreEquipmentNode driverNode, String fileName, String objName, String screenPath) throws MpxException {
        try {
            File file = getValidatedFile("programs", fileName);
            FileInputStream inputStream = new FileInputStream(file);
            downloadScreenFile(device, driverNode, inputStream, objName, screenPath);
        } catch (FileNotFoundException e) {
            if (trace.general) {
               trace.info("Screen file \"" + fileName + "\" is not in system");
            }
            String missing = "programs" + File.separator + fileName;
            throw new MpxException(progress.getStage(), NetworkFailureDetail.MissingFile, missing, e);
        }
    }


    protected void downloadScreenFile(CoreHWDevice device, CoreEquipmentNode driverNode, InputStream inputStream, String objectName, String screenPath) throws MpxException {
    }


    public void downloadDriverParameters(CoreHWDevice device, NetworkResults.NodeResults nr) throws BACnetDownloadException {
          //This method is overridden by appropriate implementations of defined device classes.
    }

    /**
     * Resolves filePath/fileName under the system directory and reports the relative path, not the
     * full one, when it is missing.
     */
    protected File getValidatedFile(String filePath, String fileName) throws MpxException {
        String relativePath = filePath + File.separator + fileName;
        File file = new File(Core.getSystemDirectory(), relativePath);
        if (!file.exists()){
            throw new MpxException(progress.getStage(), NetworkFailureDetail.MissingFile, relativePath);
        }
        return file;
    }

    /**
     * The index is built from the current sourceFiles map, so verifySourceFiles must have filled
     * it first. It also carries the handler's summary marker. It goes through downloadUserFile,
     * whose INDEX branch always writes it and stamps the download time.
     */
    protected void downloadIndexFile(CoreHWDevice device, MpxPermissionHandler downloadPermissionHandler) throws MpxException {
        IndexSourceFile indexFile;
        try {
            indexFile = SourceFile.createIndexSourceFile(device);
            indexFile.setSourceFiles(getSourceFiles());
            indexFile.setSummaryMarker(getSummaryMarker(downloadPermissionHandler));

        } catch (CJException e) {
            throw new MpxException(progress.getStage(), NetworkFailureDetail.FailedToPrepare, "INDEX", e);
        }

        downloadUserFile(device, null, indexFile);
        return;
    }

    protected String getSummaryMarker(MpxPermissionHandler downloadPermissionHandler) {
        return downloadPermissionHandler.getCipherdSummaryMarker();
    }


    public void coldStartModule(CoreHWDevice device, String password) throws MpxException {
      //This method is overridden by appropriate implementations of defined device classes.
    }


    public void warmStartModule(CoreHWDevice device, String password) throws MpxException {
       //This method is overridden by appropriate implementations of defined device classes.
    }

    /**
     * Any network validation failure becomes InvalidDriverForControllerNetwork, carrying the
     * validator's message.
     */
    protected void verifyDeviceNetwork(CoreHWDevice deviceNode) throws MpxException {
        try {
            TreeValidationUtility.validateNetworks(deviceNode);
        } catch (TreeValidationUtility.TreeValidationException e) {
            throw new MpxException(progress.getStage(), NetworkFailureDetail.InvalidDriverForControllerNetwork, e.getMessage());
        }
    }
}
