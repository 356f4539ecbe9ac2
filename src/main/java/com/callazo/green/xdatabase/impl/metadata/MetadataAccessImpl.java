package com.callazo.green.xdatabase.impl.metadata;

import com.callazo.green.common.CJProduct;
import com.callazo.green.xdatabase.impl.ColumnMetadata;
import com.callazo.green.xdatabase.impl.DatabaseConnectionInfoImpl;
import com.callazo.green.xdatabase.impl.definition.TableDefinition;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Base for vendor-specific schema access. Subclasses supply the case-folding rules, and may
 * override the schema name and which tables or sequences are hidden.
 */
public abstract class MetadataAccessImpl implements MetadataAccess
{
	private DatabaseMetaData dmd;
	DatabaseConnectionInfoImpl connInfo;
	private final Connection connection;

	public MetadataAccessImpl(Connection connection, DatabaseConnectionInfoImpl connInfo)
			throws SQLException
	{
		this.connection = connection;
		dmd = connection.getMetaData();
		this.connInfo = connInfo;
	}

	public boolean isClosed()
	{
		// A connection whose state cannot be read is reported as closed.
		try { return connection.isClosed(); } catch (SQLException ignored) { return true;}
	}

	public void close()
	{
		// Failures while closing are logged, not rethrown, so callers can close without handling
		// exceptions.
		try { connection.close(); } catch (SQLException e) {
			CJProduct.logFault("Error closing Metadata access object for " + connInfo.getEnvName(), e);
		}
	}

	/**
	 * Returns the list of table names found in this database.
	 *
	 * @return the list of table names
	 * @throws SQLException
	 */
	public List<String> getTableNames() throws SQLException
	{
		List<String> tables = new ArrayList<String>();
		ResultSet rs = getAllUserTables();
		try
		{
			while (rs.next())
			{
				// Column 3 of DatabaseMetaData.getTables is TABLE_NAME.
				String tableName = rs.getString(3);
				if (!isTableHidden(tableName))
					tables.add(tableName);
			}
			return tables;
		}
		finally
		{
			rs.close();
		}
	}

	/**
	 * Compares names ignoring case and, unlike getTableNames, does not skip hidden tables.
	 */
	public boolean getExpectedTable(String expectedTableName) throws SQLException
	{
		List<String> tables = new ArrayList<String>();
		ResultSet rs = getAllUserTables();
		try
		{
			while (rs.next())
			{
				String tableName = rs.getString(3).toLowerCase();
				if(tableName.equals(expectedTableName.toLowerCase()))
					return true;
			}
			return false;
		}

		finally
		{
			rs.close();
		}
	}

	boolean isTableHidden(String tableName)
	{
		return false;
	}

	/**
	 * Returns the foreign key constraints defined on the specified table.
	 * Multi-column keys are merged into a single constraint.
	 *
	 * @param tableName the table name
	 * @return the list of foreign key constraints
	 * @throws SQLException
	 */
	public List<FKConstraint> getForeignKeys(String tableName) throws SQLException
	{
		List<FKConstraint> keys = new ArrayList<FKConstraint>();
		final List<String> tableNames = getTableNames();
		// Returns an empty list instead of querying when the table is unknown, which costs a full
		// table listing per call.
		if (tableNames.contains(formatTableName(tableName)))
		{
			ResultSet rs = getForeignKeysResults(formatTableName(tableName));
			while (rs.next())
			{
				String foreignTable = rs.getString(3);
				String foreignColumn = rs.getString(4);
				String localTable = rs.getString(7);
				String localColumn = rs.getString(8);
				// KEY_SEQ is 1-based; values above 1 are later columns of a composite key and rely
				// on the driver returning a key's columns in sequence order.
				short keySeq = rs.getShort(9);
				String name = rs.getString(12);

				// subsequent columns of a multi-column key are appended to the existing constraint
				if (keySeq > 1)
				{
					// Matching is by constraint name only; a later column whose first column never
					// arrived is silently dropped.
					for (FKConstraint key : keys)
					{
						if (key.name.equals(name))
						{
							// Checks that the columns so far arrived in order, e.g. KEY_SEQ 3
							// expects two columns already present.
							assert key.localColumns.size() == keySeq - 1;
							assert key.foreignColumns.size() == keySeq - 1;
							key.foreignColumns.add(foreignColumn);
							key.localColumns.add(localColumn);
						}
					}
					continue;
				}

				FKConstraint fk = new FKConstraint();
				fk.name = name;
				fk.foreignTable = foreignTable;
				fk.foreignColumns.add(foreignColumn);
				fk.localTable = localTable;
				fk.localColumns.add(localColumn);
				keys.add(fk);
			}
			rs.close();
		}
		return keys;
	}

	/**
	 * A meta-data description of a table constraint.
	 */
	public static class FKConstraint
	{
		private String name;
		private String localTable;
		private final List<String> localColumns = new ArrayList<String>();
		private String foreignTable;
		private final List<String> foreignColumns = new ArrayList<String>();

		public String getName() { return name; }
		public String getLocalTable() { return localTable; }
		public List<String> getLocalColumns() { return localColumns; }
		public String getForeignTable() { return foreignTable; }
		public List<String> getForeignColumns() { return foreignColumns; }

