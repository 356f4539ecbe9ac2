/*
 * Maps selection-mapping rows to SelectionMappingDefInstance objects and back, with static helpers
 * to create, update, delete and look them up. All writes go through buildInsertOrUpdateExpression,
 * which sets only the equipmentID and data columns. Reads go through selectSingle or
 * selectMultiple, which run a query inside database.runQuery and turn each row into an instance
 * with extractSelectionMappingDef. createSelectionMapping keeps a fixed order: insert to get the
 * ID, increment equipment versions, then save to source control, deleting the instance again if
 * that last step throws. Lookups catch DatabaseException, print it and return null or an empty
 * list.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.objectmapping;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.green.addonsupport.xdatabase.DatabaseReadAccess;
import com.callazo.green.addonsupport.xdatabase.Query;
import com.callazo.green.addonsupport.xdatabase.QueryTask;
import com.callazo.green.addonsupport.xdatabase.Result;
import com.callazo.green.addonsupport.xdatabase.dsl.SetExpression;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.SelectionMappingDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objects.SelectionMappingDefInstance;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SelectionMappingTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SelectionMappingMapper {
  /**
   * Copies the ID, equipment ID and data columns of the current row into a new instance, so the
   * caller must already have moved r onto a row with next(). Comment, file name and the other
   * fields are not read here.
   */
  public static SelectionMappingDef extractSelectionMappingDef( final SALCrossDatabase database, Result r
  ) throws DatabaseException {
    SelectionMappingDefInstance sel = new SelectionMappingDefInstance(database);
    sel.setID(r.get(database.selectionMappingTable.selectionMappingID));
    sel.setEquipmentID(r.get(database.selectionMappingTable.equipmentID));
    byte [] data = r.get(database.selectionMappingTable.data);
    sel.setData(data);
    return sel;
  }

  public static SelectionMappingDef createSelectionMapping(SALCrossDatabase database,
                                   EquipmentDef parent,
                                   String filename,
                                   byte [] data,
                                   String comment) throws DatabaseException {
    SelectionMappingDefInstance selectionMappingDef = new SelectionMappingDefInstance(database);
    selectionMappingDef.setData(data);
    selectionMappingDef.setComment(comment);
    selectionMappingDef.setEquipment(parent);
    selectionMappingDef.setParentID(parent.getID());
    selectionMappingDef.setParentName(parent.getDBTableName());
    selectionMappingDef.setFileName(filename);
    selectionMappingDef.setSourceID("selection_mapping");

    // add writes the row and stores the returned ID on the instance, which must happen before the
    // version bump and the source-control save that follow. Of the fields set above, the insert
    // writes only equipmentID and data.
    add(database, selectionMappingDef);

    selectionMappingDef.incrementEquipmentVersions();

    try {
      selectionMappingDef.saveSourceControl();
    } catch(DatabaseException e) {
      // If the source-control save throws, delete() is called on the just-inserted instance and
      // the same exception is rethrown, so this method returns a definition only after its save
      // succeeded.
      selectionMappingDef.delete();
      throw e;
    }

    return selectionMappingDef;
  }


  private static void add(SALCrossDatabase database, SelectionMappingDefInstance selectionMappingDef) throws DatabaseException {
    // The Number returned by insert is taken as the new row's key and narrowed with longValue
    // before it is stored on the instance.
    Number id = database.insert(buildInsertOrUpdateExpression(database, selectionMappingDef));
    selectionMappingDef.setID(id.longValue());
  }

  public static void save(SALCrossDatabase database, SelectionMappingDef selectionMappingDef) throws DatabaseException {

    // Reuses the insert's SET list, so an update rewrites equipmentID and data for the row whose
    // selectionMappingID equals getID(); no other column is set.
    database.execute(database.buildUpdate(buildInsertOrUpdateExpression(database, selectionMappingDef))
                            .where(database.selectionMappingTable.selectionMappingID.eq(selectionMappingDef.getID()))
    );
  }

  private static SetExpression[] buildInsertOrUpdateExpression(SALCrossDatabase database, SelectionMappingDef selectionMappingDef) {
    return new SetExpression[] {
            database.selectionMappingTable.equipmentID.set(selectionMappingDef.getEquipmentID()),
            database.selectionMappingTable.data.set(selectionMappingDef.getData())
    };
  }

  public static SelectionMappingTable getTable(SALCrossDatabase database) {
    return database.selectionMappingTable;
  }

  public static void delete(SALCrossDatabase database, long id) throws DatabaseException {
    database.execute(
            database.buildDelete(database.selectionMappingTable.tableSchema)
                    .where(database.selectionMappingTable.selectionMappingID.eq(id))
    );
  }

  /**
   * Only the first row returned is mapped, so if an equipment has several mappings, which one
   * comes back depends on the row order of the query.
   */
  public static SelectionMappingDef findByEquipment(final SALCrossDatabase database, long equipmentID) {
    return selectSingle(database, database.buildSelect(database.selectionMappingTable.allColumns())
            .where(database.selectionMappingTable.equipmentID.eq(equipmentID))
    );
  }

  public static List<SelectionMappingDef> findAll(final SALCrossDatabase database) {
    return selectMultiple(database, database.buildSelect(database.selectionMappingTable.allColumns()));
  }

  public static SelectionMappingDef findByID(final SALCrossDatabase database, long id) {
    return selectSingle(database, database.buildSelect(database.selectionMappingTable.allColumns())
            .where(database.selectionMappingTable.selectionMappingID.eq(id))
    );
  }


  /**
   * Returns null when the query yields no rows and otherwise maps only the first row. A
   * DatabaseException is printed and also gives null, so null means either no match or a failed
   * read.
   */
  private static SelectionMappingDef selectSingle(final SALCrossDatabase database, final Query query) {
    try {
      return database.runQuery(new QueryTask<SelectionMappingDef>() {
        public SelectionMappingDef execute(DatabaseReadAccess readAccess) throws DatabaseException {
          Result res = readAccess.execute(query);
          if(!res.next()) {
            return null;
          }
          return extractSelectionMappingDef(database, res);
        }
      });
    } catch(DatabaseException e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Maps every row into a new ArrayList in result order. On DatabaseException it prints the stack
   * trace and returns Collections.emptyList(), which cannot be modified, unlike the normal result.
   */
  private static List<SelectionMappingDef> selectMultiple(final SALCrossDatabase database, final Query query) {
    try {
      return database.runQuery(new QueryTask<List<SelectionMappingDef>>() {
        public List<SelectionMappingDef> execute(DatabaseReadAccess readAccess) throws DatabaseException {
          List<SelectionMappingDef> selectionMappingDefs = new ArrayList<>();
          Result res = readAccess.execute(query);
          SelectionMappingDef selectionMappingDef;
          while(res.next()) {
            selectionMappingDef = extractSelectionMappingDef(database, res);
            selectionMappingDefs.add(selectionMappingDef);
          }
          return selectionMappingDefs;
        }
      });
    } catch(DatabaseException e) {
      e.printStackTrace();
      return Collections.emptyList();
    }
  }
}
