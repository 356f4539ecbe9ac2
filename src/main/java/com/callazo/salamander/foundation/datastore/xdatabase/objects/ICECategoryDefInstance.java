/*
 * An ICE category record held in memory and tied to one equipment item and a localized
 * display-name resource. It reads and writes through static mapper calls against a shared
 * SALCrossDatabase. Plain setters only change fields, while save, the two-argument setPublish,
 * setDisplayName, update and copy write through mappers. update compares incoming values with the
 * current state before applying them, so the equipment version is bumped only when something
 * differs. delete and copy cascade to the category's ICE items and to its CCN properties record
 * when one exists.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.objects;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.salamander.foundation.connection.SalPreferences;
import com.callazo.salamander.foundation.datastore.definitions.CcnPropertiesDef;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.ICECategoryDef;
import com.callazo.salamander.foundation.datastore.definitions.ICEDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.CCNPropertiesMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.EquipmentMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ICECategoryMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ICEMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ResourceMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;

import java.util.List;
import java.util.Locale;

/**
 *  * id
 *  - sortOrder
 *  - equipmentID
 *  - resourceID
 *  - showInSpec
 *  - showInEngineering
 *  - publish
 *
 *  * = Primary Key
 */
public class ICECategoryDefInstance implements ICECategoryDef {

    /**
     * Set once in the constructor and passed to every mapper call; getDBTableName also reads the
     * table name from its schema.
     */
    private SALCrossDatabase database;
    /**
     * Primary key, zero until setID is called; getICE, delete and equals all depend on it.
     */
    private long id;
    private boolean multiselect;
    private long equipmentID;
    /**
     * Key of the localized resource string; getDisplayName and setDisplayName read and write the
     * name per locale against it.
     */
    private long resourceID;
    private long sortOrder;
    private boolean showInSpec;
    private boolean showInEngineering;
    private boolean publish;

    /**
     * Creates an ICE category backed by the given database.
     *
     * @param database The SALCrossDatabase for retrieving data from.
     */
    public ICECategoryDefInstance(SALCrossDatabase database){
        this.database = database;
    }

    @Override
    public long getID() {
        return id;
    }

    public void setID(long id){
        this.id = id;
    }

    @Override
    public String getDBTableName() {
        return database.iceCategoryTable.tableSchema.getName();
    }

    @Override
    public boolean isMultiSelect() {
        return multiselect;
    }

    @Override
    public void setIsMultiSelect(boolean multiselect) {
        this.multiselect = multiselect;
    }

    @Override
    public long getEquipmentID() {
        return equipmentID;
    }

    @Override
    public void setEquipmentID(long equipmentID) {
        this.equipmentID = equipmentID;
    }

    @Override
    public EquipmentDef getEquipment() {
        // Looked up by equipmentID through the mapper on each call rather than held in a field.
        return EquipmentMapper.findByID(database, equipmentID);
    }

