/*
 * Holds one group of the equipment menu: its reference and display names, an optional connection
 * id, and an ordered list of items. The list starts as a copy of the constructor's list and can
 * grow through addMenuItem or through the list returned by getMenuItems.
 */
package com.callazo.green.common.salamander;

import com.callazo.salamander.api.service.SalamanderEquipmentGroup;
import com.callazo.salamander.api.service.SalamanderEquipmentItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A group (sub-menu) of the equipment menu of a SAL library.
 */
public class EquipmentGroup implements SalamanderEquipmentGroup
{
    private final String connectionId;
    private final String referenceName;
    private final String displayName;
    private final List<SalamanderEquipmentItem> items = new ArrayList<SalamanderEquipmentItem>();

    public EquipmentGroup(String referenceName, String displayName, List<SalamanderEquipmentItem> items)
    {
        // The connection id is left null, so getConnectionId returns null for groups built this
        // way.
        this(null, referenceName, displayName, items);
    }

    public EquipmentGroup(String connectionId, String referenceName, String displayName, List<SalamanderEquipmentItem> items)
    {
        this.connectionId = connectionId;
        this.referenceName = referenceName;
        this.displayName = displayName;
        // Items are copied into the group's own list, so later changes to the caller's list do not
        // reach the group; a null list gives an empty group.
        if (items != null)
            this.items.addAll(items);
    }

    public String getConnectionId() { return connectionId; }

    public String getReferenceName() { return referenceName; }

    public String getDisplayName() { return displayName; }

    /** The live list of the group's items. */
    public List<SalamanderEquipmentItem> getMenuItems() { return items; }

    /**
     * Appends with no null or duplicate check, so the same item can appear more than once.
     */
    public void addMenuItem(SalamanderEquipmentItem item) { items.add(item); }

    /**
     * Returns null when no display name was given.
     */
    public String toString() { return displayName; }
}
