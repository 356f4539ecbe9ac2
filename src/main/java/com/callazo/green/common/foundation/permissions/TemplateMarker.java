package com.callazo.green.common.foundation.permissions;

import com.callazo.green.builderutils.foundation.serialize.SourceType;
import com.callazo.green.common.CJProduct;

import java.util.UUID;
import java.util.prefs.Preferences;

/**
 * A <code>TemplateMarker</code> object is a template from which individual instances of a <code>Marker</code> can be
 * created.
 */
public class TemplateMarker extends Permissions {
    private PermissionsId authorId = null;
    private String authorName = null;
    private ProcessIdentity processIdentity;
    //Default to new template permissions
    private SupportedVendors supportedVendors = new SupportedVendors();
    private UUID uuid = null;

    /**
     * Keys carry the product vendor key, so each vendor keeps its own preference entries.
     */
    private static final String PERMISSIONS_ENABLED_BY_DEFAULT_KEY = "are-permissions-enabled-by-default-" + CJProduct.getVendorKey();
    private static final String ACTIVE_VENDORS_KEY = "active-vendors" + CJProduct.getVendorKey();


    /**
     * Starts out as whether the product supports editing permissions; restore may lower it.
     */
    private boolean arePermissionsEnabledByDefault = CJProduct.doesSupportEditingPermissions();


    TemplateMarker(TemplateMarker markerSpec)
    {
        super(markerSpec);
        setAuthorId(markerSpec.getAuthorId());
        setAuthorName(markerSpec.getAuthorName());
        setUUID(markerSpec.getUUID());
        // Copied so that editing this template's vendors does not change those of markerSpec.
        SupportedVendors supportedVendors = new SupportedVendors(markerSpec); //New template storing memory of markerSpec, but can be edited without affecting the original markerSpec
        setSupportedVendors(supportedVendors);
        setArePermissionsEnabledByDefault(markerSpec.arePermissionsEnabledByDefault);
        processIdentity = markerSpec.processIdentity;
    }

    /**
     * Internal use only.
     */
    TemplateMarker()
    {
    }

    void setAuthorId(PermissionsId authId)
    {
        authorId = authId;
    }

    public PermissionsId getAuthorId()
    {
        return authorId;
    }

    void setAuthorName(String name)
    {
        authorName = name;
    }

    public String getAuthorName()
    {
        return authorName;
    }

    void setSupportedVendors(SupportedVendors supportedVendors)
    {
        this.supportedVendors = supportedVendors;
    }

    public SupportedVendors getSupportedVendors() {
        return supportedVendors;
    }

    public UUID getUUID() {
        return uuid;
    }

    void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public void resetUUID() {
        this.uuid = null;
    }

    /**
     * Only authorId and supportedVendors are compared beyond the superclass; authorName, uuid and
     * the default flag are ignored. A null authorId throws NullPointerException.
     */
    public boolean equals( Object object )
    {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;
        if (!super.equals(object)) return false;
        TemplateMarker markerSpec = (TemplateMarker) object;
        return authorId.equals(markerSpec.authorId) &&
               supportedVendors.equals(markerSpec.supportedVendors);
    }

    /**
     * Uses the same fields as equals so equal templates hash alike.
     */
    public int hashCode()
    {
        int result = super.hashCode();
        result = 31 * result + authorId.hashCode();
        result = 31 * result + supportedVendors.hashCode();
        return result;
    }

    /**
     * {@inheritDoc}
     */
    public boolean canModify()
    {
        return Manager.canEditMarker(this);
    }

    public boolean getArePermissionsEnabledByDefault() {
        return arePermissionsEnabledByDefault;
    }

    public void setArePermissionsEnabledByDefault(boolean arePermissionsEnabledByDefault) {
        this.arePermissionsEnabledByDefault = arePermissionsEnabledByDefault;
    }

    public void save(Preferences prefs)
    {
        super.save(prefs);
        // Active vendors are written only when the license supports target vendors; restore reads
        // them under the same condition.
        if (License.supportsTargetVendors()) {
            prefs.put(ACTIVE_VENDORS_KEY, supportedVendors.getActiveVendors());
        }
        prefs.putBoolean(PERMISSIONS_ENABLED_BY_DEFAULT_KEY, arePermissionsEnabledByDefault);
    }

    public void restore(Preferences prefs)
    {
        super.restore(prefs);
        if (License.supportsTargetVendors()) {
            // Cleared first so vendors active before restore do not persist alongside the stored
            // ones.
            supportedVendors.clearActiveVendors();
            String activeVendors = prefs.get(ACTIVE_VENDORS_KEY, License.getSupportedVendors().getActiveVendors());
            // An empty stored value is treated like a missing one and falls back to the licensed
            // vendors.
            if ("".equals(activeVendors)) activeVendors = License.getSupportedVendors().getActiveVendors();
            supportedVendors.setMultipleActiveState(activeVendors, true);
        }
        // Runs whether or not the license supports target vendors.
        supportedVendors.setActivePermissions(this);
        //Default to memory of most recent use, but should always default to false if the product doesn't support permissions
        arePermissionsEnabledByDefault = prefs.getBoolean(PERMISSIONS_ENABLED_BY_DEFAULT_KEY, arePermissionsEnabledByDefault) && CJProduct.doesSupportEditingPermissions();
    }

    /**
     * Helper method to get a new Marker instance for a given Source
     */
    public Marker getMarkerInstance(Source source) {
        return getMarkerInstance(source.getSourceType());
    }

    /**
     * Helper method to get a new Marker instance for a given SourceType
     */
    public Marker getMarkerInstance(SourceType sourceType) {
        return new Marker(this, sourceType);
    }

    /**
     * Creates a new Marker instance by calling getMarkerInstance(Source source) and then sets the new marker to auto-generated
     */
    public Marker autoGenerateMarker(Source source) {
        Marker marker = getMarkerInstance(source);
        marker.setAutoGenerated();
        return marker;
    }

    /**
     * Creates a new Marker instance by calling getMarkerInstance(SourceType sourceType) and then sets the new marker to auto-generated
     */
    public Marker autoGenerateMarker(SourceType sourceType) {
        Marker marker = getMarkerInstance(sourceType);
        marker.setAutoGenerated();
        return marker;
    }
}
