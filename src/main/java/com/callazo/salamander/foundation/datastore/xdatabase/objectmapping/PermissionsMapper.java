/*
 * Maps permission rows to PermissionsDef objects and back. Each row holds an equipment ID, a file
 * type and four permit flags: upload, download, view logic and edit. Reads go through selectSingle
 * or selectMultiple, which run a Query inside database.runQuery and build each row with
 * extractPermissionsDef. Single records are written with the full column list from
 * buildInsertOrUpdateExpression. updateAll instead uses buildUpdateAllExpression to overwrite only
 * the flags of every row of a file type. Read failures are printed and become null or an empty
 * list, while write failures propagate.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.objectmapping;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.green.addonsupport.xdatabase.DatabaseReadAccess;
import com.callazo.green.addonsupport.xdatabase.Query;
import com.callazo.green.addonsupport.xdatabase.QueryTask;
import com.callazo.green.addonsupport.xdatabase.Result;
import com.callazo.green.addonsupport.xdatabase.Update;
import com.callazo.green.addonsupport.xdatabase.dsl.SetExpression;
import com.callazo.salamander.api.permissions.PermissionsFileType;
import com.callazo.salamander.common.PermissionsHolder;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.PermissionsDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objects.PermissionsDefInstance;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PermissionsMapper {
    /**
     * Reads the row the cursor is on. The file type is stored as text and turned back into a
     * PermissionsFileType with valueOf.
     */
    public static PermissionsDef extractPermissionsDef(SALCrossDatabase database,
                                                       Result result) throws DatabaseException {
        PermissionsDefInstance target = new PermissionsDefInstance(database);
        target.setID(result.get(database.permissionsTable.permissionsID));
        target.setEquipmentID(result.get(database.permissionsTable.equipmentID));
        target.setFileType(PermissionsFileType.valueOf(result.get(database.permissionsTable.fileType)));
        target.setPermitUpload(result.get(database.permissionsTable.permitUpload));
        target.setPermitDownload(result.get(database.permissionsTable.permitDownload));
        target.setPermitViewLogic(result.get(database.permissionsTable.permitViewLogic));
        target.setPermitEdit(result.get(database.permissionsTable.permitEdit));
        return target;
    }

    public static PermissionsDef createPermissionsDef(SALCrossDatabase database, EquipmentDef equipmentDef,
                                                      PermissionsFileType fileType, boolean permitUpload,
                                                      boolean permitDownload, boolean permitViewLogic,
                                                      boolean permitEdit) throws DatabaseException {
        PermissionsDefInstance permissions = new PermissionsDefInstance(database);
        // The insert reads the equipment ID through target.getEquipment().getID(), not from this
        // field, so getEquipment() must return non-null for the new instance.
        permissions.setEquipmentID(equipmentDef.getID());
        permissions.setFileType(fileType);
        permissions.setPermitUpload(permitUpload);
        permissions.setPermitDownload(permitDownload);
        permissions.setPermitEdit(permitEdit);
        // View-logic permission is kept only for the logic file type. For any other type with
        // permitViewLogic true, false is stored instead.
        if(PermissionsFileType.logic == fileType) {
            permissions.setPermitViewLogic(permitViewLogic);
        } else {
            permissions.setPermitViewLogic(false);
        }
        add(database, permissions);
        return permissions;
    }

    /**
     * Stores the Number returned by insert as the new ID.
     */
    private static void add(SALCrossDatabase database, PermissionsDefInstance target) throws DatabaseException {
        Number number = database.insert(buildInsertOrUpdateExpression(database, target));
        target.setID(number.longValue());
    }

    /**
     * Rewrites equipment ID, file type and all four flags on the row whose permissionsID matches
     * the target's ID.
     */
    public static void save(SALCrossDatabase database, PermissionsDef target) throws DatabaseException {
        Update update = database.buildUpdate(buildInsertOrUpdateExpression(database, target))
                .where(database.permissionsTable.permissionsID.eq(target.getID()));
        database.execute(update);
    }

    /**
     * Shared by add and save. getEquipment() and getFileType() must both be non-null because
     * methods are called on them; the file type is written as its toString text.
     */
    private static SetExpression[] buildInsertOrUpdateExpression(final SALCrossDatabase database,
                                                                 final PermissionsDef target){
        return new SetExpression[] {
            database.permissionsTable.equipmentID.set(target.getEquipment().getID()),
            database.permissionsTable.fileType.set(target.getFileType().toString()),
            database.permissionsTable.permitUpload.set(target.isPermitUpload()),
            database.permissionsTable.permitDownload.set(target.isPermitDownload()),
            database.permissionsTable.permitViewLogic.set(target.isPermitViewLogic()),
            database.permissionsTable.permitEdit.set(target.isPermitEdit())
        };
    }

    /**
     * Writes only the four flags, leaving equipment ID and file type as they are. Unlike
     * createPermissionsDef, it applies no file-type check, so canViewLogic() is written as given.
     */
    private static SetExpression[] buildUpdateAllExpression(final SALCrossDatabase database,
                                                            final PermissionsHolder permissionsHolder){
        return new SetExpression[] {
            database.permissionsTable.permitUpload.set(permissionsHolder.canUpload()),
            database.permissionsTable.permitDownload.set(permissionsHolder.canDownload()),
            database.permissionsTable.permitViewLogic.set(permissionsHolder.canViewLogic()),
            database.permissionsTable.permitEdit.set(permissionsHolder.canEdit())
        };
    }

    /**
     * Deletes a single record by ID. Other permission rows for the same equipment remain.
     */
    public static void delete(SALCrossDatabase database, long ID) throws DatabaseException {
        Update update =
                database.buildDelete(database.permissionsTable.tableSchema)
                        .where(database.permissionsTable.permissionsID.eq(ID));
        database.execute(update);
    }

    /**
     * Applies each holder's flags to every row whose file type matches that holder's type name,
     * across all equipment. The three updates run separately, in parameter order. If two holders
     * share a file type, the later holder's values are the ones left.
     */
    public static void updateAll(SALCrossDatabase database, PermissionsHolder equipmentPermissions,
                                 PermissionsHolder viewPermissions, PermissionsHolder bacviewPermissions) throws DatabaseException {
        Update update = database.buildUpdate(buildUpdateAllExpression(database, equipmentPermissions))
                .where(database.permissionsTable.fileType.eq(equipmentPermissions.getFileType().name()));
        database.execute(update);
        update = database.buildUpdate(buildUpdateAllExpression(database, viewPermissions))
                .where(database.permissionsTable.fileType.eq(viewPermissions.getFileType().name()));
        database.execute(update);
        update = database.buildUpdate(buildUpdateAllExpression(database, bacviewPermissions))
                .where(database.permissionsTable.fileType.eq(bacviewPermissions.getFileType().name()));
        database.execute(update);
    }


    //Helper Finders and Selection Functions
    public static List<PermissionsDef> findAll(SALCrossDatabase database) {
        return selectMultiple(database, database.buildSelect(database.permissionsTable.allColumns()));
    }

    public static PermissionsDef findByID(SALCrossDatabase database, long permissionsID){
        Query query = database.buildSelect(database.permissionsTable.allColumns())
                .where(database.permissionsTable.permissionsID.eq(permissionsID));
        return selectSingle(database, query);
    }

    public static List<PermissionsDef> findByEquipmentID(SALCrossDatabase database, long equipmentID){
        Query query = database.buildSelect(database.permissionsTable.allColumns())
                .where(database.permissionsTable.equipmentID.eq(equipmentID));
        return selectMultiple(database, query);
    }

    public static PermissionsDef findByEquipmentIDAndFileType(SALCrossDatabase database, long equipmentID,
                                                              PermissionsFileType fileType){
        // If several rows match this equipment and file type, only the first is returned.
        Query query = database.buildSelect(database.permissionsTable.allColumns())
                .where(database.permissionsTable.equipmentID.eq(equipmentID)
                         .and(database.permissionsTable.fileType.eq(fileType.toString())));
        return selectSingle(database, query);
    }

    public static List<PermissionsDef> findByFileType(SALCrossDatabase database,
                                                       PermissionsFileType fileType){
        // Matches on fileType.toString(), the same text buildInsertOrUpdateExpression stores.
        Query query = database.buildSelect(database.permissionsTable.allColumns())
                .where(database.permissionsTable.fileType.eq(fileType.toString()));
        return selectMultiple(database, query);
    }

    /**
     * Reads only the first row. An empty result and a DatabaseException, printed first, both give
     * null, so a missing record looks the same as a failed read.
     */
    private static PermissionsDef selectSingle(final SALCrossDatabase database, final Query query){
        try {
            return database.runQuery(new QueryTask<PermissionsDef>() {
                @Override
                public PermissionsDef execute(DatabaseReadAccess databaseReadAccess) throws DatabaseException {
                    Result result = databaseReadAccess.execute(query);
                    if (!result.next()) {
                        return null;
                    }
                    return extractPermissionsDef(database, result);
                }
            });
        } catch (DatabaseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns rows in result order in a new ArrayList. After printing a DatabaseException it
     * returns an unmodifiable empty list.
     */
    private static List<PermissionsDef> selectMultiple(final SALCrossDatabase database, final Query query){
        try {
            return database.runQuery(new QueryTask<List<PermissionsDef>>() {
                @Override
                public List<PermissionsDef> execute(DatabaseReadAccess databaseReadAccess) throws DatabaseException {
                    List<PermissionsDef> optionDefs = new ArrayList<>();
                    Result result = databaseReadAccess.execute(query);
                    while (result.next()) {
                        PermissionsDef optionDef = extractPermissionsDef(database, result);
                        optionDefs.add(optionDef);
                    }
                    return optionDefs;
                }
            });
        } catch (DatabaseException e) {
            e.printStackTrace();
            return Collections.emptyList();
        }
    }
}
