/*
 * Maps rows of the attribute table, each holding a name, a value and an export flag, to
 * SalAttributeDef objects and back. createSalAttributeDef and save both write through
 * buildInsertOrUpdateExpression, so inserts and updates cover the same three columns, and the key
 * comes from the insert. Reads compose select queries, optionally filtered or sorted by name, and
 * hand them to selectSingle or selectMultiple. Those run each query inside a QueryTask and convert
 * each row with extractSalAttributeDef. Query failures are printed and turned into null or an
 * empty list.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.objectmapping;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.green.addonsupport.xdatabase.DatabaseReadAccess;
import com.callazo.green.addonsupport.xdatabase.Query;
import com.callazo.green.addonsupport.xdatabase.QueryTask;
import com.callazo.green.addonsupport.xdatabase.Result;
import com.callazo.green.addonsupport.xdatabase.dsl.SetExpression;
import com.callazo.salamander.foundation.datastore.definitions.SalAttributeDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objects.SalAttributeDefInstance;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SALAttributeMapper
{
	/**
	 * Reads the four columns of the current row; the Result must already have been advanced with
	 * next().
	 */
	public static SalAttributeDef extractSalAttributeDef(SALCrossDatabase database, Result result) throws DatabaseException {
		SalAttributeDefInstance definition = new SalAttributeDefInstance(database);
		definition.setID(result.get(database.salAttributeTable.salAttributeID));
		definition.setName(result.get(database.salAttributeTable.name));
		definition.setValue(result.get(database.salAttributeTable.value));
		definition.setExport(result.get(database.salAttributeTable.export));

		return definition;
	}

	/**
	 * Sets all three fields before add so the insert writes them, then returns the definition
	 * carrying the key the insert produced.
	 */
	public static SalAttributeDef createSalAttributeDef(SALCrossDatabase database, String name, String value, boolean export) throws DatabaseException {
		SalAttributeDefInstance salAttributeDef = new SalAttributeDefInstance(database);
		salAttributeDef.setName(name);
		salAttributeDef.setValue(value);
		salAttributeDef.setExport(export);

		add(database, salAttributeDef);

		return salAttributeDef;
	}


	private static void add(SALCrossDatabase database, SalAttributeDefInstance definition) throws DatabaseException
	{
		// The key column is left out of the set expressions, so the database assigns it; the
		// returned Number is stored as a long for later save, delete and findByID calls.
		Number number = database.insert(buildInsertOrUpdateExpression(database, definition));
		definition.setID(number.longValue());
	}


    /**
     * Overwrites name, value and export on the row whose key equals the definition's ID.
     */
    public static void save(SALCrossDatabase database, SalAttributeDef definition) throws DatabaseException
    {
        database.execute(database.buildUpdate(buildInsertOrUpdateExpression(database, definition)).
            where(database.salAttributeTable.salAttributeID.eq(definition.getID())));
    }

    /**
     * The columns written on both insert and update; each one must also be read back in
     * extractSalAttributeDef to survive a round trip.
     */
    private static SetExpression[] buildInsertOrUpdateExpression(SALCrossDatabase database, SalAttributeDef definition)
    {
        SetExpression[] setExpressions = new SetExpression[] {
                database.salAttributeTable.name.set(definition.getName()),
                database.salAttributeTable.value.set(definition.getValue()),
				database.salAttributeTable.export.set(definition.isExport())
        };

        return  setExpressions;
    }



    public static void delete(SALCrossDatabase database, long id ) throws DatabaseException {
        database.execute(database.buildDelete(database.salAttributeTable.tableSchema).where(database.salAttributeTable.salAttributeID.eq(id)));
    }


	/**
	 * Sorts ascending by name; rows that share a name come back in whatever order the database
	 * gives.
	 */
	public static List<SalAttributeDef> findAllSorted(SALCrossDatabase database)
	{
		return selectMultiple(database, database.buildSelect(database.salAttributeTable.allColumns()).orderBy(database.salAttributeTable.name.asc()));
	}

	public static SalAttributeDef findByID(SALCrossDatabase database, long id)
	{
		return selectSingle(database, database.buildSelect(database.salAttributeTable.allColumns()).where(database.salAttributeTable.salAttributeID.eq(id)));
	}

	/**
	 * If several rows share the name, only the first one returned is mapped.
	 */
	public static SalAttributeDef findByName(SALCrossDatabase database, String name)
	{
		return selectSingle(database, database.buildSelect(database.salAttributeTable.allColumns()).where(database.salAttributeTable.name.eq(name)));
	}

	public static List<SalAttributeDef> findAllExported(SALCrossDatabase database)
	{
		// The boolean export column itself is the filter, so only rows where it is true are
		// returned.
		return selectMultiple(database, database.buildSelect(database.salAttributeTable.allColumns()).where(database.salAttributeTable.export));
	}


	/**
	 * Returns null both when no row matches and when the query throws a DatabaseException.
	 */
	private static SalAttributeDef selectSingle(final SALCrossDatabase database, final Query query) {
        try {
            return database.runQuery(new QueryTask<SalAttributeDef>() {
                @Override
                public SalAttributeDef execute(DatabaseReadAccess databaseReadAccess) throws DatabaseException {
                    Result result = databaseReadAccess.execute(query);
                    if (!result.next())
                        return null;
                    return extractSalAttributeDef(database, result);
                }
            });
        } catch (DatabaseException e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Returns a new list of all matching rows, or the immutable empty list when the query throws.
     */
    private static List<SalAttributeDef> selectMultiple(final SALCrossDatabase database, final Query query) {
        try {
            return database.runQuery(new QueryTask<List<SalAttributeDef>>() {
                @Override
                public List<SalAttributeDef> execute(DatabaseReadAccess databaseReadAccess) throws DatabaseException {
                    List<SalAttributeDef> definitions = new ArrayList<SalAttributeDef>();
                    Result result = databaseReadAccess.execute(query);
                    while (result.next()) {
                        SalAttributeDef definition = extractSalAttributeDef(database, result);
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

}
