package com.callazo.salamander.foundation.datastore.xdatabase.objects;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.salamander.foundation.datastore.definitions.SourceControlDef;
import com.callazo.salamander.foundation.datastore.definitions.TemplateDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.SourceControlMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.TemplateMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;

/**
 * Provides xDB specific persistance of a Template definition in a known dB schema.
 *
 */
public class TemplateDefInstance implements TemplateDef
{

    /**
     * The Object which contains all of the dB tables and links to all of the dB Table Objects
     * within a specific SAL dB version
     */
    private SALCrossDatabase database;

    // The column values for one instance of this object

    /**
     * Read only ID assigned to the template
     */
    private long id;

    /**
     * The customer assigned name for the template
     */
    private String referenceName;

    /**
     * The binary representation of the template
     */
    private byte[] data;

    /**
     * The format of the binary data. This determines how the data should be interpreted.
     */
    private Type type;

    /**
     * Optional comment from the last update to the template
     */
    private String comment;

    /**
     * The optional ID of the parent object
     */
    private long parent_id;

    /**
     * The name of the parent object
     */
    private String parent_name;

    /**
     * The optional name of the template
     */
    private String source_id;

    // implementation of the Instance

    public TemplateDefInstance(SALCrossDatabase database)
    {
        this.database = database;
    }

    @Override
    public long getID()
    {
        return id;
    }

    @Override
    public String getDBTableName()
    {
        return database.templateTable.tableSchema.getName();
    }

    public void setID(long id)
    {
        this.id = id;
    }

    @Override
    public String getReferenceName()
    {
        return referenceName;
    }

    @Override
    public void setReferenceName(String referenceName)
    {
        this.referenceName = referenceName;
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
    public Type getType()
    {
        return type;
    }

    @Override
    public void setType(Type type)
    {
        this.type = type;
    }

    @Override
    public void save()
    {
        try
        {
            // The source-control record is written before the template row; if it throws, the
            // template itself is not saved.
            saveSourceControl();
            TemplateMapper.save(database, this);
        }
        catch (DatabaseException e)
        {
            throw new IllegalStateException("Failed to save template " + referenceName, e);
        }
    }

    /**
     * Saves this object into the dB Source Control table
     */
    public void saveSourceControl() throws DatabaseException
    {
        // A history record is written only when a comment has been set, so saving without a
        // comment leaves no source-control entry.
        if (comment != null)
        {
            SourceControlMapper.createSourceControlDef(database,
                    parent_id,
                    parent_name,
                    SourceControlDef.Type.Template,
                    source_id,
                    database.getCurrentUserName(),
                    comment,
                    getFileName(),
                    data);
            // The fields are reset after writing so a later save() does not record the same
            // revision twice; parent_id returns to -1, not 0.
            comment = null;
            parent_id = -1;
            parent_name = null;
            source_id = null;
        }
    }

    /**
     * Gets the synthesized filename for this template.
     * @return the filename for this template
     */
    public String getFileName()
    {
        // Example: referenceName "Ahu" with a type whose string form is "XML" gives "Ahu.XML"; a
        // null referenceName gives "null.XML".
        return referenceName + "." + getType();
    }

    @Override
    public boolean delete()
    {
        try
        {
            // Only the template row is deleted; its source-control history records remain.
            TemplateMapper.delete(database, id);
            return true;
        }
        catch (DatabaseException e)
        {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void update(String templateName, byte[] data, String comment)
    {
        // The source ID is set to the template name so the history record links back to this
        // template.
        setReferenceName(templateName);
        setData(data);
        setComment(comment);
        setSourceID(templateName);
        // A non-null comment here makes save() write a history record holding this new data.
        save();
    }
    @Override
    public void setComment(String comment)
    {
        this.comment = comment;
    }

    @Override
    public void setParentID(long parent_id)
    {
        this.parent_id = parent_id;
    }

    @Override
    public void setParentName(String parent_name)
    {
        this.parent_name = parent_name;
    }

    @Override
    public void setSourceID(String sourceID)
    {
        this.source_id = sourceID;
    }

    @Override
    public String toString()
    {
        return "id=" + id +
                " referenceName='" + referenceName + "\'" +
                " data=" + data.toString() +
                " type=" + type +
                " comment='" + comment + "'" +
                " parent_id=" + parent_id +
                " parent_name='" + parent_name + "'" +
                " source_id='" + source_id + "'";
    }

    @Override
    public boolean equals( Object object )
    {
        if (!(object instanceof TemplateDef otherObject))
            return false;

        // Equality leaves out comment and parent fields, which save() clears anyway.
        return otherObject.getID() == id &&
                otherObject.getType() == type &&
                SALDefinitionUtility.areEqual(otherObject.getData(), data ) &&
                SALDefinitionUtility.areEqual(otherObject.getReferenceName(), referenceName);
    }

}
