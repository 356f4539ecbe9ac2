package com.callazo.green.comm.bacnet.protocol;

import java.util.Properties;

/**
 * A BACnet object of the stack's own device that can also take its property values from a
 * properties set (the simulated device files read by BACnetTestDeviceSpec).
 */
public interface BACnetObjectEx extends IBACnetObject
{
    // Property ids of the common object properties, for the implementing classes.
    int PROP_OBJECT_IDENTIFIER = BACnet.PROP_OBJECT_IDENTIFIER;
    /**
     * Each constant takes its value from BACnet, so implementing classes can use these names
     * without a prefix and they always match BACnet.
     */
    int PROP_OBJECT_NAME = BACnet.PROP_OBJECT_NAME;
    int PROP_OBJECT_TYPE = BACnet.PROP_OBJECT_TYPE;
    int PROP_DESCRIPTION = BACnet.PROP_DESCRIPTION;
    int PROP_PROPERTY_LIST = BACnet.PROP_PROPERTY_LIST;
    int PROP_PRESENT_VALUE = BACnet.PROP_PRESENT_VALUE;
    int PROP_STATUS_FLAGS = BACnet.PROP_STATUS_FLAGS;
    int PROP_RELIABILITY = BACnet.PROP_RELIABILITY;
    int PROP_OUT_OF_SERVICE = BACnet.PROP_OUT_OF_SERVICE;
    int PROP_PROFILE_NAME = BACnet.PROP_PROFILE_NAME;
    int PROP_PRIORITY_FOR_WRITING = BACnet.PROP_PRIORITY_FOR_WRITING;
    /**
     * Effective period through list of object property references are the properties a Schedule
     * object has beyond the common ones above.
     */
    int PROP_EFFECTIVE_PERIOD = BACnet.PROP_EFFECTIVE_PERIOD;
    int PROP_SCHEDULE_DEFAULT = BACnet.PROP_SCHEDULE_DEFAULT;
    int PROP_WEEKLY_SCHEDULE = BACnet.PROP_WEEKLY_SCHEDULE;
    int PROP_EXCEPTION_SCHEDULE = BACnet.PROP_EXCEPTION_SCHEDULE;
    int PROP_LIST_OF_OBJECT_PROPERTY_REFERENCES = BACnet.PROP_LIST_OF_OBJECT_PROPERTY_REFERENCES;

    /**
     * Sets the object's properties from the entries of p that name this object.
     */
    public void loadProperties(Properties p);
}
