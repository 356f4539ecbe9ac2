package com.callazo.salamander.foundation.datastore.xdatabase.objectmapping;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.green.addonsupport.xdatabase.DatabaseReadAccess;
import com.callazo.green.addonsupport.xdatabase.Query;
import com.callazo.green.addonsupport.xdatabase.QueryTask;
import com.callazo.green.addonsupport.xdatabase.Result;
import com.callazo.green.addonsupport.xdatabase.dsl.SetExpression;
import com.callazo.green.addonsupport.xdatabase.type.SQLBool;
import com.callazo.salamander.foundation.datastore.definitions.BacviewAlarmDef;
import com.callazo.salamander.foundation.datastore.definitions.ICEDef;
import com.callazo.salamander.foundation.datastore.definitions.OptionDef;
import com.callazo.salamander.foundation.datastore.definitions.ResourceDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objects.BacviewAlarmDefInstance;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;
import com.callazo.salamander.foundation.types.identifier.BacviewIdentifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Database Mapper Class that manages the conversion to and from
 * BACViewAlarm Instances to data
 */

public class BACViewAlarmMapper {

    /**
     * Static method called to create an instance of a {@link BacviewAlarmDef} from {@link SALCrossDatabase} data fetched from a {@link Result} instance.
     * @param database  the {@link SALCrossDatabase} used to gather data from.
     * @param result the {@link Result} data used to build the instance of {@link BacviewAlarmDef}.
     * @return an instance of {@link BacviewAlarmDef} object.
     * @throws DatabaseException if a database error occurs.
     */
    public static BacviewAlarmDef extractBacviewAlarmDef(SALCrossDatabase database, Result result) throws DatabaseException {
        BacviewAlarmDefInstance definition = new BacviewAlarmDefInstance(database);
        definition.setID(result.get(database.bacViewAlarmTable.bacviewAlarmID));
        definition.setAlarmId(result.get(database.bacViewAlarmTable.alarmID));
        definition.setHorn(result.get(database.bacViewAlarmTable.useHorn));
        definition.setResourceID(result.get(database.bacViewAlarmTable.resourceID));
        // The ICE and option columns may be null. The setter is skipped for a null value, leaving
        // the instance's own default in place.
        Long iceID = result.get(database.bacViewAlarmTable.iceID);
        if (iceID != null) {
            definition.setICEID(iceID);
        }

        Long optionID = result.get(database.bacViewAlarmTable.optionID);
        if (optionID != null) {
            definition.setOptionID(optionID);
        }

        String identifierString = result.get(database.bacViewAlarmTable.identifier);
        // The stored text must equal a BacviewIdentifier constant name. Null or unknown text
        // throws, and this method does not catch it.
        BacviewIdentifier bacviewIdentifier = BacviewIdentifier.valueOf(identifierString);
        definition.setIdentifier(bacviewIdentifier);

        return definition;
    }

    /**
     * This method is used to create a new {@link BacviewAlarmDef}.
     *
     * @param database    the database
     * @param locale      the locale
     * @param alarmId     the alarm ID
     * @param description the description stored as the alarm's resource text
     * @param useHorn     whether the alarm uses the horn.
     * @param iceDef      the {@link ICEDef} the alarm belongs to when no option is given
     * @param optionDef   the {@link OptionDef} the alarm belongs to, or null
     * @param identifier  the {@link BacviewIdentifier}
     * @return the created {@link BacviewAlarmDef}.
     * @throws DatabaseException if a database exception occurs.
     */
    public static BacviewAlarmDef createBacviewAlarmDef(SALCrossDatabase database,
                                                        Locale locale,
                                                        String alarmId,
                                                        String description,
                                                        boolean useHorn,
                                                        ICEDef iceDef,
                                                        OptionDef optionDef,
                                                        BacviewIdentifier identifier
    ) throws DatabaseException {
        BacviewAlarmDefInstance bacviewAlarmDef = new BacviewAlarmDefInstance(database);

        // A resource row holding the description is created first so its ID can be stored on the
        // alarm. If the alarm insert below fails, this method does not remove that resource row.
        ResourceDef resourceDef = ResourceMapper.createResourceDef(database, locale, description, null);
        long id = resourceDef.getID();
        bacviewAlarmDef.setResourceID(id);
        bacviewAlarmDef.setAlarmId(alarmId);
        bacviewAlarmDef.setHorn(useHorn);
        bacviewAlarmDef.setIdentifier(identifier);
        // Only one owner is set. When an option is given, iceDef is ignored; when both are null,
        // setICE receives null.
        if (optionDef != null) {
            bacviewAlarmDef.setOption(optionDef);
        } else {
            bacviewAlarmDef.setICE(iceDef);
        }

        // The insert assigns the ID before the equipment versions are incremented.
        add(database, bacviewAlarmDef);
        bacviewAlarmDef.incrementEquipmentVersions();

        return bacviewAlarmDef;
    }


