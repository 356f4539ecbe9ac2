/*
 * Exposes the driver of a hardware device, giving its definition name and the version attribute of
 * its GCP definition. makeAspect binds an instance to visible device-category nodes and captures
 * the device's driver node at that moment. Each access passes the stored driver node through the
 * context before reading it.
 */
package com.callazo.green.addonsupport.access.aspect.impl;

import com.callazo.green.addonsupport.access.aspect.Driver;
import com.callazo.green.addonsupport.access.impl.Context;
import com.callazo.green.addonsupport.access.impl.LocationBase;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

import org.jetbrains.annotations.NotNull;

public class DriverImpl extends AspectBase implements Driver
{
    private CoreEquipmentNode driverNode;

    public DriverImpl()
    {
    }

    private DriverImpl(Context context, LocationBase location, CoreEquipmentNode driverNode)
    {
        super(context, location);
        this.driverNode = driverNode;
    }

    private CoreEquipmentNode getDriverNode()
    {
        // The result is written back to the field, so later calls start from the converted node.
        driverNode = context.ensureReadAndConvert(driverNode);
        return driverNode;
    }

    @NotNull
    @Override
    public String getName()
    {
        return getDriverNode().getDefinitionName();
    }

    @NotNull
    @Override
    public String getVersion()
    {
        try
        {
            return getDriverNode().getGCPDefinition().getAttribute(CoreNode.VERSION);
        }
        catch (CoreNotFoundException e)
        {
            throw new CJRuntimeException("Error finding definition of device", e);
        }
    }

    @Override
    public DriverImpl makeAspect(Context context, LocationBase fromLocation)
    {
        CoreNode node = fromLocation.getNode();
        // Nodes in this category must be CoreHWDevice instances, otherwise the cast throws. The
        // driver node is fetched once here and stored.
        return (isVisible(node) && node.isInCategory(4096))  ? new DriverImpl(context, fromLocation, ((CoreHWDevice) node).getDriver()) : null;
    }
}
