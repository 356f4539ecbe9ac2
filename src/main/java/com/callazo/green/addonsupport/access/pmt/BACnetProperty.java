/*
 * Ties a location's mapping to a BACnet object and one of its properties, with units and a default
 * value.
 */
package com.callazo.green.addonsupport.access.pmt;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.bacnet.BACnetObject;
import com.callazo.green.addonsupport.bacnet.property.PropertyIdentifier;

/**
 * A BACnet property mapping of a location.
 */
public interface BACnetProperty {
    String getUnits();

    String getDefaultValue();

    /**
     * The object is offered both as a Location and as a BACnetObject.
     */
    Location getObjectLocation();

    BACnetObject getObject();

    PropertyIdentifier getProperty();
}
