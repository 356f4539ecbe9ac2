/*
 * Downloads MPX firmware (a boot image and a main image) from a zipped driver file to a BACnet
 * controller, and checks the controller's version and product type against the driver. execute()
 * runs downloadMpxFile_internal() for the boot file, then for the main file. Each pass reads the
 * S-record image and its version record from the driver zip, compares that version with the
 * controller's version string, and skips the pass when they match. Otherwise it cold starts the
 * module, writes the image into a BACnet file object, cold starts again and re-reads the firmware
 * revision to verify it. The outcome is held in newVersion and needs_restart, read back through
 * getDriverVersion() and needsRestart().
 */
package com.callazo.green.core.gcp;

import com.callazo.green.commbase.api.BACnetObjectType;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.commbase.api.TuningProperty;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ZippedFile;
import com.callazo.green.core.bacnet.ServerSettings;
import com.callazo.green.core.data.CoreBACnetEquipmentNode;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.download.api.NetworkFailureDetail;
import com.callazo.green.core.download.api.NetworkStage;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.utility.DriverInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * Each instance is bound to one device, progress reporter and communications channel. It keeps
 * state across calls to execute(), so one instance should serve a single download sequence.
 */
public class MpxFirmwareDownloads implements IFirmwareDownload
{
    private static final CJTrace trace = new CJTrace(MpxFirmwareDownloads.class);

    /**
     * Timeout handed to prepareFileForDownload() when the main file object is readied. Its default
     * of 120000 can be overridden through the named tuning property.
     */
    private final static TuningProperty mainResetTimeout =
        TuningProperty.createTimeout("mpxutil.downloadmainreset.timeout", 120000);
    /**
     * Timeout handed to prepareFileForDownload() for the boot file object. It defaults to 60000,
     * half of the main timeout.
     */
    private final static TuningProperty bootResetTimeout =
        TuningProperty.createTimeout("mpxutil.downloadbootreset.timeout", 60000);

    /**
     * Fallback cold-start delay, used by getRestartDelay() only when the driver gives no
     * cold-start timeout of its own.
     */
    private final static TuningProperty coldStartPostTimeout = TuningProperty.createTimeout("mpxutil.postdelay.coldstart", 7000);


    private static final int IVU_EXPRESS_PRODUCT_TYPE = 0x87;  // Product type 135 decimal
    private static final int EMBEDDED_BACNET_ROUTER_PRODUCT_TYPE = 0x8F;  // Product type 143 decimal

    /**
     * The device used for every driver lookup and device-id query. It has package visibility,
     * while the other fields are private.
     */
    CoreHWDevice device;
    private DownloadProgressReporter progress;
    private BACnetDeviceCommunications deviceCommunication;
    /**
     * Set only at the end of execute(). It stays false until the first execute() completes.
     */
    private boolean needs_restart = false;
    /**
     * Starts empty. A boot download replaces it with the boot full version, and a main download
     * appends a space and the main full version, giving for example "B1 M2".
     */
    private String newVersion = "";

    /**
     * Only stores the collaborators. No device or driver access happens until a method is called.
     */
    public MpxFirmwareDownloads(CoreHWDevice device, DownloadProgressReporter progress, BACnetDeviceCommunications dc)
    {
        this.device = device;
        this.progress = progress;
        this.deviceCommunication = dc;
    }

    @Override
    public int getDriverOperationsCount()
    {
        // Counts the boot and main image names the driver defines. A name counts when its lookup
        // yields a non-null, non-empty string.
        int downloadOperations = 0;
        String filename = null;
        try
        {
            // If the driver information is not found, the first lookup leaves filename null, and
            // the boot image is not counted.
            filename = DriverInfo.create(device).getDriverBootFileName();
        }
        catch (CoreNotFoundException e) { /* Nothing to do here */ }
        if (filename != null && !filename.equals(""))
        {
            downloadOperations++;
        }

        try
        {
            filename = DriverInfo.create(device).getDriverMainFileName();
        }
        catch (CoreNotFoundException e) { /* Nothing to do here */ }
        if (filename != null && !filename.equals(""))
        {
            downloadOperations++;
        }
        return downloadOperations; // 0, 1 or 2 (boot and/or main)
    }

