/*
 * Chooses the firmware download implementation that matches a hardware device's capabilities. The
 * one-argument overload first requires the device's connection to be active, then builds the
 * progress reporter and BACnet communications on that connection.
 */
package com.callazo.green.core.gcp;

import com.callazo.green.common.CJException;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.download.NetworkProgress;
import com.callazo.green.core.gcp.fwex.FWEXFirmwareDownloads;

public class FirmwareDownloadFactory {

    public static IFirmwareDownload create(CoreHWDevice device, DownloadProgressReporter progress, BACnetDeviceCommunications dc){
        // Embedded drivers are checked first. Mpx is chosen only when the device supports neither
        // FW-EX downloads nor activate-changes; every other device gets FWEX.
        if (device.isEmbeddedDriver())
            return new EmbeddedFirmwareDownloads(device, progress, dc);
        else if (!device.supportsFwExDownloads() && !device.supportsActivateChanges()){
             return  new MpxFirmwareDownloads(device, progress, dc);
        }
        else {
            return new FWEXFirmwareDownloads(device, progress, dc);
        }

    }

    public static IFirmwareDownload create(CoreHWDevice device) throws CJException {
        Connection connection = ConnectionManager.getConnection(device.findMyConnectionPoint());
        // Any state other than CONNECTED fails with a CJException before any helper is built.
        if (connection.getState()!= Connection.CONNECTED)
            throw new CJException("Connection is not active.");

        DownloadProgressReporter progress = new NetworkProgress();
        BACnetDeviceCommunications dc = new BACnetDeviceCommunications(connection);
        return create(device, progress, dc);
    }
}
