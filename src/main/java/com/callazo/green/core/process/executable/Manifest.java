/*
 * Implements a hidden command that prints firmware manifest text for the device that owns the
 * current node. retrieveManifest checks the subcommand words in a fixed order and hands off to
 * helpers. These read a manifest file from the device, build one from the driver's firmware
 * definition, or combine the two with getOptimized to preview an update. The resulting bytes are
 * printed as a string. When no subcommand matches, the result is null and the usage is shown
 * instead, and any CJException prints its message and returns 2.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJException;
import com.callazo.green.core.comm.connection.ConnectionException;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.ConnectionSession;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.gcp.BACnetDeviceCommunications;
import com.callazo.green.core.gcp.MpxInterimException;
import com.callazo.green.core.gcp.fwex.FWEXUpgradeCommand;
import com.callazo.green.core.gcp.fwex.FWEXUtility;
import com.callazo.green.core.gcp.fwex.Firmware;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.utility.DriverModelInfo;

import org.jetbrains.annotations.NotNull;

public class Manifest extends CoreBuiltinBase {
    public static final CoreProcInfo info = new CoreProcInfo();

    static {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_HIDDEN;
        info.userPriv = 252;

        info.description = "Allows the user to read the local or the device manifest.";
        info.usage = "manifest device.....: show the manifest from the device.\r\n" +
                "manifest driver.....: show the manifest from the driver.\r\n" +
                "manifest update.....: shows the result that would be expected\r\n" +
                "....................: if the current driver was applied as an\r\n" +
                "....................: update to the device." +
                "manifest status................: shows the status manifest (File:59)\r\n" +
                "manifest statusupdate..........: shows the result that would be expected\r\n" +
                "...............................: if the current driver was applied as an\r\n" +
                "...............................: staged download to the device." +
                "manifest filestat [filename]...: shows the status for a single file\r\n"
        ;
    }

    public static final CoreProcInfo getProcInfo() {
        return info;
    }

    public int builtinMain() {
        try {
            byte[] manifestInfo = retrieveManifest();

            if (manifestInfo != null) {
                // The bytes are decoded with the platform default charset.
                stdout.println(new String(manifestInfo));
            } else {
                showUsage(info);
            }
        } catch (CJException e) {
            stderr.println("Could not get manifest: " + e.getMessage());
            return 2;
        }

        return 0;
    }

    private byte[] retrieveManifest() throws CJException {
        // Each subcommand word is tested in this order, and in the if chain below the first true
        // flag wins.
        boolean isDevice = nextStringArgIs("device");
        boolean isDriver = nextStringArgIs("driver");
        boolean isUpdate = nextStringArgIs("update");
        boolean isStatus = nextStringArgIs("status");
        boolean isStatusUpdate = nextStringArgIs("statusupdate");
        boolean isFileStat = nextStringArgIs("filestat");

        byte[] manifestInfo = null;

        if (isDevice) {
            // Device file 10 is read for the device and update subcommands, while the status
            // variants read file 59.
            manifestInfo = FWEXUtility.readFileFromDevice(currentNode, 10);
        } else if (isDriver) {
            manifestInfo = readManifestFromDriver();
        } else if (isUpdate) {
            manifestInfo = readManifestAsUpdate();
        } else if (isStatus) {
            manifestInfo = readStatusManifestFromDevice();
        } else if (isStatusUpdate) {
            return readStatusManifestUpdate();
        } else if (isFileStat) {
            String fileName = nextStringArg("");
            manifestInfo = readFileStatus(fileName);
        }
        return manifestInfo;
    }

    @NotNull
    private byte[] readFileStatus(String fileName) throws ConnectionException, CoreNotFoundException, MpxInterimException {
        // Opens a connection to the node and sends an FWEX GET_FILE_STATUS command for one file to
        // the device, which is identified by the id of the device found by findMyDevice. The reply
        // text is returned as bytes.
        ConnectionSession connection = ConnectionManager.connectTo(currentNode);
        BACnetDeviceCommunications bdc = new BACnetDeviceCommunications(connection.getConnection());
        CoreHWDevice myDevice = (CoreHWDevice) currentNode.findMyDevice();
        String deviceID = myDevice.getDeviceId(false);
        return bdc.sendFWExCommandWithResponse(deviceID, FWEXUpgradeCommand.GET_FILE_STATUS, fileName).getBytes();
    }

    @NotNull
    private byte[] readStatusManifestUpdate() throws CJException {
        // Builds both manifests through the factory methods, treating the device reply as a status
        // manifest. It then returns the driver manifest optimized against that reply, as text.
        com.callazo.green.core.gcp.fwex.Manifest driverManifest = com.callazo.green.core.gcp.fwex.Manifest.createManifest(readManifestFromDriver());
        com.callazo.green.core.gcp.fwex.Manifest deviceManifest = com.callazo.green.core.gcp.fwex.Manifest.createStatusManifest(readStatusManifestFromDevice());
        com.callazo.green.core.gcp.fwex.Manifest optimizedManifest = driverManifest.getOptimized(deviceManifest);
        return optimizedManifest.toString().getBytes();
    }

    private byte[] readStatusManifestFromDevice() throws CJException {
        int retries = 20; // 20 retries at 2 secs each will result in 40secs of wait
        int waitTime = 2000;
        // Each failed read waits 2000 ms before the next try. The twentieth failure rethrows the
        // device's own exception, so the timeout exception after the loop is reached only if
        // retries is zero or less.
        for (int i = 0; i < retries; i++) {
            try {
                return FWEXUtility.readFileFromDevice(currentNode, 59);
            } catch (CJException e) {
                if (i + 1 == retries) {
                    throw e;
                }
                waitFor(waitTime);
            }
        }
        throw new CJException("Timed out when retrieving File:59");
    }

    protected void waitFor(int timeout) {
        // Object.wait needs this object's monitor, hence the synchronized block. An interrupt ends
        // the wait early and the retry goes ahead.
        synchronized (this) {
            try {
                wait(timeout);
            } catch (InterruptedException e) {
                // Ignore;
            }
        }
    }

    private byte[] readManifestAsUpdate() throws CJException {
        // Unlike the status variant, both manifests here come from the plain constructor, and the
        // device side is read from file 10.
        com.callazo.green.core.gcp.fwex.Manifest driverManifest = new com.callazo.green.core.gcp.fwex.Manifest(readManifestFromDriver());
        com.callazo.green.core.gcp.fwex.Manifest deviceManifest = new com.callazo.green.core.gcp.fwex.Manifest(FWEXUtility.readFileFromDevice(currentNode, 10));
        com.callazo.green.core.gcp.fwex.Manifest optimizedManifest = driverManifest.getOptimized(deviceManifest);
        return optimizedManifest.toString().getBytes();
    }

    private byte[] readManifestFromDriver() throws CJException {
        // The driver model info for the node's device names the firmware definition and the
        // manifest file that Firmware loads.
        CoreHWDevice device = (CoreHWDevice) currentNode.findMyDevice();
        DriverModelInfo driverInfo = DriverModelInfo.create(device);
        Firmware firmware = new Firmware(driverInfo.getDefinitionName(), driverInfo.getManifestFileName());
        com.callazo.green.core.gcp.fwex.Manifest manifest = firmware.getManifest();
        return manifest.toString().getBytes();
    }
}
