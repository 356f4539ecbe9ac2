/*
 * Adapts a core BACnet property instance for add-on callers by turning its microblock node into a
 * location or BACnet object and its property number into an identifier. Each accessor that uses
 * the microblock node converts it through the context for read first, and failures come out as
 * SystemRuntimeException.
 */
package com.callazo.green.addonsupport.access.pmt;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.SystemRuntimeException;
import com.callazo.green.addonsupport.access.bacnet.BACnetObject;
import com.callazo.green.addonsupport.access.bacnet.impl.BACnetObjectImpl;
import com.callazo.green.addonsupport.access.impl.Context;
import com.callazo.green.addonsupport.access.impl.LocationDefinition;
import com.callazo.green.addonsupport.bacnet.api.property.ALCPropertyIdentifiers;
import com.callazo.green.addonsupport.bacnet.property.BACnetPropertyIdentifiers;
import com.callazo.green.addonsupport.bacnet.property.PropertyIdentifier;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.pmt.BACnetPropertyInstance;
import com.callazo.green.core.pmt.IBACnetProperty;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BACnetPropertyImpl implements BACnetProperty {
    private final Context context;
    private final BACnetPropertyInstance bacnetProperty;

    BACnetPropertyImpl(Context context, IBACnetProperty bacnetProperty) {
        this.context = context;
        // The cast means any IBACnetProperty that is not a BACnetPropertyInstance fails here with
        // ClassCastException.
        this.bacnetProperty = (BACnetPropertyInstance) bacnetProperty;
    }

    @Nullable
    public String getUnits() {
        // The units display name is resolved with the context's session.
        return bacnetProperty.getUnitsDisplayName(context.getSession());
    }

    @Nullable
    public String getDefaultValue() {
        return bacnetProperty.getDefaultValue();
    }

    @NotNull
    public Location getObjectLocation() {
        final CoreNode microblockNode = context.ensureReadAndConvert(bacnetProperty.getMicroblockNode());
        Location location = LocationDefinition.toGeoTreeLocation(context, microblockNode);
        // A microblock node with no geographic location is treated as a system error rather than
        // returning null.
        if (location == null)
            throw new SystemRuntimeException("Cannot map microblock node (" + bacnetProperty.getMicroblockNode() + ") to location");
        return location;
    }

    @NotNull
    public BACnetObject getObject() {
        // Evaluate the object instance path from the containing microblock node;
        // the object node is the parent of the resulting node.
        try {
            CoreNode microblockNode = context.ensureReadAndConvert(bacnetProperty.getMicroblockNode());
            CoreNode objectNode = microblockNode.evalToNode(bacnetProperty.getObjectInstancePath()).getParent();
            return new BACnetObjectImpl(context, objectNode);
        } catch (CoreExpressionException e) {
            // An expression failure is wrapped as an unchecked error, so getObject declares no
            // checked exception.
            throw new SystemRuntimeException("Unexpected problem getting object node", e);
        }

    }

    @NotNull
    public PropertyIdentifier getProperty() {
        final int propertyNumber = bacnetProperty.getPropertyNumber();
        // Standard identifiers are tried first, then ALC ones; a number known to neither throws.
        PropertyIdentifier pid = BACnetPropertyIdentifiers.lookup(propertyNumber);
        if (pid == null)
            pid = ALCPropertyIdentifiers.lookup(propertyNumber);
        if (pid == null)
            throw new SystemRuntimeException("Unexpected property number: " + propertyNumber);
        return pid;
    }
}
