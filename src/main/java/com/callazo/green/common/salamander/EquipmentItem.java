/*
 * Holds one entry of the equipment menu as fixed values: reference and display names, version, an
 * optional PIC type, a restriction, and whether the version appears in the entry's label. toString
 * builds that label from the display name and, when enabled and known, the version.
 */
package com.callazo.green.common.salamander;

import com.callazo.salamander.api.service.SalamanderEquipmentItem;

/**
 * One entry of the equipment menu of a SAL library.
 */
public class EquipmentItem implements SalamanderEquipmentItem
{
    private final String referenceName;
    private final String displayName;
    private final String version;
    private final String picType;
    private final boolean showVersionInMenu;
    private final String restriction;

    public EquipmentItem(String referenceName, String displayName, String version, boolean showVersionInMenu, String restriction)
    {
        // The PIC type is left null.
        this(referenceName, displayName, version, null, showVersionInMenu, restriction);
    }

    public EquipmentItem(String referenceName, String displayName, String version, String picType, boolean showVersionInMenu,
                         String restriction)
    {
        this.referenceName = referenceName;
        this.displayName = displayName;
        this.version = version;
        this.picType = picType;
        this.showVersionInMenu = showVersionInMenu;
        // A null restriction is stored as an empty string, so getRestriction never returns null.
        this.restriction = restriction == null ? "" : restriction;
    }

    public String getReferenceName() { return referenceName; }

    public String getDisplayName() { return displayName; }

    public String getVersion() { return version; }

    public String getPicType() { return picType; }

    public boolean isShowVersionInMenu() { return showVersionInMenu; }

    public String getRestriction() { return restriction; }

    public String toString()
    {
        // Example: display name "Chiller", version "2.1" and showVersionInMenu true give "Chiller
        // (2.1)"; if the flag is false or the version is null, the label is just "Chiller".
        return displayName + (showVersionInMenu && version != null ? " (" + version + ")" : "");
    }
}
