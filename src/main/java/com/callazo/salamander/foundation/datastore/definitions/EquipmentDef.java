/*
 * Equipment record that the other definitions attach to, either through EquipmentDescendant or
 * through an explicit equipment link. Besides its own versioned, localized and sortable fields it
 * exposes getters for each kind of child: schematics, Bacview files, screens and texts, touches,
 * ICE categories and ICEs, attachments, graphics, logics, parse files, driver usages, permissions
 * and mappings. Several child kinds come both as a list and as a single lookup by identifier, and
 * some lists also accept SalPreferences. copy takes the new category, reference name, major and
 * minor versions and image name plus a force flag.
 */
package com.callazo.salamander.foundation.datastore.definitions;

import com.callazo.salamander.api.permissions.PermissionsFileType;
import com.callazo.salamander.foundation.connection.SalPreferences;
import com.callazo.salamander.foundation.types.identifier.BacviewFileIdentifier;
import com.callazo.salamander.foundation.types.identifier.EquipmentTouchIdentifier;
import com.callazo.salamander.foundation.types.identifier.GraphicIdentifier;
import com.callazo.salamander.foundation.types.identifier.LogicIdentifier;
import com.callazo.salamander.foundation.types.identifier.ParseFileIdentifier;
import com.callazo.salamander.foundation.types.identifier.SchematicIdentifier;

import java.util.List;
import java.util.Locale;

public interface EquipmentDef extends CcnPropertiesDef.CCNPropertyContainer, Identifiable, Resourced, Sortable {
    /**
     * Compile-time constant; getDBTableName is declared separately, and its result is up to each
     * implementation.
     */
    String TABLE_NAME = "equipment";

    long getID();

    String getDisplayName(Locale currentLocal);

    void setDisplayName(Locale currentLocal, String displayName);

    void setResourceID(long resourceID);

    long getResourceID();

    /**
     * One method satisfies both CCNPropertyContainer and Identifiable, since both declare this
     * exact signature.
     */
    String getDBTableName();

    EquipmentDef copy(Locale currentLocal, EquipmentCategoryDef category, String referenceName, String majorVer, String minorVer, String imageName, boolean force);

    void setReferenceName(String referenceName);

    String getReferenceName();

    void incrementVersion();

    String getMajorVersion();

    void setMajorVersion(String majorVer);

    String getMinorVersion();

    void setMinorVersion(String minorVer);

    boolean isShowInSpec();

    void setShowInSpec(boolean showSpec);

    boolean isShowInEngineering();

    void setShowInEngineering(boolean showInEngineering);

    boolean isDeprecated();

    void setIcon(String icon);

    String getIcon();

    /**
     * One-flag and force overloads, the same pair that EquipmentCategoryDef and ICECategoryDef
     * declare.
     */
    void setPublish(boolean publish);

    void setPublish(boolean publish, boolean force);

    boolean isPublish();

    boolean isMarkedForZN();

    String getRestriction();

    void setRestriction(String restriction);

    List<GlobalICEReferenceDef> getGlobalICEReferences();

    /**
     * Fourteen positional parameters, starting with four Strings and including five booleans in
     * the order showSpec, showInEngineering, isPublish, isForce, isDeprecated; a swapped pair
     * still compiles, so keep the order exact.
     */
    void update(String equip_ref_desc_id, String imageName, String majorVer, String minorVer, Locale locale, long sortOrder, boolean showSpec, boolean showInEngineering, String restriction,boolean isPublish, boolean isForce, boolean isDeprecated, String rank, int eqRank);

    boolean delete();

    void save();

    List<SchematicDef> getSchematics();

    SchematicDef getSchematic(SchematicIdentifier identifier);

    List<BacviewFileDef> getBacviewFiles();

    BacviewFileDef getBacviewFile(BacviewFileIdentifier identifier);

    List<EquipmentTouchDef> getEquipmentTouches();

    EquipmentTouchDef getEquipmentTouch(EquipmentTouchIdentifier identifier);

    EquipmentCategoryDef getEquipmentCategory();

    String getEquipmentCategoryReferenceName();

    void setEquipmentCategory(EquipmentCategoryDef equipmentCategory);

    void setEquipmentCategoryID(long defID);

    long getEquipmentCategoryID();

    List<ICECategoryDef> getICECategories();

    List<ICECategoryDef> getICECategories(SalPreferences salPreferences);

    List<AttachmentDef> getAttachments();

    SelectionMappingDef getSelectionMapping();

    List<LonMappingDef> getLonMappings();

    /**
     * Returns the single entry for the given PermissionsFileType; getAllPermissions returns every
     * entry as a list.
     */
    PermissionsDef getPermissions(PermissionsFileType permissionsFileType);

    List<PermissionsDef> getAllPermissions();

    List<BacviewTextDef> getBacviews();

    List<BacviewScreenDef> getBacviewScreens();

    BacviewTextDef getBacview(BacviewScreenDef bacviewScreenDef);

    List<ICEDef> getICEs();

    List<ICEDef> getICEs(SalPreferences salPreferences);

    ICEDef getICE(String ice_reference_name);

    List<OptionDef> getOptions();

    List<GraphicDef> getGraphics();

    GraphicDef getGraphic(GraphicIdentifier identifier);

    List<LogicDef> getLogics();

    LogicDef getLogic(LogicIdentifier identifier);

    List<ParseFileDef> getParseFiles();

    ParseFileDef getParseFile(ParseFileIdentifier identifier);

    List<DriverUsageDef> getDriverUsages();

    void setSortOrder(long sortOrder);

    long getSortOrder();

    boolean isUseUnitaryNaming();

    void setUseUnitaryNaming(boolean useUnitaryNaming);

    int getEquipmentClassification();

    void setEquipmentClassification(int i);
}
