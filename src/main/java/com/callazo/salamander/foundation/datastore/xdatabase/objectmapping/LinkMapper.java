/*
 * Static mapper between rows of the link table and LinkDefInstance objects. Each row joins a
 * "from" ICE ID to a "to" ICE ID and stores a type string. Inserts and updates share
 * buildInsertOrUpdateExpression, and every query is run through selectSingle or selectMultiple,
 * which build objects with extractLinkDef. Creating a link also bumps the version of the equipment
 * that getEquipment reports for it, when there is one.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.objectmapping;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.green.addonsupport.xdatabase.DatabaseReadAccess;
import com.callazo.green.addonsupport.xdatabase.Query;
import com.callazo.green.addonsupport.xdatabase.QueryTask;
import com.callazo.green.addonsupport.xdatabase.Result;
import com.callazo.green.addonsupport.xdatabase.dsl.SetExpression;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.ICEDef;
import com.callazo.salamander.foundation.datastore.definitions.LinkDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objects.LinkDefInstance;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LinkMapper {
	/**
	 * Copies the ID, both ICE IDs and the type from the current row; res must already be on a row.
	 */
	public static LinkDef extractLinkDef(SALCrossDatabase database, Result res) throws DatabaseException {
		LinkDefInstance linkDefInstance = new LinkDefInstance(database);
		linkDefInstance.setID(res.get(database.linkTable.linkID));
		linkDefInstance.setLinkFromID(res.get(database.linkTable.linkFromIceID));
		linkDefInstance.setLinkToID(res.get(database.linkTable.linkToIceID));
		linkDefInstance.setType(res.get(database.linkTable.type));
		return linkDefInstance;
	}
	
	/**
	 * The ends are set from ICEDef objects, and their IDs reach the row through getLinkFromID and
	 * getLinkToID in the insert expression. The insert comes first, then the equipment version
	 * bump, which is skipped when getEquipment returns null.
	 */
	public static LinkDef createLinkDef(SALCrossDatabase database, ICEDef linkFrom, ICEDef linkTo, String type) throws DatabaseException {
		LinkDefInstance linkDef = new LinkDefInstance(database);
		linkDef.setLinkFrom(linkFrom);
		linkDef.setLinkTo(linkTo);
		linkDef.setType(type);
		add(database, linkDef);
		EquipmentDef linkEquipment = linkDef.getEquipment();
		if (linkEquipment != null) {
			linkEquipment.incrementVersion();
		}
		return linkDef;
	}
	
	private static void add(SALCrossDatabase database, LinkDefInstance linkDef) throws DatabaseException {
		// Stores the generated key as the link's ID, narrowed to long.
		Number generatedValue = database.insert(buildInsertOrUpdateExpression(database, linkDef));
		linkDef.setID(generatedValue.longValue());
	}
	
	public static void save(SALCrossDatabase database, LinkDef linkDef) throws DatabaseException {
		// Rewrites the from ID, the to ID and the type of the row matching linkDef's ID; linkID
		// itself is never in the SET list.
		database.execute(database.buildUpdate(buildInsertOrUpdateExpression(database, linkDef)).where(database.linkTable.linkID.eq(linkDef.getID())));
	}
	
	private static SetExpression[] buildInsertOrUpdateExpression(SALCrossDatabase database, LinkDef linkDef) {
		return new SetExpression[]{
				database.linkTable.linkFromIceID.set(linkDef.getLinkFromID()),
				database.linkTable.linkToIceID.set(linkDef.getLinkToID()),
				database.linkTable.type.set(linkDef.getType())
		};
	}
	
	public static void delete(SALCrossDatabase database, long linkID) throws DatabaseException {
		database.execute(database.buildDelete(database.linkTable.tableSchema).where(database.linkTable.linkID.eq(linkID)));
	}
	
	/**
	 * Deletes every link whose source is iceID, whatever its target or type; links that point to
	 * iceID stay.
	 */
	public static void deleteByLinkFromICEID(SALCrossDatabase database, long iceID) throws DatabaseException {
		database.execute(database.buildDelete(database.linkTable.tableSchema).where(database.linkTable.linkFromIceID.eq(iceID)));
	}
	
	public static List<LinkDef> findAll(final SALCrossDatabase database) {
		Query query = database.buildSelect(database.linkTable.allColumns());
		return selectMultiple(database, query);
	}
	
	public static LinkDef findByID(final SALCrossDatabase database, final long linkID) {
		Query query = database.buildSelect(database.linkTable.allColumns()).where(database.linkTable.linkID.eq(linkID));
		return selectSingle(database, query);
	}
	
	public static List<LinkDef> findByLinkFromICEID(SALCrossDatabase database, long linkFromID) {
		Query query = database.buildSelect(database.linkTable.allColumns()).where(database.linkTable.linkFromIceID.eq(linkFromID));
		return selectMultiple(database, query);
	}
	
	public static List<LinkDef> findByLinkToICEID(SALCrossDatabase database, long linkToID) {
		Query query = database.buildSelect(database.linkTable.allColumns()).where(database.linkTable.linkToIceID.eq(linkToID));
		return selectMultiple(database, query);
	}
	
	/**
	 * Note the parameter order: from comes first, to comes second. If several rows connect the
	 * same pair, for example with different types, selectSingle returns whichever one the database
	 * yields first.
	 */
	public static LinkDef findByLinkToAndFromICEID(SALCrossDatabase database, long linkFromID, long linkToID) {
		Query query = database.buildSelect(database.linkTable.allColumns()).where(database.linkTable.linkToIceID.eq(linkToID).and(database.linkTable.linkFromIceID.eq(linkFromID)));
		return selectSingle(database, query);
	}
	
	/**
	 * Returns the first row as a LinkDef, or null when there is no row. A DatabaseException is
	 * printed and also gives null.
	 */
	private static LinkDef selectSingle(final SALCrossDatabase database, final Query query) {
		//noinspection ConstantConditions
		try {
			return database.runQuery(new QueryTask<LinkDef>() {
					@Override
					public LinkDef execute(DatabaseReadAccess access) throws DatabaseException {
						Result result = access.execute(query);
						if (!result.next()) {
							return null;
						}
						return extractLinkDef(database, result);
					}
				});
		} catch (DatabaseException dbe) {
			dbe.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Builds one LinkDef per row; on a DatabaseException the error is printed and an immutable
	 * empty list is returned.
	 */
	private static List<LinkDef> selectMultiple(final SALCrossDatabase database, final Query query) {
		//noinspection ConstantConditions
		try {
			return database.runQuery(new QueryTask<List<LinkDef>>() {
					@Override
					public List<LinkDef> execute(DatabaseReadAccess access) throws DatabaseException {
						List<LinkDef> objects = new ArrayList<>();
						Result result = access.execute(query);
						while (result.next()) {
							LinkDef linkDef = extractLinkDef(database, result);
							objects.add(linkDef);
						}
						return objects;
					}
				});
		} catch (DatabaseException dbe) {
			dbe.printStackTrace();
		}
		return Collections.emptyList();
	}
}
