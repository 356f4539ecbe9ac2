/*
 * Represents one ICE definition row and fetches its related records from the cross database on
 * demand. The scalar fields mirror the stored row. Category, options, point list, logic, graphics,
 * links, BACview texts and alarms, help, specs and logic units are looked up through their mappers
 * by this object's id each time they are asked for. The display name lives in the resource table
 * under resourceID and one locale, so it is read and written there, not held in a field. Changes
 * reach the database through save(). delete() removes dependents before the row itself, and copy()
 * creates a new row first, then has each dependent copy itself onto it. update() compares the
 * incoming values with the current ones, so the equipment version is bumped before anything is
 * overwritten.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.objects;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.salamander.foundation.datastore.definitions.BacviewAlarmDef;
import com.callazo.salamander.foundation.datastore.definitions.BacviewScreenDef;
import com.callazo.salamander.foundation.datastore.definitions.BacviewTextDef;
import com.callazo.salamander.foundation.datastore.definitions.CcnPropertiesDef;
import com.callazo.salamander.foundation.datastore.definitions.ConfigurationTextDef;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.GlobalICEReferenceDef;
import com.callazo.salamander.foundation.datastore.definitions.GraphicDef;
import com.callazo.salamander.foundation.datastore.definitions.ICECategoryDef;
import com.callazo.salamander.foundation.datastore.definitions.ICEDef;
import com.callazo.salamander.foundation.datastore.definitions.IceHelpDef;
import com.callazo.salamander.foundation.datastore.definitions.LinkDef;
import com.callazo.salamander.foundation.datastore.definitions.LogicDef;
import com.callazo.salamander.foundation.datastore.definitions.LogicUnitDef;
import com.callazo.salamander.foundation.datastore.definitions.OptionDef;
import com.callazo.salamander.foundation.datastore.definitions.PointListDef;
import com.callazo.salamander.foundation.datastore.definitions.ProgramSpecDef;
import com.callazo.salamander.foundation.datastore.definitions.SequenceOfOperationDef;
import com.callazo.salamander.foundation.datastore.definitions.SourceControlDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.BACViewAlarmMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.BACViewTextMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.CCNPropertiesMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ConfigurationTextMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.GlobalICEReferenceMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.GraphicMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ICECategoryMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ICEHelpMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ICEMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.LinkMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.LogicMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.LogicUnitMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.OptionMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.PointListMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ProgramSpecMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ResourceMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.SequenceOfOperationMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.SourceControlMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;
import com.callazo.salamander.foundation.types.identifier.GraphicIdentifier;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Description: Used to get ICE properties.
 *
 */


public class ICEDefInstance implements ICEDef {
    /**
     * Connection shared by every lookup, save, delete and resource call below. It is fixed at
     * construction.
     */
    private SALCrossDatabase database;
    private long id;
    private String referenceName;
    private boolean isDefaultSelected;
    private boolean isHidden;
    /**
     * A boxed Long so that null can mean "no category". getEquipment, incrementEquipmentVersions
     * and equals all branch on or compare this null.
     */
    private Long iceCategoryID;
    /**
     * Key into the resource table for the localized display names. delete() also removes the
     * resource row stored under this key.
     */
    private long resourceID;
    /**
     * Ordering value among sibling ICEs. copy() may replace it with a fresh unique value from
     * SALDefinitionUtility.
     */
    private long sortOrder;
    private boolean showInSpec;
    private boolean showInEngineering;
    private boolean hasOption;
    private boolean publish;
    private boolean breaksZNRules;

    @Override
    public long getID() {
        return id;
    }

    public void setID(long id) {
        this.id = id;
    }

    @Override
    public String getReferenceName() {
        return referenceName;
    }

    @Override
    public void setReferenceName(String referenceName) {
        this.referenceName = referenceName;
    }

    @Override
    public boolean isDefaultSelected() {
        return isDefaultSelected;
    }

    @Override
    public void setDefaultSelected(boolean defaultSelected) {
        isDefaultSelected = defaultSelected;
    }

    @Override
    public boolean isHidden() {
        return isHidden;
    }

    @Override
    public void setHidden(boolean hidden) {
        isHidden = hidden;
    }

