package com.callazo.green.core.utility;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

import java.util.ArrayList;
import java.util.List;

/**
 * The source download option of devices (marker or full source downloads): who may change it,
 * and setting it on one device, on the devices of the same driver or model (in the whole system
 * or on the same network), or on a site (the default for its new devices).
 */
public class DownloadOptionHelper
{
    /** Which devices a change of the option applies to. */
    public enum OptionScope
    {
        This,
        AllDrivers,
        AllDriversOnThisNetwork,
        AllModels,
        AllModelsOnThisNetwork,
        Cancel
    }

    /** Whether the option of the node may be changed: not for devices that always get full source. */
    public boolean canUserChangeSourceOption(CoreNode node)
    {
        return node != null && !isAlwaysDownloadFullSource(node);
    }

    /** Whether the option of an edited node may be changed: not while the node is only being made. */
    public boolean canUserChangeSourceOption(boolean editedNodeIsEphemeral)
    {
        return !editedNodeIsEphemeral;
    }

    public boolean isAlwaysDownloadFullSource(CoreNode node)
    {
        return node instanceof CoreHWDevice && ((CoreHWDevice) node).isAlwaysDownloadFullSource();
    }

    /**
     * Sets the option ("MARKER" or "FULL_SOURCE") on the node, or on the devices the scope names
     * when the node is a BACnet device. Devices that always get full source are left as they are.
     *
     * @throws CJDataValueException if the option is not one of the settings
     * @throws CoreNotFoundException if the devices of the scope cannot be found
     */
    public void setDownloadOption(CoreNode node, String downloadOption, OptionScope scope)
            throws CJDataValueException, CoreNotFoundException
    {
        try
        {
            // Only checks the name; the string stored is the one given, so it must match a
            // constant exactly, case included.
            CoreHWDevice.DownloadOptionSetting.valueOf(downloadOption);
        }
        catch (IllegalArgumentException | NullPointerException e)
        {
            throw new CJDataValueException("Unknown download option " + downloadOption);
        }
        // The option is checked first, so an invalid one fails even when the scope is Cancel or
        // null.
        if (scope == null || scope == OptionScope.Cancel)
            return;

        List<CoreNode> targets;
        // Only BACnet devices honour the scope; any other node is changed alone, whatever the
        // scope.
        if (node instanceof CoreBACnetHWDevice)
            targets = findDevicesToChange((CoreBACnetHWDevice) node, scope);
        else
        {
            targets = new ArrayList<CoreNode>();
            targets.add(node);
        }
        for (CoreNode target : targets)
        {
            // Checked per target, so devices fixed to full source keep their option even when they
            // match the driver or model.
            if (!isAlwaysDownloadFullSource(target))
                target.setAttribute(CoreNode.DOWNLOAD_OPTIONS, downloadOption);
        }
    }

    /**
     * The devices a change on the device applies to: the device itself, or the BACnet devices
     * with the same driver or model, in the system or on the device's network.
     */
    public List<CoreNode> findDevicesToChange(CoreBACnetHWDevice device, OptionScope scope) throws CoreNotFoundException
    {
        List<CoreNode> result = new ArrayList<CoreNode>();
        if (scope == null || scope == OptionScope.Cancel)
            return result;
        if (scope == OptionScope.This)
        {
            result.add(device);
            return result;
        }

        boolean byDriver = scope == OptionScope.AllDrivers || scope == OptionScope.AllDriversOnThisNetwork;
        boolean onNetwork = scope == OptionScope.AllDriversOnThisNetwork || scope == OptionScope.AllModelsOnThisNetwork;
        // Devices without a model all match on the empty string. A driver that cannot be found
        // gives null, which matches no device, not even this one.
        String key = byDriver ? driverOf(device) : device.getAttribute(CoreNode.MODEL_NAME, "");
        CoreNode searchRoot;
        try
        {
            // The system-wide search starts at "$net". A CoreExpressionException from either
            // lookup becomes CoreNotFoundException.
            searchRoot = onNetwork ? device.findMyNetwork() : device.getSession().getRoot().evalToNode("$net");
        }
        catch (CoreExpressionException e)
        {
            throw new CoreNotFoundException("No network tree to search for devices like " + device);
        }
        // The device itself is only included when it lies under the search root and matches its
        // own key.
        collect(searchRoot, byDriver, key, result);
        return result;
    }

    private static void collect(CoreNode node, boolean byDriver, String key, List<CoreNode> result)
    {
        for (CoreNode child : node.getChildren())
        {
            if (child instanceof CoreBACnetHWDevice)
            {
                CoreBACnetHWDevice other = (CoreBACnetHWDevice) child;
                String otherKey = byDriver ? driverOf(other) : other.getAttribute(CoreNode.MODEL_NAME, "");
                if (key != null && key.equals(otherKey))
                    result.add(other);
            }
            // The search also goes below matches, so devices under other devices are found.
            collect(child, byDriver, key, result);
        }
    }

    private static String driverOf(CoreHWDevice device)
    {
        try
        {
            // The reference name of the driver's definition is the driver key; any failure on the
            // way gives null.
            CoreNode definition = device.findMyDriver().getCoreNodeAttribute(CoreNode.DEFINITION);
            return definition != null ? definition.getReferenceName() : null;
        }
        catch (Exception e)
        {
            return null;
        }
    }
}
