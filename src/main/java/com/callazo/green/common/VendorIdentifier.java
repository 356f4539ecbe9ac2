package com.callazo.green.common;

import com.callazo.green.common.foundation.permissions.VendorId;

/**
 * The sales channels (vendors) files and definitions are made for. The names are the vendor ids
 * used in files and licences.
 */
public enum VendorIdentifier
{
    /**
     * The constant names are the vendor ids as written, so renaming one changes which ids convert
     * accepts.
     */
    alc,
    carrier,
    oem;

    /** The channel of a vendor id (case ignored), or null for an id that is no channel. */
    public static VendorIdentifier convert(VendorId vendorId)
    {
        return vendorId == null ? null : convert(vendorId.getId());
    }

    /** The channel of a vendor id (case ignored), or null for an id that is no channel. */
    public static VendorIdentifier convert(String vendorId)
    {
        if (vendorId == null)
            return null;
        for (VendorIdentifier v : values())
        {
            // The id is trimmed before comparing, so " Carrier " gives carrier.
            if (v.name().equalsIgnoreCase(vendorId.trim()))
                return v;
        }
        return null;
    }

    /**
     * The channel a product family is sold through: the i-Vu and SiteScan families through
     * carrier, the OEM families through oem, the others through alc.
     */
    public static VendorIdentifier findByFamily(CJProduct.Family family)
    {
        // No family falls back to alc, the same as any family not listed below.
        if (family == null)
            return alc;
        switch (family)
        {
            case IVU_PLUS:
            case IVU_PRO:
            case IVU_FIELDASSISTANT:
            case IVU_FDT:
            case SITESCAN:
                return carrier;
            case OEMCTRL:
            case OEM_FDT:
                return oem;
            default:
                return alc;
        }
    }
}
