/*
 * Maps rows of the BACview text table to BacviewTextDefInstance objects and writes them back. Each
 * row links a stored text resource to a screen and to one owner: an option, an ICE or an
 * equipment. Creation first stores the text as a new resource and then inserts the row that points
 * to it. Update and delete address a row by its primary key. Every finder builds a select over all
 * columns and passes it to selectSingle or selectMultiple, which hide database errors by returning
 * null or an empty list. getBacviewText turns reference names into an owner, then a screen, then a
 * text row, and returns that row's text for a locale.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.objectmapping;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.green.addonsupport.xdatabase.DatabaseReadAccess;
import com.callazo.green.addonsupport.xdatabase.Query;
import com.callazo.green.addonsupport.xdatabase.QueryTask;
import com.callazo.green.addonsupport.xdatabase.Result;
import com.callazo.green.addonsupport.xdatabase.dsl.SetExpression;
import com.callazo.salamander.foundation.datastore.definitions.BacviewScreenDef;
import com.callazo.salamander.foundation.datastore.definitions.BacviewTextDef;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.ICEDef;
import com.callazo.salamander.foundation.datastore.definitions.OptionDef;
import com.callazo.salamander.foundation.datastore.definitions.ResourceDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objects.BacviewTextDefInstance;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;
import com.callazo.salamander.foundation.types.identifier.BacviewIdentifier;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class BACViewTextMapper {

    /**
     * Reads the row at the result's current position, so the caller must already have called
     * next() and got true; no cursor movement happens here.
     */
    public static BacviewTextDef extractBacviewTextDef(final SALCrossDatabase database, final Result result) throws DatabaseException {
        final BacviewTextDefInstance BacviewTextDef = new BacviewTextDefInstance(database);
        BacviewTextDef.setID(result.get(database.bacViewTextTable.bacviewTextID));
        BacviewTextDef.setICEID(result.get(database.bacViewTextTable.iceID));
        BacviewTextDef.setOptionID(result.get(database.bacViewTextTable.optionID));
        BacviewTextDef.setResourceID(result.get(database.bacViewTextTable.resourceID));
        BacviewTextDef.setEquipmentID(result.get(database.bacViewTextTable.equipmentID));
        BacviewTextDef.setBacviewScreenID(result.get(database.bacViewTextTable.bacviewScreenID));

        final String identifierString = result.get(database.bacViewTextTable.identifier);
        // The column holds the string written by buildInsertOrUpdateExpression through toString,
        // so reading back relies on valueOf accepting that same string.
        final BacviewIdentifier identifier = BacviewIdentifier.valueOf(identifierString);

        BacviewTextDef.setIdentifier(identifier);

        return BacviewTextDef;
    }

    /**
     * Only one owner is recorded, in the priority option, then ice, then equipment; for example,
     * passing both an ice and an option records only the option, and the ICE argument is ignored.
     * The returned object carries the generated row ID.
     */
    public static BacviewTextDef createBacviewTextDef(SALCrossDatabase database, Locale locale, String bacviewText, EquipmentDef equipment, ICEDef ice, OptionDef option, BacviewScreenDef bacviewScreen, BacviewIdentifier identifier) throws DatabaseException {
        final BacviewTextDefInstance BacviewTextDef = new BacviewTextDefInstance(database);
        // The resource name is built from the current time in milliseconds, so it differs between
        // calls made in different milliseconds.
        final String resourceName = "bacview_" + Calendar.getInstance().getTimeInMillis();
        // getBytes() with no argument encodes the text with the platform default charset.
        final ResourceDef resource = ResourceMapper.createResourceDef(database, locale, resourceName, bacviewText.getBytes());
        final long resourceID = resource.getID();
        BacviewTextDef.setResourceID(resourceID);

        if (option != null) {
            BacviewTextDef.setOption(option);
        } else if (ice != null) {
            BacviewTextDef.setICE(ice);
        } else if (equipment != null) {
            BacviewTextDef.setEquipment(equipment);
        }
        BacviewTextDef.setBacviewScreen(bacviewScreen);
        BacviewTextDef.setIdentifier(identifier);

        // The insert has to finish before the equipment versions are raised, so an insert that
        // throws leaves the versions unchanged.
        add(database, BacviewTextDef);
        BacviewTextDef.incrementEquipmentVersions();
        return BacviewTextDef;
    }

    /**
     * Inserts the row and copies the database-generated key into def, since
     * buildInsertOrUpdateExpression never writes the key column.
     */
    private static void add(SALCrossDatabase database, BacviewTextDefInstance def) throws DatabaseException {
        final Number generatedKey = database.insert(buildInsertOrUpdateExpression(database, def));
        def.setID(generatedKey.longValue());
    }

    /**
     * Overwrites every non-key column of the row whose key equals def.getID() with def's current
     * values; unchanged fields are written too.
     */
    public static void save(SALCrossDatabase database, BacviewTextDef def) throws DatabaseException    {
        database.execute(database.buildUpdate(buildInsertOrUpdateExpression(database, def)).where(database.bacViewTextTable.bacviewTextID.eq(def.getID())));
    }

    /**
     * Shared by insert and update so both write the same six columns; the primary key is left out
     * because insert generates it and update uses it only in the where clause. getIdentifier()
     * must not return null, or toString throws.
     */
    private static SetExpression[] buildInsertOrUpdateExpression(SALCrossDatabase database, BacviewTextDef def) {
        return new SetExpression[]{
                database.bacViewTextTable.iceID.set(def.getICEID()),
                database.bacViewTextTable.optionID.set(def.getOptionID()),
                database.bacViewTextTable.resourceID.set(def.getResourceID()),
                database.bacViewTextTable.equipmentID.set(def.getEquipmentID()),
                database.bacViewTextTable.bacviewScreenID.set(def.getBacviewScreenID()),
                database.bacViewTextTable.identifier.set(def.getIdentifier().toString()),
        };
    }

    /**
     * Removes only the text-table row with this key; no other table is touched here.
     */
    public static void delete(SALCrossDatabase database, long bacviewTextID) throws DatabaseException {
        database.execute(database.buildDelete(database.bacViewTextTable.tableSchema).where(database.bacViewTextTable.bacviewTextID.eq(bacviewTextID)));
    }

    /**
     * Returns every row, or an empty list if there are none or the query fails.
     */
    public static List<BacviewTextDef> findAll(final SALCrossDatabase database) {
        return selectMultiple(database, database.buildSelect(database.bacViewTextTable.allColumns()));
    }

    /**
     * Returns null both when no row has this key and when the query fails.
     */
    public static BacviewTextDef findByID(final SALCrossDatabase database, long bacviewTextDefID) {
        return selectSingle(database, database.buildSelect(database.bacViewTextTable.allColumns()).where(database.bacViewTextTable.bacviewTextID.eq(bacviewTextDefID)));
    }

    public static List<BacviewTextDef> findByEquipmentID(final SALCrossDatabase database, long equipmentDefID) {
        return selectMultiple(database, database.buildSelect(database.bacViewTextTable.allColumns()).where(database.bacViewTextTable.equipmentID.eq(equipmentDefID)));
    }

    public static List<BacviewTextDef> findByScreenID(final SALCrossDatabase database, long bacviewScreenID) {
        return selectMultiple(database, database.buildSelect(database.bacViewTextTable.allColumns()).where(database.bacViewTextTable.bacviewScreenID.eq(bacviewScreenID)));
    }

    public static List<BacviewTextDef> findByOptionID(final SALCrossDatabase database, long optionID) {
        return selectMultiple(database, database.buildSelect(database.bacViewTextTable.allColumns()).where(database.bacViewTextTable.optionID.eq(optionID)));
    }

    /**
     * Both the screen and the ICE must match; if several rows match, selectSingle keeps only the
     * first one the database returns.
     */
    public static BacviewTextDef findByICEAndScreenID(final SALCrossDatabase database, long iceID, long bacviewScreenID) {
        return selectSingle(database, database.buildSelect(database.bacViewTextTable.allColumns()).where(
                database.bacViewTextTable.bacviewScreenID.eq(bacviewScreenID).and(
                        database.bacViewTextTable.iceID.eq(iceID))));
    }

    public static List<BacviewTextDef> findByICEID(final SALCrossDatabase database, long iceID) {
        return selectMultiple(database, database.buildSelect(database.bacViewTextTable.allColumns()).where(
                database.bacViewTextTable.iceID.eq(iceID)));
    }

    public static BacviewTextDef findByOptionAndScreenID(final SALCrossDatabase database, long optionID, long bacviewScreenID) {
        return selectSingle(database, database.buildSelect(database.bacViewTextTable.allColumns()).where(
                database.bacViewTextTable.optionID.eq(optionID).and(database.bacViewTextTable.bacviewScreenID.eq(bacviewScreenID))));
    }

    public static BacviewTextDef findByEquipmentAndScreenID(final SALCrossDatabase database, long equipmentID, long bacviewScreenID) {
        return selectSingle(database, database.buildSelect(database.bacViewTextTable.allColumns()).where(
                database.bacViewTextTable.equipmentID.eq(equipmentID).and(database.bacViewTextTable.bacviewScreenID.eq(bacviewScreenID))));
    }

    /**
     * The first non-null, non-empty reference name decides the path, in the same priority as
     * createBacviewTextDef: option, then ICE, then equipment. For example, an empty option name
     * with ICE name "A" takes the ICE path and ignores equipmentReferenceName except as part of
     * the ICE lookup. Each path finds the owner, then the screen by name under the owner's
     * equipment, then the text row for that owner and screen.
     */
    public static String getBacviewText(SALCrossDatabase salCrossDatabase, String equipmentReferenceName, final String equipmentMajorVersion, final String equipmentMinorVersion, String iceReferenceName, String optionReferenceName, String screenName, Locale locale) {
        String bacviewText = "";
        BacviewTextDef bacviewTextDef;
        if (optionReferenceName != null && optionReferenceName.length() > 0) {
            OptionDef optionDef = OptionMapper.findByReferenceName(salCrossDatabase, optionReferenceName, equipmentReferenceName, equipmentMajorVersion, equipmentMinorVersion);
            EquipmentDef equipmentDef = optionDef.getEquipment();
            // Screens are looked up under the equipment that owns the option, so the same screen
            // name resolves separately for each equipment.
            BacviewScreenDef screenDef = BACViewScreenMapper.findByScreenName(salCrossDatabase, screenName, equipmentDef.getID());
            bacviewTextDef = BACViewTextMapper.findByOptionAndScreenID(salCrossDatabase, optionDef.getID(), screenDef.getID());
        } else if (iceReferenceName != null && iceReferenceName.length() > 0) {
            ICEDef ice = ICEMapper.findByReferenceNameAndVersion(salCrossDatabase, iceReferenceName, equipmentReferenceName, equipmentMajorVersion, equipmentMinorVersion);
            EquipmentDef equipmentDef = ice.getEquipment();
            BacviewScreenDef bacviewScreenDef = BACViewScreenMapper.findByScreenName(salCrossDatabase, screenName, equipmentDef.getID());
            bacviewTextDef = BACViewTextMapper.findByICEAndScreenID(salCrossDatabase, ice.getID(), bacviewScreenDef.getID());
        } else {
            EquipmentDef equipmentDef = EquipmentMapper.findByReferenceNameAndVersion(salCrossDatabase, equipmentReferenceName, equipmentMajorVersion, equipmentMinorVersion);
            BacviewScreenDef screenDef = BACViewScreenMapper.findByScreenName(salCrossDatabase, screenName, equipmentDef.getID());
            bacviewTextDef = BACViewTextMapper.findByEquipmentAndScreenID(salCrossDatabase, equipmentDef.getID(), screenDef.getID());
        }
        // When no text row matches, the method returns the empty string it started with instead of
        // null.
        if (bacviewTextDef != null) {
            bacviewText = bacviewTextDef.getBacviewText(locale);
        }
        return bacviewText;
    }

    /**
     * Runs the query inside a QueryTask through runQuery and maps only the first row. A
     * DatabaseException is printed and turned into null, so a null result covers both "no row" and
     * "query failed".
     */
    private static BacviewTextDef selectSingle(final SALCrossDatabase database, final Query query) {
        try {
            return database.runQuery(new QueryTask<BacviewTextDef>() {
                @Override
                public BacviewTextDef execute(DatabaseReadAccess databaseReadAccess) throws DatabaseException {
                    final Result result = databaseReadAccess.execute(query);
                    if (!result.next())
                        return null;
                    return extractBacviewTextDef(database, result);
                }
            });
        } catch (DatabaseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Collects every row in the order the database returns them into a new ArrayList. On a
     * DatabaseException it prints the error and returns Collections.emptyList(), which is
     * immutable, unlike the list returned on success.
     */
    private static List<BacviewTextDef> selectMultiple(final SALCrossDatabase database, final Query query) {
        try {
            return database.runQuery(new QueryTask<List<BacviewTextDef>>() {
                @Override
                public List<BacviewTextDef> execute(DatabaseReadAccess databaseReadAccess) throws DatabaseException {
                    final List<BacviewTextDef> retList = new ArrayList<>();
                    final Result result = databaseReadAccess.execute(query);
                    while (result.next()) {
                        BacviewTextDef element = extractBacviewTextDef(database, result);
                        retList.add(element);
                    }
                    return retList;
                }
            });
        } catch (DatabaseException e) {
            e.printStackTrace();
            return Collections.emptyList();
        }
    }

}