    /**
     * Checks the compatible product types listed for the driver against the product type read from the
     * hardware device.
     *
     * @return true if the product types match.  False if they do not match.
     */
    @Override
    public boolean validateDriverFile() throws MpxException
    {
        CoreDataSession session = null;
        try
        {
            // The session is opened from the device's user session. The finally block closes it on
            // every path, including the early returns.
            session = CoreDataSession.open(device.getSession().getUserSession(),8);
            CoreNode deviceNode = session.getCorrespondingCoreNode(device);
            // compatibleTypes is a space-separated list of product-type numbers. Each match below
            // wraps the candidate in single spaces, so an entry is only found when spaces surround
            // it on both sides, including at the ends of the list.
            String compatibleTypes = DriverInfo.create(device).getCompatibleTypesValue();

            /*
             * If we are one of the new embedded products then check the settings to see what the ProductType matches are.
             */
            ServerSettings.EmbeddedDriverType embeddedDriverType = ServerSettings.getEmbeddedDriverType(session);

            // With the product check on and the server's embedded driver type matching, the
            // hardware is not read at all. For example, CCN with compatibleTypes " 120 135 "
            // passes because the int 0x87 concatenates as " 135 ".
            if(CJProduct.isAOpen() &&
                    (
                        (embeddedDriverType == ServerSettings.EmbeddedDriverType.CCN && compatibleTypes.contains(" " + IVU_EXPRESS_PRODUCT_TYPE + " ")) ||
                        (embeddedDriverType == ServerSettings.EmbeddedDriverType.OPEN && compatibleTypes.contains(" " + EMBEDDED_BACNET_ROUTER_PRODUCT_TYPE + " "))
                    )
               )
            {
                return true;
            }
            else
            {
                // Otherwise the product type is read from the controller's EEPROM fields and
                // matched against the same list.
                return validateDeviceProductType(deviceNode, compatibleTypes);
            }
        }
        catch (CJDataValueException e)
        {
            if (trace.general)
            {
                trace.error("Product type was invalid.  Did module read eeprom space correctly.", e);
            }
            // The three data errors all end as a failed validation rather than an exception. Only
            // communication or field-read failures from validateDeviceProductType() escape as
            // MpxException.
            return false;
        }
        catch (CoreNotFoundException e)
        {
            if (trace.general)
            {
                trace.error("Driver product information not found in database", e);
            }
            return false;
        }
        catch (CoreDatabaseException ex)
        {
            if (trace.general)
            {
                trace.error("Session could not be created to validate the driver.  Assuming we are not valid.", ex);
            }
            return false;
        }
        finally
        {
            if (session != null){
                session.close();
            }
        }
    }

