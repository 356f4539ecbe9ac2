/*
 * Maps sequence-of-operation rows to SequenceOfOperationDefInstance objects and back. Each row
 * ties a type and an identifier to an ICE or an option, and to a resource that holds the sequence
 * text. Creation first stores htmlText as a new resource, then inserts the row with that
 * resource's ID and increments equipment versions. Writes share buildInsertOrUpdateExpression, and
 * reads run through selectSingle or selectMultiple, which map rows with
 * extractSequenceOfOperationDef and turn a DatabaseException into null or an empty list.
 * getSequenceText resolves an option or ICE by reference name and equipment version, finds its
 * sequence and returns the localised text.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.objectmapping;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.green.addonsupport.xdatabase.DatabaseReadAccess;
import com.callazo.green.addonsupport.xdatabase.Query;
import com.callazo.green.addonsupport.xdatabase.QueryTask;
import com.callazo.green.addonsupport.xdatabase.Result;
import com.callazo.green.addonsupport.xdatabase.dsl.SetExpression;
import com.callazo.salamander.foundation.datastore.definitions.ICEDef;
import com.callazo.salamander.foundation.datastore.definitions.OptionDef;
import com.callazo.salamander.foundation.datastore.definitions.ResourceDef;
import com.callazo.salamander.foundation.datastore.definitions.SequenceOfOperationDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objects.SequenceOfOperationDefInstance;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;
import com.callazo.salamander.foundation.types.identifier.SequenceIdentifier;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class SequenceOfOperationMapper {


  /**
   * Builds an instance from the current row. Type and identifier are stored as strings and parsed
   * with Type.valueOf and SequenceIdentifier.valueOf, so a stored value must match what toString()
   * wrote in buildInsertOrUpdateExpression.
   */
  public static SequenceOfOperationDef extractSequenceOfOperationDef( final SALCrossDatabase database,
                                                                      Result result) throws DatabaseException {
    SequenceOfOperationDefInstance sequenceOfOperationDef =
            new SequenceOfOperationDefInstance(database);

    sequenceOfOperationDef.setID(result.get(database.sequenceOfOperationTable.sequenceOfOperationID));
    sequenceOfOperationDef.setICEID(result.get(database.sequenceOfOperationTable.iceID));
    sequenceOfOperationDef.setResourceID(result.get(database.sequenceOfOperationTable.resourceID));
    sequenceOfOperationDef.setOptionID(result.get(database.sequenceOfOperationTable.optionID));
    String type = result.get(database.sequenceOfOperationTable.type);
    SequenceOfOperationDef.Type typ = SequenceOfOperationDef.Type.valueOf(type);
    sequenceOfOperationDef.setType(typ);
    String ids = result.get(database.sequenceOfOperationTable.identifier);
    SequenceIdentifier sId = SequenceIdentifier.valueOf(ids);
    sequenceOfOperationDef.setIdentifier(sId);


    return sequenceOfOperationDef;
  }

  public static SequenceOfOperationDef createSequenceOfOperationDef(SALCrossDatabase database,
                                                                                           Locale locale,
                                                                                           String htmlText,
                                                                                           SequenceOfOperationDef.Type type,
                                                                                           ICEDef iceDef,
                                                                                           OptionDef optionDef,
                                                                                           SequenceIdentifier identifier) throws DatabaseException {
    SequenceOfOperationDefInstance sequenceOfOperationDef = new SequenceOfOperationDefInstance(database);
    // The option takes precedence over the ICE. When both are given only the option is set, and
    // when both are null neither is set before the insert.
    if (optionDef != null)
      sequenceOfOperationDef.setOption(optionDef);
    else if ( iceDef != null)
      sequenceOfOperationDef.setICE(iceDef);

    // The resource name ends with the current time in milliseconds, so a time of 1234 gives
    // sequence_of_operation_1234. Two calls in the same millisecond produce the same name.
    String resourceName = "sequence_of_operation_" + Calendar.getInstance().getTimeInMillis();
    // htmlText is encoded with the platform default charset through getBytes(). A null htmlText
    // throws NullPointerException before the resource is created.
    ResourceDef res = ResourceMapper.createResourceDef(database, locale, resourceName, htmlText.getBytes());
    // The resource's ID is what links this row to its text. The resource must exist before add so
    // that resourceID is part of the insert.
    long id = res.getID();
    sequenceOfOperationDef.setResourceID(id);
    sequenceOfOperationDef.setType(type);
    sequenceOfOperationDef.setIdentifier(identifier);

    //do insert
    add(database, sequenceOfOperationDef);

    //update version
    sequenceOfOperationDef.incrementEquipmentVersions();

    return sequenceOfOperationDef;
  }

  private static void add(SALCrossDatabase database, SequenceOfOperationDefInstance sequenceOfOperationDef) throws DatabaseException {
    // The Number returned by insert is taken as the new key and stored on the instance, so the
    // instance refers to its row from here on.
    Number id = database.insert(buildInsertOrUpdateExpression(database, sequenceOfOperationDef));

    sequenceOfOperationDef.setID(id.longValue());
  }

  public static void save(SALCrossDatabase database, SequenceOfOperationDef sequenceOfOperationDef) throws DatabaseException {

    // Rewrites iceID, type, resourceID, optionID and identifier for the row matching getID().
    // getType() and getIdentifier() must be non-null because toString() is called on both.
    database.execute(database.buildUpdate(buildInsertOrUpdateExpression(database, sequenceOfOperationDef))
                            .where(database.sequenceOfOperationTable.sequenceOfOperationID.eq(sequenceOfOperationDef.getID()))
    );
  }

  private static SetExpression[] buildInsertOrUpdateExpression(SALCrossDatabase database, SequenceOfOperationDef sequenceOfOperationDef) {
    // Serves both insert and update, so a new column needs its SET added here and its read added
    // in extractSequenceOfOperationDef.
    return new SetExpression[] {
            database.sequenceOfOperationTable.iceID.set(sequenceOfOperationDef.getICEID()),
            database.sequenceOfOperationTable.type.set(sequenceOfOperationDef.getType().toString()),
            database.sequenceOfOperationTable.resourceID.set(sequenceOfOperationDef.getResourceID()),
            database.sequenceOfOperationTable.optionID.set(sequenceOfOperationDef.getOptionID()),
            database.sequenceOfOperationTable.identifier.set(sequenceOfOperationDef.getIdentifier().toString())

    };
  }

  public static void delete(SALCrossDatabase database, long id) throws DatabaseException {
    database.execute(
            database.buildDelete(database.sequenceOfOperationTable.tableSchema)
                    .where(database.sequenceOfOperationTable.sequenceOfOperationID.eq(id))
    );
  }

  public static List<SequenceOfOperationDef> findAll(final SALCrossDatabase database) {
    return selectMultiple(database, database.buildSelect(database.sequenceOfOperationTable.allColumns()));
  }

  public static SequenceOfOperationDef findByID(final SALCrossDatabase database, long id) {
    return selectSingle(database, database.buildSelect(database.sequenceOfOperationTable.allColumns())
            .where(database.sequenceOfOperationTable.sequenceOfOperationID.eq(id))
    );
  }

  /**
   * Returns the first row for this ICE ID, or null when there is none or when the read fails.
   * findByOptionID and findByResourceID behave the same for their columns.
   */
  public static SequenceOfOperationDef findByICEID(final SALCrossDatabase database, long id) {
    return selectSingle(database, database.buildSelect(database.sequenceOfOperationTable.allColumns())
            .where(database.sequenceOfOperationTable.iceID.eq(id))
    );
  }

  public static SequenceOfOperationDef findByOptionID(final SALCrossDatabase database, long id) {
    return selectSingle(database, database.buildSelect(database.sequenceOfOperationTable.allColumns())
            .where(database.sequenceOfOperationTable.optionID.eq(id))
    );
  }

  public static SequenceOfOperationDef findByResourceID(final SALCrossDatabase database, long id) {
    return selectSingle(database, database.buildSelect(database.sequenceOfOperationTable.allColumns())
            .where(database.sequenceOfOperationTable.resourceID.eq(id))
    );
  }



  /**
   * Takes the option path when optionReferenceName is non-empty and otherwise the ICE path. For
   * example, an option name of "" with ICE name "X" looks up by ICE. Returns an empty string when
   * no definition is found.
   */
  public  static String getSequenceText(SALCrossDatabase salCrossDatabase, String equipmentReferenceName,
                                        String equipmentMajorVersion, String equipmentMinorVersion,
                                        String iceReferenceName, String optionReferenceName, Locale locale) {
    String text = "";
    SequenceOfOperationDef seqDef;
    if(optionReferenceName != null && optionReferenceName.length() != 0) {
      // its for an option SoO
      seqDef = findByOptionReferenceName(salCrossDatabase, equipmentReferenceName, equipmentMajorVersion,
              equipmentMinorVersion, optionReferenceName);
    } else {
      // its for an ICE SoO
      seqDef = findByICEReferenceName(salCrossDatabase, equipmentReferenceName, equipmentMajorVersion,
              equipmentMinorVersion, iceReferenceName);
    }

    if ( seqDef != null) {
      text = seqDef.getSequenceText(locale);
    }

    return text;
  }

  //TODO: Not implemented yet!
  // This function requires comparing blobs like strings
  //XDatabase doesn't have this functionality
  public static List<SequenceOfOperationDef> searchBySequenceText(SALCrossDatabase database, Locale locale, String searchText){
    throw new RuntimeException("Not implemented yet! This function requires comparing blobs like strings. XDatabase doesn't have this functionality");
  }


  /**
   * First row only; returns null both when there are no rows and when a DatabaseException is
   * caught and printed.
   */
  private static SequenceOfOperationDef selectSingle(final SALCrossDatabase database, final Query query) {
    try {
      return database.runQuery(new QueryTask<SequenceOfOperationDef>() {
        public SequenceOfOperationDef execute(DatabaseReadAccess readAccess) throws DatabaseException {
          Result res = readAccess.execute(query);
          if(!res.next()) {
            return null;
          }
          return extractSequenceOfOperationDef(database, res);
        }
      });
    } catch(DatabaseException e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Collects every row into a mutable ArrayList. On failure it prints the stack trace and returns
   * the unmodifiable Collections.emptyList().
   */
  private static List<SequenceOfOperationDef> selectMultiple(final SALCrossDatabase database, final Query query) {
    try {
      return database.runQuery(new QueryTask<List<SequenceOfOperationDef>>() {
        public List<SequenceOfOperationDef> execute(DatabaseReadAccess readAccess) throws DatabaseException {
          List<SequenceOfOperationDef> SequenceOfOperationDefs = new ArrayList<>();
          Result res = readAccess.execute(query);
          SequenceOfOperationDef SequenceOfOperationDef;
          while(res.next()) {
            SequenceOfOperationDef = extractSequenceOfOperationDef(database, res);
            SequenceOfOperationDefs.add(SequenceOfOperationDef);
          }
          return SequenceOfOperationDefs;
        }
      });
    } catch(DatabaseException e) {
      e.printStackTrace();
      return Collections.emptyList();
    }
  }
  /**
   * Resolves the ICE from its reference name plus the equipment reference name and version, then
   * returns the sequence attached to that ICE's ID. Returns null if either lookup finds nothing.
   * ICEMapper takes the ICE name before the equipment name.
   */
  public static SequenceOfOperationDef findByICEReferenceName(SALCrossDatabase database, String equipmentReferenceName, String majorVersion, String minorVersion, String iceReferenceName)
  {
    ICEDef ice = ICEMapper.findByReferenceNameAndVersion(database, iceReferenceName, equipmentReferenceName, majorVersion, minorVersion);
    if (ice != null)
      return findByICEID(database, ice.getID());
    else return null;
  }

  /**
   * Performs the same two-step lookup through OptionMapper.findByReferenceName and returns the
   * sequence attached to the option's ID, or null.
   */
  public static SequenceOfOperationDef findByOptionReferenceName(SALCrossDatabase database, String equipmentReferenceName, String majorVersion, String minorVersion, String optionReferenceName)
  {
    OptionDef option = OptionMapper.findByReferenceName(database, optionReferenceName, equipmentReferenceName, majorVersion, minorVersion);
    if (option != null)
      return findByOptionID(database, option.getID());
    else return null;
  }
}
