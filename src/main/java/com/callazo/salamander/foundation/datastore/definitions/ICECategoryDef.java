/*
 * Category of ICE entries inside one equipment record, with a localized name, multi-select flag,
 * sort order, and visibility and publish flags. As a CCNPropertyContainer it can own
 * CcnPropertiesDef rows, and as an EquipmentDescendant it reports its equipment. getICE lists its
 * ICEDefs, with an overload taking SalPreferences.
 */
package com.callazo.salamander.foundation.datastore.definitions;

import com.callazo.salamander.foundation.connection.SalPreferences;

import java.util.List;
import java.util.Locale;

public interface ICECategoryDef extends CcnPropertiesDef.CCNPropertyContainer, EquipmentDescendant, Identifiable, Resourced, Sortable {
    String TABLE_NAME = "ice_category";

    long getID();

    /**
     * Only a getter is declared for the display name; update takes a Locale and a categoryName
     * instead.
     */
    String getDisplayName(Locale currentLocal);

    void setSortOrder(long sortOrder);

    long getSortOrder();

    boolean isMultiSelect();

    void setIsMultiSelect(boolean multiSelect);

    void setResourceID(long resourceID);

    long getResourceID();

    boolean isShowInEngineering();

    void setShowInEngineering(boolean showInEngineering);

    boolean isShowInSpec();

    void setShowInSpec(boolean showSpec);

    void update(Locale currentLocal, String categoryName, boolean multiSelect, long sortOrder, boolean showSpec, boolean showInEngineering, boolean isPublish, boolean isForce);

    boolean delete();

    void save();

    ICECategoryDef copy(Locale currentLocal, EquipmentDef newEquip, boolean isForce);

    List<ICEDef> getICE();

    List<ICEDef> getICE(SalPreferences salPreferences);

    boolean isPublish();

    void setPublish(boolean publish);

    void setPublish(boolean isPublish, boolean force);

    EquipmentDef getEquipment();

    void setEquipment(EquipmentDef equipment);

    void setEquipmentID(long defID);

    long getEquipmentID();

    void incrementEquipmentVersions();
}
