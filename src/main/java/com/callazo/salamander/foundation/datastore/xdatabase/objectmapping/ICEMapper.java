/*
 * Static mapper between rows of the ICE table and ICEDefInstance objects, covering insert, update,
 * delete and a set of queries. Every query is built with the database's select builder and run
 * through selectSingle or selectMultiple, which turn each row into an object via extractICEDef.
 * Inserts and updates share one column list from buildInsertOrUpdateExpression, so a new column
 * must be added there and in extractICEDef. Lookups by equipment join ICE to ICE category to
 * equipment through the foreign keys, and "global" ICEs are those whose category ID is null.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.objectmapping;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.green.addonsupport.xdatabase.DatabaseReadAccess;
import com.callazo.green.addonsupport.xdatabase.Query;
import com.callazo.green.addonsupport.xdatabase.QueryTask;
import com.callazo.green.addonsupport.xdatabase.Result;
import com.callazo.green.addonsupport.xdatabase.dsl.SetExpression;
import com.callazo.green.addonsupport.xdatabase.type.SQLType;
import com.callazo.salamander.foundation.connection.SalPreferences;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.ICECategoryDef;
import com.callazo.salamander.foundation.datastore.definitions.ICEDef;
import com.callazo.salamander.foundation.datastore.definitions.ResourceDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objects.ICEDefInstance;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class ICEMapper {
	/**
	 * Reads the current row of res into a new ICEDefInstance; the caller must already have
	 * advanced res onto a row with next().
	 */
	public static ICEDef extractICEDef(SALCrossDatabase database, Result res) throws DatabaseException {
		ICEDefInstance iceDefInstance = new ICEDefInstance(database);
		iceDefInstance.setID(res.get(database.iceTable.iceID));
		iceDefInstance.setReferenceName(res.get(database.iceTable.referenceName));
		iceDefInstance.setDefaultSelected(res.get(database.iceTable.isDefaultSelected));
		iceDefInstance.setHidden(res.get(database.iceTable.isHidden));
		iceDefInstance.setICECategoryID(res.get(database.iceTable.iceCategoryID));
		iceDefInstance.setResourceID(res.get(database.iceTable.resourceID));
		iceDefInstance.setSortOrder(res.get(database.iceTable.sortOrder));
		iceDefInstance.setShowInSpec(res.get(database.iceTable.showInSpec));
		iceDefInstance.setShowInEngineering(res.get(database.iceTable.showInEngineering));
		// A null hasOption column is read as false, so the Boolean cast never unboxes null; the
		// other columns are passed on exactly as read.
		Object hasOption = res.get(database.iceTable.hasOption);
		if (hasOption == null) {
			hasOption = false;
		}
		iceDefInstance.setHasOption((Boolean) hasOption);
		iceDefInstance.setPublish(res.get(database.iceTable.publish));
		iceDefInstance.setBreaksZNRules(res.get(database.iceTable.breaksZNRules));
		return iceDefInstance;
	}
	
	/**
	 * The display name is stored as a new resource row first, so its generated ID can be written
	 * into the ICE row; if the ICE insert then fails, that resource row has already been created.
	 */
	public static ICEDef createICEDef(SALCrossDatabase database, String refName, Locale locale, String displayName, boolean defaultSelected, boolean isHidden, ICECategoryDef iceCategoryDef, long sortOrder, boolean showInSpec, boolean showInEngineering, boolean publish, boolean breaksZNRules) throws DatabaseException {
		
		ICEDefInstance iceDef = new ICEDefInstance(database);
		iceDef.setICECategory(iceCategoryDef);
		
		ResourceDef resource = ResourceMapper.createResourceDef(database, locale, displayName, null);
		
		long resourceID = resource.getID();
		
		iceDef.setReferenceName(refName);
		iceDef.setResourceID(resourceID);
		iceDef.setSortOrder(sortOrder);
		iceDef.setDefaultSelected(defaultSelected);
		iceDef.setHidden(isHidden);
		iceDef.setShowInSpec(showInSpec);
		iceDef.setShowInEngineering(showInEngineering);
		iceDef.setPublish(publish);
		iceDef.setBreaksZNRules(breaksZNRules);
		// Inserts the row and stores the generated key as this object's ID, so
		// incrementEquipmentVersions runs on an object that already has its database ID.
		add(database, iceDef);

		iceDef.incrementEquipmentVersions();
		return iceDef;
	}
	
	private static void add(SALCrossDatabase database, ICEDefInstance iceDef) throws DatabaseException {
		// The generated key comes back as a Number and is narrowed with longValue().
		Number generatedValue = database.insert(buildInsertOrUpdateExpression(database, iceDef));
		iceDef.setID(generatedValue.longValue());
	}
	
	public static void save(SALCrossDatabase database, ICEDef iceDef) throws DatabaseException {
		// Overwrites all eleven mapped columns of the row whose iceID equals iceDef's ID; if no
		// row has that ID, nothing changes.
		database.execute(database.buildUpdate(buildInsertOrUpdateExpression(database, iceDef)).where(database.iceTable.iceID.eq(iceDef.getID())));
	}
	
	/**
	 * The eleven column assignments shared by insert and update. iceID is left out, so the
	 * database generates it on insert and save uses it only in the WHERE clause.
	 */
	private static SetExpression[] buildInsertOrUpdateExpression(SALCrossDatabase database, ICEDef iceDef) {
		return new SetExpression[]{
				database.iceTable.referenceName.set(iceDef.getReferenceName()),
				database.iceTable.isDefaultSelected.set(iceDef.isDefaultSelected()),
				database.iceTable.isHidden.set(iceDef.isHidden()),
				database.iceTable.iceCategoryID.set(iceDef.getICECategoryID()),
				database.iceTable.resourceID.set(iceDef.getResourceID()),
				database.iceTable.sortOrder.set(iceDef.getSortOrder()),
				database.iceTable.showInSpec.set(iceDef.isShowInSpec()),
				database.iceTable.showInEngineering.set(iceDef.isShowInEngineering()),
				database.iceTable.hasOption.set(iceDef.getHasOption()),
				database.iceTable.publish.set(iceDef.isPublish()),
				database.iceTable.breaksZNRules.set(iceDef.breaksZNRules())
		};
	}
	
	public static void delete(SALCrossDatabase database, long iceID) throws DatabaseException {
		database.execute(database.buildDelete(database.iceTable.tableSchema).where(database.iceTable.iceID.eq(iceID)));
	}
	
	/**
	 * Selects every ICE row, ascending by sortOrder.
	 */
	public static List<ICEDef> findAllSorted(final SALCrossDatabase database) {
		Query query = database.buildSelect(database.iceTable.allColumns()).orderBy(database.iceTable.sortOrder.asc());
		return selectMultiple(database, query);
	}
	
	public static ICEDef findByID(final SALCrossDatabase database, final Long iceID) {
		// A null ID returns null without querying.
		if (iceID == null) {
			return null;
		}
		Query query = database.buildSelect(database.iceTable.allColumns()).where(database.iceTable.iceID.eq(iceID));
		return selectSingle(database, query);
	}
	
	public static List<ICEDef> findByIceCategoryID(SALCrossDatabase database, long iceCategoryID) {
		Query query = database.buildSelect(database.iceTable.allColumns()).where(database.iceTable.iceCategoryID.eq(iceCategoryID)).orderBy(database.iceTable.sortOrder.asc());
		return selectMultiple(database, query);
	}
	
	/**
	 * The boolean showInSpec column is used directly as a predicate, so only rows where it is true
	 * match; the two methods that follow do the same with showInEngineering and publish.
	 */
	public static List<ICEDef> findByIceCategoryIDAndShowInSpec(SALCrossDatabase database, long iceCategoryID) {
		Query query = database.buildSelect(database.iceTable.allColumns()).where(database.iceTable.iceCategoryID.eq(iceCategoryID).and(database.iceTable.showInSpec)).orderBy(database.iceTable.sortOrder.asc());
		return selectMultiple(database, query);
	}
	
	public static List<ICEDef> findByIceCategoryIDAndShowInEngineering(SALCrossDatabase database, long iceCategoryID) {
		Query query = database.buildSelect(database.iceTable.allColumns()).where(database.iceTable.iceCategoryID.eq(iceCategoryID).and(database.iceTable.showInEngineering)).orderBy(database.iceTable.sortOrder.asc());
		return selectMultiple(database, query);
	}
	
	public static List<ICEDef> findByIceCategoryIDAndPublished(SALCrossDatabase database, long iceCategoryID) {
		Query query = database.buildSelect(database.iceTable.allColumns()).where(database.iceTable.iceCategoryID.eq(iceCategoryID).and(database.iceTable.publish)).orderBy(database.iceTable.sortOrder.asc());
		return selectMultiple(database, query);
	}
	
	public static List<ICEDef> findAllGlobalICEs(SALCrossDatabase database) {
		//global ICEs are the ones without a category
		System.out.println("***** fix findAllGlobalICEs!!! ***** ");
		// Selects every ICE ordered by sortOrder, then drops in memory each one whose category ID
		// is non-null, so the sort order is kept. On a query error the empty list has no elements,
		// so remove is never called on it.
		List<ICEDef> iceList = ICEMapper.selectMultiple(database, database.buildSelect(database.iceTable.allColumns()).orderBy(database.iceTable.sortOrder.asc()));
		Iterator<ICEDef> iterator = iceList.iterator() ;
		while (iterator.hasNext()) {
			ICEDef nextICE = iterator.next() ;
			if (nextICE.getICECategoryID() != null) {
				iterator.remove();
			}
		}
		return iceList ;
	}
	
	public static List<ICEDef> findAllGlobalICEsWithReferenceName(SALCrossDatabase database, String referenceName) {
		//global ICEs are the ones without a category
		System.out.println("**** fix findAllGlobalICEsWithReferenceName!!! **** ");
		// Filters by reference name in SQL and by a null category in memory; the result is ordered
		// by sortOrder.
		List<ICEDef> iceList = ICEMapper.selectMultiple(database, database.buildSelect(database.iceTable.allColumns())
				.where(database.iceTable.referenceName.eq(referenceName))
				.orderBy(database.iceTable.sortOrder.asc()));
		Iterator<ICEDef> iterator = iceList.iterator() ;
		while (iterator.hasNext()) {
			ICEDef nextICE = iterator.next() ;
			if (nextICE.getICECategoryID() != null) {
				iterator.remove();
			}
		}
		return iceList ;
	}
	
	public static ICEDef findICEByReferenceNameAndEquipmentID(SALCrossDatabase database, String refName, long equipmentID) {
		// The column list is all ICE columns plus equipmentID and iceCategoryID from the joined
		// tables; extractICEDef reads only the ICE columns from the result.
		List<SQLType> columns = new ArrayList<SQLType>(Arrays.asList(database.iceTable.allColumns()));
		columns.add(database.equipmentTable.equipmentID);
		columns.add(database.iceTable.iceCategoryID);
		@SuppressWarnings("rawtypes")
		SQLType<?>[] ret = new SQLType[columns.size()];
		
		// Joins ICE to its category and the category to its equipment. If several ICEs in that
		// equipment share refName, selectSingle returns the one with the lowest sortOrder.
		Query query = database.buildSelect(columns.toArray(ret))
				.joinUsing(
						database.iceTable.iceCategoryForeignKey,
						database.iceCategoryTable.equipmentForeignKey)
				.where(database.iceTable.referenceName.eq(refName).and(database.equipmentTable.equipmentID.eq(equipmentID)))
				.orderBy(database.iceTable.sortOrder.asc());
		
		return selectSingle(database, query);
	}
	
	public static List<ICEDef> findICEByEquipmentID(SALCrossDatabase database, long equipmentID) {
		Query query = database.buildSelect(database.iceTable.allColumns())
				.joinUsing(database.iceTable.iceCategoryForeignKey, database.iceCategoryTable.equipmentForeignKey)
				.where(database.equipmentTable.equipmentID.eq(equipmentID))
				.orderBy(database.iceTable.sortOrder.asc());
		
		return selectMultiple(database, query);
	}
	
	/**
	 * Returns ICEs whose resource string equals searchText exactly; no wildcard or case folding is
	 * applied here.
	 */
	public static List<ICEDef> searchByDisplayName(SALCrossDatabase database, Locale locale, String searchText) {
		Query query = database.buildSelect(database.iceTable.allColumns())
				.joinUsing(database.iceTable.resourceIDForeignKey)
				.where(database.resourceTable.string.eq(searchText));
		return selectMultiple(database, query);
	}
	
	public static List<ICEDef> findByICECategory(SALCrossDatabase database, long iceCategoryID, SalPreferences userPrefs) {
		// ADMIN sees every ICE in the category, ENGINEERING only those with showInEngineering and
		// SPEC only those with showInSpec; any other UI type falls through to return null.
		switch (userPrefs.getUiType()) {
			case ADMIN:
				return findByIceCategoryID(database, iceCategoryID);
			case ENGINEERING:
				return findByIceCategoryIDAndShowInEngineering(database, iceCategoryID);
			case SPEC:
				return findByIceCategoryIDAndShowInSpec(database, iceCategoryID);
		}
		return null;
	}
	
	/**
	 * Returns the first row of the query as an ICEDef, or null when there is no row. A
	 * DatabaseException is printed and also yields null, so callers cannot tell a failure from a
	 * missing row.
	 */
	private static ICEDef selectSingle(final SALCrossDatabase database, final Query query) {
		//noinspection ConstantConditions
		try {
			return database.runQuery(new QueryTask<ICEDef>() {
					@Override
					public ICEDef execute(DatabaseReadAccess access) throws DatabaseException {
						Result result = access.execute(query);
						// Only the first row is read; any later rows are ignored.
						if (!result.next()) {
							return null;
						}
						return extractICEDef(database, result);
					}
				});
		} catch (DatabaseException dbe) {
			dbe.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Collects every row in result order. On a DatabaseException the stack trace is printed and
	 * Collections.emptyList() is returned, which is immutable, so callers must not add to it.
	 */
	private static List<ICEDef> selectMultiple(final SALCrossDatabase database, final Query query) {
		//noinspection ConstantConditions
		try {
			return database.runQuery(new QueryTask<List<ICEDef>>() {
					@Override
					public List<ICEDef> execute(DatabaseReadAccess access) throws DatabaseException {
						List<ICEDef> objects = new ArrayList<>();
						Result result = access.execute(query);
						while (result.next()) {
							ICEDef iceDef = extractICEDef(database, result);
							objects.add(iceDef);
						}
						return objects;
					}
				});
		} catch (DatabaseException dbe) {
			dbe.printStackTrace();
		}
		return Collections.emptyList();
	}
	
	public static ICEDef findByReferenceNameAndVersion(SALCrossDatabase database, String iceReferenceName, String equipmentReferenceName, String majorVersion, String minorVersion) {
		// Resolves the equipment by reference name and version first; if none is found, the method
		// returns null without running the ICE query.
		EquipmentDef existingEquipment = EquipmentMapper.findByReferenceNameAndVersion(database, equipmentReferenceName, majorVersion, minorVersion);
		if (existingEquipment != null) {
			return findICEByReferenceNameAndEquipmentID(database, iceReferenceName, existingEquipment.getID());
		}
		return null;
	}
	
	public static ICEDef findGlobalICEByReferenceName(SALCrossDatabase database, String referenceName) {
		List<ICEDef> iceDefList = findAllGlobalICEsWithReferenceName(database, referenceName);
		// Takes the first match by sortOrder. For example, if two category-less ICEs share the
		// name with sortOrder 3 and 1, the one with sortOrder 1 is returned.
		if (iceDefList != null && iceDefList.size() > 0) {
			return iceDefList.get(0);
		}
		return null;
	}
}