    private boolean validateDeviceProductType(CoreNode device, String compatibleTypes) throws CoreNotFoundException, CJDataValueException, MpxException
    {
        // Navigates driver/core_eeprom and driver/base_eeprom under the device's node. The
        // no_base_eeprom flag under core_eeprom decides which of the two holds the product type.
        CoreNode coreEeprom = device.getChild("driver").getChild("core_eeprom");
        CoreNode baseEeprom = device.getChild("driver").getChild("base_eeprom");
        CoreNode baseEepromPresent = coreEeprom.getChild("hardware_present").getChild("no_base_eeprom");
        String productType;

        try
        {
            String baseValue = deviceCommunication.getFieldValue(baseEepromPresent);

            // Only the exact string "true" selects the core EEPROM. Any other value, including
            // null, reads the base EEPROM's product_type.
            if("true".equals(baseValue))
            {
                productType = deviceCommunication.getFieldValue(coreEeprom.getChild("product_type"));
            }
            else
            {
                productType = deviceCommunication.getFieldValue(baseEeprom.getChild("product_type"));
            }
        }
        catch (CommException ex)
        {
            if (trace.on)
            {
                trace.error("Could not determine Product Type Supported. No Communication.", ex);
            }
            NetworkFailureDetail failureDetail = NetworkFailureDetail.getCommFailureDetailFromException(ex);
            // A communication failure keeps its specific network failure detail, derived from the
            // exception, and the current progress stage.
            throw new MpxException(progress.getStage(), failureDetail, ex);
        }
        catch (CJException e)
        {
            if (trace.on)
            {
                trace.error("Could not determine Product Type Supported. ", e);
            }
            // Any other read error is reported as the wrong driver for this controller.
            throw new MpxException(progress.getStage(), NetworkFailureDetail.WrongDriverForController, e);
        }
        // For example, productType "135" matches " 120 135 " but not " 1350 ", because of the
        // surrounding spaces.
        return (compatibleTypes.contains(" " + productType + " "));
    }

    /*
     * True if the last execute() downloaded neither the boot nor the main file.
     */
    @Override
    public boolean needsRestart()
    {
        return (needs_restart);
    }

    @Override
    public boolean isCriticalStep(String moduleVersion)
    {
        // A missing controller version is always treated as critical.
        if (moduleVersion == null)
            return true;
        
        // The step is non-critical only when the version string contains both "MAIN" and "BOOT".
        // For example, "BOOT 1.0" is critical and "BOOT 1.0 MAIN 2.0" is not.
        // downloadMpxFile_internal() uses this to decide whether bad driver contents fail the
        // download or just skip the pass.
        return !moduleVersion.contains("MAIN") || !moduleVersion.contains("BOOT");
    }

    @Override
    public String getFirmwareRevision() throws MpxException
    {
        String version;
        String devid = getDeviceId();
        try
        {
            // Reads the firmware revision from the device. The "8:-1" object id is passed
            // unchanged to every revision query and wait in this class.
            version = deviceCommunication.getBACnetFirmwareRevision(devid, "8:-1");
        }
        catch (CJException ex)
        {
            // After a failed read, the dead mark is cleared and the module is cold started with
            // "FORMAT". The read is then retried exactly once, and a second failure becomes
            // FailedToGetControllerVersion.
            deviceCommunication.clearDead();
            /* If we get an error, try FORMAT */
            coldStartModule("FORMAT");
            // And try getting the firmware rev again.
            try
            {
                version = deviceCommunication.getBACnetFirmwareRevision(devid, "8:-1");
            }
            catch (CJException e)
            {
                throw new MpxException(progress.getStage(), NetworkFailureDetail.FailedToGetControllerVersion, e);
            }
        }
        return(version);
    }

    @Override
    public String getDriverVersion()
    {
        // Returns the accumulated boot and main version text built by downloadMpxFile_internal().
        // It is empty if no version record was read.
        return newVersion;
    }

    @Override
    public void coldStartModule(String password) throws MpxException
    {
        try
        {
            // Sets the stage first, so a failure here is reported under ColdStartModule.
            progress.setStage(NetworkStage.ColdStartModule);
            // Perform actual coldStart.
            if (trace.verbose)
                trace.info("ColdStarting " + device + " with \"" + password + "\"");
            // Worked example with no driver timeout and the default fallback of 7000 plus an extra
            // delay of 0: delay = 7000, remainingTime = (7000/3)*2 = 4666, which is raised to the
            // 62000 floor, and shortDelay = 2333. Integer division truncates both values.
            int delay = getRestartDelay(0, coldStartPostTimeout);
            int remainingTime = (delay / 3) * 2;
            if (remainingTime < 62000)
                remainingTime = 62000;
            int shortDelay = delay / 3;
            if (trace.detail)
                trace.info("Original Delay=" + delay + " Remaining Time=" + remainingTime + " Short Delay=" + shortDelay);
            // reinitModule receives the short delay and the password. The wait then polls the
            // module for at most the remaining time before returning.
            deviceCommunication.reinitModule(getDeviceId(), 0, shortDelay, password);
            deviceCommunication.waitOnModule(getDeviceId(), "8:-1", 112, new TuningProperty(remainingTime));
        }
        catch (CJException e)
        {
            // Any communication error from the reinit or the wait becomes FailedToColdStart under
            // the current stage.
            throw new MpxException(progress.getStage(), NetworkFailureDetail.FailedToColdStart);
        }
    }

