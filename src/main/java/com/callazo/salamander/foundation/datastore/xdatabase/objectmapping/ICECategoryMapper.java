package com.callazo.salamander.foundation.datastore.xdatabase.objectmapping;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.green.addonsupport.xdatabase.DatabaseReadAccess;
import com.callazo.green.addonsupport.xdatabase.Query;
import com.callazo.green.addonsupport.xdatabase.QueryTask;
import com.callazo.green.addonsupport.xdatabase.Result;
import com.callazo.green.addonsupport.xdatabase.Update;
import com.callazo.green.addonsupport.xdatabase.dsl.SetExpression;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.ICECategoryDef;
import com.callazo.salamander.foundation.datastore.definitions.ResourceDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objects.ICECategoryDefInstance;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Handles mapping code for the ICECategory Definition and table objects.
 *
 */
public class ICECategoryMapper {
	
	/**
	 * Extract an ICECategoryDef object from a query result.
	 *
	 * @param query
	 * @return an ICECategoryDef from the found data.
	 * @throws DatabaseException
	 */
	public static ICECategoryDef extractICECategoryDef(final SALCrossDatabase database, final Result query) throws DatabaseException {
		// Every column, ID included, is copied from the current result row, so the row must
		// already be positioned by a call to next.
		final ICECategoryDefInstance sde = new ICECategoryDefInstance(database);
		sde.setID(query.get(database.iceCategoryTable.iceCategoryID));
		sde.setIsMultiSelect(query.get(database.iceCategoryTable.multiselect));
		sde.setEquipmentID(query.get(database.iceCategoryTable.equipmentID));
		sde.setResourceID(query.get(database.iceCategoryTable.resourceID));
		sde.setSortOrder(query.get(database.iceCategoryTable.sortOrder));
		sde.setShowInSpec(query.get(database.iceCategoryTable.showInSpec));
		sde.setShowInEngineering(query.get(database.iceCategoryTable.showInEngineering));
		sde.setPublish(query.get(database.iceCategoryTable.publish));
		return sde;
	}
	
	/**
	 * Create an ICECategoryDef from the given information and associate it with the equipment.
	 * 
	 * @param database The ICE database
	 * @param locale The locale of the display name resource.
	 * @param displayName The display name for the new ICECategoryDef.
	 * @param isMultiselect True for multi select, False otherwise.
	 * @param equipmentDef The equipment that this ICECategoryDef is associated with.
	 * @param sortOrder The sort order of the new ICECategoryDef.
	 * @param showInSpec True to show in spec, False otherwise.
	 * @param showInEngineering True to show in engineering, False otherwise.
	 * @param publish True to publish, False otherwise.
	 * @return A newly created ICECategoryDef.
	 * @throws DatabaseException
	 */
	public static ICECategoryDef createICECategoryDef(final SALCrossDatabase database, final Locale locale, final String displayName,
	                                                  final boolean isMultiselect, final EquipmentDef equipmentDef, final long sortOrder,
	                                                  final boolean showInSpec, final boolean showInEngineering, final boolean publish) throws DatabaseException {
		final ICECategoryDefInstance iceCategoryDef= new ICECategoryDefInstance(database);

		// create a new display name resource then associate this resource with the ICECategoryDef
        final ResourceDef resourceDef = ResourceMapper.createResourceDef(database, locale, displayName, null);
        // The resource is created first because its generated ID is what the category row stores;
        // if the resource creation throws, no category row is inserted.
        final long resourceID = resourceDef.getID();
        iceCategoryDef.setResourceID(resourceID);

		iceCategoryDef.setIsMultiSelect(isMultiselect);
		// The equipment is set before the insert so that the equipment ID column is filled from it
		// in the same statement.
		iceCategoryDef.setEquipment(equipmentDef);
        iceCategoryDef.setSortOrder(sortOrder);
        iceCategoryDef.setShowInSpec(showInSpec);
        iceCategoryDef.setShowInEngineering(showInEngineering);
        iceCategoryDef.setPublish(publish);

		// Insert the new ICECategoryDef to database
		add(database, iceCategoryDef);

		// Update the equipment version
		equipmentDef.incrementVersion();

		// The equipment version is bumped only after a successful insert; an exception from the
		// insert leaves the version unchanged but the display name resource already created.
		return iceCategoryDef;
	}

	/**
	 * Add the given ICECategoryDef to database.
	 * 
	 * @param iceCategoryDef
	 * @param database
	 * @throws DatabaseException
	 */
	private static void add(final SALCrossDatabase database, final ICECategoryDefInstance iceCategoryDef) throws DatabaseException {
		// The generated key returned by the insert becomes the object's ID; until this runs the
		// instance has no usable ID, so save or delete by ID would not match its row.
		final Number id = database.insert(buildInsertOrUpdateExpression(database, iceCategoryDef));
		iceCategoryDef.setID(id.longValue());
	}

