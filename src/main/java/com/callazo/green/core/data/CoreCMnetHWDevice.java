/*
 * Handles hardware devices on CMnet. It reports a fixed device type of 65 and uses big-endian
 * buffers. When the device number changes, it writes the new number into the driver's sysp
 * parameters. Devices with exec access are queued for a suspended download. Program number 0x0F is
 * refused, and the cache device is resolved through a CMnet color cache access method.
 */
package com.callazo.green.core.data;

import com.callazo.green.comm.cmnet.protocol.CMnet;
import com.callazo.green.commbase.Buffer;
import com.callazo.green.commbase.CommUtility;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.access.CachedCmnetAccessMethod;
import com.callazo.green.core.download.DownloadTaskMasker;
import com.callazo.green.core.download.NetworkActionCommander;
import com.callazo.green.core.download.api.IllegalNetworkTaskException;
import com.callazo.green.core.download.api.NetworkTaskId;
import com.callazo.green.core.download.api.TaskSet;

//--------------------------------------------------------------------------------------------

/**
 * This is the CMnet implementation of the core hardware device node.  This derived class is
 * needed to add functionality specific to CMnet devices.
 */

public class CoreCMnetHWDevice extends CoreHWDevice
{
    private static final CJTrace trace = new CJTrace(CoreCMnetHWDevice.class);

//--------------------------------------------------------------------------------------------

    public CoreCMnetHWDevice(CoreDataSession session, DbNodeData data)
    {
        super(session, data);
    }

//--------------------------------------------------------------------------------------------

    @Override
    public String getDeviceType(boolean forDisplay)
    {
        // The display form comes from CMnet.objectTypeIntToString; otherwise the decimal string
        // "65" is returned.
        return forDisplay ? CMnet.objectTypeIntToString(65) : Integer.toString(65);
    }

//--------------------------------------------------------------------------------------------

    @Override
    public Buffer.Endian getEndian()
    {
        return Buffer.Endian.Big;
    }

//--------------------------------------------------------------------------------------------

    @Override
    void recordDeviceNumberChange(int val)
    {
        try
        {
            // Both nodes are found before anything is written, and dnum is set to "false" before
            // inst gets the new number. Any CJException drops the rest silently, so a failed
            // lookup leaves both values unchanged.
            CoreNode inst = evalToNode("driver/legacy_fb/parameters/sysp/inst");
            CoreNode dnum = evalToNode("driver/legacy_fb/parameters/sysp/dnum");
            dnum.setValueString(Boolean.FALSE.toString());
            inst.setValueString(Integer.toString(val));
        }
        catch (CJException e)
        {
            // don't think we need to be too concerned, nothing we can do about it
        }
    }

//--------------------------------------------------------------------------------------------

    @Override
    void markForDownload(TaskSet taskSet, boolean doInPrivateSession)
    {
        // Devices that are marked for delete or pre-delete are not queued.
        if (getMarkedForDelete() || getMarkedPreDelete())
            return;
        try
       {
           String accessType = getAccessType();
            // Only exec access types are queued; other access types return without any request or
            // log entry.
            if (CommUtility.isExecAccess(accessType))
            {
                if (trace.detail)
                    trace.info("Marking for download: " + getFullPath());

                // A null session asks the commander to do the marking in a private session rather
                // than this node's session.
                CoreDataSession markSession = doInPrivateSession ? null : getSession();
                NetworkActionCommander.requestSuspendedDownloadNoAudit(new NetworkTaskId(this), new DownloadTaskMasker(taskSet), markSession);
            }
        }
        catch (IllegalNetworkTaskException ex)
        {
            String msg = "Cannot mark device \"" + getFullPath() + "\" for download: ";
            if (trace.general)
                trace.error(msg, ex);
            // The failure is also written to the session error log under code 1009.
            getSession().logError(1009, msg + ex);
        }
    }

//--------------------------------------------------------------------------------------------

    @Override
    protected boolean canUseProgramNumber(int value)
    {
        // Only 0x0F (15) is rejected here; every other value is accepted by this check.
        if (value == 0x0F)
            return false;
        return true;
    }

//--------------------------------------------------------------------------------------------

    @Override
    public CoreHWDevice getCacheDevice()
    {
        // A new access method is built on each call, using the "color" cache access, and the
        // device it reports is returned.
        CachedCmnetAccessMethod cacheAccess = new CachedCmnetAccessMethod(this, "color");
        CoreHWDevice cacheDevice = cacheAccess.getMyCacheDevice();
        return cacheDevice;
    }

//--------------------------------------------------------------------------------------------

    /**
     * Determines if a device type supports BACnet views.  For CMnet devices this always
     * returns true.
     */

    public boolean supportsBACView(CoreNode deviceTypeNode)
    {
        // The argument is ignored.
        return true;
    }
}
