/*
 * Represents one screen row bound to an equipment record. It holds the ID, owning equipment ID,
 * name, system flag and sort order in memory, while every read and write goes through
 * BACViewScreenMapper against the shared SALCrossDatabase handle. Edits to name or sort order
 * through update, and every delete, raise the owning equipment's version via getEquipment, which
 * re-reads the equipment by ID each time. Deleting first removes the screen's text entries, found
 * by screen ID, and only then the screen row. Copying creates a new screen row on another
 * equipment through the mapper instead of cloning this object.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.objects;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.salamander.foundation.datastore.definitions.BacviewScreenDef;
import com.callazo.salamander.foundation.datastore.definitions.BacviewTextDef;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.BACViewScreenMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.BACViewTextMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.EquipmentMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;

import java.util.List;

public class BacviewScreenDefInstance implements BacviewScreenDef
    {
    /**
     * Handle passed to every mapper call and used to resolve this object's table name.
     */
    private SALCrossDatabase database;

    private long id;
    private long equipmentID;
    private String screenName;
    private boolean systemScreen;
    private long sortOrder;


    public BacviewScreenDefInstance( SALCrossDatabase database)
        {
        this.database = database;
        }

    public long getID()
        {
        return id;
        }

    public void setID( long id )
        {
        this.id = id;
        }

    public String getDBTableName()
        {
        return database.bacViewScreenTable.tableSchema.getName();
        }

    public boolean isSystemScreen()
        {
        return systemScreen;
        }

    public void setSystemScreen( boolean systemScreen )
        {
        this.systemScreen = systemScreen;
        }

    public long getEquipmentID()
        {
        return equipmentID;
        }

    public void setEquipmentID( long equipmentID )
        {
        this.equipmentID = equipmentID;
        }

    public void setEquipment(EquipmentDef equipmentDef)
        {
        this.equipmentID = equipmentDef.getID();
        }

    public EquipmentDef getEquipment()
        {
        // Looks the equipment up by the stored ID on each call, so a setEquipmentID change takes
        // effect at once; nothing is cached.
        return EquipmentMapper.findByID(database, equipmentID);
        }

    public long getSortOrder()
        {
        return sortOrder;
        }

    public void setSortOrder(long sortOrder)
        {
        this.sortOrder = sortOrder;
        }

    public String getScreenName()
        {
        return screenName;
        }

    public void setScreenName( String screenName )
        {
        this.screenName = screenName;
        }

    public void update( String screenName, boolean isSystemScreen, long sortOrder)
        {
        // The version check runs before the setters so it compares the new arguments with the
        // values still held; a change to the system-screen flag alone does not raise the version.
        // Save failures are printed and swallowed, so callers get no signal.
        if (shouldUpdateEquipmentVersion( screenName, sortOrder))
            {
            incrementEquipmentVersions();
            }

        setScreenName( screenName);
        setSystemScreen( isSystemScreen);
        setSortOrder( sortOrder);
        try
            {
            BACViewScreenMapper.save( database, this);
            }
        catch (DatabaseException e)
            {
            e.printStackTrace();
            }
        }

    /**
     * screenName must be non-null because equals is called on it. Example: stored name "Main" and
     * sort order 3, then update("Main", true, 4) returns true through the sort-order test.
     */
    private boolean shouldUpdateEquipmentVersion(String screenName, long sortOrder)
        {
        if (!screenName.equals( getScreenName()))
            {
            return true;
            }

        if (sortOrder != getSortOrder())
            {
            return true;
            }
        return  false;
        }

    public void save()
        {
        try
            {
            BACViewScreenMapper.save( database, this);
            }
        catch (DatabaseException e)
            {
            e.printStackTrace();
            }
        }

    public boolean delete()
        {
        //Delete any dependencies
        List<BacviewTextDef> bacviewList = getBacviewText();
        for (BacviewTextDef bacviewTextDef : bacviewList)
            {
            bacviewTextDef.delete();
            }

        incrementEquipmentVersions();

        try
            {
            // Returns false only when this row delete throws; text entries and version changes
            // made above stay in place.
            BACViewScreenMapper.delete( database, id);
            return true;
            }
        catch (DatabaseException e)
            {
            e.printStackTrace();
            }
        return false;
        }

    public BacviewScreenDef copy(EquipmentDef equipmentDef, boolean copySortOrder)
        {

        long sortOrder = getSortOrder();
        // With copySortOrder true the new screen keeps this screen's sort order; otherwise
        // SALDefinitionUtility picks one from the target equipment's existing screens.
        if (!copySortOrder)
            {
            sortOrder = SALDefinitionUtility.getUniqueSortOrder( equipmentDef.getBacviewScreens());
            }

        try
            {
            // Returns null when creation throws.
            return BACViewScreenMapper.createBacviewScreen(database, equipmentDef, getScreenName(), isSystemScreen(), sortOrder);
            }
        catch (DatabaseException e)
            {
            e.printStackTrace();
            }
        return null;
        }

    public List<BacviewTextDef> getBacviewText()
        {
        return BACViewTextMapper.findByScreenID( database, id);
        }


    public void incrementEquipmentVersions()
        {
        // The looked-up equipment is used without a null check, so equipmentID must name an
        // existing equipment row.
        getEquipment().incrementVersion();
        }

    public String toString()
        {
        return "id=" + id +
                " equipmentID=" + equipmentID +
                " screenName='" + screenName + "'" +
                " sortOrder="+sortOrder +
                " isSystemScreen=" + systemScreen;
        }

    public boolean equals( Object object )
        {
        if (!(object instanceof BacviewScreenDef))
            return false;
        BacviewScreenDef otherObject = (BacviewScreenDef) object;

        // Matches any BacviewScreenDef, not only this class; the screen name goes through
        // SALDefinitionUtility.areEqual while the numeric and boolean fields use ==.
        return otherObject.getID() == id &&
                otherObject.getEquipmentID() == equipmentID &&
                otherObject.getSortOrder() == sortOrder &&
                otherObject.isSystemScreen() == systemScreen &&
                SALDefinitionUtility.areEqual(otherObject.getScreenName(), screenName);
        }
    }