    /**
     * Private method used to save the new {@link BacviewAlarmDefInstance} instance to the data source and sets the assigned unique record identifier to the instance.
     * @param database the {@link SALCrossDatabase} to update.
     * @param definition the {@link BacviewAlarmDefInstance} to assign to the new record.
     * @throws DatabaseException if an error occurs while saving the new record.
     */
    private static void add(SALCrossDatabase database, BacviewAlarmDefInstance definition) throws DatabaseException {
        Number number = database.insert(buildInsertOrUpdateExpression(database, definition));
        definition.setID(number.longValue());
    }

    /**
     * Will save the values in the {@link BacviewAlarmDefInstance} instance to the current data source.
     * @param database the {@link SALCrossDatabase} to update.
     * @param definition the {@link BacviewAlarmDefInstance} contianing the record values to save.
     * @throws DatabaseException if an error occurs while saving the new record.
     */
    public static void save(SALCrossDatabase database, BacviewAlarmDef definition) throws DatabaseException {
        database.execute(database.buildUpdate(buildInsertOrUpdateExpression(database, definition)).where(database.bacViewAlarmTable.bacviewAlarmID.eq(definition.getID())));
    }

    /**
     * Private method that will create an array of {@link SetExpression} records which will be used to build the update statement for saving the new or update {@link BacviewAlarmDefInstance} to the data source.
     * @param database the {@link SALCrossDatabase} to update
     * @param definition the record to save
     * @return an array of {@link SetExpression} records.
     */
    private static SetExpression[] buildInsertOrUpdateExpression(SALCrossDatabase database, BacviewAlarmDef definition) {
        List<SetExpression> expressions = new ArrayList<>();
        // The ICE and option columns are added only when set. An update therefore never clears a
        // stored ICE or option ID; it leaves the old value in place when the definition has none.
        expressions.add(database.bacViewAlarmTable.identifier.set(definition.getIdentifier().toString()));
        expressions.add(database.bacViewAlarmTable.alarmID.set(definition.getAlarmId()));
        expressions.add(database.bacViewAlarmTable.useHorn.set(definition.isHorn()));
        expressions.add(database.bacViewAlarmTable.resourceID.set(definition.getResourceID()));
        if (definition.hasICEID()) {
            expressions.add(database.bacViewAlarmTable.iceID.set(definition.getICEID()));
        }
        if (definition.hasOptionID()) {
            expressions.add(database.bacViewAlarmTable.optionID.set(definition.getOptionID()));
        }

        // The array length equals the number of expressions actually added, four to six depending
        // on the ICE and option IDs.
        return expressions.toArray(new SetExpression[expressions.size()]);
    }


    /**
     * This method is used to delete the {@link BacviewAlarmDef} corresponding to the passed in ID from the datastore.
     *
     * @param database the database
     * @param id the ID
     * @throws DatabaseException if a database exception occurs.
     */
    public static void delete(SALCrossDatabase database, long id) throws DatabaseException {
        database.execute(database.buildDelete(database.bacViewAlarmTable.tableSchema).where(database.bacViewAlarmTable.bacviewAlarmID.eq(id)));
    }


    /**
     * This method is used to fetch a list of all items of type {@link BacviewAlarmDef} from the datastore.
     *
     * @param database the database
     * @return a {@link List} of all the items in the datastore in this category.
     */
    public static List<BacviewAlarmDef> findAll(SALCrossDatabase database) {
        return selectMultiple(database, database.buildSelect(database.bacViewAlarmTable.allColumns()));
    }

    /**
     * This method is used to fetch an item of type {@link BacviewAlarmDef} from the datastore by the IDENTIFIER of the item
     *
     * @param database the database
     * @param id long representing the IDENTIFIER of the item.
     * @return BacviewAlarmDef or null if the IDENTIFIER is invalid.
     */
    public static BacviewAlarmDef findByID(SALCrossDatabase database, long id) {
        return selectSingle(database, database.buildSelect(database.bacViewAlarmTable.allColumns()).where(database.bacViewAlarmTable.bacviewAlarmID.eq(id)));
    }

    /**
     * This method is used to fetch a list of all items of type {@link BacviewAlarmDef} from the datastore corresponding to the ice ID.
     *
     * @param database the database
     * @param id       the ID
     * @return a {@link List} of all the items in the datastore in this category.
     */
    public static List<BacviewAlarmDef> findByICEID(SALCrossDatabase database, long id) {
        return selectMultiple(database, database.buildSelect(database.bacViewAlarmTable.allColumns()).where(database.bacViewAlarmTable.iceID.eq(id)));
    }