    @Override
    public Long getICECategoryID() {
        return iceCategoryID;
    }

    @Override
    public void setICECategoryID(Long iceCategoryID) {
        this.iceCategoryID = iceCategoryID;
    }

    /**
     * Changes only the in-memory id; nothing is written until save() or another persisting call
     * runs. A null category clears the id, which turns this into a global ICE for the
     * equipment-version logic.
     */
    @Override
    public void setICECategory(ICECategoryDef iceCategoryDef) {
        if (iceCategoryDef == null) iceCategoryID = null;
        else iceCategoryID = iceCategoryDef.getID();
    }

    /**
     * Runs a fresh query on every call; nothing is cached. A null id returns null without touching
     * the database.
     */
    @Override
    public ICECategoryDef getICECategory() {
        if (iceCategoryID == null) {
            return null;
        }
        return ICECategoryMapper.findByID(database, iceCategoryID);
    }

    @Override
    public long getResourceID() {
        return resourceID;
    }

    @Override
    public void setResourceID(long resourceID) {
        this.resourceID = resourceID;
    }

    @Override
    public long getSortOrder() {
        return sortOrder;
    }

    @Override
    public void setSortOrder(long sortOrder) {
        this.sortOrder = sortOrder;
    }

    @Override
    public boolean isShowInSpec() {
        return showInSpec;
    }

    @Override
    public void setShowInSpec(boolean showInSpec) {
        this.showInSpec = showInSpec;
    }

    @Override
    public boolean isShowInEngineering() {
        return showInEngineering;
    }

    @Override
    public void setShowInEngineering(boolean showInEngineering) {
        this.showInEngineering = showInEngineering;
    }

    @Override
    public boolean getHasOption() {
        return hasOption;
    }

    @Override
    public void setHasOption(boolean hasOption) {
        this.hasOption = hasOption;
    }

    @Override
    public boolean isPublish() {
        return publish;
    }

    @Override
    public void setPublish(boolean publish) {
        this.publish = publish;
    }

