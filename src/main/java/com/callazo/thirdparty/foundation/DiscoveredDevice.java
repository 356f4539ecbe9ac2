package com.callazo.thirdparty.foundation;

import com.callazo.green.common.foundation.ListUtil;
import com.callazo.logicbuilder.foundation.BACnetObjectType;
import com.callazo.thirdparty.foundation.filters.ObjectFilter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * A representation of a device that was recently discovered when an application speaking a third-party protocol
 * somehow becomes aware of a potential device (such as when a BACnet application receives an I-Am string of bits
 * from a device). Note that a device is "discovered" regardless of whether it was found in response to an express
 * request to discover the device or whether it was found only when the device chose to announce itself.
 */
public class DiscoveredDevice {
    /**
     * Not part of equals, so two devices with different unique IDs can still compare equal.
     */
    private long uniqueID;
    private String id;
    private String name;
    private String description;
    private String vendorName;
    private String vendorId;
    private String location;
    private String model;
    private Calendar discoveryDateTime;

    /**
     * Owned by this device; it changes only through the internal add and remove methods, and
     * callers see a read-only view.
     */
    private List<DiscoveredObject> objects = new ArrayList<DiscoveredObject>();

    DiscoveredDevice(long uniqueID, String id, String name, String description, String vendorName,
                     String vendorId, Calendar discoveryDateTime, String location, String model) {
        this.uniqueID = uniqueID;
        this.id = id;
        this.name = name;
        this.description = description;
        this.vendorName = vendorName;
        this.vendorId = vendorId;
        this.location = location;
        this.model = model;
        this.discoveryDateTime = discoveryDateTime;
    }

    /**
     * Returns an immutable list of all the physical points belonging to this device that have been discovered.
     *
     * @return list of all the points belonging to this device.
     */
    public List<DiscoveredObject> getAllObjects() {
        // The view is live, so objects added later show up in it, and modifying it throws
        // UnsupportedOperationException.
        return Collections.unmodifiableList(this.objects);
    }

    /**
     * Returns a list of all objects belonging to the device that can be granted visibility. Visibility is
     * word that means something only internal to a stat.
     *
     * @param objectFilter The filter to apply to the objects.
     * @param visibilityLord Can be used to determine membership.
     * @return A list of all objects matching the objectFilter.
     */
    public List<DiscoveredObject> getObjects(final ObjectFilter objectFilter, final VisibilityLord visibilityLord) {
        // Returns a new list in device order; it is empty when nothing matches.
        return ListUtil.findAll(this.objects, new ListUtil.Criteria<DiscoveredObject>() {
            public boolean matches(DiscoveredObject object) {
                return objectFilter.matches(object, visibilityLord);
            }
        });
    }

    /**
     * DO NOT USE THIS METHOD! It exists only to set up this object when returned by the engine.
     *
     * @param object  The object being added to the device.
     */
    void addObjectInternal(DiscoveredObject object) {
        // Duplicates are not checked for, so the same object can be added more than once.
        this.objects.add(object);
    }

    /**
     * DO NOT USE THIS METHOD! It exists only to set up this object
     * @param object  The object being removed from memory
     */
    void removeObjectInternal(DiscoveredObject object) {
        // Removes only the first equal entry; DiscoveredObject does not override equals, so
        // entries are matched by identity.
        this.objects.remove(object);
    }

    /**
     * Finds an object with the specified parameters
     * @param instanceNumber The instance number of the object (not the 24-bit number!)
     * @param name The name of the object
     * @param type The object type
     */
    public DiscoveredObject findObject(final int instanceNumber, final String name, final BACnetObjectType type) {
        // Returns the first match only. Throws NullPointerException when name or type is null.
        return ListUtil.find(this.objects, new ListUtil.Criteria<DiscoveredObject>() {
            public boolean matches(DiscoveredObject object) {
                return instanceNumber == object.getInstanceNumber() && name.equals(object.getName()) &&
                        type.equals(object.getObjectType());
            }
        });
    }

    /**
     * Returns the ID of the device. Note that this ID--regardless of whether it is a string or a number--can be
     * expressed as a String value.
     *
     * @return the ID of the device
     */
    public String getId() {
        return this.id;
    }

    public long getUniqueID() {
        return uniqueID;
    }

    /**
     * Returns the name of the device.
     *
     * @return The name of the device
     */
    public String getName() {
        return this.name;
    }

    /**
     * Returns the description of the device.
     *
     * @return The description of the device
     */
    public String getDescription() {
        return this.description;
    }

    /**
     * Returns the vendor name of the device.
     *
     * @return The vendor name of the device.
     */
    public String getVendorName() {
        return this.vendorName;
    }

    /**
     * Returns the vendor ID of the device.
     *
     * @return The vendor ID of the device.
     */
    public String getVendorId() {
        return this.vendorId;
    }

    /**
     * Returns the location of the device.
     *
     * @return The location of the device
     */
    public String getLocation() {
        return this.location;
    }

    /**
     * Returns the model of the device.
     *
     * @return The model of the device.
     */
    public String getModel() {
        return this.model;
    }

    public Calendar getDiscoveryDateTime() {
        return this.discoveryDateTime;
    }

    public String toString() {
        // Calls formatDate, so a null discovery time prints as empty text rather than failing.
        return "id='" + this.id + "' name='" + this.name + "' description='" + this.description + "' vendorName='" + this.vendorName
                + "' vendorId='" + this.vendorId + "' location='" + this.location + "' model='" + this.model
                + "' discoveryDateTime=" + formatDate(this.discoveryDateTime) + " objects=" + this.objects.size();
    }

    /**
     * A new SimpleDateFormat is created on each call because that class is not thread-safe. The
     * output looks like "2020.01.31 14:05:09".
     */
    public static String formatDate(Calendar calendar) {
        if(calendar == null) return "";

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
        return dateFormat.format(calendar.getTime());
    }

    public static boolean areEqual(Calendar date1, Calendar date2) {
        if(date1 == null || date2 == null) {
            // When one side is null, both are equal only if both are null.
            return date2 == date1; // They're only equal if they're both null.
        }

        return date1.equals(date2);
    }

    /**
     * Every string field must be non-null or this throws NullPointerException. hashCode is not
     * overridden, so equal devices can fall into different hash buckets.
     */
    public boolean equals(Object otherObject) {
        if (!(otherObject instanceof DiscoveredDevice)) return false;
        DiscoveredDevice otherDevice = (DiscoveredDevice) otherObject;

        return otherDevice.id.equals(this.id) && otherDevice.name.equals(this.name) &&
                otherDevice.description.equals(this.description) && otherDevice.vendorName.equals(this.vendorName) &&
                otherDevice.vendorId.equals(this.vendorId) && otherDevice.location.equals(this.location) &&
                otherDevice.model.equals(this.model) && areEqual(otherDevice.discoveryDateTime, this.discoveryDateTime);
    }
}
