/*
 * Represents an equipment category stored in SALCrossDatabase: reference name, sort order, publish
 * flag, and a resource ID under which per-locale display names are kept through ResourceMapper.
 * Equipment in the category is looked up by category ID rather than held in memory. Publishing can
 * cascade to every equipment item, and deleting removes the equipment first, then the category
 * row, then its display-name resource. Display names are written to the resource store at once,
 * while the other fields reach the database only through save or setPublish(boolean, boolean).
 */
package com.callazo.salamander.foundation.datastore.xdatabase.objects;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.salamander.foundation.connection.SalPreferences;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentCategoryDef;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.EquipmentCategoryMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.EquipmentMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ResourceMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;

import java.util.List;
import java.util.Locale;

public class EquipmentCategoryDefInstance implements EquipmentCategoryDef
{
    private SALCrossDatabase database;

    private long id;
    private String referenceName;
    private Locale locale;
    private long sortOrder;
    private boolean publish;
    private long resourceID;

    public EquipmentCategoryDefInstance(SALCrossDatabase database)
    {
        this.database = database;
    }


    // Start EquipmentCategoryDef Implementation
    @Override
    public long getID()
    {
        return id;
    }

    public void setID(long id) {
        this.id = id;
    }

    @Override
    public String getDBTableName()
    {
        return database.equipmentCategoryTable.tableSchema.getName();
    }

    @Override
    public String getReferenceName()
    {
        return referenceName;
    }

    @Override
    public void setReferenceName(String referenceName) {
        this.referenceName = referenceName;
    }

    @Override
    public long getSortOrder()
    {
        return sortOrder;
    }

    @Override
    public void setSortOrder(long sortOrder) {
        this.sortOrder = sortOrder;
    }

    @Override
    public boolean isPublish()
    {
        return publish;
    }

    @Override
    public void setPublish(boolean publish) {
        this.publish = publish;
    }

    @Override
    public long getResourceID()
    {
        return resourceID;
    }

    @Override
    public void setResourceID(long resourceID) {
        this.resourceID = resourceID;
    }

    /**
     * Sets the flag here and, when includeChildren is true, passes both values to each equipment
     * item so the cascade can continue below it. This category is saved afterwards whether or not
     * the cascade ran.
     */
    @Override
    public void setPublish(boolean publish, boolean includeChildren)
    {
        setPublish(publish);
        if(includeChildren)
        {
            List<EquipmentDef> equipmentList = getEquipmentList();
            for( EquipmentDef equipmentDef : equipmentList )
            {
                equipmentDef.setPublish(publish, includeChildren);
            }
        }

        // Exceptions are printed and not rethrown, so callers cannot see that a save failed.
        try {
            EquipmentCategoryMapper.save(database,this);
        } catch (DatabaseException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getDisplayName(Locale locale)
    {
        // Reads the display name for this locale from the resource keyed by resourceID.
        return ResourceMapper.getResourceString(database, locale, getResourceID());
    }

    @Override
    public void setDisplayName(Locale locale, String displayName) {
        // Writes straight to the resource for this locale, so display names need no save().
        ResourceMapper.setResourceString(database, locale, getResourceID(), displayName);
    }

    @Override
    public void update(String referenceName, Locale locale, String displayName, long sortOrder, boolean publish, boolean publishChildren)
    {
        // The display name is stored at once. setPublish then saves the category with the new
        // reference name and sort order already set, and the final save writes the same state
        // again.
        setReferenceName(referenceName);
        setDisplayName(locale, displayName);
        setSortOrder(sortOrder);
        setPublish(publish, publishChildren);
        save();
    }

    // End EquipmentCategoryDef Implementation

    @Override
    public void save() {
        try {
            EquipmentCategoryMapper.save(database, this);
        } catch (DatabaseException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean delete() {
        boolean result = true;
        try {
            // Delete all equipment first.
            for (EquipmentDef equipmentDef : getEquipmentList()) {
                // A failed equipment delete sets the result to false but does not stop the loop or
                // the category delete that follows.
                if (!equipmentDef.delete())
                    result = false;
            }

            // Now delete the equipment category record.
            EquipmentCategoryMapper.delete(database, id);

            // Lastly delete the resources associated with this EquipmentCategoryDef.
            ResourceMapper.delete(database, resourceID);
        } catch (Exception e) {
            // Any exception, not only DatabaseException, skips the remaining steps and yields
            // false without printing. Earlier deletes are not undone.
            result = false;
        }
        return result;
    }

    @Override
    public List<EquipmentDef> getEquipmentList() {
        // Returns every equipment item in the category by category ID.
        // getEquipment(SalPreferences) instead passes the preferences to a separate mapper query.
        return EquipmentMapper.findByEquipmentCategory(database, id);
    }

    @Override
    public List<EquipmentDef> getEquipment(SalPreferences salPreferences) {
        return EquipmentMapper.findByCategory(database, id, salPreferences);
    }

    @Override
    public String toString()
    {
        return "id=" + id + " referenceName='" + referenceName +
                "' resourceID=" + resourceID + " publish=" +
                publish + " sortOrder=" + sortOrder + " locale=" + locale;
    }

    @Override
    public boolean equals(Object object)
    {
        if (!(object instanceof EquipmentCategoryDef))
            return false;

        EquipmentCategoryDef otherObject = (EquipmentCategoryDef) object;
        // Equality ignores the display names and the locale field.
        return (otherObject.getID() == id && SALDefinitionUtility.areEqual(otherObject.getReferenceName(),referenceName) &&
                otherObject.getSortOrder() == sortOrder && otherObject.isPublish() == publish &&
                otherObject.getResourceID() == resourceID);
    }

}
