/*
 * Holds a vendor id whose identity ignores case. The constructor turns null into an empty id and
 * trims whitespace, so " ALC" and "alc" make equal vendors with the same hash.
 */
package com.callazo.green.common.foundation.permissions;

/**
 * Identifies a sales channel (vendor) that files can be made for.
 */
public class VendorId
{
    public static final String CARRIER = "carrier";
    public static final String ALC = "alc";

    private final String id;

    public VendorId(String id)
    {
        this.id = id == null ? "" : id.trim();
    }

    public static VendorId makeCarrier()
    {
        return new VendorId(CARRIER);
    }

    public static VendorId makeALC()
    {
        return new VendorId(ALC);
    }

    public static VendorId makeVendor(String id)
    {
        return new VendorId(id);
    }

    public String getId()
    {
        return id;
    }

    public boolean equals(Object other)
    {
        return other instanceof VendorId && ((VendorId) other).id.equalsIgnoreCase(id);
    }

    public int hashCode()
    {
        // Lower-casing before hashing keeps the hash in step with equalsIgnoreCase, so ids that
        // differ only in case land in the same hash bucket.
        return id.toLowerCase().hashCode();
    }

    public String toString()
    {
        return id;
    }
}
