/*
 * Represents one BACview file row (a named block of bytes tied to an equipment record by id) and
 * persists it through BACViewFileMapper. The equipment is fetched by id on demand, and its version
 * is bumped when the bytes or file name change and on delete. A source-control entry staged
 * through the parent, source and comment setters is written by save ahead of the row and then
 * cleared. A failed save is printed and rethrown unchecked, while copy and delete turn a
 * DatabaseException into null or false.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.objects;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.salamander.api.EquipmentVersion;
import com.callazo.salamander.foundation.datastore.definitions.BacviewFileDef;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.SourceControlDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.BACViewFileMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.EquipmentMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.SourceControlMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;
import com.callazo.salamander.foundation.types.identifier.BacviewFileIdentifier;

import java.util.Arrays;

public class BacviewFileDefInstance implements BacviewFileDef
{
    private SALCrossDatabase database;

    private long id;
    private long equipmentID;
    private String fileName;
    private byte[] data;
    private BacviewFileIdentifier identifier;
    private String comment;
    /**
     * Staged source-control values; a non-null parent_name marks an entry as pending for the next
     * save.
     */
    private long parent_id;
    private String parent_name;
    private String source_id;

// --------------------------------------------------------------------------------------------------------------------

    public BacviewFileDefInstance(SALCrossDatabase database)
    {
        this.database = database;
    }

    @Override
    public long getID()
    {
        return id;
    }

    public void setID(long id)
    {
        this.id = id;
    }

    @Override
    public String getDBTableName ()
    {
        return database.bacViewFileTable.tableSchema.getName();
    }

    @Override
    public void update (byte[] data, String fileName)
    {
        // The check runs before the setters, since afterwards the old bytes and name are gone; the
        // version is bumped only after save returns, so a save that throws leaves the version
        // untouched.
        boolean versionChanged = shouldUpdateEquipmentVersion(data, fileName);
        setData (data);
        setFileName (fileName);
        save ();
        if (versionChanged)
        {
            incrementEquipmentVersions ();
        }
    }

    private boolean shouldUpdateEquipmentVersion (byte[] data, String fileName)
    {
        // Bytes are compared by content with Arrays.equals, where two nulls count as equal; {1,2}
        // against {1,2} is equal, so only a name change would then return true. The incoming
        // fileName must be non-null.
        if (!Arrays.equals(data, getData()))
        {
            return true;
        }

        if (!fileName.equals(getFileName()))
        {
            return true;
        }

        return false;
    }

    @Override
    public BacviewFileDef copy (EquipmentDef newEquipment)
    {
        try
        {
            // The equipment is fetched once and reused for both the version and the reference
            // name.
            EquipmentDef originalEquipment = getEquipment();
            EquipmentVersion versionHandler = new EquipmentVersion (originalEquipment.getMajorVersion(), originalEquipment.getMinorVersion());
            String thisComment = "Copied from: " + originalEquipment.getReferenceName() + "-" + versionHandler.getFullVersion();
            // The new row takes this file's bytes, file name and identifier under newEquipment,
            // with a comment naming the source equipment and its full version.
            return BACViewFileMapper.createBacviewFileDef (database, getData(), thisComment, getFileName(), newEquipment, getIdentifier ());
        }
        catch (DatabaseException e)
        {
            e.printStackTrace ();
        }
        return null;
    }

    @Override
    public void save ()
    {
        try
        {
            // If the source-control write throws, the row is not saved and the staged values stay
            // set, so a retried save writes the entry again.
            saveSourceControl ();
            BACViewFileMapper.save (database, this);
        }
        catch (DatabaseException e)
        {
            e.printStackTrace ();
            throw new RuntimeException (e);
        }
    }

    public void saveSourceControl () throws DatabaseException
    {
        if (parent_name != null)
        {
            // The current user, the staged comment and the present file name and bytes go into the
            // entry.
            SourceControlMapper.createSourceControlDef (database, parent_id, parent_name, SourceControlDef.Type.BacviewFile, source_id, database.getCurrentUserName (), comment, fileName, data);
            // parent_id resets to -1 and the others to null, so each staged entry is written only
            // once.
            comment = null;
            parent_id = -1;
            parent_name = null;
            source_id = null;
        }
    }

    @Override
    public boolean delete ()
    {
        try
        {
            // The bump comes before removal, so it happens even if the delete then fails.
            incrementEquipmentVersions();
            BACViewFileMapper.delete (database, id);
            return true;
        }
        catch (DatabaseException e)
        {
            e.printStackTrace ();
        }
        return false;
    }

    @Override
    public BacviewFileIdentifier getIdentifier()
    {
        return identifier;
    }

    @Override
    public void setIdentifier(BacviewFileIdentifier identifier)
    {
        this.identifier = identifier;
    }

    @Override
    public String getFileName()
    {
        return fileName;
    }

    @Override
    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }

    @Override
    public EquipmentDef getEquipment()
    {
        return EquipmentMapper.findByID(database, equipmentID);
    }

    @Override
    public long getEquipmentID()
    {
        return equipmentID;
    }

    @Override
    public void incrementEquipmentVersions ()
    {
        getEquipment().incrementVersion();
    }

    @Override
    public void setEquipment (EquipmentDef equipment)
    {
        equipmentID = equipment.getID();
    }

    @Override
    public void setEquipmentID (long equipmentID)
    {
        this.equipmentID = equipmentID;
    }

    @Override
    public byte[] getData()
    {
        return data;
    }

    @Override
    public void setData(byte[] data)
    {
        this.data = data;
    }

    @Override
    public void setComment (String comment)
    {
        this.comment = comment;
    }

    @Override
    public void setParentID (long parent_id)
    {
        this.parent_id = parent_id;
    }

    @Override
    public void setParentName (String parent_name)
    {
        this.parent_name = parent_name;
    }

    @Override
    public void setSourceID (String sourceID)
    {
        source_id = sourceID;
    }

    @Override
    public String toString ()
    {
        // The bytes go through SALDefinitionUtility.dumpToStringForData rather than being printed
        // raw.
        return  "id=" + id +
                " equipmentID=" + equipmentID +
                " fileName=\'" + fileName + '\'' +
                " data=" + SALDefinitionUtility.dumpToStringForData(data) +
                " identifier=" + identifier +
                " comment=\'" + comment + '\'' +
                " parent_id=" + parent_id +
                " parent_name=\'" + parent_name + '\'' +
                " source_id=\'" + source_id + '\'';
    }

    @Override
    public boolean equals (Object object)
    {
        if (!(object instanceof BacviewFileDef otherObject))
            return false;
        // The comment and staged source-control fields take no part; the identifier is compared
        // with ==, and the file name and bytes go through SALDefinitionUtility.areEqual.
        return (otherObject.getID() == id) &&
                (otherObject.getEquipmentID() == equipmentID) &&
                (SALDefinitionUtility.areEqual(otherObject.getFileName(), fileName)) &&
                (SALDefinitionUtility.areEqual(otherObject.getData(), data)) &&
                (otherObject.getIdentifier() == identifier);
    }
}
