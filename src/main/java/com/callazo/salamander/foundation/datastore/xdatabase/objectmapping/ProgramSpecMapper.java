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
import com.callazo.salamander.foundation.datastore.definitions.ProgramSpecDef;
import com.callazo.salamander.foundation.datastore.definitions.ResourceDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objects.ProgramSpecDefInstance;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.ProgramSpecTable;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;
import com.callazo.salamander.foundation.types.identifier.ProgramSpecIdentifier;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * X Database Maps a {@link com.callazo.salamander.foundation.datastore.xdatabase.tables.ProgramSpecTable ProgramSpecTable}
 * row to a {@link com.callazo.salamander.foundation.datastore.definitions.ProgramSpecDef ProgramSpecDef} and writes
 * the data of a ProgramSpecDef to the corresponding record
 */
public class ProgramSpecMapper
{
    /**
     * Maps a result set row to an instance of ProgramSpecDef.
     *
     * @param result The result set containing the row data
     * @return A ProgramSpecDef instance representing the row data
     * @throws DatabaseException When the object cannot be constructed
     */
    public static ProgramSpecDef extractProgramSpecDef(final SALCrossDatabase database, Result result) throws DatabaseException
    {
        // Only foreign key IDs are copied; the option, ICE and resource rows are not loaded here.
        ProgramSpecDefInstance programSpecDef = new ProgramSpecDefInstance(database);
        programSpecDef.setID(result.get(database.programSpecTable.programSpecID));
        programSpecDef.setOptionID(result.get(database.programSpecTable.option));
        programSpecDef.setResourceID(result.get(database.programSpecTable.resource));
        programSpecDef.setICEID(result.get(database.programSpecTable.ice));
        String typeString = result.get(database.programSpecTable.identifier);
        // The identifier text must match the form written by toString on insert, or valueOf fails
        // with an unchecked exception.
        programSpecDef.setIdentifier(ProgramSpecIdentifier.valueOf(typeString));
        return programSpecDef;
    }

    /**
     * Adds a new program spec to the database
     *
     * @param database   The Database to store in
     * @param xhtml      The xhtml for the program spec
     * @param iceDef     The ice def the program spec belongs to
     * @param optionDef  The option def the program spec belongs to
     * @param identifier The program spec identifier
     * @return The program spec def instance for the new program spec
     * @throws DatabaseException if the program spec cannot be added
     */
    public static ProgramSpecDef createProgramSpec(final SALCrossDatabase database, Locale locale, String xhtml, ICEDef iceDef, OptionDef optionDef, ProgramSpecIdentifier identifier) throws DatabaseException
    {
        // Create the new object
        ProgramSpecDefInstance programSpecDef = new ProgramSpecDefInstance(database);
        // An option takes precedence over an ICE; if both are null the program spec is stored with
        // no owner.
        if (optionDef != null)
        {
            programSpecDef.setOption(optionDef);
        }
        else if (iceDef != null)
        {
            programSpecDef.setICE(iceDef);
        }

        // The resource name is made unique by the current time in milliseconds, so two specs
        // created in the same millisecond get the same name.
        String displayName = "program_spec_" + Calendar.getInstance().getTimeInMillis();

        // The text is stored as bytes in the platform default charset, so reading it back under a
        // different default charset can alter non-ASCII characters. A null xhtml throws before
        // anything is inserted.
        ResourceDef resourceDef = ResourceMapper.createResourceDef(database, locale, displayName, xhtml.getBytes());
        // The resource is inserted before the program spec row, so a failed spec insert leaves the
        // resource row behind.
        long resourceID = resourceDef.getID();
        programSpecDef.setResourceID(resourceID);
        programSpecDef.setIdentifier(identifier);

        // This code inserts the row
        add(database, programSpecDef);

        // Increments equipment versions of the programspec
        programSpecDef.incrementEquipmentVersions();

        // Return instance
        return programSpecDef;
    }

    /**
     * Adds the ProgramSpecDefInstance to the database
     *
     * @param database        The database the program spec def instance is from
     * @param programSpecDef  The ProgramSpecDefInstance to add to the database
     * @throws com.callazo.green.addonsupport.xdatabase.DatabaseException When the row cannot be inserted
     */
    private static void add(final SALCrossDatabase database, ProgramSpecDefInstance programSpecDef) throws DatabaseException
    {
        // This code inserts the row in the program spec table...
        Number pkValue = database.insert(buildInsertOrUpdateExpression(database, programSpecDef));

        // And, if the operation was successful ...
        // Set the program spec assigned primary key value as the ID to the current instance
        programSpecDef.setID(pkValue.longValue());
    }

