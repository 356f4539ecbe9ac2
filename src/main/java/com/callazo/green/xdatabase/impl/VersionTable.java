/*
 * Keeps one row per database name in a table called VERSION_, holding that database's schema
 * version number. Reads run through the database's query task and writes through its update task.
 * A write first tries an update and falls back to an insert when no row matched.
 */
package com.callazo.green.xdatabase.impl;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.green.addonsupport.xdatabase.DatabaseReadAccess;
import com.callazo.green.addonsupport.xdatabase.DatabaseSchema;
import com.callazo.green.addonsupport.xdatabase.DatabaseWriteAccess;
import com.callazo.green.addonsupport.xdatabase.QueryTask;
import com.callazo.green.addonsupport.xdatabase.Result;
import com.callazo.green.addonsupport.xdatabase.UpdateTask;
import com.callazo.green.addonsupport.xdatabase.column.IntColumn;
import com.callazo.green.addonsupport.xdatabase.column.StringColumn;
import com.callazo.green.addonsupport.xdatabase.type.SQLType;
import com.callazo.green.xdatabase.impl.columns.IntColumnImpl;
import com.callazo.green.xdatabase.impl.columns.StringColumnImpl;

public class VersionTable extends TableSchemaImpl
{
    /**
     * Field initializers run after the superclass constructor, so the table definition already
     * exists when these columns are created.
     */
    private final StringColumn dbName = new StringColumnImpl(this, "Database_Name", 50);
    private final IntColumn version = new IntColumnImpl(this, "Database_Version");

    VersionTable(DatabaseImpl db)
    {
        super(db, "VERSION_");
    }

    public int getVersion() throws DatabaseException
    {
        return db.runQuery(new QueryTask<Integer>()
        {
            @Override
            public Integer execute(DatabaseReadAccess access) throws DatabaseException
            {
                Result result = access.execute(db.buildSelect((SQLType<?>) version).where(dbName.eq(db.getName())));
                // Only the first matching row is read, and no matching row gives -1.
                if(result.next())
                    return result.get(version);
                else
                    return -1;
            }
        });
    }

    public void setVersion(final int ver) throws DatabaseException
    {
        updateVersion(db.getName(), ver);
    }
                                                           
    /**
     * Writes the new schema's name and version, then records that version in the in-memory
     * definition; setVersion skips this last step.
     */
    public void updateVersion(DatabaseSchema newDb) throws DatabaseException
    {
        updateVersion(newDb.getName(), newDb.getVersion());
        db.getDefinition().setVersion(newDb.getVersion());
    }

    private void updateVersion(final String name, final int ver) throws DatabaseException
    {
        db.runUpdate(new UpdateTask()
        {
            @Override
            public void execute(DatabaseWriteAccess access) throws DatabaseException
            {
                // Matches rows on the current database name while also setting the name column to
                // name, so an existing row can be renamed; rows is the number of rows updated.
                int rows = access.execute(db.buildUpdate(version.set(ver), dbName.set(name)).where(dbName.eq(db.getName())));
                // Zero updated rows means no row exists yet for this database name, so one is
                // inserted with the same values.
                if(rows == 0)
                {
                    access.execute(db.buildInsert(dbName.set(name), version.set(ver)));
                }
            }
        });
    }
}
