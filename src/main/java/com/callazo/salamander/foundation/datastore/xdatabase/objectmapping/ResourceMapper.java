/*
 * Maps rows of the resource table in a SALCrossDatabase to ResourceDef objects and back. Inserts
 * and updates both take their column values from buildInsertOrUpdateExpression, so they write the
 * same data and string columns; the key is taken from the value the insert returns. Reads build a
 * select over all columns and pass it to selectSingle or selectMultiple, which run it as a
 * QueryTask and turn each row into a ResourceDefInstance through extractResourceDef. The get, set
 * and delete resource helpers wrap these calls and report failures as null, false or a printed
 * stack trace instead of an exception.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.objectmapping;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.green.addonsupport.xdatabase.DatabaseReadAccess;
import com.callazo.green.addonsupport.xdatabase.Query;
import com.callazo.green.addonsupport.xdatabase.QueryTask;
import com.callazo.green.addonsupport.xdatabase.Result;
import com.callazo.green.addonsupport.xdatabase.dsl.SetExpression;
import com.callazo.salamander.foundation.datastore.definitions.ResourceDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objects.ResourceDefInstance;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class ResourceMapper
{
    /**
     * Copies the key, data and string columns of the row the Result is positioned on, so callers
     * must have called next() first, as both select helpers do.
     */
    public static ResourceDef extractResourceDef(SALCrossDatabase database, Result result) throws DatabaseException {
        ResourceDefInstance definition = new ResourceDefInstance(database);
        definition.setID(result.get(database.resourceTable.resourceID));
        definition.setData(result.get(database.resourceTable.data));
        definition.setString(result.get(database.resourceTable.string));

        return definition;
    }

    public static ResourceDef createResourceDef(SALCrossDatabase database, Locale locale, String string, byte[] data) throws DatabaseException {
        ResourceDefInstance resourceDef = new ResourceDefInstance(database);
        resourceDef.setString(string);
        // When data is null the setter is skipped, and the insert writes whatever data the new
        // instance already holds.
        if (data != null)
        {
            resourceDef.setData(data);
        }

        add(database, resourceDef);

        return resourceDef;
    }


	private static void add(SALCrossDatabase database, ResourceDefInstance definition) throws DatabaseException
	{
		// The key column is not among the set expressions, so the insert leaves it to the
		// database; the key it returns comes back as a Number and is stored as a long so later
		// save and delete calls can find this row.
		Number number = database.insert(buildInsertOrUpdateExpression(database, definition));
		definition.setID(number.longValue());
	}


    public static void save(SALCrossDatabase database, ResourceDef definition) throws DatabaseException
    {
        // Rewrites the data and string columns of the row whose key equals the definition's ID;
        // this method does not check how many rows were changed.
        database.execute(database.buildUpdate(buildInsertOrUpdateExpression(database, definition)).
            where(database.resourceTable.resourceID.eq(definition.getID())));
    }

    /**
     * Exactly these columns are written on both insert and update; a column missing here is never
     * persisted, and one added here must also be read in extractResourceDef.
     */
    private static SetExpression[] buildInsertOrUpdateExpression(SALCrossDatabase database, ResourceDef definition)
    {
        SetExpression[] setExpressions = new SetExpression[] {
                database.resourceTable.data.set(definition.getData()),
                database.resourceTable.string.set(definition.getString())
        };

        return  setExpressions;
    }



    public static void delete(SALCrossDatabase database, long id ) throws DatabaseException {
        database.execute(database.buildDelete(database.resourceTable.tableSchema).where(database.resourceTable.resourceID.eq(id)));
    }


    public static List<ResourceDef> findAll(SALCrossDatabase database)
    {
        return selectMultiple(database, database.buildSelect(database.resourceTable.allColumns()));
    }

    public static ResourceDef findByID(SALCrossDatabase database, long id)
    {
        return selectSingle(database, database.buildSelect(database.resourceTable.allColumns()).where(database.resourceTable.resourceID.eq(id)));
    }

    public static ResourceDef findByString(SALCrossDatabase database, String soughString)
    {
        return selectSingle(database, database.buildSelect(database.resourceTable.allColumns()).where(database.resourceTable.string.eq(soughString)));
    }


    /**
     * Maps only the first row, ignoring any others. Returns null both when nothing matches and
     * when the query throws, so callers cannot tell the two cases apart.
     */
    private static ResourceDef selectSingle(final SALCrossDatabase database, final Query query) {
        try {
            return database.runQuery(new QueryTask<ResourceDef>() {
                @Override
                public ResourceDef execute(DatabaseReadAccess databaseReadAccess) throws DatabaseException {
                    Result result = databaseReadAccess.execute(query);
                    // next() both tests for a row and moves onto it, which is the position
                    // extractResourceDef reads from.
                    if (!result.next())
                        return null;
                    return extractResourceDef(database, result);
                }
            });
        } catch (DatabaseException e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Gathers every row in the order the database returns them; on a DatabaseException it returns
     * the immutable Collections.emptyList(), so callers must not add to the result.
     */
    private static List<ResourceDef> selectMultiple(final SALCrossDatabase database, final Query query) {
        try {
            return database.runQuery(new QueryTask<List<ResourceDef>>() {
                @Override
                public List<ResourceDef> execute(DatabaseReadAccess databaseReadAccess) throws DatabaseException {
                    List<ResourceDef> definitions = new ArrayList<ResourceDef>();
                    Result result = databaseReadAccess.execute(query);
                    while (result.next()) {
                        ResourceDef definition = extractResourceDef(database, result);
                        definitions.add(definition);
                    }
                    return definitions;
                }
            });
        } catch (DatabaseException e) {
            e.printStackTrace();
            return Collections.emptyList();
        }
    }



    public static String dumpFullTableContents(SALCrossDatabase database)
	{
		List<ResourceDef> list = findAll(database);

		return dumpDefinitions(list);
	}

	/**
	 * Writes one line per definition: key, data size, then the text. The string must not be null,
	 * because its length is read.
	 */
	public static String dumpDefinitions(List<ResourceDef> list)
    {
        StringBuilder destinationBuilder = new StringBuilder();

        for (ResourceDef resourceDef : list)
        {
            destinationBuilder.append("ID: ").append(resourceDef.getID());

            appendDataDescription(resourceDef.getData(), destinationBuilder);

            String text = resourceDef.getString();
            // Example: a 30-character text prints its first 25 characters in quotes followed by
            // "...", while a text of exactly 25 characters takes the else branch and prints whole
            // with no ellipsis.
            if (text.length() > 25)
            {
                text = text.substring(0, 25);
                destinationBuilder.append("  Text (first 25): '").append(text).append("'...");
            }
            else
            {
                destinationBuilder.append("  Text: '").append(text).append("'");
            }
            destinationBuilder.append('\n');

        }

		return destinationBuilder.toString();
    }

    /**
     * Prints the byte count, or "[None]" for null; an empty array prints as "0 bytes", so the two
     * cases stay distinguishable.
     */
    public static void appendDataDescription(byte[] data, StringBuilder destinationBuilder)
    {
        if (data == null) {
            destinationBuilder.append("  Data: [None] ");
        } else {
            destinationBuilder.append("  Data: ").append(data.length).append(" bytes ");
        }
    }


    /**
     * Returns null when no row has this ID and also when the lookup fails, because findByID turns
     * errors into null.
     */
    public static byte[] getResourceData(SALCrossDatabase database, Locale locale, long id)
    {
        ResourceDef resourceDef = findByID(database, id);
        if (resourceDef != null)
        {
            return resourceDef.getData();
        }
        else
        {
            return null;
        }
    }

    /**
     * This is a read-modify-write: the row is loaded, its data is replaced, and both columns are
     * saved, so the string is written back with the value just read. Returns false when no row has
     * this ID or when the save throws.
     */
    public static boolean setResourceData(SALCrossDatabase database, Locale locale, long id, byte[] data)
    {
        ResourceDef resourceDef = findByID(database, id);
        if (resourceDef != null)
        {
            resourceDef.setData(data);

            try
            {
                save(database, resourceDef);
                return true;
            }
            catch (DatabaseException e)
            {
                e.printStackTrace();
                return false;
            }
        }
        else
        {
            return false;
        }
    }

    /**
     * Returns null when no row matches or the lookup fails.
     */
    public static String getResourceString(SALCrossDatabase database, Locale locale, long id)
    {
        ResourceDef resourceDef = findByID(database, id);
        if (resourceDef != null)
        {
            return resourceDef.getString();
        }
        else
        {
            return null;
        }
    }

    /**
     * The same read-modify-write as setResourceData, but for the string; the data column is
     * written back unchanged.
     */
    public static boolean setResourceString(SALCrossDatabase database, Locale locale, long id, String text)
    {
        ResourceDef resourceDef = findByID(database, id);
        if (resourceDef != null)
        {
            resourceDef.setString(text);
            try
            {
                save(database, resourceDef);
                return true;
            }
            catch (DatabaseException e)
            {
                e.printStackTrace();
                return false;
            }
        }
        else
        {
            return false;
        }
    }

    /**
     * Any DatabaseException is printed and swallowed, so the caller gets no sign that the delete
     * failed.
     */
    public static void deleteResource(SALCrossDatabase database, Locale locale, long id)
    {
        try
        {
            delete(database, id);
        }
        catch (DatabaseException e)
        {
            e.printStackTrace();
        }
    }
}
