package com.callazo.green.common.foundation.permissions;

/**
 * Edits the permissions new files get: those of the template marker.
 */
public class DefaultPermissionsEditor extends FilePermissionsEditor
{
    public DefaultPermissionsEditor(Manager manager, TemplateMarker templateMarker, ProcessIdentity processIdentity, LicensingConfiguration licensingConfiguration)
    {
        super(manager, templateMarker, processIdentity, licensingConfiguration);
        // New files start from the template's own default for whether permissions are on.
        initialize(templateMarker.getArePermissionsEnabledByDefault());
    }

    /**
     * Starts again from the template marker.
     *
     * @param permissionsEnabled whether new files are in the format with permissions
     */
    public void initialize(boolean permissionsEnabled)
    {
        TemplateMarker template = getTemplateMarker();
        // Uses the template's vendors and, when one is active, their permissions; otherwise it
        // uses the template's own permissions.
        load(template.getSupportedVendors(), getActivePermissions(template.getSupportedVendors(), template), permissionsEnabled);
    }
}
