package com.callazo.green.common.foundation.permissions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The vendors (sales channels) a file is made for, each active or not, with the permissions that
 * apply to the active ones. Vendor lists are written as comma separated ids.
 */
public class SupportedVendors
{
    /**
     * LinkedHashMap keeps vendors in the order they were first added, and setting a listed vendor
     * again keeps its place. Keys compare without case, so "ALC" and "alc" are one entry.
     */
    private final LinkedHashMap<VendorId, Boolean> vendors = new LinkedHashMap<VendorId, Boolean>();
    private Permissions activePermissions = new Permissions();

    public SupportedVendors()
    {
    }

    /**
     * @param vendorIds comma separated vendor ids, all active
     */
    public SupportedVendors(String vendorIds)
    {
        // Ids are split on commas and trimmed, and empty ids are dropped, so "alc, ,carrier" lists
        // two vendors.
        setMultipleActiveState(vendorIds, true);
    }

    public SupportedVendors(VendorId vendorId)
    {
        setActiveState(vendorId, true);
    }

    /**
     * @param vendorIds vendor ids, all active
     */
    public SupportedVendors(Collection<String> vendorIds)
    {
        for (String vendorId : vendorIds)
        {
            setActiveState(new VendorId(vendorId), true);
        }
    }

    /**
     * Copies the vendors and active permissions of the template.
     */
    public SupportedVendors(TemplateMarker template)
    {
        SupportedVendors other = template.getSupportedVendors();
        if (other != null)
        {
            vendors.putAll(other.vendors);
            activePermissions = new Permissions(other.activePermissions);
        }
    }

    public List<VendorId> getVendorIds()
    {
        return new ArrayList<VendorId>(vendors.keySet());
    }

    /**
     * @return the active vendors
     */
    public List<VendorId> getSelectedVendorIds()
    {
        List<VendorId> selected = new ArrayList<VendorId>();
        for (Map.Entry<VendorId, Boolean> entry : vendors.entrySet())
        {
            // Values are never null, because setActiveState is the only writer and it always
            // stores a boolean.
            if (entry.getValue().booleanValue())
            {
                selected.add(entry.getKey());
            }
        }
        return selected;
    }

    public boolean inList(VendorId vendorId)
    {
        return vendors.containsKey(vendorId);
    }

    public boolean inList(String vendorId)
    {
        return inList(new VendorId(vendorId));
    }

    /**
     * @return each listed vendor with its active state, in listing order
     */
    public List<VendorPermissions> getVendorPermissionsList()
    {
        List<VendorPermissions> list = new ArrayList<VendorPermissions>();
        for (Map.Entry<VendorId, Boolean> entry : vendors.entrySet())
        {
            list.add(new VendorPermissions(entry.getKey(), entry.getValue().booleanValue()));
        }
        return list;
    }

    public boolean isActiveVendor(String vendorId)
    {
        // An unlisted vendor gets null here, which counts as inactive.
        return Boolean.TRUE.equals(vendors.get(new VendorId(vendorId)));
    }

    /**
     * Adds the vendor if it is not listed yet.
     */
    public void setActiveState(VendorId vendorId, boolean active)
    {
        // An id that is empty after trimming, including one made from null, is never listed.
        if (vendorId.getId().length() > 0)
        {
            vendors.put(vendorId, active);
        }
    }

    public void setActiveState(String vendorId, boolean active)
    {
        setActiveState(new VendorId(vendorId), active);
    }

    public void setMultipleActiveState(List<VendorId> vendorIds, boolean active)
    {
        for (VendorId vendorId : vendorIds)
        {
            setActiveState(vendorId, active);
        }
    }

    /**
     * @param vendorIds comma separated vendor ids
     */
    public void setMultipleActiveState(String vendorIds, boolean active)
    {
        if (vendorIds == null)
        {
            return;
        }
        for (String vendorId : vendorIds.split(","))
        {
            setActiveState(new VendorId(vendorId), active);
        }
    }

    /**
     * Makes every vendor inactive.
     */
    public void clearActiveVendors()
    {
        // Vendors stay listed in their order; only their state changes.
        for (Map.Entry<VendorId, Boolean> entry : vendors.entrySet())
        {
            entry.setValue(Boolean.FALSE);
        }
    }

    /**
     * @return the active vendors, comma separated
     */
    public String getActiveVendors()
    {
        return join(getSelectedVendorIds());
    }

    /**
     * @return the permissions that apply to the active vendors
     * @throws PermissionsException if no vendor is active
     */
    public Permissions getActivePermissions() throws PermissionsException
    {
        // Checked on every call, so permissions set while no vendor is active are kept but cannot
        // be read until one is.
        if (getSelectedVendorIds().isEmpty())
        {
            throw new PermissionsException(PermissionsException.PermissionsError.NoActiveVendor, "No vendor is active");
        }
        return activePermissions;
    }

    public void setActivePermissions(Permissions permissions)
    {
        activePermissions = new Permissions(permissions);
    }

    public boolean isEmpty()
    {
        return vendors.isEmpty();
    }

    /**
     * @return whether some vendor is listed in both
     */
    public boolean sharesVendorWith(SupportedVendors other)
    {
        // Inactive vendors count as shared too.
        for (VendorId vendorId : vendors.keySet())
        {
            if (other.inList(vendorId))
            {
                return true;
            }
        }
        return false;
    }

    private static String join(List<VendorId> vendorIds)
    {
        StringBuilder text = new StringBuilder();
        for (VendorId vendorId : vendorIds)
        {
            if (text.length() > 0)
            {
                text.append(',');
            }
            text.append(vendorId.getId());
        }
        return text.toString();
    }

    public boolean equals(Object object)
    {
        // Only vendors and their states are compared, not permissions. Map equality ignores
        // listing order.
        return object instanceof SupportedVendors && ((SupportedVendors) object).vendors.equals(vendors);
    }

    public int hashCode()
    {
        return vendors.hashCode();
    }

    /**
     * @return every listed vendor, comma separated
     */
    public String toString()
    {
        return join(getVendorIds());
    }
}