    /**
     * This method is used to fetch an item of type {@link BacviewAlarmDef} from the datastore by the ID of the {@link ResourceDef} associated with the item.
     *
     * @param database the database
     * @param id       The ID of the {@link ResourceDef}.
     * @return {@link BacviewAlarmDef} or null if the ID is invalid.
     */
    public static BacviewAlarmDef findByResourceID(SALCrossDatabase database, long id) {
        // If several alarms share the resource ID, only the first row returned is used.
        return selectSingle(database, database.buildSelect(database.bacViewAlarmTable.allColumns()).where(database.bacViewAlarmTable.resourceID.eq(id)));
    }

    /**
     * This method is used to fetch the items of type {@link BacviewAlarmDef} from the datastore corresponding to the {@link OptionDef} ID.
     *
     * @param database the database
     * @param id       the ID of the {@link OptionDef}
     * @return a list of {@link BacviewAlarmDef} items from the datastore that are associated with the passed in {@link OptionDef} ID.
     */
    public static List<BacviewAlarmDef> findByOptionID(SALCrossDatabase database, long id) {
        return selectMultiple(database, database.buildSelect(database.bacViewAlarmTable.allColumns()).where(database.bacViewAlarmTable.optionID.eq(id)));
    }

    /**
     * This method is used to fetch a list of all items of type {@link BacviewAlarmDef} whose resource text matches the search text.
     *
     * @param database   the database
     * @param locale     the locale
     * @param searchText the text to search for in the resource text of the items of type {@link BacviewAlarmDef}
     * @return a list of {@link BacviewAlarmDef} items from the datastore, empty if no search clause could be built.
     */
    public static List<BacviewAlarmDef> findByDisplayName(SALCrossDatabase database, Locale locale, String searchText) {
        // The clause matches the resource text against searchText. A null clause means no search
        // could be built.
        SQLBool whereClause = database.buildORedWhereClause(database.resourceTable.string, searchText);

        // When no clause can be built, the query is skipped and the result is an empty list.
        if (whereClause == null) return Collections.emptyList();
        // The resource table is joined through the alarm's resource foreign key so that the clause
        // on the resource text can filter alarms.
        return selectMultiple(database, database.buildSelect(database.bacViewAlarmTable.allColumns()).joinUsing(database.bacViewAlarmTable.resourceIDForeignKey).where(whereClause));
    }


    /**
     * Runs the query and maps only the first row. Returns null when there are no rows or when a
     * DatabaseException is thrown, which is printed.
     */
    private static BacviewAlarmDef selectSingle(final SALCrossDatabase database, final Query query) {
        try {
            return database.runQuery(new QueryTask<BacviewAlarmDef>() {
                @Override
                public BacviewAlarmDef execute(DatabaseReadAccess databaseReadAccess) throws DatabaseException {
                    Result result = databaseReadAccess.execute(query);
                    if (!result.next()) {
                        return null;
                    }
                    BacviewAlarmDef resultingItem = BACViewAlarmMapper.extractBacviewAlarmDef(database, result);
                    return resultingItem;
                }
            });
        } catch (DatabaseException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Runs the query and maps every row. Returns an empty immutable list when a DatabaseException
     * is thrown, which is printed.
     */
    private static List<BacviewAlarmDef> selectMultiple(final SALCrossDatabase database, final Query query) {
        try {
            return database.runQuery(new QueryTask<List<BacviewAlarmDef>>() {
                @Override
                public List<BacviewAlarmDef> execute(DatabaseReadAccess databaseReadAccess) throws DatabaseException {
                    List<BacviewAlarmDef> definitions = new ArrayList<>();
                    Result result = databaseReadAccess.execute(query);
                    while (result.next()) {
                        BacviewAlarmDef definition = extractBacviewAlarmDef(database, result);
                        definitions.add(definition);
                    }
                    return definitions;
                }
            });
        } catch (DatabaseException ex) {
            ex.printStackTrace();
        }
        return Collections.emptyList();
    }


    /**
     * Looks up alarms by option or ICE reference name within the given equipment reference and
     * version. The option is used whenever its name is non-empty. When both names are null or
     * empty, a new empty list is returned.
     */
    public static List<BacviewAlarmDef> getBacviewAlarms(SALCrossDatabase database, String equipmentReferenceName, String majorVersion, String minorVersion, String iceReferenceName, String optionReferenceName) {
        List<BacviewAlarmDef> bacviewAlarmDefs = new ArrayList<>();
        // an option takes precedence over the ICE
        if (optionReferenceName != null && optionReferenceName.length() > 0) {
            OptionDef optionDef = OptionMapper.findByReferenceName(database, optionReferenceName, equipmentReferenceName, majorVersion, minorVersion);
            bacviewAlarmDefs = findByOptionID(database, optionDef.getID());
        } else if (iceReferenceName != null && iceReferenceName.length() > 0) {
            ICEDef iceDef = ICEMapper.findByReferenceNameAndVersion(database, iceReferenceName, equipmentReferenceName, majorVersion, minorVersion);
            bacviewAlarmDefs = findByICEID(database, iceDef.getID());
        }

        return bacviewAlarmDefs;
    }
}
