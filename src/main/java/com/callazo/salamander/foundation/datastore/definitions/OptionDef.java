/*
 * Declares an option of an ICE definition. It is reachable from its equipment, and it carries a
 * reference name, locale-specific display names, a sort order, a resource id and flags for
 * default, publish and rule-breaking status. It also links to its attached content: point list,
 * sequence of operation, configuration and help text, program spec, logic, graphics and bacview
 * screens and alarms. Copies and updates take a Locale, so localized text is read and written per
 * language.
 */
package com.callazo.salamander.foundation.datastore.definitions;

import com.callazo.salamander.foundation.types.identifier.GraphicIdentifier;

import java.util.List;
import java.util.Locale;

public interface OptionDef extends CcnPropertiesDef.CCNPropertyContainer, EquipmentDescendant, Identifiable,Resourced,Sortable
{
    public static final String TABLE_NAME = "option_";

    long getID();
    String getDisplayName(Locale l);
    String getDBTableName();
    @Override
    EquipmentDef getEquipment();
    @Override
    void incrementEquipmentVersions();

    boolean delete();
    void save();
    OptionDef copy(Locale l, ICEDef iceDef, boolean isDefault);
    /**
     * Sets the reference name, localized resource text, default flag, sort order, publish flag and
     * rule-breaking flag in one call, where otherwise the separate setters below would each be
     * needed.
     */
    void update(String referenceName, Locale l, String ResourceID, boolean isDefault, long sortOrder, boolean publish, boolean breaksZNRules);
    void setReferenceName(String name);
    String getReferenceName();
    void setICE(ICEDef ice);
        void setICEID(long iceID);
    long getICEID();
    ICEDef getICE();
    boolean isDefault();
    void setIsDefault(boolean defaultOption);
    boolean isPublish();
    void setPublish(boolean publish);
    void setBreaksZNRules(boolean breaksZNRules);
    boolean breaksZNRules();

    /**
     * Content lookups come in has/get pairs, so callers can test for a point list, sequence,
     * program spec, logic, graphic or bacview before fetching it; graphics are selected by
     * GraphicIdentifier and bacview text by screen.
     */
    boolean hasPointList();
    PointListDef getPointListDef();
    boolean hasSequenceOfOperation();
    SequenceOfOperationDef getSequenceOfOperationDef();
    boolean hasConfigurationText();
    boolean hasHelpText();

    ConfigurationTextDef getConfigurationTextDef();
    IceHelpDef getIceHelpDef();
    boolean hasProgramSpec();
    ProgramSpecDef getProgramSpecDef();
    boolean hasLogic();
    LogicDef getLogicDef();
    boolean hasGraphic();
    GraphicDef getGraphicDef(GraphicIdentifier graphicId);
    List<GraphicDef> getGraphicDefs();

    boolean hasBacview();
    List<BacviewTextDef> getBacviews();
    BacviewTextDef getBacview(BacviewScreenDef screen);
    List<BacviewAlarmDef> getBacviewAlarms();
    boolean hasBacviewAlarm();

    /**
     * The sort order accessor also satisfies Sortable, and the resource id pair satisfies
     * Resourced, so generic code can order options and resolve their text without knowing the
     * concrete type.
     */
    void setSortOrder(long sortOrder);
    long getSortOrder();
    public void setResourceID(long resourceID);
    public long getResourceID();
}
