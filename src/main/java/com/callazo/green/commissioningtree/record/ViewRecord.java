/*
 * Describes one view assigned to a location: display name, category, instance and file path, plus
 * flags for whether it is the default and whether it is downloaded. The four string fields start
 * empty, and equals and hashCode use all six fields.
 */
package com.callazo.green.commissioningtree.record;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

public class ViewRecord {
    /**
     * The empty-string defaults matter because equals calls equals directly on each of the four
     * strings. These fields must therefore not be set to null before two records are compared.
     */
    @Schema(description = "Display name. Typically just 'Default' if it is the only one for the location")
    public String displayName = "";

    @Schema(description = "view category reference name, or 'default' for none")
    public String category = "";

    @Schema(description = "like a reference name", example = "summary_view")
    public String instance = "";

    @Schema(description = "File path relative to view directory", example = "graphics/summary_view.view")
    public String filePath = "";

    @Schema(description = "Is this the default view for the location. Only one should be true.")
    public boolean isDefault;

    @Schema(description = "Should the view be downloaded into the controller.")
    public boolean isDownloadable;

    /**
     * Equality requires the exact same class, so a subclass instance never equals a plain
     * ViewRecord. All six fields must match: two views differing only in isDownloadable, true
     * versus false, are unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        ViewRecord that = (ViewRecord) o;
        return isDefault == that.isDefault && isDownloadable == that.isDownloadable && displayName.equals(that.displayName) && category.equals(that.category) && instance.equals(that.instance) && filePath.equals(that.filePath);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, category, instance, filePath, isDefault, isDownloadable);
    }
}
