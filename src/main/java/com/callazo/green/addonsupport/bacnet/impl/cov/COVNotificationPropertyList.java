package com.callazo.green.addonsupport.bacnet.impl.cov;

import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.data.BACnetStatusFlags;
import com.callazo.green.addonsupport.bacnet.data.BACnetTimeStamp;
import com.callazo.green.addonsupport.bacnet.property.BACnetPropertyIdentifiers;
import com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes;
import com.callazo.green.addonsupport.bacnet.property.PropertyDefinition;

import java.util.List;

/**
 * Supplies the property definitions used to decode and encode the values of a cov notification.
 * <p>
 * StatusFlags and Time Of Device Restart are statically defined here with hard coded property types.
 * <p>
 * The requested properties are the ones requested by the subscription, so the subscribed properties
 * can be decoded using the right definition.
 */
public class COVNotificationPropertyList implements PropertyDefinitionList {
    /**
     * Stored but not read by the lookup below.
     */
    private BACnetObjectIdentifier object;
    private List<PropertyDefinition<?>> subscribedProperties;
    private static PropertyDefinition<BACnetStatusFlags> statusFlags = BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.statusFlags, BACnetPropertyIdentifiers.statusFlags);
    private static PropertyDefinition<BACnetTimeStamp> timeRestart = BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.timeStamp, BACnetPropertyIdentifiers.timeOfDeviceRestart);

    /**
     * Create the property list for a particular object.
     */
    public COVNotificationPropertyList(BACnetObjectIdentifier object, List<PropertyDefinition<?>> subscribedProperties) {
        this.object = object;
        this.subscribedProperties = subscribedProperties;
    }

    /**
     * Looks up the subscribed properties first, then the static statusFlags and timeOfDeviceRestart properties.
     */
    @Override
    public PropertyDefinition<?> getDefinition(int propertyIdentifier) {
        // Subscribed definitions take precedence, so a subscription that includes statusFlags
        // decodes with its own definition.
        for (PropertyDefinition pd : subscribedProperties) {
            if (pd.getIdentifier().getId() == propertyIdentifier)
                return pd; // found requested property - return;
        }
        if (statusFlags.getIdentifier().getId() == propertyIdentifier) {
			return statusFlags;
		} // always return for statusFlags
        if (timeRestart.getIdentifier().getId() == propertyIdentifier) {
			return timeRestart;
		} // always return for timeOfDeviceRestart
        // Returning null for any other property leaves it to the decoder to reject identifiers the
        // subscription did not ask for.
        return null;  // the rest should fail
    }
}
