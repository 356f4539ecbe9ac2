/*
 * Sets SQL Server name handling with all four case flags false, so every format method returns the
 * name as given. hasTable, hasColumn and hasForeignKey then compare that name case-sensitively
 * with what the driver reports.
 */
package com.callazo.green.xdatabase.impl.metadata;

import com.callazo.green.xdatabase.impl.DatabaseConnectionInfoImpl;

import java.sql.Connection;
import java.sql.SQLException;

public class SQLServerMetadataAccessImpl extends MetadataAccessImpl
{
	public SQLServerMetadataAccessImpl(Connection connection, DatabaseConnectionInfoImpl connInfo)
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
		return false;
	}

	@Override
	protected boolean hasLowerCaseColumnNames()
	{
		return false;
	}

	@Override
	protected boolean hasUpperCaseColumnNames()
	{
		return false;
	}
}
