package com.callazo.salamander.api.service;

import java.util.List;

/**
 * A group (sub-menu) of the equipment menu of a SAL library.
 */
public interface SalamanderEquipmentGroup
{
    /** Identifier of the library connection the group comes from; null when not tied to one. */
    String getConnectionId();

    /**
     * The reference name identifies the group, and the display name is the menu label.
     */
    String getReferenceName();

    String getDisplayName();

    List<SalamanderEquipmentItem> getMenuItems();

    void addMenuItem(SalamanderEquipmentItem item);
}
