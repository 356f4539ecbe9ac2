/*
 * Sets Postgres name handling so that table, column and constraint names are lower-cased before
 * lookup. formatTableName tests the lower-case flag first, so that flag decides the result, and no
 * schema filter is applied.
 */
package com.callazo.green.xdatabase.impl.metadata;

import com.callazo.green.xdatabase.impl.DatabaseConnectionInfoImpl;

import java.sql.Connection;
import java.sql.SQLException;

public class PostgresMetadataAccessImpl extends MetadataAccessImpl
{
	public PostgresMetadataAccessImpl(Connection connection, DatabaseConnectionInfoImpl connInfo)
			throws SQLException
	{
		super(connection, connInfo);
	}

	@Override
	protected boolean hasLowerCaseTableNames()
	{
		return true;
	}

	@Override
	protected boolean hasUpperCaseTableNames()
	{
		return false;
	}

	@Override
	protected boolean hasLowerCaseColumnNames()
	{
		return true;
	}

	@Override
	protected boolean hasUpperCaseColumnNames()
	{
		return false;
	}
}
