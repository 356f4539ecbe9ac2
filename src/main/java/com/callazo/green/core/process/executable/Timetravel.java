/*
 * Sends a BACnet time-synchronization message to the device at or above the current node. The
 * message carries the current clock shifted by a signed number of minutes. builtinMain computes
 * the shifted timestamp and checks the device. doTimeTravel then takes the device's network and
 * MAC address and the client helper of the node's connection point, which sends the message.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetClientHelper;
import com.callazo.green.comm.bacnet.service.BACnetClientRequestProcessor;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTimeStamp;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.serviceframework.RequestProcessor;

import java.util.Date;

/**
 * Timetravel Module to send an altered BACnet time sync to the current device.
 */
public class Timetravel extends CoreBuiltinBase
{
    public static final CoreProcInfo info;
    public static final CoreProcInfo getProcInfo() { return info; }
    static {
        info = new CoreProcInfo();
        info.userType = CoreProcInfo.USERTYPE_DEVELOPER;
        info.helpType = CoreProcInfo.HELPTYPE_HIDDEN;
        info.userPriv = 0xfb;
        info.description = "Send a altered time sync to the current device.";
        info.usage = "timetravel [+-offset_in_minutes]";
    }

    public int builtinMain()
    {
        // A missing offset gives 0, so the sync carries the present time.
        int minuteOffset = nextIntArg(0);
        long time = System.currentTimeMillis();

        // 60 * 1000ms
        time = time + (minuteOffset * 60 * 1000l);
        // Example: an offset of -90 moves the clock by -90 * 60 * 1000 = -5,400,000 ms, an hour
        // and a half earlier.
        CJTimeStamp timetoSync = new CJTimeStamp(new Date(time));

        try
        {
            // The cast happens before the category check, so a device of another class or a failed
            // lookup ends in the catch below with result 2.
            CoreBACnetHWDevice myDevice = (CoreBACnetHWDevice) currentNode.findMyDevice();
            if (!myDevice.isInCategory(256))
            {
                stderr.println("Not at/under a BACnet device");
                return 2;
            }
            doTimeTravel(timetoSync, myDevice);
        }
        catch (Exception e)
        {
            showException(e);
            return 2;
        }
        return 0;
    }

    private void doTimeTravel(CJTimeStamp timetoSync, CoreBACnetHWDevice myDevice) throws CJException
    {
        BACnetAddress address = myDevice.getBACnetAddress();
        int network = address.getNetwork();
        byte[] macAddress = address.getMacAddress();

        // The connection comes from the current node's connection point, not from the device; its
        // request processor is cast to the BACnet client kind to reach the helper.
        Connection connection = ConnectionManager.getConnection(currentNode.findMyConnectionPoint());
        RequestProcessor rp = connection.getClientService().getRequestProcessor();
        BACnetClientHelper myHelper = ((BACnetClientRequestProcessor) rp).getClientHelper();
        stdout.println("timetravel to " + timetoSync);
        myHelper.sendTimeSynchronization(network, macAddress, timetoSync);
    }
}
