package com.callazo.green.core.gcp;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.Feature;
import com.callazo.green.common.ZippedFile;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.download.api.NetworkFailureDetail;
import com.callazo.green.core.utility.DriverInfo;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.IOUtils;

public class EmbeddedFirmwareDownloads extends MpxFirmwareDownloads {

    private static final CJTrace trace = new CJTrace(EmbeddedFirmwareDownloads.class);

    CoreHWDevice device;
    DownloadProgressReporter progress;
    BACnetDeviceCommunications deviceCommunication;

    public EmbeddedFirmwareDownloads(CoreHWDevice device, DownloadProgressReporter progress, BACnetDeviceCommunications dc) {
        super(device,progress,dc);
        this.device=device;
        this.progress = progress;
        this.deviceCommunication = dc;
    }

    /**
     * Zero driver operations and no restart, unlike the parent class.
     */
    @Override
    public int getDriverOperationsCount() {
        return 0;
    }

    @Override
    public boolean needsRestart() {
        return false;
    }

    @Override
    public String getDriverVersion() {
        return "";
    }

    @Override
    public String getFirmwareRevision() throws MpxException {
        return "";
    }

    /**
     * A CoreNotFoundException becomes null, which execute treats as no main executable in the
     * package.
     */
    private String getDriverFileName(CoreNode device) throws CoreNotFoundException
    {
        try
        {
            return DriverInfo.create(device).getDriverMainExeFileName();
        }
        catch(CoreNotFoundException ex)
        {
            return null;
        }
    }

    /**
     * Extracts the driver's main executable into the firmware directory and cold-starts the module.
     *
     * @param driverName the name of the driver whose file is used
     * @param moduleVersion the version of the module
     * @throws MpxException
     */
    @Override
    public void execute(String driverName, String moduleVersion) throws MpxException
    {
        ZippedFile driverZip = null;
        String mainExeFileName = "";
        try
        {
            mainExeFileName = this.getDriverFileName(this.device);
            // A driver package with no main executable is not an error; nothing is extracted or
            // restarted.
            if (mainExeFileName == null)
            {
                //There is no main exe file in this driver package
                return;
            }

            File file = getDriverFile(driverName);
            driverZip = new ZippedFile(file.getPath());
            // The zip is already open here; returning early still closes it through the finally
            // block.
            if (!Feature.EmbeddedDriver.isSupported() || !CJProduct.isAOpen()) return;
            // FIRMWARE_DIR must be set; a null value makes new File throw NullPointerException.
            String firmwareDir = System.getenv("FIRMWARE_DIR");
            File firmwareDirFile = new File(firmwareDir);
            // Extracted under the executable name plus ".new" inside the firmware directory.
            File driverDest = new File(firmwareDirFile, mainExeFileName + ".new");
            driverZip.extractEntry(driverDest, mainExeFileName, firmwareDirFile);

            //We have put the driver-exe in the driver-storage path, and now have to cold-restart the sub-device
            deviceCommunication.clearDead();
            this.coldStartModule("FORMAT");
        }
        catch (CoreNotFoundException e)
        {
            String msg = "Did not download to boot or main due to driver XML not in correct format.";
            if (trace.general)
                trace.error(msg, e);

            // need to know what execution context we are in, to know whether to
            // report this error, building download, module download, or image send
            if (isCriticalStep(moduleVersion))
            {
                e.addInfo("MAINEXE file is not in the correct format");
                throw new MpxException(progress.getStage(), NetworkFailureDetail.BadDriver, driverName, e);
            }
            return;
        }
        catch (IOException e)
        {
            String msg = "ERROR: File not contained in driver file: " + mainExeFileName;
            if (trace.general)
                trace.error(msg, e);
            if (isCriticalStep(moduleVersion))
                throw new MpxException(progress.getStage(), NetworkFailureDetail.BadDriver, driverName, e);
            return;
        }
        finally
        {
            // Runs on every path, including early returns; closeQuietly ignores a null zip.
            IOUtils.closeQuietly(driverZip);
        }
    }
}