    @Override
    public void setEquipment(EquipmentDef equipmentDef) {
        // Only the ID is kept, so equipmentDef must be non-null, and nothing is saved until save
        // is called.
        this.equipmentID = equipmentDef.getID();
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
    public boolean isPublish() {
        return publish;
    }

    @Override
    public void setPublish(boolean publish) {
        this.publish = publish;
    }

    @Override
    public void setPublish(boolean publish, boolean includeChildren) {
        // The category's own flag is set first, then each child ICE gets the same value and the
        // same includeChildren flag, and finally this category is saved.
        setPublish(publish);
        if(includeChildren) {
            List<ICEDef> iceList = getICE();
            for(ICEDef iceDef : iceList)
                iceDef.setPublish(publish, includeChildren);
        }
        try {
            ICECategoryMapper.save(database, this);
        } catch (DatabaseException e) {
            // The failure is only printed, so callers cannot tell that the save did not happen.
            e.printStackTrace();
        }
    }

    @Override
    public List<ICEDef> getICE() {
        return ICEMapper.findByIceCategoryID(database, id);
    }

    @Override
    public List<ICEDef> getICE(SalPreferences salPreferences) {
        return ICEMapper.findByICECategory(database, id, salPreferences);
    }

    @Override
    public String getDisplayName(Locale locale) {
        return ResourceMapper.getResourceString(database, locale, getResourceID());
    }

    /**
     * Writes immediately through ResourceMapper instead of waiting for save, because the name
     * lives in the resource store, not in this row.
     */
    public void setDisplayName(Locale locale, String displayName) {
        ResourceMapper.setResourceString(database, locale, getResourceID(), displayName);
    }

    @Override
    public void update(Locale locale, String displayName, boolean isMultiSelect, long sortOrder, boolean showInSpec,
                       boolean showInEngineering, boolean publish, boolean publishChildren) {
        // Must run before the setters below, because it compares against the current values; once
        // they are applied the check would always be false. For example, with identical values
        // except sortOrder 5 against a stored 3, it returns true and the versions are bumped once.
        if(shouldUpdateEquipmentVersion(locale, displayName, isMultiSelect, sortOrder, showInSpec, showInEngineering, publish))
            incrementEquipmentVersions();

        setDisplayName(locale, displayName);
        setIsMultiSelect(isMultiSelect);
        setSortOrder(sortOrder);
        setShowInSpec(showInSpec);
        setShowInEngineering(showInEngineering);
        // The two-argument setPublish already saves this category, so the save that follows writes
        // the same row again.
        setPublish(publish, publishChildren);
        save();
    }

    private boolean shouldUpdateEquipmentVersion(Locale locale, String displayName, boolean isMultiSelect, long sortOrder, boolean showInSpec,
                                                 boolean showInEngineering, boolean publish){
        // Calls equals on displayName, so a null name throws here. The comparison is against the
        // stored name for this locale only.
        if(!displayName.equals(getDisplayName(locale)))
            return true;
        if(isMultiSelect != isMultiSelect())
            return true;
        if(sortOrder != getSortOrder())
            return true;
        if(showInSpec != isShowInSpec())
            return true;
        if(showInEngineering != isShowInEngineering())
            return true;
        if(publish != isPublish())
            return true;

        return false;
    }

    @Override
    public void save() {
        try {
            ICECategoryMapper.save(database, this);
        } catch (DatabaseException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean delete() {
        // Stays true only if every child delete succeeds and no exception is thrown. A failed
        // child delete still lets the category and its resource be removed.
        boolean result = true;

        try {

            for(ICEDef iceDef : getICE())
                if(!iceDef.delete())
                    result = false;

            CcnPropertiesDef ccnPropertiesDef = CCNPropertiesMapper.findByRelatedObject(database, this);
            if(ccnPropertiesDef != null)
                ccnPropertiesDef.delete();

            // The equipment version is bumped before the category row and its resource are
            // removed.
            incrementEquipmentVersions();

            ICECategoryMapper.delete(database, id);
            ResourceMapper.delete(database, resourceID);
        } catch (Exception e) {
            // Any exception skips the remaining steps. Deletions already done stay done, and false
            // is returned.
            result = false;
        }
        return result;
    }

    @Override
    public ICECategoryDef copy(Locale locale, EquipmentDef equipmentDef, boolean copySortOrder) {
        long sortOrder = getSortOrder();
        // When the sort order is not copied, a value unique among the target equipment's existing
        // categories is chosen instead.
        if(!copySortOrder)
            sortOrder = SALDefinitionUtility.getUniqueSortOrder(equipmentDef.getICECategories());

        ICECategoryDef copiedIceCategoryDef = null;
        try {
            // Only the display name for the given locale is carried over to the new category. The
            // other flags are copied as they are now.
            copiedIceCategoryDef = ICECategoryMapper.createICECategoryDef(database, locale, this.getDisplayName(locale), this.isMultiSelect(),
                    equipmentDef, sortOrder, this.isShowInSpec(), this.isShowInEngineering(), this.isPublish());
        } catch (DatabaseException e) {
            e.printStackTrace();
            // Returns null when creation fails, so callers must check the result before using it.
            return null;
        }

        CcnPropertiesDef ccnPropertiesDef = CCNPropertiesMapper.findByRelatedObject(database, this);
        // The CCN properties record, if present, is copied onto the new category.
        if(ccnPropertiesDef != null)
            ccnPropertiesDef.copy(copiedIceCategoryDef);

        List<ICEDef> iceDefs = getICE();
        // Each child ICE is copied under the new category.
        for (ICEDef iceDef : iceDefs)
            iceDef.copy(locale, copiedIceCategoryDef, true);

        return copiedIceCategoryDef;
    }

    @Override
    public void incrementEquipmentVersions() {
        getEquipment().incrementVersion();
    }

    @Override
    public String toString() {
        // The display name is left out because reading it needs a locale and a resource lookup.
        return "id=" + id +
                " equipmentID=" + equipmentID +
                " resourceID=" + resourceID +
                " multiselect=" + multiselect +
                " sortOrder=" + sortOrder +
                " showInSpec=" + showInSpec +
                " showInEngineering=" + showInEngineering +
                " publish=" + publish;
    }

    @Override
    public boolean equals(Object object) {
        // Any ICECategoryDef implementation can match, not only this class, because the comparison
        // goes through the interface getters.
        if(!(object instanceof ICECategoryDef otherObject))
            return false;

        // Every persisted field, including the ID, must match. The display name and the database
        // reference are not compared.
        return otherObject.getID() == this.id &&
                otherObject.getEquipmentID() == this.equipmentID &&
                otherObject.getResourceID() == this.resourceID &&
                otherObject.isMultiSelect() == this.multiselect &&
                otherObject.isShowInSpec() == this.showInSpec &&
                otherObject.isShowInEngineering() == this.showInEngineering &&
                otherObject.isPublish() == this.publish &&
                otherObject.getSortOrder() == this.sortOrder;
    }
}
