/*
 * Category grouping equipment records, with a reference name, per-Locale display name, publish
 * flag and sort order. getEquipmentList takes no arguments while getEquipment takes
 * SalPreferences, and update sets every editable field in one call.
 */
package com.callazo.salamander.foundation.datastore.definitions;

import com.callazo.salamander.foundation.connection.SalPreferences;

import java.util.List;
import java.util.Locale;

public interface EquipmentCategoryDef extends Identifiable, Resourced {
    /**
     * Returns the ID that identifies the object.
     *
     * @return numeric ID of this object
     */
    long getID();

    void setReferenceName(String referenceName);

    String getReferenceName();

    String getDisplayName(Locale currentLocal);

    void setDisplayName(Locale currentLocal, String displayName);

    void setPublish(boolean isPublish);

    /**
     * Force overload of setPublish; update likewise takes both a publish and a canPublish flag.
     */
    void setPublish(boolean isPublish, boolean force);

    boolean isPublish();

    void update(String equip_ref_desc_id, Locale locale, String equip_ref_desc, long sortOrder, boolean publish, boolean canPublish);

    boolean delete();

    void save();

    List<EquipmentDef> getEquipmentList();

    List<EquipmentDef> getEquipment(SalPreferences salPreferences);

    void setSortOrder(long sortOrder);

    long getSortOrder();

    void setResourceID(long resourceID);

    long getResourceID();
}
