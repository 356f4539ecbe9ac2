/*
 * Represents one attachment row (a named, described block of bytes tied to an equipment record by
 * id) and persists it through AttachmentMapper. Only the equipment id is held, and getEquipment
 * fetches the equipment anew through EquipmentMapper on each call. A change to the name or
 * description, and a delete, bump the owning equipment's version. A source-control entry staged
 * through the parent, source and comment setters is written by save just before the attachment
 * row, and the staged values are then cleared.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.objects;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.salamander.api.EquipmentVersion;
import com.callazo.salamander.foundation.datastore.definitions.AttachmentDef;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.SourceControlDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.AttachmentMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.EquipmentMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.SourceControlMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;
import com.callazo.salamander.foundation.types.identifier.AttachmentIdentifier;

public class AttachmentDefInstance implements AttachmentDef
{
    private SALCrossDatabase database;

    private long id;
    /**
     * Only the id is kept; getEquipment, copy and incrementEquipmentVersions each look the
     * equipment up from it.
     */
    private long equipmentID;
    private String name;
    private String description;
    private byte[] data;
    private AttachmentIdentifier identifier;
    private String comment;
    private String fileName;
    /**
     * Together with source_id, parent_name and comment these stage a source-control entry; a
     * non-null parent_name is what marks the entry as pending for the next save.
     */
    private long parent_id;
    private String parent_name;
    private String source_id;

