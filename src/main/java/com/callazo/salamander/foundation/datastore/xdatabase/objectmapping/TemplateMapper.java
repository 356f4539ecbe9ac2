/*
 * Maps rows of the template table to TemplateDefInstance objects and back, using the same insert,
 * update, delete and select pattern as the other mappers. Only reference name, data and type are
 * written to the table, and the id comes back from the insert. createTemplateDef chains the insert
 * with a source-control save and removes the template again if that second step fails. Reads
 * funnel through selectSingle and selectMultiple, which swallow DatabaseException and return null
 * or an empty list.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.objectmapping;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.green.addonsupport.xdatabase.DatabaseReadAccess;
import com.callazo.green.addonsupport.xdatabase.Query;
import com.callazo.green.addonsupport.xdatabase.QueryTask;
import com.callazo.green.addonsupport.xdatabase.Result;
import com.callazo.green.addonsupport.xdatabase.Update;
import com.callazo.green.addonsupport.xdatabase.dsl.SetExpression;
import com.callazo.salamander.foundation.datastore.definitions.TemplateDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objects.TemplateDefInstance;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Contains the mapping of fields to columns in the Template table.
 */
public class TemplateMapper {
	/**
	 * Expects the Result to already be on a row; comment and source ID are not columns here, so
	 * instances built from a query have no values set for them.
	 */
	public static TemplateDef extractTemplateDef(final SALCrossDatabase database, Result result) throws DatabaseException {
		TemplateDefInstance def = new TemplateDefInstance(database);
		def.setID(result.get(database.templateTable.templateID));
		def.setReferenceName(result.get(database.templateTable.referenceName));
		def.setData(result.get(database.templateTable.data));
		final String typeStr = result.get(database.templateTable.type);
		// Enum valueOf needs the exact constant name, so the stored text must match one; for
		// example "FOO" with no FOO constant throws IllegalArgumentException, and a null column
		// throws NullPointerException.
		TemplateDef.Type type = TemplateDef.Type.valueOf(typeStr);
		def.setType(type);
		return def;
	}

	// XDatabase mapping
	public static TemplateDef createTemplateDef(final SALCrossDatabase database, String referenceName, byte[] bytea, String comment, TemplateDef.Type type) throws DatabaseException {
		// Builds the instance, inserts it, then records it in source control; the template row
		// exists before the source-control step runs.
		TemplateDefInstance template = new TemplateDefInstance(database);
		template.setType(type);
		template.setReferenceName(referenceName);
		template.setData(bytea);
		template.setComment(comment);
		// The source ID is copied from the reference name, so both hold the same string.
		template.setSourceID(template.getReferenceName());
		TemplateMapper.add(database, template);
		try {
			template.saveSourceControl();
		} catch (DatabaseException ex) {
			// By this point the template row has already been inserted, so the failure path calls
			// delete() on the instance and then rethrows the original exception to the caller.
			template.delete();
			throw ex;
		}
		return template;
	}

	/**
	 * The Number returned by insert becomes the instance ID, which save, delete and findByID later
	 * match against.
	 */
	private static void add(final SALCrossDatabase database, TemplateDefInstance template) throws DatabaseException {
		final SetExpression[] setExpressions = buildInsertOrUpdateExpression(database, template);
		Number n = database.insert(setExpressions);
		template.setID(n.longValue());
	}

	/**
	 * Rewrites reference name, data and type for the row with this ID; an ID with no row leaves
	 * the table unchanged.
	 */
	public static void save(final SALCrossDatabase database, TemplateDef template) throws DatabaseException {
		database.execute(new Update[] { database.buildUpdate(buildInsertOrUpdateExpression(database, template))
						 .where(database.templateTable.templateID.eq(template.getID())) });
	}

	/**
	 * The type is stored as toString(), and extractTemplateDef reads it back with valueOf, so both
	 * ends depend on the same text.
	 */
	private static SetExpression[] buildInsertOrUpdateExpression(SALCrossDatabase database, TemplateDef template) {
		return new SetExpression[] { database.templateTable.referenceName.set(template.getReferenceName()),
								  database.templateTable.data.set(template.getData()),
								  database.templateTable.type.set(template.getType().toString())};
	}

	public static void delete(final SALCrossDatabase database, final long templateID) throws DatabaseException {
		database.execute(new Update[]{database.buildDelete(database.templateTable.tableSchema)
								 .where(database.templateTable.templateID.eq(templateID))});
	}

	public static List<TemplateDef> findAll(SALCrossDatabase database) {
		return selectMultiple(database, database.buildSelect(database.templateTable.allColumns()));
	}

	public static TemplateDef findByID(SALCrossDatabase database, long templateID) {
		return selectSingle(database, database.buildSelect(database.templateTable.allColumns())
			.where(database.templateTable.templateID.eq(templateID)));
	}

	/**
	 * Without an orderBy, if several rows share a reference name, the row returned is whichever
	 * the database yields first.
	 */
	public static TemplateDef findByReferenceName(SALCrossDatabase database, String referenceName) {
		return selectSingle(database, database.buildSelect(database.templateTable.allColumns())
			.where(database.templateTable.referenceName.eq(referenceName)));
	}

	public static List<TemplateDef> findByType(SALCrossDatabase database, TemplateDef.Type type) {
		return selectMultiple(database, database.buildSelect(database.templateTable.allColumns())
				.where(database.templateTable.type.eq(type.toString())));
	}

	/**
	 * Yields null when there is no row and also when a DatabaseException is printed and swallowed.
	 */
	private static TemplateDef selectSingle(final SALCrossDatabase database, final Query query) {
		TemplateDef template = null;
		try {
			template = database.runQuery(new QueryTask<TemplateDef>() {
				@Override
				public TemplateDef execute( DatabaseReadAccess dra ) throws DatabaseException {
					Result result = dra.execute(query);
					if (!result.next()) {
						return null;
					} else {
						return extractTemplateDef(database, result);
					}
				}
			});
		} catch (DatabaseException e) {
			e.printStackTrace();
		}
		return template;
	}

	/**
	 * Builds a new list of all matching rows; on failure it returns an immutable empty list rather
	 * than null.
	 */
	private static List<TemplateDef> selectMultiple(final SALCrossDatabase database, final Query query) {
		List<TemplateDef> templateList = null;
		try {
			templateList = database.runQuery(new QueryTask<List<TemplateDef>>() {
				@Override
				public List<TemplateDef> execute( DatabaseReadAccess dra ) throws DatabaseException {
					List<TemplateDef> templateDefs = new ArrayList<TemplateDef>();
					Result result = dra.execute(query);
					while (result.next()) {
						TemplateDef def = extractTemplateDef(database, result);
						templateDefs.add(def);
					}
					return templateDefs;
				}
			});
		} catch (DatabaseException e) {
			e.printStackTrace();
			templateList = Collections.emptyList();
		}
		return templateList;
	}
}