	/**
	 * Save the given iceCategoryDef to the database.
	 * 
	 * @param database
	 * @param iceCategoryDef
	 * @throws DatabaseException
	 */
	public static void save(final SALCrossDatabase database, final ICECategoryDef iceCategoryDef) throws DatabaseException {
		// Writes the same columns as an insert, limited to the row whose ID matches, so the ID
		// itself is never changed and an unknown ID updates no rows without failing.
		Update update =
			database.buildUpdate(buildInsertOrUpdateExpression(database, iceCategoryDef)).where(database.iceCategoryTable.iceCategoryID.eq(iceCategoryDef.getID()));
		database.execute(update);
	}
	
	/**
	 * Build the set of expressions for an insert or update statement.
	 * 
	 * @param iceCategoryDef
	 * @return an array of set expressions to set the values of this ICECategoryDef in the database.
	 */
	@SuppressWarnings("unchecked")
	private static SetExpression[] buildInsertOrUpdateExpression(final SALCrossDatabase database, final ICECategoryDef iceCategoryDef) {
		// The column order here is shared by insert and update, so a column added here is written
		// by both; a field left out is never persisted by either.
		return new SetExpression[] {
			database.iceCategoryTable.multiselect.set(iceCategoryDef.isMultiSelect()),
			database.iceCategoryTable.equipmentID.set(iceCategoryDef.getEquipmentID()),
			database.iceCategoryTable.resourceID.set(iceCategoryDef.getResourceID()),
			database.iceCategoryTable.sortOrder.set(iceCategoryDef.getSortOrder()),
			database.iceCategoryTable.showInSpec.set(iceCategoryDef.isShowInSpec()),
			database.iceCategoryTable.showInEngineering.set(iceCategoryDef.isShowInEngineering()),
			database.iceCategoryTable.publish.set(iceCategoryDef.isPublish())
		};
	}
	
	/**
	 * Given a iceCategoryID number, delete the corresponding ICECategoryDef object from the database
	 * 
	 * @param database
	 * @param iceCategoryID, the ID of the ICECategoryDef object that is to be deleted
	 * @throws DatabaseException
	 */
	public static void delete(final SALCrossDatabase database, final long iceCategoryID) throws DatabaseException {
		Update delete = database.buildDelete(database.iceCategoryTable.tableSchema).where(database.iceCategoryTable.iceCategoryID.eq(iceCategoryID));
		database.execute(delete);
	}
	
	/**
	 * @param database
	 * @return all of the ICECategoryDef objects in the ICECategory table.
	 */
	public static List<ICECategoryDef> findAll(final SALCrossDatabase database) {
		Query query = database.buildSelect(database.iceCategoryTable.allColumns());
		return selectMultiple(database, query);
	}

    public static ICECategoryDef findByID(final SALCrossDatabase database, final long ID) {
        final Query query = database.buildSelect(database.iceCategoryTable.allColumns()).where(database.iceCategoryTable.iceCategoryID.eq(ID));
        return selectSingle(database, query);
    }

	/**
	 * Find the ICECategoryDef objects that correspond to the given equipment definition, ordered by sort order.
	 * 
	 * @param equipmentID the equipment definition ID
	 * @return the list of ICECategoryDef with the given equipment definition ID
	 */
	public static List<ICECategoryDef> findByEquipmentID(final SALCrossDatabase database, final long equipmentID) {
		final Query query = database.buildSelect(database.iceCategoryTable.allColumns())
																			 .where(database.iceCategoryTable.equipmentID.eq(equipmentID))
                                                                             .orderBy(database.iceCategoryTable.sortOrder.asc());
		return selectMultiple(database, query);
	}

    /**
     * Find the ICECategoryDef objects that corresponds to the given equipment definition and are marked as showInSpec.
     *
     * @param equipmentID the equipment definition ID
     * @return the list of ICECategoryDef with the given equipment definition ID that show in spec
     */
    public static List<ICECategoryDef> findByEquipmentIDAndShowInSpec(final SALCrossDatabase database, final long equipmentID) {
        // Only rows whose showInSpec column is true are returned, in ascending sort order, the
        // same ordering as the other equipment lookups.
        final Query query = database.buildSelect(database.iceCategoryTable.allColumns())
                                                                            .where(database.iceCategoryTable.equipmentID
                                                                                            .eq(equipmentID)
                                                                                            .and(database.iceCategoryTable.showInSpec))
                                                                            .orderBy(database.iceCategoryTable.sortOrder.asc());
        return selectMultiple(database, query);
    }

