/*
 * Maps equipment rows in the cross database to EquipmentDef objects and back, and builds each new
 * equipment together with its dependent records. createEquipment stores the description as a
 * resource and inserts the equipment row. It then adds three screens through BACViewScreenMapper
 * and one permissions record for each of the logic, graphic and bacview file types, copying flags
 * from an existing record or from all-true defaults. Inserts and updates share one list of column
 * assignments, and the finders run through selectSingle and selectMultiple, which map rows with
 * extractEquipmentDef.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.objectmapping;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.green.addonsupport.xdatabase.Query;
import com.callazo.green.addonsupport.xdatabase.Result;
import com.callazo.green.addonsupport.xdatabase.dsl.SetExpression;
import com.callazo.salamander.api.permissions.PermissionsFileType;
import com.callazo.salamander.foundation.connection.SalPreferences;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentCategoryDef;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.PermissionsDef;
import com.callazo.salamander.foundation.datastore.definitions.ResourceDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objects.EquipmentDefInstance;
import com.callazo.salamander.foundation.datastore.xdatabase.objects.PermissionsDefInstance;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class EquipmentMapper {

    /**
     * Helper function to extract a {@link EquipmentDef} from the xDB results
     *
     * @param database   reference to the XDB
     * @param res        results from a previously executed xDB query
     * @return A populated {@link EquipmentDef}
     * @throws DatabaseException if there is a problem pulling data from the results
     */
    public static EquipmentDef extractEquipmentDef(SALCrossDatabase database, Result res) throws DatabaseException {
        // Expects res already positioned on a row by next(); every column is read from that same
        // row and the cursor is not moved here.
        EquipmentDefInstance equipmentDef = new EquipmentDefInstance(database);
        // The ID and the category ID are taken from the row as they are, so the returned object
        // points to its category by ID only.
        equipmentDef.setID(res.get(database.equipmentTable.equipmentID));
        equipmentDef.setReferenceName(res.get(database.equipmentTable.referenceName));
        // The sort order and classification are narrowed with shortValue(), so values
        // outside the short range wrap when read back.
        equipmentDef.setResourceID(res.get(database.equipmentTable.resourceID).longValue());
        // For example, a stored sort order of 40000 reads back as 40000 - 65536 = -25536.
        equipmentDef.setSortOrder(res.get(database.equipmentTable.sortOrder).shortValue());
        equipmentDef.setMajorVersion(res.get(database.equipmentTable.majorVersion));
        equipmentDef.setMinorVersion(res.get(database.equipmentTable.minorVersion));
        equipmentDef.setShowInSpec(res.get(database.equipmentTable.showInSpec));
        equipmentDef.setShowInEngineering(res.get(database.equipmentTable.showInEngineering));
        equipmentDef.setIcon(res.get(database.equipmentTable.icon));
        equipmentDef.setPublish(res.get(database.equipmentTable.publish));
        equipmentDef.setEquipmentCategoryID(res.get(database.equipmentTable.equipmentCategoryID));
        equipmentDef.setUseUnitaryNaming(res.get(database.equipmentTable.useUnitaryNaming));
        equipmentDef.setRestriction(res.get(database.equipmentTable.restriction));
        // The classification is passed in as an int but read back as a short, so the same wrapping
        // applies to it.
        equipmentDef.setEquipmentClassification(res.get(database.equipmentTable.equipmentClassification).shortValue());

        return equipmentDef;
    }

    /**
     * Creates the equipment def with its default screens and permissions
     * 
     * @param database reference to the XDB
     * @param referenceName reference name
     * @param locale locale of this new equipment
     * @param equipmentDesc the new equipment description
     * @param majorVersion the equipment major version
     * @param minorVersion the equipment minor version
     * @param equipmentCategory the equipment category def
     * @param sortOrder the sort order for this equipment
     * @param showInSpec whether to show this in spec or not
     * @param showInEngineering whether to show this in engineering or not
     * @param icon the equipment icon
     * @param publish whether to publish this equipment or not
     * @param useUnitaryNaming whether to use unitary naming
     * @param restriction equipment restriction
     * @param equipmentClassification equipment classification
     * @return populated equipment def
     * @throws DatabaseException if there's an exception adding the equipment def
     */
    public static EquipmentDef createEquipment(SALCrossDatabase database, 
                                              String referenceName,
                                              Locale locale,
                                              String equipmentDesc,
                                              String majorVersion, 
                                              String minorVersion,
                                              EquipmentCategoryDef equipmentCategory,
                                              long sortOrder,
                                              boolean showInSpec,
                                              boolean showInEngineering,
                                              String icon,
                                              boolean publish,
                                              boolean useUnitaryNaming,
                                              String restriction,
                                              int equipmentClassification
                                              ) throws DatabaseException {
        // The category object is attached to the in-memory definition, and the row's category
        // column is later filled from getEquipmentCategoryID() when add builds its assignments.
        EquipmentDefInstance equipmentDef = new EquipmentDefInstance(database);
        equipmentDef.setEquipmentCategory(equipmentCategory);
        // The description becomes a new resource before the equipment row exists, so its ID can be
        // stored in the resourceID column.
        ResourceDef resourceDef = ResourceMapper.createResourceDef(database, locale, equipmentDesc, null);
        long resourceID = resourceDef.getID();

        equipmentDef.setReferenceName(referenceName);
        equipmentDef.setResourceID(resourceID);
        equipmentDef.setSortOrder(sortOrder);
        equipmentDef.setMajorVersion(majorVersion);
        equipmentDef.setMinorVersion(minorVersion);
        equipmentDef.setShowInSpec(showInSpec);
        equipmentDef.setShowInEngineering(showInEngineering);
        equipmentDef.setIcon(icon);
        equipmentDef.setPublish(publish);
        equipmentDef.setUseUnitaryNaming(useUnitaryNaming);
        equipmentDef.setRestriction(restriction);
        equipmentDef.setEquipmentClassification(equipmentClassification);

        // The equipment row is inserted before any screen or permissions record, so the definition
        // already carries its database ID when it is handed to those mappers. If a later step
        // throws, this method does not remove the equipment or resource rows already written.
        add(database, equipmentDef);

        // Create all default views for the equipment. equipment should always start with three screens in a standard order.
        // So, create a standby, home, and admin screen in the exact same order within each equipment created.
        BACViewScreenMapper.createBacviewScreen(database, equipmentDef, "standby", true, 0L);
        BACViewScreenMapper.createBacviewScreen(database, equipmentDef, "home", true, 1L);
        BACViewScreenMapper.createBacviewScreen(database, equipmentDef, "admin", true, 2L);

        // Create all secured file Types - logic, graphic, bacview.
        PermissionsDef defaultLogicPermissions = getDefaultPermissions(database, PermissionsFileType.logic);
        PermissionsDef defaultGraphicPermissions = getDefaultPermissions(database, PermissionsFileType.graphic);
        PermissionsDef defaultScreenFilePermissions = getDefaultPermissions(database, PermissionsFileType.bacview);

        // Each new record copies the four flags of its default in the same order: upload,
        // download, view logic, edit.
        PermissionsMapper.createPermissionsDef(database, equipmentDef, PermissionsFileType.logic,
                defaultLogicPermissions.isPermitUpload(), defaultLogicPermissions.isPermitDownload(), defaultLogicPermissions.isPermitViewLogic(), defaultLogicPermissions.isPermitEdit());
        PermissionsMapper.createPermissionsDef(database, equipmentDef, PermissionsFileType.graphic,
                defaultGraphicPermissions.isPermitUpload(), defaultGraphicPermissions.isPermitDownload(), defaultGraphicPermissions.isPermitViewLogic(), defaultGraphicPermissions.isPermitEdit());
        PermissionsMapper.createPermissionsDef(database, equipmentDef, PermissionsFileType.bacview,
                defaultScreenFilePermissions.isPermitUpload(), defaultScreenFilePermissions.isPermitDownload(), defaultScreenFilePermissions.isPermitViewLogic(), defaultScreenFilePermissions.isPermitEdit());

        // After all screens are created, reload the minor version stored in the database.
        equipmentDef.setMinorVersion(getVersion(database, equipmentDef.getID()));

        return equipmentDef;
    }

    private static void add(SALCrossDatabase database, EquipmentDefInstance definition) throws DatabaseException {
        Number id = database.insert(buildInsertOrUpdateExpression(database, definition));
        // The Number returned by insert is narrowed with longValue() and stored, giving the
        // screens and permissions created next a valid equipment ID.
        definition.setID(id.longValue());
    }

    public static void save(SALCrossDatabase database, EquipmentDef definition) throws DatabaseException{
        // The assignments leave out the ID column, so save only uses the ID to pick the row and
        // never changes it.
        database.execute(database.buildUpdate(buildInsertOrUpdateExpression(database, definition))
                .where(database.equipmentTable.equipmentID.eq(definition.getID())));
    }

    private static SetExpression[] buildInsertOrUpdateExpression(SALCrossDatabase database, EquipmentDef definition){
        // Builds the thirteen column assignments shared by add and save. The equipment ID is not
        // among them, and a field left off this list is neither inserted nor updated.
        List<SetExpression> expressions = new ArrayList<>();
        expressions.add(database.equipmentTable.referenceName.set(definition.getReferenceName()));
        expressions.add(database.equipmentTable.resourceID.set(definition.getResourceID()));
        expressions.add(database.equipmentTable.equipmentCategoryID.set(definition.getEquipmentCategoryID()));
        expressions.add(database.equipmentTable.majorVersion.set(definition.getMajorVersion()));
        expressions.add(database.equipmentTable.minorVersion.set(definition.getMinorVersion()));
        expressions.add(database.equipmentTable.sortOrder.set(definition.getSortOrder()));
        expressions.add(database.equipmentTable.showInSpec.set(definition.isShowInSpec()));
        expressions.add(database.equipmentTable.showInEngineering.set(definition.isShowInEngineering()));
        expressions.add(database.equipmentTable.icon.set(definition.getIcon()));
        expressions.add(database.equipmentTable.publish.set(definition.isPublish()));
        expressions.add(database.equipmentTable.useUnitaryNaming.set(definition.isUseUnitaryNaming()));
        expressions.add(database.equipmentTable.restriction.set(definition.getRestriction()));
        expressions.add(database.equipmentTable.equipmentClassification.set(definition.getEquipmentClassification()));

        return expressions.toArray(new SetExpression[expressions.size()]);
    }

    public static void delete(SALCrossDatabase database, long id) throws DatabaseException {
        // Deletes only the equipment row; the resource, screens and permissions created with it
        // are not removed by this method.
        database.execute(database.buildDelete(database.equipmentTable.tableSchema)
                .where(database.equipmentTable.equipmentID.eq(id)));
    }

    /**
     * Returns every equipment whatever its publish or display flags, lowest equipment sort order
     * first.
     */
    public static List<EquipmentDef> findAllSorted(SALCrossDatabase database) {
        return selectMultiple(database,
                database.buildSelect(database.equipmentTable.allColumns())
                .orderBy(database.equipmentTable.sortOrder.asc()));
    }

    /**
     * The join follows the equipment's category foreign key so that the category's publish flag
     * can be tested. Rows are ordered by the category's sort order, not by the equipment's own.
     */
    public static List<EquipmentDef> findAllPublished(SALCrossDatabase database) {
        // Ensure both Equipment Def and Equipment Category Def are published
        return selectMultiple(database,
                database.buildSelect(database.equipmentTable.allColumns())
                .joinUsing(database.equipmentTable.equipmentCategoryForeignKey)
                .where(database.equipmentTable.publish.and(database.equipmentCategoryTable.publish))
                .orderBy(database.equipmentCategoryTable.sortOrder.asc()));
    }

    /**
     * A missing ID and a failed query both return null.
     */
    public static EquipmentDef findByID(SALCrossDatabase database, long id){
        return selectSingle(database, 
                database.buildSelect(database.equipmentTable.allColumns())
                .where(database.equipmentTable.equipmentID.eq(id)));
    }

    /**
     * All three values must match exactly; if more than one row matches, only the first row read
     * is returned.
     */
    public static EquipmentDef findByReferenceNameAndVersion(SALCrossDatabase database, String referenceName, String majorVersion, String minorVersion){
        return selectSingle(database,
                database.buildSelect(database.equipmentTable.allColumns())
                .where(database.equipmentTable.referenceName.eq(referenceName)
                .and(database.equipmentTable.majorVersion.eq(majorVersion))
                .and(database.equipmentTable.minorVersion.eq(minorVersion))));
    }

    /**
     * Because both version columns are fixed by the where clause, the descending version ordering
     * does not change which rows are returned.
     */
    public static List<EquipmentDef> findByVersion(SALCrossDatabase database, String majorVersion, String minorVersion){
        return selectMultiple(database,
                database.buildSelect(database.equipmentTable.allColumns())
                .where(database.equipmentTable.majorVersion.eq(majorVersion)
                .and(database.equipmentTable.minorVersion.eq(minorVersion)))
                .orderBy(database.equipmentTable.majorVersion.desc())
                .orderBy(database.equipmentTable.minorVersion.desc()));

    }

    /**
     * Returns a list of Equipment that contains the same equipment name in different versions
     *
     * @param database The database to query
     * @param referenceName The "name" of the equipment
     * @return list of equipment
     */
    public static List<EquipmentDef> findByReferenceName(SALCrossDatabase database, String referenceName){
        // Rows are ordered by major version descending, then by minor version descending within
        // each major version.
        return selectMultiple(database,
                database.buildSelect(database.equipmentTable.allColumns())
                .where(database.equipmentTable.referenceName.eq(referenceName))
                .orderBy(database.equipmentTable.majorVersion.desc())
                .orderBy(database.equipmentTable.minorVersion.desc()));

    }

    public static List<EquipmentDef> findByEquipmentCategory(SALCrossDatabase database, long equipmentCategoryID){
        // Returns every equipment in the category with no flag filter, lowest sort order first; an
        // unknown category ID gives an empty list.
        return selectMultiple(database,
                database.buildSelect(database.equipmentTable.allColumns())
                .where(database.equipmentTable.equipmentCategoryID.eq(equipmentCategoryID))
                .orderBy(database.equipmentTable.sortOrder.asc()));
    }

    public static List<EquipmentDef> findByEquipmentCategoryAndShowInSpec(SALCrossDatabase database, long equipmentCategoryID){
        // The showInSpec boolean column is itself the extra condition, so only equipment of the
        // category with that flag set is returned.
        return selectMultiple(database,
                database.buildSelect(database.equipmentTable.allColumns())
                .where(database.equipmentTable.equipmentCategoryID.eq(equipmentCategoryID)
                .and(database.equipmentTable.showInSpec))
                .orderBy(database.equipmentTable.sortOrder.asc()));
    }

    public static List<EquipmentDef> findByEquipmentCategoryAndShowInEngineering(SALCrossDatabase database, long equipmentCategoryID){
        // Same as the spec finder, but the extra condition is the showInEngineering column.
        return selectMultiple(database,
                database.buildSelect(database.equipmentTable.allColumns())
                .where(database.equipmentTable.equipmentCategoryID.eq(equipmentCategoryID)
                .and(database.equipmentTable.showInEngineering))
                .orderBy(database.equipmentTable.sortOrder.asc()));
    }

    public static List<EquipmentDef> findByEquipmentCategoryAndPublished(SALCrossDatabase database, long equipmentCategoryID){
        // Filters on the equipment's own publish flag only; unlike findAllPublished, the
        // category's publish flag is not checked.
        return selectMultiple(database,
                database.buildSelect(database.equipmentTable.allColumns())
                .where(database.equipmentTable.equipmentCategoryID.eq(equipmentCategoryID)
                .and(database.equipmentTable.publish))
                .orderBy(database.equipmentTable.sortOrder.asc()));
    }

    public static List<EquipmentDef> findByCategory(SALCrossDatabase database, long equipmentCategoryID, SalPreferences salPreferences) {
        // Chooses the finder by UI type: ADMIN sees every equipment in the category, ENGINEERING
        // and SPEC only those flagged for them. Any other type returns null rather than an empty
        // list, and no branch filters on publish.
        switch(salPreferences.getUiType()){
            case ADMIN:
                return findByEquipmentCategory(database, equipmentCategoryID);
            case ENGINEERING:
                return findByEquipmentCategoryAndShowInEngineering(database, equipmentCategoryID);
            case SPEC:
                return findByEquipmentCategoryAndShowInSpec(database, equipmentCategoryID);
            default:
                return null;
        }
    }

    private static EquipmentDef selectSingle(SALCrossDatabase database, Query query){
        try {
            // The query task is written as a lambda; a missing row and a failed query both end in
            // null.
            return database.runQuery(db -> {
                Result res = db.execute(query);
                // Only the first row is read, even if the query matches several.
                if (!res.next()) return null;
                return extractEquipmentDef(database, res);
            });
        } catch (DatabaseException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static List<EquipmentDef> selectMultiple(SALCrossDatabase database, Query query){
        try {
            return database.runQuery(db -> {
                List<EquipmentDef> definitions = new ArrayList<>();
                Result res = db.execute(query);
                // Each row is mapped in the order the query returns it, so the ordering set by the
                // calling finder is kept in the list.
                while(res.next()){
                    EquipmentDef definition = extractEquipmentDef(database, res);
                    definitions.add(definition);
                }
                return definitions;
            });
        } catch (DatabaseException e) {
            e.printStackTrace();
        }
        // On failure the immutable shared empty list is returned, so adding to it throws
        // UnsupportedOperationException.
        return Collections.emptyList();
    }


    /**
     * Writes only the minor version column of one equipment row, inside runUpdate.
     */
    public static void setVersion(SALCrossDatabase database, long equipmentID, String newMinorVersion) {
        try {
            database.runUpdate(db -> db.execute(database.buildUpdate(
                    database.equipmentTable.minorVersion.set(newMinorVersion)
            ).where(database.equipmentTable.equipmentID.eq(equipmentID))));
        } catch (DatabaseException e) {
            // Failures are printed and not reported, so the caller cannot tell whether the version
            // was written.
            e.printStackTrace();
        }
    }

    public static String getVersion(SALCrossDatabase database, long equipmentID) {
        try {
            return database.runQuery(db -> {
                // Selects just the minor version column, so extractEquipmentDef cannot be used and
                // the single value is read directly.
                Result res = db.execute(database.buildSelect(database.equipmentTable.minorVersion)
                        .where(database.equipmentTable.equipmentID.eq(equipmentID)));
                if (!res.next()) return null;
                // Returns the stored minor version; no matching row gives null, the same as a
                // failed read.
                return res.get(database.equipmentTable.minorVersion);
            });
        } catch (DatabaseException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * When no permissions record of this file type exists, a new in-memory instance with all four
     * flags true is returned; it is not stored by this method.
     */
    private static PermissionsDef getDefaultPermissions(SALCrossDatabase database, PermissionsFileType fileType){
        List<PermissionsDef> permissionsDefs = PermissionsMapper.findByFileType(database, fileType);
        PermissionsDef defaultPermissions;
        if(permissionsDefs.isEmpty()){
            defaultPermissions = new PermissionsDefInstance(database);
            defaultPermissions.setPermitUpload(true);
            defaultPermissions.setPermitDownload(true);
            defaultPermissions.setPermitViewLogic(true);
            defaultPermissions.setPermitEdit(true);
        }else{
            // Otherwise the first record in the list from findByFileType supplies the flags, and
            // any further records of that type are ignored.
            defaultPermissions =  permissionsDefs.get(0);
        }
        return defaultPermissions;
    }
}
