package com.callazo.thirdparty.foundation;

import com.callazo.logicbuilder.foundation.BACnetObjectType;

import java.util.Calendar;

/**
 * A representation of a point that was recently discovered when an application speaking a third-party
 * protocol somehow becomes aware of a specific point on a device. The object may be discovered as part of an
 * express discovery process or may be "discovered" if the device speaks up and says it exists (as is the case with
 * BACnet objects).
 */
public class DiscoveredObject {
    private long uniqueID;
    private int instanceNumber;
    private String name;
    private String description;
    private BACnetObjectType type;
    private Calendar discoveryDateTime;
    /**
     * The owning device; toString dereferences it, so it must not be null.
     */
    private DiscoveredDevice device;

    DiscoveredObject(long uniqueID, DiscoveredDevice device, int instanceNumber, String name, String description,
                     BACnetObjectType type, Calendar discoveryDateTime) {
        this.uniqueID = uniqueID;
        this.device = device;
        this.instanceNumber = instanceNumber;
        this.name = name;
        this.description = description;
        this.type = type;
        this.discoveryDateTime = discoveryDateTime;
    }

    public long getUniqueID() {
        return this.uniqueID;
    }

    public int getInstanceNumber() {
        return this.instanceNumber;
    }

    public String getName() {
        return this.name;
    }

    public String getDescription() {
        return this.description;
    }

    public BACnetObjectType getObjectType() {
        return this.type;
    }

    public Calendar getDiscoveryDateTime() {
        return this.discoveryDateTime;
    }

    public DiscoveredDevice getDevice() {
        return this.device;
    }

    public String toString() {
        // The "id" label shows the instance number, not the unique ID.
        return "unique-id='" + this.uniqueID + "' id='" + this.instanceNumber + "' name='" + this.name
                + "' description='" + this.description + "' type='" + this.type + "' device=" + this.device.getId()
                + " discoveryDateTime=" + DiscoveredDevice.formatDate(this.discoveryDateTime);
    }

    /**
     * Returns the most useful name that can be said about this object: the description when it is
     * non-blank and at most 22 characters long, otherwise the name.
     *
     * @return the most useful name including description, if possible
     */
    public String getUsefulName() {
        // Example: a 23-character description falls back to the name, and so does a description
        // made only of spaces. The length is checked before trimming.
        if(this.description != null && !this.description.trim().equals("") && this.description.length() <= 22) {
            return this.description;
        }
        return this.name;
    }
}
