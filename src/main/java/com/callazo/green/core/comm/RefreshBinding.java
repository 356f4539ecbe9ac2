/*
 * Reads a BACnet device's System Status over one connection. When that read fails with no
 * response, a dead device or an unknown-object error, it rebinds the device and reads once more.
 * Rebinding means sending a Who-Is for the device's instance, pausing up to one second, and
 * clearing the client helper's dead marks. refreshIfNecessary drives this sequence and returns the
 * status, or -1.
 */
package com.callazo.green.core.comm;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetClientHelper;
import com.callazo.green.comm.bacnet.protocol.BACnetErrorException;
import com.callazo.green.comm.bacnet.service.BACnetClientRequestProcessor;
import com.callazo.green.commbase.api.CommDeadException;
import com.callazo.green.commbase.api.CommNoResponseException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.comm.connection.Connection;

public class RefreshBinding
{
    private static final CJTrace trace = new CJTrace(RefreshBinding.class);
    private final Connection connection;
    private final String deviceId;

    public RefreshBinding(Connection connection, String deviceId)
    {
        this.connection = connection;
        this.deviceId = deviceId;
    }

    // Sends a Who-Is for this device, waits a moment for the answer, then clears the dead marks.
    public void refresh()
    {
        // The cast assumes the client service uses a BACnet client request processor; any other
        // processor fails here with ClassCastException.
        final BACnetClientRequestProcessor requestProcessor =
                (BACnetClientRequestProcessor) connection.getClientService().getRequestProcessor();

        final int deviceIdentifier = BACnet.stringToInt(deviceId);
        final int deviceInstance = BACnet.getObjidInstance(deviceIdentifier);
        final BACnetClientHelper clientHelper = requestProcessor.getClientHelper();
        // The low and high limits are the same instance, so only this one device is asked to
        // announce itself.
        clientHelper.sendWhoIs(-1, deviceInstance, deviceInstance);
        synchronized (this)
        {
            try
            {
                // Gives the reply time to arrive. The wait needs this object's monitor, hence the
                // synchronized block, and it ends after at most one second unless another thread
                // notifies this instance.
                wait(1000);
            }
            catch (InterruptedException ex)
            {
                // Restores the interrupt flag for callers; the method still goes on to clear the
                // dead marks.
                Thread.currentThread().interrupt();
            }
        }
        clientHelper.clearAllDead();
    }

    private int checkSystemStatusNoLogError() throws CJException
    {
        // The device id doubles as the object id, so the device object's own System Status is
        // read.
        ASNBuffer ds_buff =
                RPUtility.readProperty(connection, deviceId, deviceId, BACnet.PROPID_SYSTEM_STATUS, -1, false, true);  /*  Device Status()*/
        int deviceStatus = ds_buff.decodeEnumerated(-1);
        if (trace.detail) trace.info("Device Status is " + BACnet.deviceStatusIntToString(deviceStatus));
        return (deviceStatus);
    }

    /**
     * Check if the binding needs to be refreshed.
     * @return the device status, or -1 if it could not be read
     */
    public int refreshIfNecessary()
    {
        int systemStatus = -1; // returned when the status could not be read
        try
        {
            return checkSystemStatusNoLogError();
        }
        catch (CommNoResponseException | CommDeadException e)
        {
            if (trace.detail)
                trace.info("Device " + deviceId + " binding being refreshed.");
            // After the rebind, control falls through to the second read below instead of
            // returning.
            refresh();
        }
        catch (BACnetErrorException be)
        {
            // An unknown-object error suggests the device binding is wrong.
            if (be.getErrorCode() == BACnetErrorException.ERROR_UNKNOWN_OBJECT.getValue())
            {
                if (trace.detail)
                    trace.info("Device " + deviceId + " binding being refreshed because received unknown-object error.");
                // Other BACnet errors skip the rebind but still reach the retry read.
                refresh();
            }
        }
        catch (CJException ex)
        {
            if (trace.on)
                trace.error("Could not read System Status for device " + deviceId);
            // Any other failure gives up at once, with no rebind and no second read.
            return systemStatus;
        }

        try
        {
            // This is the last attempt; a failure here is not retried.
            return checkSystemStatusNoLogError();
        }
        catch (CJException e)
        {
            // do not log error. Trace entries may be recorded above
            return systemStatus;
        }
    }
}