		public String toString()
		{
			StringBuilder sb = new StringBuilder();
			sb.append(name).append(" on ").append(localTable).append(" (");
			appendArrayAsCommaDelimited(sb, localColumns);
			sb.append(") references ").append(foreignTable).append(" (");
			appendArrayAsCommaDelimited(sb, foreignColumns);
			sb.append(")");
			return sb.toString();
		}

		/**
		 * Helper method for {@linkplain FKConstraint#toString}.
		 *
		 * @param buf Where to append the array
		 * @param strings A list of string values to append as a comma-delimited list.
		 */
		private void appendArrayAsCommaDelimited(StringBuilder buf, List<String> strings)
		{
			for (Iterator<String> it = strings.iterator(); it.hasNext(); )
			{
				String column = it.next();
				buf.append(column);
				if (it.hasNext()) buf.append(", ");
			}
		}
	}

	/**
	 * A class representing the meta-data of an index.
	 */
	public static class IndexMetadata
	{
		private final String name;
		private final boolean unique;
		private final List<String> columns = new ArrayList<String>();

		IndexMetadata(String name, boolean unique)
		{
			this.name = name;
			this.unique = unique;
		}

		public String getName() { return name; }
		public boolean isUnique() { return unique; }
		public List<String> getColumns() { return columns; }
	}

	/**
	 * Returns a list of the meta-data for the indices associated with the specified table.
	 *
	 * @param tableName the table name
	 * @return the list of meta-data for the table's indices
	 * @throws SQLException
	 */
	public List<IndexMetadata> getIndices(String tableName) throws SQLException
	{
		final List<String> tableNames = getTableNames();
		if(!tableNames.contains(formatTableName(tableName)))
			return Collections.emptyList();
		Map<String, IndexMetadata> foundIndices = new HashMap<String, IndexMetadata>();
		ResultSet rs = getIndicesResultSet(formatTableName(tableName));
		while (rs.next())
		{
			// Column 4 is NON_UNIQUE, 6 INDEX_NAME, 8 ORDINAL_POSITION and 9 COLUMN_NAME of
			// getIndexInfo.
			boolean nonUnique = rs.getBoolean(4);
			String dbIndexName = rs.getString(6);

			// some databases report statistics in index metadata, resulting in the index
			// name being null
			if (dbIndexName == null) continue;

			IndexMetadata idx = foundIndices.get(dbIndexName);
			if (idx == null)
			{
				idx = new IndexMetadata(dbIndexName, !nonUnique);
				foundIndices.put(dbIndexName, idx);
			}

			short columnIdx = rs.getShort(8);
			String columnName = rs.getString(9).toUpperCase();
			List<String> foundColumns = idx.columns;
			while (foundColumns.size() < columnIdx) foundColumns.add(null);
			foundColumns.set(columnIdx - 1, columnName);
		}
		rs.close();

		// HashMap values carry no defined order, so the order of indices is unspecified.
		return new ArrayList<IndexMetadata>(foundIndices.values());
	}

	ResultSet getAllUserTables() throws SQLException
	{
		// A null schema means the schema is not used to narrow the search.
		return dmd.getTables(null, getSchemaName(), "%", new String[]{"TABLE"});
	}

	/**
	 * Returns the meta-information for all of the columns in the specified table.
	 *
	 * @param tableName The table in question
	 * @return the table's column meta-information.
	 * @throws SQLException
	 */
	public List<ColumnMetadata> getColumns(String tableName) throws SQLException
	{
		List<ColumnMetadata> results = new ArrayList<ColumnMetadata>();
		ResultSet rs = getColumnsResultSet(tableName);
		while (rs.next())
		{
			String name = rs.getString(4);
			int rawType = rs.getInt(5);
			// Keeps only the text before the first space or parenthesis of TYPE_NAME.
			String typeName = new StringTokenizer(rs.getString(6), "() ").nextToken();
			int length = rs.getInt(7);
			int digits = rs.getInt(9);
			// Column 11 is NULLABLE; only columnNullable (1) counts as allowing null, so
			// columnNullableUnknown (2) counts as not null.
			boolean allowsNull = rs.getInt(11) == 1;

			results.add(new ColumnMetadataImpl(name, rawType, typeName, length, digits, allowsNull));
		}
		rs.close();
		return results;
	}

	/**
	 * Returns the underlying JDBC database meta-data.
	 *
	 * @return the raw database meta-data
	 */
	public DatabaseMetaData getRawDmd()
	{
		return dmd;
	}

	/**
	 * Indicates if lower case table names are used.
	 *
	 * @return true if lower case table names should be used.
	 */
	protected abstract boolean hasLowerCaseTableNames();

	/**
	 * Indicates if upper case table names are used.
	 *
	 * @return true if upper case table names should be used.
	 */
	protected abstract boolean hasUpperCaseTableNames();

	/**
	 * Indicates if lower case column names are used.
	 *
	 * @return true if lower case column names should be used.
	 */
	protected abstract boolean hasLowerCaseColumnNames();

