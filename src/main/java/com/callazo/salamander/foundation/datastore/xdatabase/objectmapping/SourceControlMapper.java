/*
 * Maps rows of the source-control table to SourceControlDefInstance objects and back through the
 * SALCrossDatabase query builders. Writes go through buildInsertOrUpdateExpression, so an insert
 * (add) and an update (save) always set the same nine columns and leave id to the database. Reads
 * build a select over allColumns and hand it to selectSingle or selectMultiple, which run it
 * inside runQuery and turn each row into an instance via extractSourceControlDef. Read failures
 * are printed and swallowed, so callers get null or an empty list instead of an exception.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.objectmapping;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.green.addonsupport.xdatabase.DatabaseReadAccess;
import com.callazo.green.addonsupport.xdatabase.Query;
import com.callazo.green.addonsupport.xdatabase.QueryTask;
import com.callazo.green.addonsupport.xdatabase.Result;
import com.callazo.green.addonsupport.xdatabase.Update;
import com.callazo.green.addonsupport.xdatabase.dsl.SetExpression;
import com.callazo.salamander.foundation.datastore.definitions.SourceControlDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objects.SourceControlDefInstance;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Contains the mapping of fields to columns in the SourceControlDef table.
 */
public class SourceControlMapper {

	/**
	 * Reads all ten columns of the row the Result currently points at, so the caller must already
	 * have moved it with next(); the instance is bound to the given database.
	 */
	public static SourceControlDef extractSourceControlDef(final SALCrossDatabase database, Result result) throws DatabaseException {
		SourceControlDefInstance def = new SourceControlDefInstance(database);
		def.setID(result.get(database.sourceControlTable.id));
		def.setData(result.get(database.sourceControlTable.data));
		def.setParentID(result.get(database.sourceControlTable.parentID));
		def.setParentName(result.get(database.sourceControlTable.parentName));
		def.setUser(result.get(database.sourceControlTable.userName));
		def.setTimestamp(result.get(database.sourceControlTable.timestamp));
		def.setFileName(result.get(database.sourceControlTable.fileName));
		def.setType(result.get(database.sourceControlTable.type));
		def.setSourceId(result.get(database.sourceControlTable.sourceID));
		def.setComment(result.get(database.sourceControlTable.userComment));

		return def;
	}

	public static SourceControlDef createSourceControlDef(final SALCrossDatabase database, long parentID, String parentName, SourceControlDef.Type type, String sourceID, String userName,
		String comment, String fileName, byte[] data) throws DatabaseException {
		// The instance is filled before the insert because add builds its column values from these
		// getters; the ID is assigned only by add.
		SourceControlDefInstance sourceControlDef = new SourceControlDefInstance(database);
		sourceControlDef.setParentID(parentID);
		sourceControlDef.setParentName(parentName);
		sourceControlDef.setType(type);
		sourceControlDef.setSourceId(sourceID);
		sourceControlDef.setUser(userName);
		sourceControlDef.setComment(comment);
		sourceControlDef.setFileName(fileName);
		sourceControlDef.setData(data);
		// The timestamp is set here, right before the insert, because the timestamp column is
		// among the values add writes.
		sourceControlDef.setTimestamp();
		add(database, sourceControlDef);

		return sourceControlDef;
	}

	/**
	 * Inserts the nine non-id columns and copies the Number returned by insert into the instance's
	 * ID; save and delete match rows by that ID, so an instance that skipped this step would not
	 * match its row.
	 */
	private static void add(final SALCrossDatabase database, SourceControlDefInstance sourceControlDef) throws DatabaseException {
		final SetExpression[] setExpressions = buildInsertOrUpdateExpression(database, sourceControlDef);
		Number n = database.insert(setExpressions);
		sourceControlDef.setID(n.longValue());
	}

	/**
	 * Overwrites every column except id for the row whose id equals getID(), using the same
	 * expressions as the insert; if no row matches, nothing changes.
	 */
	public static void save(final SALCrossDatabase database, SourceControlDef sourceControlDef) throws DatabaseException {
		database.execute(new Update[] {database.buildUpdate(buildInsertOrUpdateExpression(database, sourceControlDef))
							.where(database.sourceControlTable.id.eq(sourceControlDef.getID()))});
	}

	/**
	 * The id column is left out on purpose: the insert gets it from the database, and the update
	 * uses it only in its where clause, so an update never rewrites it.
	 */
	private static SetExpression[] buildInsertOrUpdateExpression(SALCrossDatabase database, SourceControlDef sourceControlDef) {
		return new SetExpression[] {database.sourceControlTable.data.set(sourceControlDef.getData()),
											 database.sourceControlTable.parentID.set(sourceControlDef.getParentID()),
											 database.sourceControlTable.parentName.set(sourceControlDef.getParentName()),
											 database.sourceControlTable.userName.set(sourceControlDef.getUser()),
											 database.sourceControlTable.timestamp.set(sourceControlDef.getTimestamp()),
											 database.sourceControlTable.fileName.set(sourceControlDef.getFileName()),
											 database.sourceControlTable.type.set(sourceControlDef.getType()),
											 database.sourceControlTable.sourceID.set(sourceControlDef.getSourceId()),
											 database.sourceControlTable.userComment.set(sourceControlDef.getComment())};
	}

	/**
	 * Deletes by primary key only; an ID with no row deletes nothing and raises no error here.
	 */
	public static void delete(final SALCrossDatabase database, final long sourceControlID) throws DatabaseException {
		database.execute(new Update[] {database.buildDelete(database.sourceControlTable.tableSchema)
								 .where(database.sourceControlTable.id.eq(sourceControlID))});
	}

