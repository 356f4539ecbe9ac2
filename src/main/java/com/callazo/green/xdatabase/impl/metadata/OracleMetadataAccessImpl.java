/*
 * Sets Oracle name handling: names are upper-cased, lookups are limited to the schema named after
 * the connecting user, and names starting with BIN$ are dropped from table and sequence listings.
 */
package com.callazo.green.xdatabase.impl.metadata;

import com.callazo.green.xdatabase.impl.DatabaseConnectionInfoImpl;

import java.sql.Connection;
import java.sql.SQLException;

public class OracleMetadataAccessImpl extends MetadataAccessImpl
{
	public OracleMetadataAccessImpl(Connection connection, DatabaseConnectionInfoImpl connInfo)
			throws SQLException
	{
		super(connection, connInfo);
	}

	@Override
	protected boolean hasLowerCaseTableNames()
	{
		return false;
	}

	@Override
	protected boolean hasUpperCaseTableNames()
	{
		return true;
	}

	@Override
	protected boolean hasLowerCaseColumnNames()
	{
		return false;
	}

	@Override
	protected boolean hasUpperCaseColumnNames()
	{
		return true;
	}

	@Override
	protected boolean isTableHidden(String tableName)
	{
		// Oracle gives the BIN$ prefix to dropped objects that it keeps in its recycle bin.
		return tableName.startsWith("BIN$");
	}

	@Override
	protected boolean isSequenceHidden(String sequenceName)
	{
		return sequenceName.startsWith("BIN$");
	}

	@Override
	protected String getSchemaName()
	{
		String user = connInfo.getUser();
		// A null user gives an empty schema pattern, which under JDBC matches only objects without
		// a schema, unlike null, which applies no schema filter.
		if (user == null) return "";
		return user.toUpperCase();
	}
}