    /**
     * Children are handled first. Each option gets the same flag and saves itself, then this row
     * is saved through ICEMapper. A DatabaseException from that save is only printed, so callers
     * see no failure. Option saves that already ran stay in place either way.
     */
    @Override
    public void setPublish(boolean publish, boolean includeChildren) {
        setPublish(publish);
        if (includeChildren) {
            List<OptionDef> optionList = getOptions();
            for (OptionDef optionDef : optionList) {
                optionDef.setPublish(publish);
                optionDef.save();
            }
        }
        try {
            ICEMapper.save(database, this);
        } catch (DatabaseException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean breaksZNRules() {
        return breaksZNRules;
    }

    @Override
    public void setBreaksZNRules(boolean breaksZNRules) {
        this.breaksZNRules = breaksZNRules;
    }

    /**
     * Reads the string stored under resourceID for the given locale on each call. The result
     * depends on what ResourceMapper holds for that locale.
     */
    @Override
    public String getDisplayName(Locale locale) {
        return ResourceMapper.getResourceString(database, locale, getResourceID());
    }

    /**
     * Writes straight to the resource table, independent of save(). The name therefore changes
     * even if the ICE row itself is never saved.
     */
    public void setDisplayName(Locale locale, String displayName) {
        ResourceMapper.setResourceString(database, locale, getResourceID(), displayName);
    }

    /**
     * Comes from the ICE table schema, not from this instance. delete() uses it, together with the
     * id, to find source control entries whose parent is this ICE.
     */
    @Override
    public String getDBTableName() {
        return database.iceTable.tableSchema.getName();
    }

    /**
     * Equipment is reached only through the category. A global ICE (null category) returns null
     * here, even if global references tie it to equipment.
     */
    @Override
    public EquipmentDef getEquipment() {
        ICECategoryDef iceCategoryDef = getICECategory();
        if (iceCategoryDef != null) {
            return iceCategoryDef.getEquipment();
        }
        return null;
    }

    /**
     * Takes one of two paths. With a category, the category bumps its equipment versions. Without
     * one, every global reference to this id bumps its own equipment once. For example, a global
     * ICE referenced from two equipment definitions raises both versions by one.
     */
    @Override
    public void incrementEquipmentVersions() {
        ICECategoryDef iceCategoryDef = getICECategory();
        if (iceCategoryDef != null) {
            iceCategoryDef.incrementEquipmentVersions();
        } else {
            List<GlobalICEReferenceDef> globalICEReferenceDefs = GlobalICEReferenceMapper.findByICEID(database, id);
            for (GlobalICEReferenceDef globalICEReferenceDef : globalICEReferenceDefs) {
                globalICEReferenceDef.getEquipmentDef().incrementVersion();
            }
        }
    }

    @Override
    public List<GlobalICEReferenceDef> getGlobalICEReferences() {
        return GlobalICEReferenceMapper.findByICEID(database, id);
    }

    /**
     * Only the database is set. id stays 0, the category stays null, the booleans stay false and
     * the strings stay null until setters or a mapper fill them in.
     */
    public ICEDefInstance(SALCrossDatabase database) {
        this.database = database;
    }

    /**
     * Persists the current field values. A DatabaseException is printed and swallowed, so the
     * caller gets no signal either way.
     */
    @Override
    public void save () {
        try {
            ICEMapper.save(database, this);
        } catch (DatabaseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false if any delete whose result is checked reports failure, or if an exception is
     * thrown. A failed child delete only clears the flag, and the remaining steps still run. An
     * exception instead skips every later step, including removal of the ICE row and its resource.
     */
    @Override
    public boolean delete() {
        boolean result = true;

        try {
            PointListDef pointListDef = getPointList();
            if (pointListDef != null) {
                // The results of the point list, logic, graphics, options, links, logic units and
                // source control deletes affect the returned flag. The results of the other child
                // deletes are not checked.
                if (!pointListDef.delete())
                    result = false;
            }
            SequenceOfOperationDef sequenceDef = getSequenceOfOperation();
            if (sequenceDef != null) {
                sequenceDef.delete();
            }
            IceHelpDef iceHelpDef = getIceHelpDef();
            if (iceHelpDef != null) {
                iceHelpDef.delete();
            }
            ProgramSpecDef programSpecDef = getProgramSpecDef();
            if (programSpecDef != null) {
                programSpecDef.delete();
            }
            ConfigurationTextDef configurationTextDef = getConfigurationTextDef();
            if (configurationTextDef != null) {
                configurationTextDef.delete();
            }
            List<BacviewTextDef> bacviewTextDefs = getBacviews();
            for (BacviewTextDef bacviewTextDef : bacviewTextDefs) {
                bacviewTextDef.delete();
            }
            LogicDef logicDef = getLogic();
            if (logicDef != null) {
                if (!logicDef.delete())
                    result = false;
            }
            List<GraphicDef> graphicList = getGraphicDefs();
            // Graphics are null-checked before the loop. The other lists are iterated directly.
            if (graphicList != null) {
                for (GraphicDef graphicDef : graphicList) {
                    if (!graphicDef.delete())
                        result = false;
                }
            }

            List<OptionDef> optionList = getOptions();
            for (OptionDef optionDef : optionList) {
                if (!optionDef.delete())
                    result = false;
            }
            // Outgoing links and incoming links are both removed, so no link row is left pointing
            // at or from this id.
            for (LinkDef linkDef : getLinks()) {
                if (!linkDef.delete())
                    result = false;
            }
            for (LinkDef linkDef : getExternalLinks()) {
                if (!linkDef.delete())
                    result = false;
            }
            for (LogicUnitDef logicUnitDef : getLogicUnits()) {
                if (!logicUnitDef.delete())
                    result = false;
            }

            // CCN properties are found by passing this object rather than the id.
            CcnPropertiesDef ccnPropertiesDef = CCNPropertiesMapper.findByRelatedObject(database, this);
            if (ccnPropertiesDef != null) {
                ccnPropertiesDef.delete();
            }

            // Source control entries are keyed by the pair of parent id and parent table name.
            List<SourceControlDef> sourceControlDefs = SourceControlMapper.findAllByParent(database, getID(), getDBTableName());
            for (SourceControlDef sourceControlDef : sourceControlDefs) {
                if (!sourceControlDef.delete())
                    result = false;
            }

            // Deleting a global reference bumps the version of its equipment, so for a global ICE
            // (no category) incrementEquipmentVersions below finds no references left to bump.
            List<GlobalICEReferenceDef> globalIceReferences = GlobalICEReferenceMapper.findByICEID(database, id);
            for (GlobalICEReferenceDef globalIceReference : globalIceReferences) {
                globalIceReference.delete();
            }

            // Runs while the category id is still held in memory, so a categorized ICE still bumps
            // its equipment through the category.
            incrementEquipmentVersions();

            // The ICE row goes only after all its dependents have been handled.
            ICEMapper.delete(database, id);

            // The display-name resource is removed last, using the resourceID still held in this
            // instance.
            ResourceMapper.delete(database, resourceID);

        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Returns the new ICE, or null if the row could not be created. Child copies are made one by
     * one afterwards, and their outcomes are not checked.
     */
    @Override
    public ICEDef copy(Locale locale, ICECategoryDef iceCategoryDef, boolean copySortOrder) {
        long sortOrder = getSortOrder();
        // The sort order is kept only when copySortOrder is true. Otherwise a unique value is
        // computed among the target category's ICEs, or among all global ICEs when the target
        // category is null.
        if (!copySortOrder) {
            if (iceCategoryDef != null) {
                sortOrder = SALDefinitionUtility.getUniqueSortOrder(iceCategoryDef.getICE());
            } else {
                List<ICEDef> allIces = ICEMapper.findAllGlobalICEs(database);
                sortOrder = SALDefinitionUtility.getUniqueSortOrder(allIces);
            }
        }

        ICEDef copiedIceDef = null;
        try {
            // The new row takes the display name only in the given locale. hasOption is not passed
            // here.
            copiedIceDef = ICEMapper.createICEDef(database,
                    getReferenceName(),
                    locale,
                    getDisplayName(locale),
                    isDefaultSelected(),
                    isHidden(),
                    iceCategoryDef,
                    sortOrder,
                    isShowInSpec(),
                    isShowInEngineering(),
                    isPublish(),
                    breaksZNRules);
        } catch (DatabaseException e) {
            // When creation fails, nothing is copied and null is returned, so no orphan children
            // are created.
            e.printStackTrace();
            return null;
        }

        List<BacviewTextDef> bacviewTextDefs = getBacviews();
        for (BacviewTextDef bacviewTextDef : bacviewTextDefs) {
            // Each dependent is handed the new ICE as its owner. The null arguments leave the
            // other owner parameters unset for these copies.
            bacviewTextDef.copy(locale, null, copiedIceDef, null);
        }

        List<BacviewAlarmDef> bacviewAlarmDefs = getBacviewAlarms();
        if (bacviewAlarmDefs != null) {
            for (BacviewAlarmDef bacviewAlarmDef : bacviewAlarmDefs) {
                bacviewAlarmDef.copy(locale, copiedIceDef, null);
            }
        }

        List<GraphicDef> graphicList = getGraphicDefs();
        if (graphicList != null) {
            for (GraphicDef graphicDef : graphicList) {
                graphicDef.copy(null, copiedIceDef, null);
            }
        }
        LogicDef logicDef = getLogic();
        if (logicDef != null) {
            logicDef.copy(null, copiedIceDef, null);
        }
        PointListDef pointListDef = getPointList();
        if (pointListDef != null) {
            pointListDef.copy(locale, copiedIceDef, null);
        }
        SequenceOfOperationDef sequenceDef = getSequenceOfOperation();
        if (sequenceDef != null) {
            sequenceDef.copy(locale, copiedIceDef, null);
        }
        IceHelpDef iceHelpDef = getIceHelpDef();
        if (iceHelpDef != null) {
            iceHelpDef.copy(locale, copiedIceDef, null);
        }
        ProgramSpecDef programSpecDef = getProgramSpecDef();
        if (programSpecDef != null) {
            programSpecDef.copy(locale, copiedIceDef, null);
        }
        ConfigurationTextDef configurationTextDef = getConfigurationTextDef();
        if (configurationTextDef != null) {
            configurationTextDef.copy(locale, copiedIceDef, null);
        }

        List<LogicUnitDef> logicUnitDefs = getLogicUnits();
        for (LogicUnitDef logicUnitDef : logicUnitDefs) {
            logicUnitDef.copy(copiedIceDef);
        }

        CcnPropertiesDef ccnPropertiesDef = CCNPropertiesMapper.findByRelatedObject(database, this);
        if (ccnPropertiesDef != null) {
            ccnPropertiesDef.copy(copiedIceDef);
        }

        List<OptionDef> optionDefs = getOptions();
        for (OptionDef optionDef : optionDefs) {
            // Options are copied last, after every other dependent of the new ICE exists.
            optionDef.copy(locale, copiedIceDef, true);
        }
        return copiedIceDef;
    }

    @Override
    public SequenceOfOperationDef getSequenceOfOperation() {
        return SequenceOfOperationMapper.findByICEID(database, id);
    }

    @Override
    public ConfigurationTextDef getConfigurationTextDef() {
        return ConfigurationTextMapper.findByICE(database, id);
    }

    @Override
    public IceHelpDef getIceHelpDef() {
        return ICEHelpMapper.findByICEID(database, id);
    }

    @Override
    public ProgramSpecDef getProgramSpecDef() {
        return ProgramSpecMapper.findByICEID(database, id);
    }

    @Override
    public OptionDef getOption(String referenceName) {
        List<OptionDef> options = getOptions();

        for (OptionDef optionDef : options) {
            if (referenceName != null && referenceName.equalsIgnoreCase(optionDef.getReferenceName())) {
                return optionDef;
            }
        }
        return null;
    }

    @Override
    public List<OptionDef> getOptions() {
        // The sorting is done by the mapper. getOption and setPublish both rely on this list.
        return OptionMapper.findByICEIDSorted(database, id);
    }

    @Override
    public List<com.callazo.salamander.foundation.datastore.definitions.BacviewTextDef> getBacviews() {
        return BACViewTextMapper.findByICEID(database, id);
    }

    @Override
    public com.callazo.salamander.foundation.datastore.definitions.BacviewTextDef getBacview(com.callazo.salamander.foundation.datastore.definitions.BacviewScreenDef bacviewScreenDef) {
        // Looks up the one text entry for this ICE and the given screen's id. It reads the
        // screen's id, so a screen is required.
        return BACViewTextMapper.findByICEAndScreenID(database, id, bacviewScreenDef.getID());
    }

    @Override
    public List<com.callazo.salamander.foundation.datastore.definitions.BacviewAlarmDef> getBacviewAlarms() {
        return BACViewAlarmMapper.findByICEID(database, id);
    }

    @Override
    public PointListDef getPointList() {
        return PointListMapper.findByICEID(database, id);
    }

    @Override
    public LogicDef getLogic() {
        LogicDef logicDef = null;
        List<LogicDef> logicDefList = LogicMapper.findByICEID(database, id);
        if (logicDefList != null && logicDefList.size() > 0)
            logicDef = logicDefList.get(0);
        return logicDef;
    }

    @Override
    public List<LogicUnitDef> getLogicUnits() {
        return LogicUnitMapper.findByICEID(database, id);
    }

    @Override
    public GraphicDef getGraphicDef(GraphicIdentifier identifier) {
        List<GraphicDef> graphicDefs = getGraphicDefs();
        for (GraphicDef graphicDef : graphicDefs) {
            if (graphicDef.getIdentifier() == identifier) {
                return graphicDef;
            }
        }
        return null;
    }

    @Override
    public List<GraphicDef> getGraphicDefs() {
        return GraphicMapper.findAllByICEID(database, id);
    }

    @Override
    public List<LinkDef> getLinks() {
        return LinkMapper.findByLinkFromICEID(database, id);
    }

    @Override
    public List<LinkDef> getExternalLinks() {
        return LinkMapper.findByLinkToICEID(database, id);
    }

    @Override
    public HashMap<String, LinkDef> getLinksAsMap() {
        HashMap<String, LinkDef> map = new HashMap<String, LinkDef>();
        List<LinkDef> links = getLinks();
        Iterator<LinkDef> iterator = links.iterator();
        LinkDef linkDef;
        while (iterator.hasNext()) {
            linkDef = iterator.next();
            String key = Long.toString(linkDef.getLinkTo().getID());
            map.put(key, linkDef);
        }
        return map;
    }

    @Override
    public void removeLinks() {
        List<LinkDef> list = getLinks();
        LinkDef linkDef;
        Iterator<LinkDef> iterator = list.iterator();

        while (iterator.hasNext()) {
            linkDef = iterator.next();
            linkDef.delete();
        }
    }

    @Override
    public void update(String referenceName, Locale locale, String displayName, boolean isDefaultSelected, boolean isHidden, long sortOrder, boolean showInSpec, boolean showInEngineering, boolean publish, boolean publishChildren, boolean breaksZNRules) {

        boolean shouldIncrementVersion = shouldUpdateEquipmentVersion(referenceName, locale, displayName, isDefaultSelected, isHidden, sortOrder, showInSpec, showInEngineering, publish, breaksZNRules);
        if (shouldIncrementVersion)
            incrementEquipmentVersions();
        setReferenceName(referenceName);
        setDisplayName(locale, displayName);
        setDefaultSelected(isDefaultSelected);
        setHidden(isHidden);
        setSortOrder(sortOrder);
        setShowInSpec(showInSpec);
        setShowInEngineering(showInEngineering);
        setPublish(publish, publishChildren);
        setBreaksZNRules(breaksZNRules);
        save();
    }

    /**
     * Returns true at the first field that differs. For example, a sort order of 5 changed to 6
     * with all else equal returns true. hasOption and publishChildren are not compared.
     * referenceName and displayName must be non-null, since equals is called on them.
     */
    private boolean shouldUpdateEquipmentVersion(String referenceName, Locale locale, String displayName, boolean isDefaultSelected, boolean isHidden, long sortOrder, boolean showInSpec, boolean showInEngineering, boolean publish, boolean breaksZNRules) {
        if (!referenceName.equals(getReferenceName())) {
            return true;
        }
        if (!displayName.equals(getDisplayName(locale))) {
            return true;
        }
        if (isDefaultSelected != isDefaultSelected()) {
            return true;
        }
        if (isHidden != isHidden()) {
            return true;
        }
        if (sortOrder != getSortOrder()) {
            return true;
        }
        if (showInSpec != isShowInSpec()) {
            return true;
        }
        if (showInEngineering != isShowInEngineering()) {
            return true;
        }
        if (publish != isPublish()) {
            return true;
        }
        if (breaksZNRules != breaksZNRules()) {
            return true;
        }
        return false;
    }


    @Override
    public String toString() {
        // Every call reads the English display name from the resource table, so building the
        // string hits the database.
        String name = getDisplayName(Locale.ENGLISH);
        return "id=" + this.id + " name='" + name + "' iceCategoryID=" + this.iceCategoryID + " referenceName=" + SALDefinitionUtility.getCorrectlyQuotedString(this.referenceName) + " resourceID=" + this.resourceID +
                " isDefaultSelected=" + this.isDefaultSelected + " isHidden=" + this.isHidden + " sortOrder=" + this.sortOrder + " showInSpec=" + this.showInSpec +
                " showInEngineering=" + this.showInEngineering + " hasOption=" + this.hasOption + " publish=" + publish+ " breaksZNRules=" + breaksZNRules;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof ICEDef)) {
            return false;
        }
        ICEDef otherObject = (ICEDef) object;
        return otherObject.getID() == this.id &&
                SALDefinitionUtility.areEqual(otherObject.getICECategoryID(), this.iceCategoryID) &&
                otherObject.isHidden() == this.isHidden &&
                otherObject.isDefaultSelected() == this.isDefaultSelected &&
                otherObject.isShowInSpec() == this.showInSpec &&
                otherObject.isShowInEngineering() == this.showInEngineering &&
                otherObject.isPublish() == this.publish &&
                otherObject.breaksZNRules() == this.breaksZNRules &&
                otherObject.getHasOption() == this.hasOption &&
                otherObject.getResourceID() == this.resourceID &&
                otherObject.getSortOrder() == this.sortOrder &&
                SALDefinitionUtility.areEqual(otherObject.getReferenceName(), this.referenceName);
    }
}