    /**
     * Updates an existing Program spec record with new values in the given ProgramSpecDef
     *
     * @param database        The database the program spec is from
     * @param programSpecDef  The ProgramSpecDef to save to the database
     * @throws DatabaseException When the save is unsuccessful or cannot be completed
     */
    public static void save(final SALCrossDatabase database, ProgramSpecDef programSpecDef) throws DatabaseException
    {
        // Get the updated values and save using the pk column
        Update updateProgramSpecTable = database.buildUpdate(
                buildInsertOrUpdateExpression(database, programSpecDef)).
                where(database.programSpecTable.programSpecID.eq(programSpecDef.getID()));

        // A save whose ID matches no row changes nothing and reports nothing.
        database.execute(updateProgramSpecTable);
    }

    /**
     * Builds an expression to set the values of a Program spec record
     *
     * @param database the database the program spec is from
     * @param programSpecDef the ProgramSpecDef to build the expression from
     * @return the set expression array for the new program spec
     */
    private static SetExpression[] buildInsertOrUpdateExpression(SALCrossDatabase database, ProgramSpecDef programSpecDef)
    {
        // The primary key is not part of this set, so the same array works for inserting a new row
        // and for updating by ID.
        return new SetExpression[]{
                database.programSpecTable.ice.set(programSpecDef.getICEID()),
                database.programSpecTable.option.set(programSpecDef.getOptionID()),
                database.programSpecTable.resource.set(programSpecDef.getResourceID()),
                database.programSpecTable.identifier.set(programSpecDef.getIdentifier().toString())
        };
    }

    /**
     * Gives callers the table definition so they can build their own queries against it.
     */
    public static ProgramSpecTable getTable(SALCrossDatabase database)
    {
        return database.programSpecTable;
    }

    /**
     * Removes program spec with the given primary key from the database
     *
     * @param database The database the program spec is from
     * @param programSpecID The primary key of the record to delete
     * @throws DatabaseException When the object cannot be deleted
     */
    public static void delete(final SALCrossDatabase database, long programSpecID) throws DatabaseException
    {
        // Deleting the spec row does not remove its resource row, and references from other tables
        // may block the delete.
        Update deleteProgramSpec = database.buildDelete(database.programSpecTable.tableSchema).
                where(database.programSpecTable.programSpecID.eq(programSpecID));
        database.execute(deleteProgramSpec);
    }

    /**
     * Returns a list of all program specs in the database
     * If there are no program specs defined, the resulting list will have a size of zero.
     *
     * @param database The database to search in
     * @return a List of {@link com.callazo.salamander.foundation.datastore.definitions.ProgramSpecDef} instances.
     */
    public static List<ProgramSpecDef> findAll(final SALCrossDatabase database)
    {
        // No ordering is applied.
        Query selectProgramSpec = database.buildSelect(database.programSpecTable.allColumns());
        return selectMultiple(database, selectProgramSpec);
    }

    /**
     * Finds the program spec with the unique key programSpecID
     *
     * @param database The database the program spec is from
     * @param programSpecID  the program spec id to look for
     * @return A ProgramSpecDef
     */
    public static ProgramSpecDef findByID(final SALCrossDatabase database, long programSpecID)
    {
        // The primary key guarantees at most one match.
        Query selectProgramSpec = database.buildSelect(database.programSpecTable.allColumns()).
                where(database.programSpecTable.programSpecID.eq(programSpecID));
        return selectSingle(database, selectProgramSpec);
    }

    /**
     * Finds the program spec with the unique key iceID
     *
     * @param database The database the program spec is from
     * @param iceID    the iceID for the ice def
     * @return A ProgramSpecDef
     */
    public static ProgramSpecDef findByICEID(final SALCrossDatabase database, long iceID)
    {
        // If several specs share the ICE ID, only the first row returned is used.
        Query selectProgramSpec = database.buildSelect(database.programSpecTable.allColumns()).
                where(database.programSpecTable.ice.eq(iceID));
        return selectSingle(database, selectProgramSpec);
    }

    /**
     * Finds the program spec with the unique key optionID
     *
     * @param database The database the program spec is from
     * @param optionID    the optionID for the option def
     * @return A ProgramSpecDef
     */
    public static ProgramSpecDef findByOptionID(final SALCrossDatabase database, long optionID)
    {
        // If several specs share the option ID, only the first row returned is used.
        Query selectProgramSpec = database.buildSelect(database.programSpecTable.allColumns()).
                where(database.programSpecTable.option.eq(optionID));
        return selectSingle(database, selectProgramSpec);
    }