    private String getDeviceId()
    {
        return(device.getDeviceId(false));
    }

    /**
     * type 1 selects warm-start values and any other value selects cold-start values. A
     * driver-specific timeout wins; only when the lookup reports -1 does the tuning value plus the
     * driver's extra delay apply.
     */
    private int getRestartDelay(int type, TuningProperty postDelay)
    {
        int delay = getPostDelay(type);
        if (delay == -1)
            delay = postDelay.getValue() + getExtraDelay(type);
        return(delay);
    }

    /**
     * Returns post-delay for this device.  -1 means the deltas need to be used
     *
     * @param type 1 for warmStart, otherwise coldStart
     * @return delay for this device for this type of delay use -1 to use the deltas.
     */
    private int getPostDelay(int type)
    {
        try
        {
            DriverInfo driverInfo = DriverInfo.create(device);
            if (type == 1)
                return driverInfo.getWarmStartTimeout();
            else
                return driverInfo.getColdStartTimeout();
        }
        catch (CoreNotFoundException e)
        {
            // Missing driver information maps to -1, which makes getRestartDelay() fall back to
            // the tuning property.
            return -1;
        }
    }

    private int getExtraDelay(int type)
    {
        try
        {
            if (type == 1)
                return DriverInfo.create(device).getWarmStartExtraDelay();
            else
                return DriverInfo.create(device).getColdStartExtraDelay();
        }
        catch (CoreNotFoundException e)
        {
            // Missing driver information adds no extra delay.
            return 0;
        }
    }

    /**
     * Reads the version record embedded in the driver's S-record data, with record type 0 for boot
     * and 1 for main. A parse error is reported as a bad driver file and names the driver.
     */
    private SRecordManager.SRecordVersion getDriverVersion(SRecordManager srecordmanager, String driverName, DriverFileType type) throws MpxException
    {
        try
        {
            int srecordtype = 0;
            if (type == DriverFileType.MAINFILE)
                srecordtype = 1;
            SRecordManager.SRecordVersion newSVersion = srecordmanager.getVersionRecord(srecordtype);
            return(newSVersion);
        }
        catch(SRecordException e)
        {
            throw new MpxException(progress.getStage(), NetworkFailureDetail.BadDriver, driverName, e);
        }
    }

    /**
     * Parses the controller's version string for the same record type. A null result is allowed
     * for the main file, which forces a download, but a boot download cannot proceed without a
     * parsable boot version.
     */
    private SRecordManager.SRecordVersion getModuleVersion(String moduleVersion, DriverFileType type) throws MpxException
    {
        try
        {
            int srecordtype = 1;
            if (type == DriverFileType.BOOTFILE)
                srecordtype = 0;
            SRecordManager.SRecordVersion oldSVersion = SRecordManager.getVersionRecordFromString(srecordtype, moduleVersion);
            if (oldSVersion == null && type == DriverFileType.BOOTFILE)
                throw new MpxException(progress.getStage(), NetworkFailureDetail.InvalidControllerVersion);
            return(oldSVersion);
        }
        catch(SRecordException e)
        {
            throw new MpxException(progress.getStage(), NetworkFailureDetail.InvalidControllerVersion, moduleVersion, e);
        }
    }

