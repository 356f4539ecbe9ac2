/*
 * Represents one option row belonging to an ICE: its reference name, a resource id for localized
 * display names, and its default, sort-order, publish and ZN-rule values. Related records are not
 * stored here; each getter queries its mapper by this option's id on every call. These cover
 * logic, graphics, point list, sequence of operation, help, program spec, configuration text,
 * BACview texts and alarms. delete removes those related records before the option row and its
 * resource strings. copy recreates the option under another ICE and copies each related record
 * onto the new option. Both keep the ICE's has-option flag in step, and update and delete bump the
 * owning equipment's version.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.objects;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.salamander.foundation.datastore.definitions.BacviewAlarmDef;
import com.callazo.salamander.foundation.datastore.definitions.BacviewScreenDef;
import com.callazo.salamander.foundation.datastore.definitions.BacviewTextDef;
import com.callazo.salamander.foundation.datastore.definitions.CcnPropertiesDef;
import com.callazo.salamander.foundation.datastore.definitions.ConfigurationTextDef;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.GraphicDef;
import com.callazo.salamander.foundation.datastore.definitions.ICEDef;
import com.callazo.salamander.foundation.datastore.definitions.IceHelpDef;
import com.callazo.salamander.foundation.datastore.definitions.LogicDef;
import com.callazo.salamander.foundation.datastore.definitions.OptionDef;
import com.callazo.salamander.foundation.datastore.definitions.PointListDef;
import com.callazo.salamander.foundation.datastore.definitions.ProgramSpecDef;
import com.callazo.salamander.foundation.datastore.definitions.SequenceOfOperationDef;
import com.callazo.salamander.foundation.datastore.definitions.SourceControlDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.BACViewAlarmMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.BACViewTextMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.CCNPropertiesMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ConfigurationTextMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.GraphicMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ICEHelpMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ICEMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.LogicMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.OptionMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.PointListMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ProgramSpecMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ResourceMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.SequenceOfOperationMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.SourceControlMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;
import com.callazo.salamander.foundation.types.identifier.GraphicIdentifier;

import java.util.List;
import java.util.Locale;

public class OptionDefInstance implements OptionDef {

    /**
     * Shared database handle used by every mapper call.
     */
    private SALCrossDatabase database;

    private long id;
    private String referenceName;
    /**
     * Key into the resource strings. The display name for each locale lives there, not in this
     * object.
     */
    private long resourceID;
    private boolean isDefault;
    /**
     * Id of the owning ICE. getICE, getEquipment and incrementEquipmentVersions all resolve
     * through it.
     */
    private long iceID;
    private long sortOrder;
    private boolean publish;
    private boolean breaksZNRules;

    public OptionDefInstance(SALCrossDatabase database) {
        this.database = database;
    }

    public long getID() {
        return this.id;
    }

    public void setID(long id) {
        this.id = id;
    }

    public String getReferenceName() {
        return referenceName;
    }

    public void setReferenceName(String referenceName) {
        this.referenceName = referenceName;
    }

    public long getResourceID() {
        return resourceID;
    }

    public void setResourceID(long resourceID) {
        this.resourceID = resourceID;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setIsDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public long getICEID() {
        return iceID;
    }

    public void setICEID(long iceID) {
        this.iceID = iceID;
    }

    public void setICE(ICEDef iceDef) {
        this.iceID = iceDef.getID();
    }

    public ICEDef getICE() {
        return ICEMapper.findByID(database, this.iceID);
    }

    public long getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(long sortOrder) {
        this.sortOrder = sortOrder;
    }

    public boolean isPublish() {
        return this.publish;
    }

    public void setPublish(boolean publish) {
        this.publish = publish;
    }

    public boolean breaksZNRules() {
        return this.breaksZNRules;
    }

    public void setBreaksZNRules(boolean breaksZNRules) {
        this.breaksZNRules = breaksZNRules;
    }

    /**
     * The display name is not held in a field; it is read and written through ResourceMapper under
     * resourceID for the given locale.
     */
    public String getDisplayName(Locale locale) {
        return ResourceMapper.getResourceString(database, locale, getResourceID());
    }

    public void setDisplayName(Locale locale, String displayName) {
        ResourceMapper.setResourceString(database, locale, getResourceID(), displayName);
    }

    public EquipmentDef getEquipment() {
        // Resolves through the ICE, so two lookups run per call.
        return getICE().getEquipment();
    }

    public void incrementEquipmentVersions() {
        getICE().incrementEquipmentVersions();
    }

    public String getDBTableName() {
        return this.database.optionTable.tableSchema.getName();
    }

    /**
     * Errors are printed and swallowed; callers get no signal of failure.
     */
    public void save() {
        try {
            OptionMapper.save(database, this);
        } catch (DatabaseException e) {
            e.printStackTrace();
        }
    }

    public boolean delete() {
        boolean result = true;
        try {
            // The ICE is fetched before anything is deleted so that its remaining options can be
            // checked at the end.
            ICEDef iceDef = getICE();

            // Clean out any existing logic
            LogicDef logicDef = getLogicDef();
            if (logicDef != null) logicDef.delete();

            // Clean out any existing graphics
            List<GraphicDef> graphicList = getGraphicDefs();
            if (graphicList != null) {
                // Only graphic and source-control deletions report failure through result. The
                // outcomes of the other related deletions do not affect it.
                for (GraphicDef graphicDef : graphicList) {
                    if (!graphicDef.delete()) {
                        result = false;
                    }
                }
            }

            // Clean out any existing sequences of operations
            SequenceOfOperationDef sequenceDef = getSequenceOfOperationDef();
            if (sequenceDef != null) sequenceDef.delete();

            // Clean out any existing ICE help
            IceHelpDef iceHelpDef = getIceHelpDef();
            if (iceHelpDef != null) iceHelpDef.delete();

            // Clean out any existing program specs
            ProgramSpecDef programSpecDef = getProgramSpecDef();
            if (programSpecDef != null) programSpecDef.delete();

            // Delete any existing configuration text
            ConfigurationTextDef configurationTextDef = getConfigurationTextDef();
            if (configurationTextDef != null) configurationTextDef.delete();

            // Delete any existing point list
            PointListDef pointListDef = getPointListDef();
            if (pointListDef != null) pointListDef.delete();

            // Delete the related BACview texts
            List<BacviewTextDef> bacviewTextDefs = getBacviews();
            for (BacviewTextDef bacviewTextDef : bacviewTextDefs) {
                bacviewTextDef.delete();
            }

            // CCN properties are found through the related object itself rather than by option id.
            CcnPropertiesDef ccnPropertiesDef = CCNPropertiesMapper.findByRelatedObject(database, this);
            if (ccnPropertiesDef != null) {
                ccnPropertiesDef.delete();
            }

            // Source-control entries are matched by this option's id together with the option
            // table name from getDBTableName.
            List<SourceControlDef> sourceControlDefs = SourceControlMapper.findAllByParent(database, getID(), getDBTableName());
            for (SourceControlDef sourceControlDef : sourceControlDefs) {
                if (!sourceControlDef.delete()) {
                    result = false;
                }
            }

            // The version bump runs after the related records are gone but before the option row
            // is removed.
            incrementEquipmentVersions();

            OptionMapper.delete(database, this.id);

            // Display-name strings are removed after the option row, using the resourceID still
            // held in this object.
            ResourceMapper.delete(database, this.resourceID);

            // The count is taken after this row is deleted, so this option is not included. An ICE
            // whose only option was this one now has zero options, so its has-option flag is
            // cleared and saved.
            if (iceDef.getOptions().size() == 0) {
                iceDef.setHasOption(false);
                iceDef.save();
            }

        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    public void update(String referenceName, Locale locale, String displayName, boolean isDefault, long sortOrder, boolean publish, boolean breaksZNRules) {
        // The comparison must run before the setters, since it reads the current values; after the
        // setters it would always find no change.
        if (shouldUpdateEquipmentVersion(referenceName, locale, displayName, isDefault, sortOrder, publish, breaksZNRules)) {
            incrementEquipmentVersions();
        }

        setReferenceName(referenceName);
        // Only the name for the given locale is changed; other locales keep their strings.
        setDisplayName(locale, displayName);
        setIsDefault(isDefault);
        setSortOrder(sortOrder);
        setPublish(publish);
        setBreaksZNRules(breaksZNRules);
        save();
    }

    private boolean shouldUpdateEquipmentVersion(String referenceName, Locale locale, String displayName, boolean isDefault,
                                                 long sortOrder, boolean publish, boolean breaksZNRules){
        // Returns true at the first differing value. For example, if only sortOrder moves from 3
        // to 5, the first three checks pass and the sort-order check returns true. referenceName
        // and displayName must be non-null here, since equals is called on them.
        if (!referenceName.equals(getReferenceName())) return true;
        if (!displayName.equals(getDisplayName(locale))) return true;
        if (isDefault != isDefault()) return true;
        if (sortOrder != getSortOrder()) return true;
        if (publish != isPublish()) return true;
        if (breaksZNRules != breaksZNRules()) return true;
        return false;
    }

    public OptionDef copy(Locale locale, ICEDef iceDef, boolean copySortOrder) {
        OptionDef optionDef;
        long sortOrder = getSortOrder();
        // Without copySortOrder, the target ICE's existing options decide the sort order through
        // getUniqueSortOrder instead of this option's value being reused.
        if (!copySortOrder) sortOrder = SALDefinitionUtility.getUniqueSortOrder(iceDef.getOptions());
        try {
            // Only the display name for the given locale is carried over to the new option.
            optionDef = OptionMapper.createOptionDef(database,
                    getReferenceName(),
                    locale,
                    getDisplayName(locale),
                    iceDef,
                    this.isDefault(),
                    sortOrder,
                    this.isPublish(),
                    this.breaksZNRules());
        } catch (DatabaseException e) {
            e.printStackTrace();
            // Returns null only when the option itself cannot be created. The related copies below
            // run outside the try, so their exceptions propagate to the caller.
            return null;
        }

        List<BacviewTextDef> bacviewTextDefs = getBacviews();
        if (bacviewTextDefs != null) {
            for (BacviewTextDef bacviewTextDef : bacviewTextDefs) {
                // Each related record is copied by passing the new option to its copy method.
                bacviewTextDef.copy(locale, null, null, optionDef);
            }
        }

        List<BacviewAlarmDef> bacviewAlarmDefs = getBacviewAlarms();
        if (bacviewAlarmDefs != null) {
            for (BacviewAlarmDef bacviewAlarmDef : bacviewAlarmDefs) {
                bacviewAlarmDef.copy(locale, null, optionDef);
            }
        }

        List<GraphicDef> graphicList = getGraphicDefs();
        if (graphicList != null) {
            for (GraphicDef graphicDef : graphicList) {
                graphicDef.copy(null, null, optionDef);
            }
        }

        LogicDef logicDef = getLogicDef();
        if (logicDef != null) {
            LogicDef copiedLogicDef = logicDef.copy(null, null, optionDef);
            // For logic, point list, sequence of operation and configuration text, the copy is
            // also explicitly assigned to the new option.
            copiedLogicDef.setOption(optionDef);
        }

        PointListDef pointListDef = getPointListDef();
        if (pointListDef != null) {
            PointListDef copiedPointListDef = pointListDef.copy(locale, null, optionDef);
            copiedPointListDef.setOption(optionDef);
        }

        SequenceOfOperationDef sequenceDef = getSequenceOfOperationDef();
        if (sequenceDef != null) {
            SequenceOfOperationDef copiedSequenceDef = sequenceDef.copy(locale, null, optionDef);
            copiedSequenceDef.setOption(optionDef);
        }

        IceHelpDef iceHelpDef = getIceHelpDef();
        if (iceHelpDef != null) {
            iceHelpDef.copy(locale, null, optionDef);
        }

        ProgramSpecDef programSpecDef = getProgramSpecDef();
        if (programSpecDef != null) {
            programSpecDef.copy(locale, null, optionDef);
        }

        ConfigurationTextDef configurationTextDef = getConfigurationTextDef();
        if (configurationTextDef != null) {
            ConfigurationTextDef copiedConfigurationTextDef = configurationTextDef.copy(locale, null, optionDef);
            copiedConfigurationTextDef.setOption(optionDef);
        }

        CcnPropertiesDef ccnPropertiesDef = CCNPropertiesMapper.findByRelatedObject(database, this);
        if (ccnPropertiesDef != null) {
            ccnPropertiesDef.copy(optionDef);
        }

        // The target ICE is marked as having options and saved, the counterpart of the flag
        // clearing in delete.
        iceDef.setHasOption(true);
        iceDef.save();

        return optionDef;
    }

    public boolean hasPointList() {
        // Each has* check runs a fresh query, so calling it and then its getter queries twice.
        return getPointListDef() != null;
    }

    public PointListDef getPointListDef() {
        return PointListMapper.findByOptionID(database, this.id);
    }

    public boolean hasSequenceOfOperation() {
        return getSequenceOfOperationDef() != null;
    }

    public SequenceOfOperationDef getSequenceOfOperationDef() {
        return SequenceOfOperationMapper.findByOptionID(database, this.id);
    }

    public boolean hasConfigurationText() {
        return getConfigurationTextDef() != null;
    }

    public ConfigurationTextDef getConfigurationTextDef() {
        return ConfigurationTextMapper.findByOption(database, this.id);
    }

    public boolean hasHelpText() {
        return getIceHelpDef() != null;
    }

    public IceHelpDef getIceHelpDef() {
        return ICEHelpMapper.findByOptionID(database, this.id);
    }

    public boolean hasLogic() {
        return getLogicDef() != null;
    }

    public LogicDef getLogicDef() {
        return LogicMapper.findByOptionID(database, this.id);
    }

    public boolean hasGraphic() {
        return getGraphicDefs().size() != 0;
    }

    public GraphicDef getGraphicDef(GraphicIdentifier identifier) {
        List<GraphicDef> graphicDefs = getGraphicDefs();
        for (GraphicDef graphicDef : graphicDefs) {
            // Matches by reference equality and returns the first graphic whose identifier is the
            // same object, or null if none matches.
            if (graphicDef.getIdentifier() == identifier) {
                return graphicDef;
            }
        }
        return null;
    }

    public List<GraphicDef> getGraphicDefs() {
        return GraphicMapper.findAllByOptionID(database, this.id);
    }

    public boolean hasBacview() {
        return getBacviews().size() != 0;
    }

    public List<BacviewTextDef> getBacviews() {
        return BACViewTextMapper.findByOptionID(database, this.id);
    }

    public BacviewTextDef getBacview(BacviewScreenDef bacviewScreenDef) {
        // Looks up the BACview text for this option and the given screen's id.
        return BACViewTextMapper.findByOptionAndScreenID(database, this.id, bacviewScreenDef.getID());
    }

    public List<BacviewAlarmDef> getBacviewAlarms() {
        return BACViewAlarmMapper.findByOptionID(database, this.id);
    }

    public boolean hasBacviewAlarm() {
        return getBacviewAlarms().size() != 0;
    }

    public String toString() {
        return "id=" + id + " iceID=" + iceID + " referenceName='" + referenceName + "' resourceID=" + resourceID + " isDefault=" + isDefault + " sortOrder=" + sortOrder + " publish=" + publish + " breaksZNRules=" + breaksZNRules;
    }

    public boolean equals(Object object) {
        if (!(object instanceof OptionDef)) return false;
        OptionDef otherObject = (OptionDef) object;
        // All stored column values are compared, with the reference name going through
        // SALDefinitionUtility.areEqual. The database handle is not part of equality.
        return (otherObject.getID() == this.id &&
                otherObject.getICEID() == this.iceID &&
                otherObject.getResourceID() == this.resourceID &&
                otherObject.isPublish() == this.publish &&
                otherObject.breaksZNRules() == this.breaksZNRules &&
                otherObject.getSortOrder() == this.sortOrder &&
                otherObject.isDefault() == this.isDefault &&
                SALDefinitionUtility.areEqual(otherObject.getReferenceName(), this.referenceName));
    }

    public boolean hasProgramSpec() {
        return getProgramSpecDef() != null;
    }

    public ProgramSpecDef getProgramSpecDef() {
        return ProgramSpecMapper.findByOptionID(database, this.id);
    }
}
