/*
 * Reads and sets per-site and per-device download options, and classifies hardware devices as
 * programmable or PIC controllers from their DeviceDefinition and driver. Two flags are read when
 * an instance is created and can be replaced through protected setters: one for single view
 * assignment support, and one for whether the product's supported channels include "carrier".
 * These flags steer isProgrammableController and isOptimizationSupported. The site setters write
 * only when the session operator holds functional privilege 214, and otherwise do nothing without
 * reporting it. Device debug mode is stored in the DOWNLOAD_OPTIONS attribute, and failures
 * reading a device definition are answered with false.
 */
package com.callazo.green.core.utility;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.Feature;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreSiteNode;

public class OptimizeDownloadSettings
{

    /**
     * Both flags are evaluated once per instance at construction, so an existing instance keeps
     * its values until a setter replaces them.
     */
    boolean singleView =  Feature.SingleViewAssignment.isSupported();

    boolean carrierIsSupported = CJProduct.getSupportedChannels().contains("carrier");

    private final static CJTrace trace = new CJTrace(OptimizeDownloadSettings.class);

    protected void setSingleViewSupported(boolean supported)
    {
        singleView = supported;
    }

    protected void setCarrierSupported(boolean supported)
    {
        carrierIsSupported = supported;
    }

    public boolean isProgrammableController(CoreHWDevice device)
    {
        try
        {
            DeviceDefinition def = device.getDeviceDefinition();
            // A non-PIC device with a carrier definition qualifies directly, while a device
            // without a carrier definition qualifies only when singleView is on. In either case,
            // the driver must report a maximum CPS above 0.
            boolean programmableCarrierDevice =  !(def.isPic()) && (def.isCarrierDevice());// if device has a carrier driver -we can use cps
            if (!programmableCarrierDevice)
            {
                // non-carrier devices count only with single view assignment
                programmableCarrierDevice =  !def.isCarrierDevice() && singleView;
            }
            return programmableCarrierDevice && (device.getDriver().getDriverMaxCps()>0);
        }
        catch (CJException e)
        {
            // The exception is logged and the device is treated as not programmable.
            trace.error("Could not determine if this (" + device + ") is a programmable controller.  " +
                        "Assuming not.  This may affect special download tasks for programmable controller devices.", e);
            return false;
        }
    }

    public boolean isPicController(CoreHWDevice device)
    {
        try
        {
            return device.getDeviceDefinition().isPic();
        }
        catch (CJException e)
        {
            trace.error("Could not determine if this device (" + device + ") is a PIC.  " +
                        "Assuming not.  This may affect special download tasks for PIC controller devices.");
            return false;
        }
    }

    public boolean isOptimizePics(CoreSiteNode site)
    {
        return site.getOptimizePicDownload();
    }

    public void setOptimizePics(CoreSiteNode site, boolean optimizePics)
    {
        // Without privilege 214, the call returns without changing the site.
        if (hasPermission(site))
            site.setOptimizePicDownload(optimizePics);
    }

    public boolean isDownloadProgrammableViews(CoreSiteNode site)
    {
        return site.getDownloadViews();
    }

    public void setDownloadProgrammableViews(CoreSiteNode site, boolean downloadViews)
    {
        if(hasPermission(site))
            site.setDownloadViews(downloadViews);
    }


    
    public boolean isOptimizationSupported()
    {
        // supported when the product has the carrier channel
        return carrierIsSupported;
    }

    public boolean isDebugMode(CoreHWDevice device)
    {
        return CoreHWDevice.DownloadOptionSetting.MARKER.equals(device.getDownloadOptionSetting());
    }

    public void setDebugMode(CoreHWDevice device, boolean debugMode)
    {
        try
        {
            String oldValue = device.getAttribute(CoreNode.DOWNLOAD_OPTIONS, "");
            if(debugMode)
            {
                device.setAttribute(CoreNode.DOWNLOAD_OPTIONS, CoreHWDevice.DownloadOptionSetting.MARKER.toString());
            }
            else
            {
                device.setAttribute(CoreNode.DOWNLOAD_OPTIONS, CoreHWDevice.DownloadOptionSetting.FULL_SOURCE.toString());
            }
            String newValue = device.getAttribute(CoreNode.DOWNLOAD_OPTIONS);
            // Only a change into FULL_SOURCE marks the device for memory download; switching to
            // MARKER, or rewriting the value it already had, does not.
            if (!oldValue.equals(newValue))
            {
                if (newValue.equals(CoreHWDevice.DownloadOptionSetting.FULL_SOURCE.toString()))
                    device.markForMemoryDownload();
            }

        }
        catch (CJDataValueException e)
        {
            trace.error("Programmable device (" + device + ") could not be set to correct download-option.", e);
        }
    }

    public boolean isDebugModeSupported(CoreHWDevice device)
    {
        try
        {
            DeviceDefinition def = device.getDeviceDefinition();
            // Debug mode is offered only when the definition limits source download choice, the
            // device is not a PIC and is not flagged as not uploaded, and its driver reports a
            // maximum CPS above 0.
            if (def.isSourceDownloadChoiceLimited() && !def.isPic() && !(device.isNotUploaded()))
                return device.getDriver().getDriverMaxCps()>0;
            else return false;
        }
        catch (CJException e)
        {
            // A failure reading the definition or the driver counts as unsupported, and nothing is
            // logged.
            return false;
        }
    }

    public boolean isDebugModeSupportedEnabled(CoreHWDevice device)
    {
        // Both conditions must hold, so a device still set to MARKER reads as disabled once debug
        // mode is no longer supported for it.
        return isDebugModeSupported(device) && isDebugMode(device);
    }
    
    private boolean hasPermission(CoreNode node)
    {
        // The privilege is checked on the operator reached through the node's session and its user
        // session.
        return node.getSession().getUserSession().getOperator().hasFunctionalPrivilege(214);
    }
}