    /**
     * Returns true only for equal versions. A null old version, or one with the same name but a
     * different version, returns false, meaning a download is needed. A different name throws
     * WrongDriverVersion with both names, so a driver for another product is never written.
     */
    private boolean compareSVersions(SRecordManager.SRecordVersion oldSVersion, SRecordManager.SRecordVersion newSVersion) throws MpxException
    {
        if (oldSVersion != null)
        {
            if (oldSVersion.equals(newSVersion))
                return true;
            if (oldSVersion.namesDifferent(newSVersion))
                throw new MpxException(progress.getStage(), NetworkFailureDetail.WrongDriverVersion, new String[]{oldSVersion.getName(), newSVersion.getName()});
        }
        return false;
    }

    private void verifyFirmwareVersion(SRecordManager.SRecordVersion expectedVersion, int type) throws MpxException
    {
        // Re-reads the controller revision after the post-download cold start. This may itself
        // trigger another FORMAT cold start through getFirmwareRevision().
        String moduleVersion = getFirmwareRevision();
        try
        {
            // An unparsable or missing record after the download means the device did not come up
            // with a recognisable version.
            SRecordManager.SRecordVersion actualVersion = SRecordManager.getVersionRecordFromString(type, moduleVersion);
            if (actualVersion == null)
                throw new MpxException(progress.getStage(), NetworkFailureDetail.InvalidControllerVersionAfterDownload, moduleVersion);

            // A version mismatch reports the actual and expected full versions. A name mismatch
            // has already thrown WrongDriverVersion inside compareSVersions().
            if (!compareSVersions(actualVersion, expectedVersion))
            {
                String[] versions = {actualVersion == null ? "<null>" : actualVersion.getFullVersion(), expectedVersion.getFullVersion()};
                throw new MpxException(progress.getStage(), NetworkFailureDetail.FailedToUpdateControllerVersion, versions);
            }
        }
        catch(SRecordException e)
        {
            throw new MpxException(progress.getStage(), NetworkFailureDetail.InvalidControllerVersionAfterDownload, moduleVersion);
        }
    }

    /**
     * Maps the file type to the record type used by verifyFirmwareVersion(): 0 for boot, 1 for
     * main.
     */
    private void verifyFirmwareVersion(SRecordManager.SRecordVersion newSVersion, DriverFileType type) throws MpxException
     {
         if (type == DriverFileType.BOOTFILE)
             verifyFirmwareVersion(newSVersion, 0);
         else
            verifyFirmwareVersion(newSVersion, 1);
     }

    private String getFirmwareFileName(DriverFileType type) throws CoreNotFoundException
    {
        try
        {
            // Looks up the image name inside the driver zip by the node name tied to the file
            // type. A missing lookup propagates to the caller's catch.
            return DriverInfo.create(device).getDriverFileName(type.nodeName);
        }
        catch (CoreNotFoundException ex)
        {
            throw ex;
         }
    }

    /**
     * The file number becomes the instance part of the BACnet FILE object id that receives the
     * image.
     */
    private int getFileNumber(CoreHWDevice device, DriverFileType type) throws CoreNotFoundException, CJDataValueException
    {
        int fileNumber;
        if (type == DriverFileType.BOOTFILE)
            fileNumber = DriverInfo.create(device).getBootFileNumber();
        else
            fileNumber = DriverInfo.create(device).getMainFileNumber();

        return fileNumber;
    }

    private void updateProgress(DriverFileType type, SRecordManager.SRecordVersion oldSVersion, SRecordManager.SRecordVersion newSVersion) throws MpxException
    {
        // Both message prefixes keep the {$FOR_DEV} token unexpanded. A null old version gives the
        // plain "Version" form, a differing version gives the "Replacing" form, and an equal
        // version gives the plain form again.
        String msg = "Download BOOT{$FOR_DEV}. ";
        if (type == DriverFileType.MAINFILE)
            msg = "Download MAIN{$FOR_DEV}. ";
        if (oldSVersion == null)
            msg += "Version " + newSVersion.getShortVersion();
        else if (!compareSVersions(oldSVersion, newSVersion))
            msg += "Replacing version " + oldSVersion.getShortVersion() + " with " + newSVersion.getShortVersion();
        else
            msg += "Version " + newSVersion.getShortVersion();

        // Opens a new progress operation under the boot or main download stage, and
        // operationComplete() later closes it.
        if (type == DriverFileType.BOOTFILE)
            progress.beginOperation(msg, NetworkStage.DownloadMpxBoot);
        else
            progress.beginOperation(msg, NetworkStage.DownloadMpxMain);
    }

