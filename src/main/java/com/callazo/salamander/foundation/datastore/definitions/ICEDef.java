/*
 * Declares the contract of an editable ICE definition: scalar settings as getter-setter pairs,
 * navigation to its category, equipment and child definitions, and persistence through save,
 * delete, copy and a single update call that sets most scalar settings at once. The interface
 * holds no state, so all behaviour lies with its implementations.
 */
package com.callazo.salamander.foundation.datastore.definitions;

import com.callazo.salamander.foundation.types.identifier.GraphicIdentifier;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * One ICE (an item of equipment configuration) of an equipment definition: its options, points,
 * sequence, logic, graphics, BACview texts and links. Belongs to one ICE category, or to none when
 * it is global.
 */
public interface ICEDef extends CcnPropertiesDef.CCNPropertyContainer, EquipmentDescendant, Identifiable, Resourced, Sortable {
    long getID();
    String getReferenceName();
    void setReferenceName(String referenceName);
    boolean isDefaultSelected();
    void setDefaultSelected(boolean defaultSelected);
    boolean isHidden();
    void setHidden(boolean hidden);
    /**
     * Boxed as Long, so an ICE can carry no category ID at all.
     */
    Long getICECategoryID();
    void setICECategoryID(Long iceCategoryID);
    void setICECategory(ICECategoryDef iceCategoryDef);
    ICECategoryDef getICECategory();
    long getResourceID();
    void setResourceID(long resourceID);
    long getSortOrder();
    void setSortOrder(long sortOrder);
    boolean isShowInSpec();
    void setShowInSpec(boolean showInSpec);
    boolean isShowInEngineering();
    void setShowInEngineering(boolean showInEngineering);
    boolean getHasOption();
    void setHasOption(boolean hasOption);
    boolean isPublish();
    void setPublish(boolean publish);
    /**
     * This overload adds an includeChildren flag; update passes the same choice as
     * publishChildren.
     */
    void setPublish(boolean publish, boolean includeChildren);
    boolean breaksZNRules();
    void setBreaksZNRules(boolean breaksZNRules);
    String getDisplayName(Locale locale);
    String getDBTableName();
    EquipmentDef getEquipment();
    void incrementEquipmentVersions();
    List<GlobalICEReferenceDef> getGlobalICEReferences();
    void save();
    /**
     * Reports its outcome as a boolean, unlike save, which returns nothing.
     */
    boolean delete();
    /**
     * The copy takes a target category, a locale, and a flag that chooses whether the sort order
     * carries over.
     */
    ICEDef copy(Locale locale, ICECategoryDef iceCategoryDef, boolean copySortOrder);
    SequenceOfOperationDef getSequenceOfOperation();
    ConfigurationTextDef getConfigurationTextDef();
    IceHelpDef getIceHelpDef();
    ProgramSpecDef getProgramSpecDef();
    OptionDef getOption(String referenceName);
    List<OptionDef> getOptions();
    List<BacviewTextDef> getBacviews();
    /**
     * Looks up the one BACview text for a screen definition, where getBacviews gives the whole
     * list.
     */
    BacviewTextDef getBacview(BacviewScreenDef bacviewScreenDef);
    List<BacviewAlarmDef> getBacviewAlarms();
    PointListDef getPointList();
    LogicDef getLogic();
    List<LogicUnitDef> getLogicUnits();
    GraphicDef getGraphicDef(GraphicIdentifier identifier);
    List<GraphicDef> getGraphicDefs();
    List<LinkDef> getLinks();
    List<LinkDef> getExternalLinks();
    /**
     * Gives the links keyed by a String, beside the list forms getLinks and getExternalLinks.
     */
    HashMap<String, LinkDef> getLinksAsMap();
    void removeLinks();
    /**
     * Sets the scalar settings in one call: reference name, locale with display name,
     * default-selected, hidden, sort order, spec and engineering visibility, publish with its
     * children flag, then the ZN-rules flag.
     */
    void update(String referenceName, Locale locale, String displayName, boolean isDefaultSelected, boolean isHidden, long sortOrder, boolean showInSpec, boolean showInEngineering, boolean publish, boolean publishChildren, boolean breaksZNRules);
}