    /**
     * Find the ICECategoryDef objects that corresponds to the given equipment definition and are marked as showInEngineering.
     *
     * @param equipmentID the equipment definition ID
     * @return the list of ICECategoryDef with the given equipment definition ID that show in engineering
     */
    public static List<ICECategoryDef> findByEquipmentIDAndShowInEngineering(final SALCrossDatabase database, final long equipmentID) {
        final Query query = database.buildSelect(database.iceCategoryTable.allColumns())
                                    .where(database.iceCategoryTable.equipmentID
                                            .eq(equipmentID)
                                            .and(database.iceCategoryTable.showInEngineering))
                                    .orderBy(database.iceCategoryTable.sortOrder.asc());
        return selectMultiple(database, query);
    }

    /**
     * Find the ICECategoryDef objects that correspond to the given equipment definition and are marked as publish.
     *
     * @param equipmentID the equipment definition ID
     * @return the list of ICECategoryDef with the given equipment definition ID that are marked as publish
     */
    public static List<ICECategoryDef> findByEquipmentIDAndPublished(final SALCrossDatabase database, final long equipmentID) {
        final Query query = database.buildSelect(database.iceCategoryTable.allColumns())
                                                                            .where(database.iceCategoryTable.equipmentID.
                                                                                            eq(equipmentID)
                                                                                            .and(database.iceCategoryTable.publish))
                                                                            .orderBy(database.iceCategoryTable.sortOrder.asc());
        return selectMultiple(database, query);
    }

	/**
	 * Find the ICECategoryDef objects with the given display name resource ID.
	 * 
	 * @param displayNameKey the ICECategoryDef display name resource ID
	 * @return the list of ICECategoryDef with the given display name resource ID
	 */
	public static List<ICECategoryDef> findByResourceID(final SALCrossDatabase database, final long displayNameKey) {
		final Query query = database.buildSelect(database.iceCategoryTable.allColumns())
																			 .where(database.iceCategoryTable.resourceID.eq(displayNameKey));
		return selectMultiple(database, query);
	}

	/**
	 * Finds the ICECategoryDefs with the given search text.
	 * @param database
	 * @param searchText
	 * @return list of ICECategoryDefs whose resource string equals the search text
	 */
	public static List<ICECategoryDef> searchByDisplayName(final SALCrossDatabase database, final Locale locale, final String searchText) {
    // Matches on the resource string joined through the resource foreign key using exact equality,
    // so case and whitespace must match; the locale argument does not take part in the query.
    Query query = database.buildSelect(database.iceCategoryTable.allColumns())
             .joinUsing(database.iceCategoryTable.resourceIDForeignKey)
             .where(database.resourceTable.string.eq(searchText));
		return selectMultiple(database, query);
	}
	
	/**
	 * @param database
	 * @param query
	 * @return a single ICECategoryDef object based on the given query.
	 */
	private static ICECategoryDef selectSingle(final SALCrossDatabase database, final Query query) {
		try {
			// A database error is printed and swallowed, so callers get null both when no row
			// matches and when the query fails; if several rows match, only the first is returned.
			return database.runQuery(new QueryTask<ICECategoryDef>() {
				@Override
				public ICECategoryDef execute(final DatabaseReadAccess databaseReadAccess) throws DatabaseException {
					final Result result = databaseReadAccess.execute(query);
					// Only the first result row is read; any others are ignored.
					if (result.next()) return extractICECategoryDef(database, result);
					else return null;
				}
			});
			
		} catch (DatabaseException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * @param database
	 * @param query
	 * @return a list of ICECategoryDef objects from the given query
	 */
	private static List<ICECategoryDef> selectMultiple(final SALCrossDatabase database, final Query query) {
		try {
			// All matching rows are collected inside one read task; an empty result gives an empty
			// list.
			return database.runQuery(new QueryTask<List<ICECategoryDef>>() {
				@Override
				public List<ICECategoryDef> execute(final DatabaseReadAccess databaseReadAccess) throws DatabaseException {
					final List<ICECategoryDef> ICECategories = new ArrayList<>();
					final Result result = databaseReadAccess.execute(query);
					while (result.next()) {
						final ICECategoryDef deviceDef = extractICECategoryDef(database, result);
						ICECategories.add(deviceDef);
					}
					return ICECategories;
				}
			});
		} catch (DatabaseException e) {
			e.printStackTrace();
		}
		// Reached only after a database error, so a failure looks the same to callers as an empty
		// result; the returned list is immutable.
		return Collections.emptyList();
	}	
}