    private boolean performResetIfNeeded(DriverFileType type, boolean needs_restart) throws MpxException
    {
        // A boot download returns true after one FORMAT cold start, without looking at
        // needs_restart.
        if (type == DriverFileType.BOOTFILE)
        {
            // A boot download always needs a FORMAT coldStart first
            coldStartModule("FORMAT");
            return true;
        }

        // The shared usage object always reports not-for-production, so for the main file
        // needs_restart alone decides the cold start. execute() passes true when the boot pass did
        // not download.
        if (!usage.isForProduction() && needs_restart)
        {
            // Not for production: a coldStart is needed to write <main>
            coldStartModule("FORMAT");
            return true;
        }
        return false;
    }

    private void prepareForDownload(DriverFileType type, String devid, String objid) throws MpxException
    {
        try
        {
            // Prepare the file object for download
            TuningProperty timeout;
            // Selects the boot or main tuning timeout for readying the file object on the device.
            if (type == DriverFileType.BOOTFILE)
                timeout = bootResetTimeout;
            else
                timeout = mainResetTimeout;
            deviceCommunication.prepareFileForDownload(devid, objid, timeout);
        }
        catch (MpxInterimException e)
        {
            // An interim failure is rewrapped with its own detail and cause under the current
            // progress stage.
            throw new MpxException(progress.getStage(), e.getDetail(), e.getCause());
        }
    }

