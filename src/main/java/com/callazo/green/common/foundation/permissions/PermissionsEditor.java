package com.callazo.green.common.foundation.permissions;

import com.callazo.green.common.CJProduct;

/**
 * Holds the permissions being edited for a file or for new files: the vendors it is for (each
 * active or not), the permitted operations, and whether permissions are on (the file format with
 * permissions). Edits change only the editor's copies.
 */
public abstract class PermissionsEditor
{
    /**
     * What the licence allows the editor to offer.
     */
    public static interface LicensingConfiguration
    {
        /**
         * @return whether the user may choose the vendors a file is for
         */
        public boolean supportsTargetVendors();

        public SupportedVendors getLicensedVendors();
    }

    /**
     * Takes what the licence says.
     */
    public static class StandardLicensingConfiguration implements LicensingConfiguration
    {
        public boolean supportsTargetVendors()
        {
            return License.supportsTargetVendors();
        }

        public SupportedVendors getLicensedVendors()
        {
            return License.getSupportedVendors();
        }
    }

    private final Manager manager;
    private final TemplateMarker templateMarker;
    private final ProcessIdentity processIdentity;
    private final LicensingConfiguration licensingConfiguration;
    /**
     * Start empty so the getters work before load runs.
     */
    private SupportedVendors supportedVendors = new SupportedVendors();
    private Permissions permissions = new Permissions();
    private boolean permissionsEnabled;

    protected PermissionsEditor(Manager manager, TemplateMarker templateMarker, ProcessIdentity processIdentity, LicensingConfiguration licensingConfiguration)
    {
        this.manager = manager;
        this.templateMarker = templateMarker;
        this.processIdentity = processIdentity;
        this.licensingConfiguration = licensingConfiguration;
    }

    /**
     * Starts editing from these values (copied).
     */
    protected void load(SupportedVendors vendors, Permissions initialPermissions, boolean enabled)
    {
        // Rebuilt from ids and active states, so edits never reach the caller's vendors.
        supportedVendors = new SupportedVendors();
        if (vendors != null)
        {
            for (VendorPermissions vendor : vendors.getVendorPermissionsList())
            {
                supportedVendors.setActiveState(vendor.getVendorId(), vendor.isActive());
            }
        }
        // Copied so edits stay in the editor; null starts with everything permitted.
        permissions = new Permissions(initialPermissions == null ? new Permissions() : initialPermissions);
        permissionsEnabled = enabled;
    }

    public Manager getManager()
    {
        return manager;
    }

    public TemplateMarker getTemplateMarker()
    {
        return templateMarker;
    }

    public ProcessIdentity getProcessIdentity()
    {
        return processIdentity;
    }

    public LicensingConfiguration getLicensingConfiguration()
    {
        return licensingConfiguration;
    }

    /**
     * @return whether the user may change the permissions: the product supports editing them and
     * the template is the user's to change
     */
    public boolean canModify()
    {
        // Without a template, only the product setting decides.
        return CJProduct.doesSupportEditingPermissions() && (templateMarker == null || Manager.canEditMarker(templateMarker));
    }

    /**
     * @return whether the vendors can be chosen
     */
    public boolean canChooseVendors()
    {
        // Both are needed: a read-only editor never offers vendors, even when the licence allows
        // choosing them.
        return canModify() && licensingConfiguration.supportsTargetVendors();
    }

    public SupportedVendors getSupportedVendors()
    {
        return supportedVendors;
    }

    public void setVendorActive(VendorId vendorId, boolean active)
    {
        // Silently ignored when vendors cannot be chosen; the caller gets no error.
        if (canChooseVendors())
        {
            supportedVendors.setActiveState(vendorId, active);
        }
    }

    public boolean getPermissionsValue(PermissionsType type)
    {
        return permissions.getPermissionsValue(type);
    }

    public void setPermissionsValue(PermissionsType type, boolean permitted)
    {
        // Ignored unless canModify holds, so a read-only editor keeps the loaded values.
        if (canModify())
        {
            permissions.setPermissionsValue(type, permitted);
        }
    }

    public Permissions getPermissions()
    {
        // A copy, so callers cannot change the editor's permissions without the canModify check.
        return new Permissions(permissions);
    }

    public boolean arePermissionsEnabled()
    {
        return permissionsEnabled;
    }

    public void setPermissionsEnabled(boolean enabled)
    {
        if (canModify())
        {
            permissionsEnabled = enabled;
        }
    }
}
