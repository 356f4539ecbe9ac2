package com.callazo.green.common.foundation.permissions;

import com.callazo.green.common.foundation.serialize.FormatVersion;

/**
 * Edits the permissions of one file: the vendors it is for, with the permitted operations, and
 * whether it is saved in the format with permissions.
 */
public class FilePermissionsEditor extends PermissionsEditor
{
    /**
     * The edited permissions, ready to be stored.
     */
    public static class PermissionsInfo
    {
        /**
         * The vendors, with the edited permissions as their active permissions.
         */
        public final SupportedVendors supportedVendors;
        public final boolean arePermissionsEnabled;

        public PermissionsInfo(SupportedVendors supportedVendors, boolean arePermissionsEnabled)
        {
            this.supportedVendors = supportedVendors;
            this.arePermissionsEnabled = arePermissionsEnabled;
        }

        public FormatVersion getFormatVersion()
        {
            // Only the enabled flag picks the format; the vendors and permissions are kept in the
            // info either way.
            return arePermissionsEnabled ? FormatVersion.WithPermissions : FormatVersion.WithoutPermissions;
        }
    }

    /**
     * @param supportedVendors the file's vendors and their active permissions (copied)
     * @param permissionsEnabled whether the file is in the format with permissions
     */
    public FilePermissionsEditor(Manager manager, TemplateMarker templateMarker, SupportedVendors supportedVendors, boolean permissionsEnabled,
                                 ProcessIdentity processIdentity, LicensingConfiguration licensingConfiguration)
    {
        super(manager, templateMarker, processIdentity, licensingConfiguration);
        // With null vendors, or none active, editing starts from the template's permissions, or
        // from all-permitted without a template.
        load(supportedVendors, getActivePermissions(supportedVendors, templateMarker), permissionsEnabled);
    }

    protected FilePermissionsEditor(Manager manager, TemplateMarker templateMarker, ProcessIdentity processIdentity, LicensingConfiguration licensingConfiguration)
    {
        super(manager, templateMarker, processIdentity, licensingConfiguration);
    }

    /**
     * @return the vendors' active permissions; with no active vendor, those of the template
     */
    protected static Permissions getActivePermissions(SupportedVendors supportedVendors, TemplateMarker templateMarker)
    {
        if (supportedVendors != null)
        {
            try
            {
                return supportedVendors.getActivePermissions();
            }
            catch (PermissionsException e)
            {
                // no active vendor
            }
        }
        // A null template gives all operations permitted, since operations that were never set
        // count as permitted.
        return templateMarker == null ? new Permissions() : new Permissions(templateMarker);
    }

    /**
     * @return the edited settings; null when they cannot be stored (the user may not change them,
     * or no vendor is active)
     */
    public PermissionsInfo getSettingsForSave()
    {
        // Checked before anything is built, so a read-only editor, or one with no selected vendor,
        // gives null.
        if (!canModify() || getSupportedVendors().getSelectedVendorIds().isEmpty())
        {
            return null;
        }
        // A fresh SupportedVendors holding only ids and active states, so the returned info shares
        // no vendor object with the editor.
        SupportedVendors vendors = new SupportedVendors();
        for (VendorPermissions vendor : getSupportedVendors().getVendorPermissionsList())
        {
            vendors.setActiveState(vendor.getVendorId(), vendor.isActive());
        }
        // getPermissions returns a copy, so later edits do not change the info.
        vendors.setActivePermissions(getPermissions());
        return new PermissionsInfo(vendors, arePermissionsEnabled());
    }
}
