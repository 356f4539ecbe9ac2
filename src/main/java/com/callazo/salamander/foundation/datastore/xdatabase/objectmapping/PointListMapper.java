package com.callazo.salamander.foundation.datastore.xdatabase.objectmapping;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.green.addonsupport.xdatabase.DatabaseReadAccess;
import com.callazo.green.addonsupport.xdatabase.Query;
import com.callazo.green.addonsupport.xdatabase.QueryTask;
import com.callazo.green.addonsupport.xdatabase.Result;
import com.callazo.green.addonsupport.xdatabase.Update;
import com.callazo.green.addonsupport.xdatabase.dsl.SetExpression;
import com.callazo.salamander.foundation.datastore.definitions.ICEDef;
import com.callazo.salamander.foundation.datastore.definitions.OptionDef;
import com.callazo.salamander.foundation.datastore.definitions.PointListDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objects.PointListDefInstance;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;
import com.callazo.salamander.foundation.types.identifier.PointListIdentifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * X Database Maps a {@link com.callazo.salamander.foundation.datastore.xdatabase.tables.PointListTable PointListTable}
 * <p>
 * row to a {@link com.callazo.salamander.foundation.datastore.definitions.PointListDef PointListDef} and writes the
 * data of a PointListDef to the corresponding record
 */
public class PointListMapper
{
    /**
     * Maps a result set row to an instance of PointListDef.
     *
     * @param result The result set containing the row data
     * @return A PointListDef instance representing the row data
     * @throws DatabaseException When the object cannot be constructed
     */
    public static PointListDef extractPointListDef(final SALCrossDatabase database, Result result) throws DatabaseException
    {
        // The instance is bound to the database it was read from, so later lazy lookups and saves
        // through it go to that same database.
        PointListDefInstance pointList = new PointListDefInstance(database);

        // Only the raw key columns are copied here; the owning ICE and option rows are not loaded,
        // so reading many rows costs one query in total.
        pointList.setID(result.get(database.pointListTable.pointListID));
        pointList.setICEID(result.get(database.pointListTable.iceID));
        pointList.setOptionID(result.get(database.pointListTable.optionID));

        // The identifier is stored as text written by toString in buildInsertOrUpdateExpression,
        // so valueOf must accept exactly that form or reading the row back fails.
        String identifierString = result.get(database.pointListTable.identifier);
        // If the stored text names no known identifier, valueOf is likely to throw an unchecked
        // exception, which is not caught by the DatabaseException handlers in selectSingle or
        // selectMultiple.
        PointListIdentifier identifier = PointListIdentifier.valueOf(identifierString);
        pointList.setIdentifier(identifier);

        return pointList;
    }

    /**
     * Inserts a new PointListDef instance and returns the new instance
     *
     * @param database   The Database to store in
     * @param iceDef     The ICE Def the point list belongs to
     * @param optionDef  The option Def the point list belongs to
     * @param identifier The identifier for the point list
     * @return The new PointListDefInstance instance
     * @throws DatabaseException When the object cannot be constructed
     */
    public static PointListDef createPointListDef(final SALCrossDatabase database, ICEDef iceDef, OptionDef optionDef, PointListIdentifier identifier) throws DatabaseException
    {
        // Creates new instances of a pointListDef
        PointListDefInstance pointList = new PointListDefInstance(database);

        // Fill in the details
        pointList.setIdentifier(identifier);

        // An option takes precedence over an ICE; when both are given only the option is linked,
        // and when neither is given the row is inserted with no owner set.
        if (optionDef != null)
        {
            // Linking through the option rather than setting the raw ID lets the instance take the
            // option's ID for the optionID column written on insert.
            pointList.setOption(optionDef);
        }
        else if (iceDef != null)
        {
            // Reached only when no option was supplied, so a point list is owned by at most one of
            // the two.
            pointList.setICE(iceDef);
        }

        // This code inserts the row
        add(database, pointList);

        // Return instance
        return pointList;
    }

    /**
     * Adds the PointListDefInstance to the database
     *
     * @param database  The database the point list def instance is from
     * @param pointList The PointListDefInstance to add to the database
     * @throws com.callazo.green.addonsupport.xdatabase.DatabaseException When the row cannot be inserted
     */
    private static void add(final SALCrossDatabase database, PointListDefInstance pointList) throws DatabaseException
    {
// This code inserts the row in the point list table...
        Number pkValue = database.insert(buildInsertOrUpdateExpression(database, pointList));

        // And, if the operation was successful ...
        // Set the point list assigned primary key value as the ID to the current instance
        pointList.setID(pkValue.longValue());
    }

    /**
     * Updates an existing Point List record with new values in the given PointListDef
     *
     * @param database  The database the point list is from
     * @param pointList The PointListDef to save to the database
     * @throws DatabaseException When the save is unsuccessful or cannot be completed
     */
    public static void save(final SALCrossDatabase database, PointListDef pointList) throws DatabaseException
    {
        // Get the updated values and save using the pk column
        Update updatePointListTable = database.buildUpdate(
                buildInsertOrUpdateExpression(database, pointList)).
                where(database.pointListTable.pointListID.eq(pointList.getID()));

        // An update whose ID matches no row changes nothing, so saving an object that was never
        // inserted is silently lost rather than reported.
        database.execute(updatePointListTable);
    }