	/**
	 * No where clause or orderBy, so the list comes back in whatever order the database returns.
	 */
	public static List<SourceControlDef> findAll(SALCrossDatabase database) {
		return selectMultiple(database, database.buildSelect(database.sourceControlTable.allColumns()));
	}

	public static SourceControlDef findByID(SALCrossDatabase database, long sourceControlID) {
		return selectSingle(database, database.buildSelect(database.sourceControlTable.allColumns())
				.where(database.sourceControlTable.id.eq(sourceControlID)));
	}

	/**
	 * All four filters must match, and the result is ordered newest first by timestamp; type is
	 * compared by its getText() value.
	 */
	public static List<SourceControlDef> findByParent(SALCrossDatabase database, long parentID, String parentTable, SourceControlDef.Type type, String sourceID) {
		return selectMultiple(database, database.buildSelect(database.sourceControlTable.allColumns())
				.where(database.sourceControlTable.parentID.eq(parentID)
					.and(database.sourceControlTable.parentName.eq(parentTable))
					.and(database.sourceControlTable.type.eq(type.getText()))
					.and(database.sourceControlTable.sourceID.eq(sourceID)))
				.orderBy(database.sourceControlTable.timestamp.desc()));
	}


	public static List<SourceControlDef> findByTypeAndParent(SALCrossDatabase database, long parentID, String parentTable, SourceControlDef.Type type) {
		return selectMultiple(database, database.buildSelect(database.sourceControlTable.allColumns())
				.where(database.sourceControlTable.parentID.eq(parentID)
					.and(database.sourceControlTable.parentName.eq(parentTable))
					.and(database.sourceControlTable.type.eq(type.getText())))
				.orderBy(database.sourceControlTable.timestamp.desc()));
	}

	public static List<SourceControlDef> findAllByParent(SALCrossDatabase database, long parentID, String parentTable) {
		return selectMultiple(database, database.buildSelect(database.sourceControlTable.allColumns())
				.where(database.sourceControlTable.parentID.eq(parentID)
					.and(database.sourceControlTable.parentName.eq(parentTable)))
				.orderBy(database.sourceControlTable.timestamp.desc()));
	}

	public static List<SourceControlDef> findBySourceID(SALCrossDatabase database, SourceControlDef.Type type, String sourceID) {
		return selectMultiple(database, database.buildSelect(database.sourceControlTable.allColumns())
				.where(database.sourceControlTable.type.eq(type.getText())
					.and(database.sourceControlTable.sourceID.eq(sourceID)))
				.orderBy(database.sourceControlTable.timestamp.desc()));
	}

	public static List<SourceControlDef> findByType(SALCrossDatabase database, SourceControlDef.Type type) {
		return selectMultiple(database, database.buildSelect(database.sourceControlTable.allColumns())
				.where(database.sourceControlTable.type.eq(type.getText()))
				.orderBy(database.sourceControlTable.timestamp.desc()));
	}

	/**
	 * Unlike the other parent and type finders, this query has no orderBy, so the rows come back
	 * in no fixed order.
	 */
	public static List<SourceControlDef> findByDateRangeParentAndType(SALCrossDatabase database, Date earliestDate, Date latestDate, String parentTable, long parentID, SourceControlDef.Type type) {
		return selectMultiple(database, database.buildSelect(database.sourceControlTable.allColumns())
				.where(database.sourceControlTable.parentName.eq(parentTable)
					.and(database.sourceControlTable.parentID.eq(parentID))
					.and(database.sourceControlTable.timestamp.after(earliestDate))
					.and(database.sourceControlTable.timestamp.before(latestDate))
					.and(database.sourceControlTable.type.eq(type.getText()))));
	}


	/**
	 * Returns only the first row of the query and ignores any others; it returns null both when no
	 * row matches and when a DatabaseException is thrown, so callers cannot tell the two apart.
	 */
	private static SourceControlDef selectSingle(final SALCrossDatabase database, final Query query) {
		SourceControlDef scd = null;
		try {
			scd = database.runQuery(new QueryTask<SourceControlDef>() {
				@Override
				public SourceControlDef execute( DatabaseReadAccess dra ) throws DatabaseException {
					Result result = dra.execute(query);
					// next() both checks for a row and moves onto it, which
					// extractSourceControlDef relies on.
					if (!result.next()) {
						return null;
					} else {
						return extractSourceControlDef(database, result);
					}
				}
			});
		} catch (DatabaseException e) {
			// The exception is only printed, so scd stays null.
			e.printStackTrace();
		}
		return scd;
	}

	/**
	 * Collects every row in query order into a fresh ArrayList; on a DatabaseException it returns
	 * an empty list, never null.
	 */
	private static List<SourceControlDef> selectMultiple(final SALCrossDatabase database, final Query query) {
		List<SourceControlDef> scdList = null;
		try {
			scdList = database.runQuery(new QueryTask<List<SourceControlDef>>() {
				@Override
				public List<SourceControlDef> execute( DatabaseReadAccess dra ) throws DatabaseException {
					List<SourceControlDef> scdList = new ArrayList<SourceControlDef>();
					Result result = dra.execute(query);
					while (result.next()) {
						SourceControlDef scd = extractSourceControlDef(database, result);
						scdList.add(scd);
					}
					return scdList;
				}
			});
		} catch (DatabaseException e) {
			e.printStackTrace();
			// Collections.emptyList() is immutable, so a caller that adds to the list works on
			// success but throws UnsupportedOperationException on this failure path.
			scdList = Collections.emptyList();
		}
		return scdList;
	}
}
