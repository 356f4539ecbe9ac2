package com.callazo.green.common.foundation.permissions;

/**
 * One vendor (sales channel) of a SupportedVendors, with whether it is active; shown in the sales
 * channel choosers by its id.
 */
public class VendorPermissions
{
    private final VendorId vendorId;
    private final boolean active;

    public VendorPermissions(VendorId vendorId, boolean active)
    {
        this.vendorId = vendorId;
        this.active = active;
    }

    public VendorId getVendorId()
    {
        return vendorId;
    }

    /**
     * @return the vendor id as text
     */
    public String getVendorName()
    {
        return vendorId.getId();
    }

    public boolean isActive()
    {
        return active;
    }

    /**
     * Equality and hash go by vendor only, so two entries for one vendor that differ in active
     * state are equal.
     */
    public boolean equals(Object object)
    {
        return object instanceof VendorPermissions && ((VendorPermissions) object).vendorId.equals(vendorId);
    }

    public int hashCode()
    {
        return vendorId.hashCode();
    }

    public String toString()
    {
        return getVendorName();
    }
}