    /**
     * Builds an expression to set the values of a Point List record
     *
     * @param database  the database the point list is from
     * @param pointList the PointListDef to build the expression from
     * @return the set expression array for the new point list
     */
    private static SetExpression[] buildInsertOrUpdateExpression(final SALCrossDatabase database, PointListDef pointList)
    {
        // The same column set serves both insert and update, so the primary key is never written
        // here; on insert it comes back from the database and on update it is used in the where
        // clause.
        return new SetExpression[]{
                database.pointListTable.iceID.set(pointList.getICEID()),
                database.pointListTable.identifier.set(pointList.getIdentifier().toString()),
                database.pointListTable.optionID.set(pointList.getOptionID())
        };
    }

    /**
     * Removes the point list with the given primary key from the database.
     * Note that if the point list is linked to/by any other items the deletion may be prevented by the
     * relational integrity constraints
     *
     * @param database    The database the point list is from
     * @param pointListID The primary key of the record to delete
     * @throws DatabaseException When the object cannot be deleted
     */
    public static void delete(final SALCrossDatabase database, long pointListID) throws DatabaseException
    {
        // Rows that reference this point list, such as points, may block the delete through
        // integrity constraints and surface as a DatabaseException.
        Update deletePointList = database.buildDelete(database.pointListTable.tableSchema).
                where(database.pointListTable.pointListID.eq(pointListID));

        // Deleting an ID that does not exist affects no rows and does not raise an error.
        database.execute(deletePointList);
    }

    /**
     * Returns a list of all point lists in the database.
     * If there are no point lists defined, the resulting list will have a size of zero
     *
     * @param database The database to search in
     * @return a List of {@link com.callazo.salamander.foundation.datastore.definitions.PointListDef} instances.
     */
    public static List<PointListDef> findAll(final SALCrossDatabase database)
    {
        // The select has no ordering, so the order of the returned list is whatever the database
        // yields.
        Query selectPointList = database.buildSelect(database.pointListTable.allColumns());
        return selectMultiple(database, selectPointList);
    }

    /**
     * Finds the Point List with the unique key pointListID
     *
     * @param database    the database that the point list is from
     * @param pointListID the point list id to look for
     * @return the PointListDef or null
     */
    public static PointListDef findByID(final SALCrossDatabase database, long pointListID)
    {
        // The primary key guarantees at most one match.
        Query selectPointList = database.buildSelect(database.pointListTable.allColumns()).
                where(database.pointListTable.pointListID.eq(pointListID));

        return selectSingle(database, selectPointList);
    }

    /**
     * Finds the Point List with the unique key iceID
     *
     * @param database the database that the point list is from
     * @param iceID    the ice id to look for
     * @return the PointListDef or null
     */
    public static PointListDef findByICEID(final SALCrossDatabase database, long iceID)
    {
        // If more than one point list shares the ICE ID, selectSingle returns only the first row
        // the database yields.
        Query selectPointList = database.buildSelect(database.pointListTable.allColumns()).
                where(database.pointListTable.iceID.eq(iceID));

        return selectSingle(database, selectPointList);
    }

    /**
     * Finds the Point List with the unique key optionID
     *
     * @param database the database that the point list is from
     * @param optionID the option id to look for
     * @return the PointListDef or null
     */
    public static PointListDef findByOptionID(final SALCrossDatabase database, long optionID)
    {
        // As with the ICE lookup, only the first matching row is returned if several share this
        // option ID.
        Query selectPointList = database.buildSelect(database.pointListTable.allColumns()).
                where(database.pointListTable.optionID.eq(optionID));

        return selectSingle(database, selectPointList);
    }

    /**
     * Extracts a single row from the results of a query
     *
     * @param database the database to get the point list from
     * @param query    the search query
     * @return the point list or null
     */
    private static PointListDef selectSingle(final SALCrossDatabase database, final Query query)
    {
        // Failures are swallowed and reported as null, so callers cannot tell a missing row from a
        // database error.
        try
        {
            return database.runQuery(new QueryTask<PointListDef>()
            {
                @Override
                public PointListDef execute(DatabaseReadAccess access) throws DatabaseException
                {
                    Result result = access.execute(query);
                    // An empty result gives null; any rows after the first are never read.
                    if (!result.next())
                    {
                        return null;
                    }
                    return extractPointListDef(database, result);
                }
            });
        }
        catch (DatabaseException e)
        {
            // The error goes only to standard error; nothing is rethrown to the caller.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Extracts the result of a query which should be multiple rows
     *
     * @param database the database to get the point list from
     * @param query    the search query
     * @return the list of point lists found
     */
    private static List<PointListDef> selectMultiple(final SALCrossDatabase database, final Query query)
    {
        // On failure callers get an empty list, indistinguishable from a table with no matching
        // rows.
        try
        {
            return database.runQuery(new QueryTask<List<PointListDef>>()
            {
                @Override
                public List<PointListDef> execute(DatabaseReadAccess access) throws DatabaseException
                {
                    // A new list is built for each run, so the caller may modify what is returned
                    // on success.
                    List<PointListDef> pointLists = new ArrayList<>();
                    Result result = access.execute(query);

                    // Go through them and add them to the list
                    while (result.next())
                    {
                        PointListDef pointList = extractPointListDef(database, result);
                        pointLists.add(pointList);
                    }
                    return pointLists;
                }
            });
        }
        catch (DatabaseException e)
        {
            e.printStackTrace();
            // The list returned on failure is immutable, unlike the one returned on success, so
            // callers that add to it will throw.
            return Collections.emptyList();
        }
    }
}
