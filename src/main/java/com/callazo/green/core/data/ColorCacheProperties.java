package com.callazo.green.core.data;

import com.callazo.green.core.utility.DriverInfo;

/**
 * The color (value) cache settings of a device's driver, located through the driver's
 * "cache_info" description: the hint sent to the device, the driver node that disables the cache
 * ("cache_disabled_location") and the driver node that enables caching for peer devices
 * ("location"). The locations are paths relative to the driver.
 */
public class ColorCacheProperties
{
    private final DriverInfo info;
    private final CoreEquipmentNode driver;

    public ColorCacheProperties(DriverInfo info, CoreEquipmentNode driver)
    {
        this.info = info;
        this.driver = driver;
    }

    /**
     * @return false when the driver's cache-disable node is set; true when it is clear or the
     *         driver has none
     * @throws CoreNotFoundException when the driver has no cache description, or the disable
     *                               node it names is missing
     */
    public boolean isCacheEnabled() throws CoreNotFoundException
    {
        // An empty disable location means the driver has no such switch. The cache then counts as
        // enabled, as it does when the disable node has no value.
        CoreNode disabled = locate(info.getCacheDisabledLocationNode().getValueString());
        return disabled == null || !disabled.asBoolean().getValue(false);
    }

    /**
     * @return the cache hint of the driver ("0" when it gives none)
     */
    public String getCacheHint() throws CoreNotFoundException
    {
        String hint = info.getCacheHintValue();
        return (hint == null || hint.length() == 0) ? "0" : hint;
    }

    /**
     * Sets the driver node that enables the cache for peer devices.
     */
    public void setPeerCacheEnabled(boolean enabled) throws CoreNotFoundException, CoreExpressionException
    {
        // Unlike isCacheEnabled, an empty location is an error here, since there is nothing to
        // set.
        String path = info.getCacheInfoLocationNode().getValueString();
        if (path == null || path.length() == 0)
            throw new CoreNotFoundException("Driver " + driver + " has no peer cache location");
        // Expression failures pass up as CoreExpressionException, not wrapped as in locate.
        CoreNode node = driver.evalToNode(path);
        // A boolean node is set as a boolean; any other node gets the text "1" or "0".
        if (node instanceof BooleanData)
            ((BooleanData) node).setValue(enabled);
        else
            node.setValueString(enabled ? "1" : "0");
    }

    private CoreNode locate(String path) throws CoreNotFoundException
    {
        // No location gives null, which isCacheEnabled reads as no disable switch.
        if (path == null || path.length() == 0)
            return null;
        try
        {
            return driver.evalToNode(path);
        }
        catch (CoreExpressionException e)
        {
            throw new CoreNotFoundException("Cannot find cache setting " + path + " of driver " + driver, e);
        }
    }
}