    /**
     * Downloads the boot or main file of the driver to the module if its version differs from the module's.
     * A boot download is always preceded by a FORMAT coldstart; every download is followed by one.
     *
     * @return true if the file was downloaded
     */
    protected boolean downloadMpxFile_internal(String driverName, String moduleVersion, DriverFileType type, boolean needs_restart) throws MpxException
    {
        InputStream inputStream = null;
        String fileName = "";
        ZippedFile driverZip = null;
        try
        {
            // With no image name for this type, the pass is skipped with no device access and no
            // version update.
            fileName = getFirmwareFileName(type);
            if (fileName == null || fileName.equals(""))
            {
                return false;
            }

            int fileNumber = getFileNumber(device, type);
            // Builds the target object id from the BACnet FILE type string and the driver's file
            // number, for example the FILE type followed by ":3".
            String objid = BACnetObjectType.FILE.getTypeAsString() + ":" + fileNumber;
            String devid = getDeviceId();
            // getDriverFile() throws MpxException when the .driver file is missing. That exception
            // is not caught below, so it always fails the download.
            File driverFile = getDriverFile(driverName);
            driverZip = new ZippedFile(driverFile.getPath());
            inputStream = driverZip.getInputStream(fileName);

            if (trace.general)
                trace.info("Download " + type + " parsing file");
            SRecordManager srecordmanager = new SRecordManager(inputStream);

            SRecordManager.SRecordVersion newSVersion = getDriverVersion(srecordmanager, driverName, type);
            SRecordManager.SRecordVersion oldSVersion = getModuleVersion(moduleVersion, type);
            // newVersion is updated before the comparison, so it reflects the driver even when the
            // download is then skipped.
            if (type == DriverFileType.BOOTFILE)
                newVersion = newSVersion.getFullVersion();
            else
                newVersion += " " + newSVersion.getFullVersion();

            // Matching versions end the pass here, before any cold start or write. Differently
            // named versions throw instead.
            if (compareSVersions(oldSVersion, newSVersion))
            {
                // Both of these have the same version
                if (trace.general)
                    trace.info("Device \"" + device.getPath() + "\" doesn't need " + type + " download");
                return false;
            }

            // The reader is created from the parsed manager before the reset and progress steps.
            // Its image is only requested after the file object has been prepared.
            SRecordManager.SRecordReader sRecordReaderFuture = new SRecordManager.SRecordReader(srecordmanager);

            // The returned flag is not used here, because the boot pass has already reset inside
            // performResetIfNeeded().
            performResetIfNeeded(type, needs_restart);
            updateProgress(type, oldSVersion, newSVersion);

            prepareForDownload(type, devid, objid);

            try
            {
                byte[] image = sRecordReaderFuture.waitForMpxImage();
                // Writes the image into the prepared FILE object. The value 256 and the progress
                // reporter are passed through to the write.
                deviceCommunication.writeFileObject(image, device, objid, 256, progress);
            }
            catch(SRecordException e)
            {
                e.addInfo("Failed to read " + type + " file from driver");
                throw new MpxException(progress.getStage(), NetworkFailureDetail.BadDriver, driverName, e);
            }
            // Every completed write is followed by a FORMAT cold start, so verification reads the
            // revision from the freshly started module.
            coldStartModule("FORMAT");

            progress.setStage(NetworkStage.ValidateDownload);
            // Final operation in progress... call verify.

            verifyFirmwareVersion(newSVersion, type);
            progress.operationComplete();
            if (trace.general)
                trace.info("Download Mpx " + type + " Complete");
            return true;
        }
        /* These exceptions only fail the download when the step is critical
         */
        catch (CoreNotFoundException | CJDataValueException e)
        {
            // Missing driver nodes or bad values end this pass. When the controller version is
            // critical per isCriticalStep(), they become a BadDriver failure; otherwise the pass
            // returns false and execute() continues.
            String msg = "Did not download to boot or main due to driver XML not in correct format.";
            if (trace.general)  // Output to trace.error logs
            {
                trace.error(msg, e);
            }

            if (isCriticalStep(moduleVersion))
            {
                e.addInfo(type + " file is not in the correct format");
                throw new MpxException(progress.getStage(), NetworkFailureDetail.BadDriver, driverName, e);
            }
            return false;
        }
        catch (IOException e)
        {
            // Reading the image from the zip failed, for example because the named entry is
            // absent. The same critical-step rule decides between failing and skipping.
            String msg = "ERROR: File not contained in driver file: " + fileName;
            if (trace.general)
                trace.error(msg, e);

            if (isCriticalStep(moduleVersion))
            {
                throw new MpxException(progress.getStage(), NetworkFailureDetail.BadDriver, driverName, e);
            }
            return false;
        }
        finally
        {
            // Both closes run on every path and tolerate null, which covers a pass that returned
            // before opening the zip.
            IOUtils.closeQuietly(inputStream);
            IOUtils.closeQuietly(driverZip);
        }
    }

    /*
     *  Download Boot, then MAIN (MAIN with a restart request when boot was not downloaded).
     */
    @Override
    public void execute(String driverName, String version) throws MpxException
    {
        // The boot file always goes first, because its cold starts and FORMAT must come before the
        // main image is written.
        boolean boot = downloadMpxFile_internal(driverName, version, DriverFileType.BOOTFILE, false);
        boolean main = downloadMpxFile_internal(driverName, version, DriverFileType.MAINFILE, !boot);
        // needs_restart is true only when neither file was downloaded, that is, when both passes
        // were skipped or found matching versions.
        this.needs_restart = !boot && !main;
    }

