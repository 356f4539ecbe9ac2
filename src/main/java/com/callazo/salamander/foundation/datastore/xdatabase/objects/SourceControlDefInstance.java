package com.callazo.salamander.foundation.datastore.xdatabase.objects;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.salamander.foundation.datastore.definitions.SourceControlDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.SourceControlMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;

import java.util.Calendar;
import java.util.Date;

/**
 * Provides access to the xDB specific persistance of a Source Control definition in a known dB schema.
 *
 */
public class SourceControlDefInstance implements SourceControlDef
{

    /**
     * The Object which contains all of the dB tables and links to all of the dB Table Objects
     * within a specific SAL dB version
     */
    private SALCrossDatabase database;

    // The column values for one instance of this object

    /**
     * The Read only master ID of the instance
     */
    private long id;

    /**
     * The binary data stored for the Source Control Object
     */
    private byte[] data;

    /**
     * The Link to the parent of this object
     */
    private long parentID;

    /**
     * The descriptive name of the parent object
     */
    private String parentName;

    /**
     * the Name of the user that this object is associated with
     */
    private String userName;

    /**
     * The Date/time stamp of the object
     */
    private Date timestamp;

    /**
     * The Source Control filename the data represents.
     */
    private String fileName;

    /**
     * The format of the binary data. This determines how the data should be interpreted.
     */
    private String type;

    /**
     * Identifier of the source of the data, e.g. the reference name of a template.
     */
    private String sourceID;

    /**
     * Optional comment from the last update to the source control item
     */
    private String userComment;

    // implementation of the instance

    public SourceControlDefInstance(SALCrossDatabase database)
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
    public String getDBTableName()
    {
        return database.sourceControlTable.tableSchema.getName();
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

    /**
     * Saves the Source Control data to the dB
     */
    @Override
    public void save()
    {
        try
        {
            SourceControlMapper.save(database, this);
        }
        catch (DatabaseException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public long getParentID()
    {
        return parentID;
    }

    @Override
    public void setParentID(long parentID)
    {
        this.parentID = parentID;
    }

    @Override
    public String getParentName()
    {
        return parentName;
    }

    @Override
    public void setParentName(String parentName)
    {
        this.parentName = parentName;
    }

    public String getUserName()
    {
        return userName;
    }

    public void setUserName(String userName)
    {
        this.userName = userName;
    }

    @Override
    public Date getTimestamp()
    {
        return timestamp;
    }

    @Override
    public void setTimestamp(Date timestamp)
    {
        this.timestamp = timestamp;
    }

    @Override
    public void setTimestamp()
    {
        Calendar calendar =Calendar.getInstance();
        // Milliseconds are zeroed so that a timestamp stored with second precision still compares
        // equal in equals() after reload.
        calendar.set(Calendar.MILLISECOND, 0);
        timestamp = calendar.getTime();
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
    public String getType()
    {
        return type;
    }

    @Override
    public void setType(Type type)
    {
        // Only the type's text is kept; getType() returns that String, not the enum.
        this.type = type.getText();
    }

    @Override
    public void setType(String type)
    {
        this.type = type;
    }

    @Override
    public void setUser(String user)
    {
        this.userName = user;
    }

    @Override
    public String getUser()
    {
        return this.userName;
    }

    @Override
    public void setComment(String comment)
    {
        this.userComment = comment;
    }

    @Override
    public String getComment()
    {
        return userComment;
    }

    @Override
    public void setSourceId(String sourceId)
    {
        this.sourceID = sourceId;
    }

    @Override
    public String getSourceId()
    {
        return sourceID;
    }

    @Override
    public String getTableName()
    {
        // Returns the same name as getDBTableName().
        return database.sourceControlTable.tableSchema.getName();
    }

    /**
     * Deletes the Source Control data from the dB
     *
     * @return true if the delete succeeded, false otherwise
     */
    @Override
    public boolean delete()
    {
        try
        {
            SourceControlMapper.delete(database, id);
            return true;
        }
        catch (DatabaseException e)
        {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public String toString()
    {
        return "id=" + id +
                " data=" + SALDefinitionUtility.dumpToStringForData(data) +
                " parentID=" + parentID +
                " parentName='" + parentName + "\'" +
                " userName='" + userName + "\'" +
                " timestamp= (" + timestamp.getTime() + ") " + timestamp +
                " fileName='" + fileName + "\'" +
                " type='" + type + "\'" +
                " sourceID='" + sourceID + "\'" +
                " userComment='" + userComment + "\'";
    }

    @Override
    public boolean equals( Object object )
    {
        if (!(object instanceof SourceControlDef otherObject) )
            return false;

        // Timestamps are compared null-safely, so a null on either side just compares unequal
        // unless both are null.
        return otherObject.getID() == id && otherObject.getParentID() == parentID &&
                SALDefinitionUtility.areEqual(otherObject.getTimestamp(), timestamp) &&
                SALDefinitionUtility.areEqual(otherObject.getParentName(), parentName) &&
                SALDefinitionUtility.areEqual(otherObject.getUser(), userName) &&
                SALDefinitionUtility.areEqual(otherObject.getFileName(), fileName) &&
                SALDefinitionUtility.areEqual(otherObject.getType(), type) &&
                SALDefinitionUtility.areEqual(otherObject.getSourceId(), sourceID) &&
                SALDefinitionUtility.areEqual(otherObject.getComment(), userComment) &&
                SALDefinitionUtility.areEqual(otherObject.getData(), data);

    }
}
