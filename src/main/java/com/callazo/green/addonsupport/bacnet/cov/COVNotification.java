package com.callazo.green.addonsupport.bacnet.cov;

import com.callazo.green.addonsupport.bacnet.ReadPropertiesResult;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.property.PropertyDefinition;

import java.util.List;

/**
 * Stores info related to a Change Of Value Notification
 */
public interface COVNotification extends ReadPropertiesResult {

    /**
     * @return the id of the process that is processing the notification
     */
    int getSubscriberProcessIdentifier();

    /**
     * @return the object id of the device that initiated the notification
     */
    BACnetObjectIdentifier getInitiatingDeviceIdentifier();

    /**
     * Returns the time remaining before the subscription expires.
     *
     * @return time, in seconds, before the subscription expires or zero if it does not expire
     */
    int getTimeRemaining();

    /**
     * @return the list of monitored objects that the notification indicates changed.
     */
    List<BACnetObjectIdentifier> getResultObjects();

    /**
     * Returns the list of properties reported in the notification for the indicated object.
     *
     * @param objectIdentifier monitored object
     * @return list of property definitions
     */
    List<PropertyDefinition<?>> getResultProperties(BACnetObjectIdentifier objectIdentifier);
}