    /**
     * Finds the program spec with the unique key resourceID
     *
     * @param database   The database the programSpec is from
     * @param resourceID The resourceid for the program spec
     * @return A ProgramSpecDef
     */
    public static ProgramSpecDef findByResourceID(final SALCrossDatabase database, long resourceID)
    {
        // A resource is created for each spec, so this normally matches at most one row.
        Query selectProgramSpec = database.buildSelect(database.programSpecTable.allColumns()).
                where(database.programSpecTable.resource.eq(resourceID));
        return selectSingle(database, selectProgramSpec);
    }

    /**
     * Extracts a single row from the results of a query
     *
     * @param database The database to get the program spec from
     * @param query    the search query
     * @return the program spec or null
     */
    private static ProgramSpecDef selectSingle(final SALCrossDatabase database, final Query query)
    {
        // Errors are swallowed and reported as null.
        try
        {
            return database.runQuery(new QueryTask<ProgramSpecDef>()
            {
                @Override
                public ProgramSpecDef execute(DatabaseReadAccess access) throws DatabaseException
                {
                    Result result = access.execute(query);
                    // Only the first row is read.
                    if (!result.next())
                    {
                        return null;
                    }
                    return extractProgramSpecDef(database, result);
                }
            });
        }
        catch (DatabaseException e)
        {
            // The error is printed to standard error and not rethrown.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Extracts the result of a query which should be multiple rows
     *
     * @param database The database to get the program specs from
     * @param query    the search query
     * @return the list of program specs found
     */
    private static List<ProgramSpecDef> selectMultiple(final SALCrossDatabase database, final Query query)
    {
        // Errors come back as an empty list, the same as no rows.
        try
        {
            return database.runQuery(new QueryTask<List<ProgramSpecDef>>()
            {
                @Override
                public List<ProgramSpecDef> execute(DatabaseReadAccess access) throws DatabaseException
                {
                    List<ProgramSpecDef> programSpecDefList = new ArrayList<>();
                    Result result = access.execute(query);

                    // Go through them and add them to the list
                    while (result.next())
                    {
                        ProgramSpecDef programSpecDef = extractProgramSpecDef(database, result);
                        programSpecDefList.add(programSpecDef);
                    }
                    return programSpecDefList;
                }
            });
        }
        catch (DatabaseException e)
        {
            e.printStackTrace();
            // This list is immutable, unlike the ArrayList returned on success.
            return Collections.emptyList();
        }
    }

    // Returns the option's program spec text if there is one, otherwise the ICE's; empty if neither exists
    public static String getProgramSpec(SALCrossDatabase database, String iceOrEquipmentName, String equipmentMajorVersion, String equipmentMinorVersion, String iceName, String optionName, Locale locale, boolean global)
    {
        // An empty string, not null, is returned when no spec is found.
        String programSpec = "";

        ProgramSpecDef programSpecDef;
        // Global lookups search by reference name alone; otherwise the equipment name and version
        // narrow the search.
        if (global)
        {
            // Get the ice ID based off the name given
            ICEDef iceDef = ICEMapper.findGlobalICEByReferenceName(database, iceName);
            if (iceDef == null)
            {
                return programSpec;
            }

            // Find the option ID from the ICE
            OptionDef optionDef = OptionMapper.findGlobalIceOptionByReferenceName(database, optionName, iceDef.getID());

            // Use Option program spec if one exists
            if (optionDef != null)
            {
                // The option's program spec is used even when it is null; the lookup does not then
                // fall back to the ICE's spec.
                programSpecDef = optionDef.getProgramSpecDef();
            }
            else  // Use ice one if no option one
            {
                // A global ICE that is not found has already returned an empty string above.
                programSpecDef = iceDef.getProgramSpecDef();
            }
        }
        else
        {
            // Get the option def and if exists then use it's program spec
            OptionDef optionDef = OptionMapper.findByReferenceName(database, optionName, iceOrEquipmentName, equipmentMajorVersion, equipmentMinorVersion);
            if (optionDef != null)
            {
                // As in the global branch, an option with no spec yields an empty result rather
                // than falling back to the ICE.
                programSpecDef = optionDef.getProgramSpecDef();
            }
            else // Use the ICE one if no option one
            {
                // The ICE is looked up only when no option matched, so one query is saved in the
                // common case.
                ICEDef iceDef = ICEMapper.findByReferenceNameAndVersion(database, iceName, iceOrEquipmentName, equipmentMajorVersion, equipmentMinorVersion);
                // If the ICE is not found either, an empty string is returned.
                programSpecDef = iceDef == null ? null : iceDef.getProgramSpecDef();
            }
        }

        // Check program spec exists and set it to a string
        if (programSpecDef != null)
        {
            // The text is read in the requested locale; no other locale is tried.
            programSpec = programSpecDef.getText(locale);
        }

        return programSpec;
    }
}