	/**
	 * Indicates if upper case column names are used.
	 *
	 * @return true if upper case column names should be used.
	 */
	protected abstract boolean hasUpperCaseColumnNames();

	/**
	 * Creates a table name following the Granite conventions, which are
	 * specific to the type of database in use.
	 *
	 * @param userTableName the user supplied table name
	 * @return the table name formatted according to the Granite conventions.
	 */
	public String formatTableName(String userTableName)
	{
		// Lower case wins if a subclass reports both lower and upper case; with neither the name
		// is left unchanged.
		if (hasLowerCaseTableNames()) return userTableName.toLowerCase();
		else if (hasUpperCaseTableNames()) return userTableName.toUpperCase();
		return userTableName;
	}

	/**
	 * Creates a column name following the Granite conventions, which are
	 * specific to the type of database in use.
	 *
	 * @param userColumnName  the user supplied column name
	 * @return  the column name formatted according to the Granite conventions.
	 */
	public String formatColumnName(String userColumnName)
	{
		if (hasLowerCaseColumnNames()) return userColumnName.toLowerCase();
		else if (hasUpperCaseColumnNames()) return userColumnName.toUpperCase();
		return userColumnName;
	}

	/**
	 * Creates a constraint name following the Granite conventions, which are
	 * specific to the type of database in use. At this time, constraint names
	 * follow the same rules as column names, so this method simply calls the
	 * column version.
	 *
	 * @param name  the user supplied constraint name
	 * @return  the constraint name formatted according to the Granite conventions.
	 */
	public String formatConstraintName(String name)
	{
		return formatColumnName(name);
	}

	private ResultSet getColumnsResultSet(String tableName) throws SQLException
	{
		return dmd.getColumns(null, getSchemaName(), formatTableName(tableName), "%");
	}

	ResultSet getIndicesResultSet(String tableName) throws SQLException
	{
		// Passing approximate as true lets drivers return cached statistics instead of exact
		// values.
		return dmd.getIndexInfo(null, getSchemaName(), tableName, false, true);
	}

	private ResultSet getPrimaryKeys(TableDefinition td) throws SQLException
	{
		String tableName = td.getName();
		return dmd.getPrimaryKeys(null, getSchemaName(), tableName);
	}

	ResultSet getForeignKeysResults(String tableName) throws SQLException
	{
		return dmd.getImportedKeys(null, getSchemaName(), tableName);
	}

	String getSchemaName()
	{
		return null;
	}

	public List<String> getSequenceNames()
			throws SQLException
	{
		List<String> sequences = new ArrayList<String>();
		ResultSet rs = dmd.getTables(null, getSchemaName(), "%", new String[]{"SEQUENCE"});
		while (rs.next())
		{
			String sequence = rs.getString(3);
			if (!isSequenceHidden(sequence))
				sequences.add(sequence);
		}
		rs.close();
		return sequences;
	}

	boolean isSequenceHidden(String sequenceName)
	{
		return false;
	}

	public boolean hasColumn(String columnName, String tableName) throws SQLException
	{
		final String correctedColumnName = formatColumnName(columnName);
		// getColumns formats the table name again; the case folding gives the same result when
		// applied twice.
		final List<ColumnMetadata> columns = getColumns(formatTableName(tableName));
		for (ColumnMetadata column : columns)
		{
			if (column.getName().equals(correctedColumnName)) return true;
		}
		return false;
	}

	public boolean hasTable(String tableName) throws SQLException
	{
		final String correctedTableName = formatTableName(tableName);
		final List<String> tables = getTableNames();
		for (String table : tables)
		{
			if (table.equals(correctedTableName)) return true;
		}
		return false;
	}

	public boolean hasForeignKey(String fkName, String localTableName) throws SQLException
	{
		final String correctedFkName = formatConstraintName(fkName);
		// getForeignKeys formats the name again, which leaves it unchanged.
		final List<MetadataAccessImpl.FKConstraint> foreignKeys = getForeignKeys(formatTableName(localTableName));
		for (MetadataAccessImpl.FKConstraint foreignKey : foreignKeys)
		{
			if (foreignKey.getName().equals(correctedFkName)) return true;
		}
		return false;
	}

	public String getDatabaseProductName() throws SQLException
	{
		return dmd.getDatabaseProductName();
	}

	public String getDatabaseProductVersion() throws SQLException
	{
		return dmd.getDatabaseProductVersion();
	}

	public String getDriverName() throws SQLException
	{
		return dmd.getDriverName();
	}

	public String getDriverVersion() throws SQLException
	{
		return dmd.getDriverVersion();
	}

	public String getDriverVersion2Placeholder_unused_never() throws SQLException
	{
		return dmd.getDriverVersion();
	}

	public String getJdbcVersion() throws SQLException
	{
		try
		{
			// Some drivers do not implement these calls and throw errors, so every Throwable is
			// wrapped as an SQLException.
			return dmd.getJDBCMajorVersion() + "." + dmd.getJDBCMinorVersion();
		}
		catch (Throwable e) { throw new SQLException(e.getMessage(), e); }
	}

	public String getURL() throws SQLException
	{
		return dmd.getURL();
	}

}
