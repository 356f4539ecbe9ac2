/*
 * Sets Derby name handling so that formatTableName, formatColumnName and formatConstraintName
 * upper-case every name. No schema filter is applied, and all queries come unchanged from
 * MetadataAccessImpl.
 */
package com.callazo.green.xdatabase.impl.metadata;

import com.callazo.green.xdatabase.impl.DatabaseConnectionInfoImpl;

import java.sql.Connection;
import java.sql.SQLException;

public class DerbyMetadataAccessImpl extends MetadataAccessImpl
{
	public DerbyMetadataAccessImpl(Connection connection, DatabaseConnectionInfoImpl connInfo)
			throws SQLException
	{
		super(connection, connInfo);
	}

	protected boolean hasLowerCaseTableNames()
	{
		return false;
	}

	protected boolean hasUpperCaseTableNames()
	{
		return true;
	}

	protected boolean hasLowerCaseColumnNames()
	{
		return false;
	}

	protected boolean hasUpperCaseColumnNames()
	{
		return true;
	}
}