    /**
     * Compares the main file version of the driver with the version on the controller, for equipment in the
     * parameter-mismatch category.
     *
     * @param driverNode
     * @return false if the controller's main version differs from the driver's; true if they match, the
     *  equipment is not in the parameter-mismatch category, or the versions could not be determined.
     * @throws com.callazo.green.common.CJException
     *          if the driver version cannot be read from the driver file.
     */
    @Override
    public boolean driverVersionInSync(CoreBACnetEquipmentNode driverNode) throws CJException
    {
        // Equipment outside the category is treated as in sync without opening the driver or
        // querying the device.
        if (!driverNode.isInCategory(1048576))
            return true;

        InputStream inputStream = null;
        ZippedFile driverZip = null;
        try
        {
            // The device comes from the driver node, not from the device field, so this method can
            // check equipment other than the one the instance was built for.
            CoreHWDevice device = (CoreHWDevice) driverNode.findMyDevice();
            String driverName = driverNode.getGCPDefinition().getAttribute(CoreNode.REFERENCE_NAME);
            File driverFile = getDriverFile(driverName);
            driverZip = new ZippedFile(driverFile.getPath());
            String fileName = DriverInfo.create(device).getDriverMainFileName();

            inputStream = driverZip.getInputStream(fileName);
            SRecordManager srecordmanager = new SRecordManager(inputStream);
            // Record type 1 selects the main file's version record, which is compared with the
            // version parsed from the controller's revision string.
            SRecordManager.SRecordVersion newSVersion = srecordmanager.getVersionRecord(1);

            String devid = device.getDeviceId(false);
            String fieldDriverVersion = deviceCommunication.getBACnetFirmwareRevision(devid, "8:-1");
            SRecordManager.SRecordVersion oldSVersion = SRecordManager.getVersionRecordFromString(1, fieldDriverVersion);

            if (trace.general)
                trace.info("Driver versions: [" + oldSVersion + "] and [" + newSVersion + "] In sync=" + (oldSVersion != null && oldSVersion.equals(newSVersion)));
            // An unparsable controller version counts as out of sync.
            if (oldSVersion == null)
                return false;
            return oldSVersion.equals(newSVersion);
        }
        catch (MpxException ex)
        {
            if (trace.general)
                trace.error("Could not get driver file", ex);
            // A missing .driver file, reported through getDriverFile(), is treated as in sync.
            return true;  // driver file does not exist
        }
        catch (CJException e)
        {
            // Could be either a comm. error or driver version 1.10 or older.
            if (trace.general)
                trace.info("Either a comm. error or driver version 1.10 or older.", e);
            // Other communication or parsing errors also count as in sync, so the check does not
            // flag a mismatch it could not confirm.
            return true;
        }
        catch (IOException e)
        {
            // An I/O error while reading the zip is the one failure that reaches the caller,
            // rethrown as CJException with the node path.
            CJException cje = new CJException("Unable to find driver version for parameter mismatch determination for driver [" + driverNode.getPath() + ']', e);
            if (trace.general)
                trace.info(cje.getMessage(), e);
            throw new CJException("Unable to find driver version for parameter mismatch determination for driver [" + driverNode.getPath() + ']', e);
        }
        finally
        {
            IOUtils.closeQuietly(inputStream);
            IOUtils.closeQuietly(driverZip);
        }
    }

    protected File getDriverFile(String driverName) throws MpxException
    {
        // Resolves the path as <system directory>/drivers/<driverName>.driver. For example,
        // driverName "ahu" gives drivers/ahu.driver, and no check is made on the name itself.
        File file = new File(Core.getSystemDirectory(), "drivers" + File.separator + driverName + ".driver");
        if (!file.exists())
            throw new MpxException(progress.getStage(), NetworkFailureDetail.MissingFile, file.getName());
        else
            return file;
    }

    /**
     * Hook queried by performResetIfNeeded() to decide whether a main download must cold start
     * first.
     */
    public static interface Usage
    {
        boolean isForProduction();
    }

    /**
     * The only Usage instance in this class. It always answers false, so the not-for-production
     * branch is the one taken.
     */
    private static Usage usage = new Usage()
    {
        @Override
        public boolean isForProduction()
        {
            return false;
        }
    };
}
