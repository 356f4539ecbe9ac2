/*
 * Holds one access-control row in memory (an id, a user name, a password and an access level) and
 * writes or removes it through AccessControlMapper against the SALCrossDatabase given at
 * construction. The setters only change fields, and nothing reaches the database until save is
 * called. delete uses only the stored id. The two write paths handle a DatabaseException
 * differently: save lets the caller see it, while delete turns it into a false result.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.objects;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.salamander.foundation.datastore.definitions.AccessControlDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.AccessControlMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;

public class AccessControlDefInstance implements AccessControlDef
{
    /**
     * Supplies the table schema name and is passed to every mapper call; it is only assigned in
     * the constructor.
     */
    private SALCrossDatabase database;

    /**
     * Database key of the row; delete passes only this value to the mapper, so it must be set
     * before delete is called.
     */
    private long id;
    private String userName;
    private String password;
    private AccessLevel accessLevel;

//********************************************************************************************************

    public AccessControlDefInstance (SALCrossDatabase database)
    {
        this.database = database;
    }

    @Override
    public long getID()
    {
        return id;
    }

    public void setID (long id)
    {
        this.id = id;
    }

    @Override
    public String getDBTableName()
    {
        return database.accessControlTable.tableSchema.getName ();
    }

    @Override
    public String getUserName()
    {
        return userName;
    }

    @Override
    public void setUserName (String userName)
    {
        this.userName = userName;
    }

    @Override
    public String getPassword()
    {
        return password;
    }

    @Override
    public void setPassword (String password)
    {
        this.password = password;
    }

    @Override
    public void setAccessLevel (AccessLevel accessLevel)
    {
        this.accessLevel = accessLevel;
    }

    @Override
    public AccessLevel getAccessLevel()
    {
        return accessLevel;
    }

    @Override
    public void save()
    {
        try
        {
            // A DatabaseException is printed and rethrown unchecked, so callers learn that the row
            // was not written.
            AccessControlMapper.save (database, this);
        }
        catch (DatabaseException e)
        {
            e.printStackTrace ();
            throw new RuntimeException (e);
        }
    }

    @Override
    public boolean delete()
    {
        // Stays false unless the mapper returns without throwing, so a failed delete reaches the
        // caller as false rather than as an exception.
        boolean status = false;
        try
        {
            AccessControlMapper.delete (database, getID ());
            status = true;
        }
        catch (DatabaseException e)
        {
            e.printStackTrace ();
        }
        return status;
    }

    @Override
    public String toString ()
    {
        // The password is left out of this text, and a null user name shows as 'null'; for id 7
        // and user ann the text begins id=7 userName='ann' accessLevel= followed by the level's
        // own string form.
        StringBuilder usageList = new StringBuilder ();
        usageList.append (  "id=");
        usageList.append (id);                          // 1
        usageList.append (  " userName=");
        usageList.append ("\'");
        usageList.append (userName);                    // 2
        usageList.append ("\'");
        usageList.append (  " accessLevel=");
        usageList.append (accessLevel);                 // 3

        return usageList.toString ();
    }

    @Override
    public boolean equals (Object object)
    {
        // Any AccessControlDef implementation can compare equal, not only this class; name,
        // password and level go through SALDefinitionUtility.areEqual and the id is compared by
        // value.
        if (!(object instanceof AccessControlDef otherDefinition))
            return false;
        return
                (SALDefinitionUtility.areEqual (otherDefinition.getUserName     (), userName    ))       &&     // 2
                        (SALDefinitionUtility.areEqual (otherDefinition.getPassword     (), password    ))       &&     // 4
                        (SALDefinitionUtility.areEqual (otherDefinition.getAccessLevel  (), accessLevel ))       &&     // 5
                        (otherDefinition.getID () == id);      // 1
    }
}
