package com.callazo.salamander.foundation.types;

/**
 * The vendor a SAL library belongs to. The display name is the constant name, as stored in the
 * vendor_name attribute of a library's file info.
 */
public enum Vendor {
    ALC,
    Carrier;

    public String getDisplayName() {
        // The constant name is what is stored and matched, so renaming a constant stops existing
        // files from matching it.
        return name();
    }

    /**
     * @param name a vendor display name, in any case
     * @return the matching vendor, or null when the name is empty or unknown
     */
    public static Vendor getVendorFromName(String name) {
        if (name == null)
            return null;
        for (Vendor vendor : values()) {
            // The name is trimmed and compared ignoring case, so "carrier" gives Carrier. An empty
            // name gives null.
            if (vendor.getDisplayName().equalsIgnoreCase(name.trim()))
                return vendor;
        }
        return null;
    }
}