//********************************************************************************************************

    public AttachmentDefInstance (SALCrossDatabase database)
    {
        this.database = database;
    }

    @Override
    public long getID ()
    {
        return id;
    }

    public void setID (long id)
    {
        this.id = id;
    }

    @Override
    public String getDBTableName ()
    {
        return database.attachmentTable.tableSchema.getName ();
    }

    @Override
    public long getEquipmentID ()
    {
        return equipmentID;
    }

    @Override
    public void setEquipment (EquipmentDef equipmentDef)
    {
        equipmentID = equipmentDef.getID ();
    }

    @Override
    public void setEquipmentID (long equipmentID)
    {
        this.equipmentID = equipmentID;
    }

    @Override
    public EquipmentDef getEquipment ()
    {
        EquipmentDef equipmentDef;
        equipmentDef = EquipmentMapper.findByID (database, equipmentID);
        return equipmentDef;
    }

    @Override
    public void update (String fileName, String description)
    {
        // The check has to run before the setters overwrite the current values, or no difference
        // could be seen; note that the incoming fileName becomes the attachment's name, not its
        // fileName field.
        if (shouldUpdateEquipmentVersion (fileName, description))
        {
            incrementEquipmentVersions ();
        }
        setName (fileName);
        setDescription (description);
        save ();
    }

    private boolean shouldUpdateEquipmentVersion (String fileName, String description)
    {
        // Precondition: the stored description must be non-null because equals is called on it,
        // and the incoming fileName must be non-null too. Example: description "a" changing to "b"
        // returns true before the name is checked.
        if (!this.description.equals (description))
        {
            return true;
        }

        if (!fileName.equals (getName ()))
        {
            return true;
        }

        return false;
    }

    @Override
    public void save ()
    {
        try
        {
            // Source control is written first; if that throws, the attachment row is not saved,
            // the staged values stay set so a later save retries the entry, and the exception is
            // only printed.
            saveSourceControl ();
            AttachmentMapper.save (database, this);
        }
        catch (DatabaseException e)
        {
            e.printStackTrace ();
        }
    }

    public void saveSourceControl () throws DatabaseException
    {
        if (parent_name != null)
        {
            // The entry records the current user name, the staged comment and the present fileName
            // and data bytes.
            SourceControlMapper.createSourceControlDef (database, parent_id, parent_name, SourceControlDef.Type.Attachment, source_id, database.getCurrentUserName (), comment, fileName, data);
            // Clearing the staged values means a second save writes no further entry until a new
            // parent name is set; parent_id falls back to -1.
            comment = null;
            parent_id = -1;
            parent_name = null;
            source_id = null;
        }
    }

    @Override
    public AttachmentDef copy (EquipmentDef equipmentDef)
    {
        try
        {
            // getEquipment is called three times here, each a separate lookup; the comment on the
            // copy reads "Copied from: " followed by the source reference name, a dash and the
            // full version text from EquipmentVersion.
            EquipmentVersion versionHandler = new EquipmentVersion (getEquipment().getMajorVersion(), getEquipment().getMinorVersion());
            String comment = "Copied from: " + getEquipment().getReferenceName() + "-" + versionHandler.getFullVersion();
            // The new row sits under equipmentDef with the same description, name, bytes and
            // identifier; on a DatabaseException the error is printed and null is returned.
            return AttachmentMapper.createAttachment (database, equipmentDef,
                    getDescription (), getName(),
                    getData (), comment,
                    getIdentifier());
        }
        catch (DatabaseException e)
        {
            e.printStackTrace ();
        }
        return null;
    }

    @Override
    public void incrementEquipmentVersions ()
    {
        getEquipment().incrementVersion();
    }

    @Override
    public boolean delete ()
    {
        try
        {
            // The version is bumped before the row is removed, so the bump happens even if the
            // removal then fails; false is returned only for a DatabaseException.
            incrementEquipmentVersions();
            AttachmentMapper.delete (database, id);
            return true;
        }
        catch (DatabaseException e)
        {
            e.printStackTrace ();
        }
        return false;
    }

    @Override
    public String getName ()
    {
        return name;
    }

    @Override
    public void setName (String name)
    {
        this.name = name;
    }

    @Override
    public String getDescription ()
    {
        return description;
    }

    @Override
    public void setDescription (String description)
    {
        this.description = description;
    }

    @Override
    public byte[] getData ()
    {
        return data;
    }

    @Override
    public void setData (byte[] data)
    {
        this.data = data;
    }

    @Override
    public AttachmentIdentifier getIdentifier ()
    {
        return identifier;
    }

    @Override
    public void setIdentifier (AttachmentIdentifier identifier)
    {
        this.identifier = identifier;
    }

    @Override
    public void setComment (String comment)
    {
        this.comment = comment;
    }

    @Override
    public void setFileName (String fileName)
    {
        this.fileName = fileName;
    }

    @Override
    public String getFileName ()
    {
        return fileName;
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
    public String toString()
    {
        // The bytes go through SALDefinitionUtility.dumpToStringForData instead of being appended
        // directly, and the staged source-control values are included as they stand, so after a
        // save they show as -1 and 'null'.
        StringBuilder usageList = new StringBuilder();
        usageList.append ("id=");
        usageList.append (id);                               // 1
        usageList.append (" equipmentID=");
        usageList.append (equipmentID);                      // 2
        usageList.append (" fileName=\'");
        usageList.append (fileName);                         // 3
        usageList.append ("\'");
        usageList.append (" description=");
        usageList.append (description);                      // 4
        usageList.append (" name=\'");
        usageList.append (name);                             // 5
        usageList.append ("\'");
        usageList.append (" identifier=");
        usageList.append (identifier);                       // 6
        usageList.append (" data=");
        usageList.append (SALDefinitionUtility.dumpToStringForData(data));    // 7
        usageList.append (" comment=\'");
        usageList.append (comment);                          // 8
        usageList.append ("\'");
        usageList.append (" parent_id=");
        usageList.append (parent_id);                        // 9
        usageList.append (" parent_name=\'");
        usageList.append (parent_name);                      // 10
        usageList.append ("\'");
        usageList.append (" source_id=\'");
        usageList.append (source_id);                        // 11
        usageList.append ("\'");

        return usageList.toString ();
    }

    @Override
    public boolean equals (Object object)
    {
        // The identifier is compared with ==, and the file name, comment and staged source-control
        // fields take no part; description, name and data go through
        // SALDefinitionUtility.areEqual.
        if (!(object instanceof AttachmentDef otherObject))
            return false;
        return
                (otherObject.getID         () == id                  )   &&     // 1
                        (otherObject.getEquipmentID () == equipmentID         )   &&     // 2
                        (otherObject.getIdentifier  () == identifier          )   &&     // 6
                        (SALDefinitionUtility.areEqual (otherObject.getDescription (), description ))  &&     // 4
                        (SALDefinitionUtility.areEqual (otherObject.getName        (), name        ))  &&     // 5
                        (SALDefinitionUtility.areEqual (otherObject.getData        (), data        ));        // 7
    }
}
