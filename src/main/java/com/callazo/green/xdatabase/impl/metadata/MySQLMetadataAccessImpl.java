package com.callazo.green.xdatabase.impl.metadata;

import com.callazo.green.xdatabase.impl.DatabaseConnectionInfoImpl;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class MySQLMetadataAccessImpl extends MetadataAccessImpl
{
	private boolean forceLowerCaseTableNames;

	public MySQLMetadataAccessImpl(Connection connection, DatabaseConnectionInfoImpl connInfo)
			throws SQLException
	{
		super(connection, connInfo);
		
		/*
			Determine if table names are force to lower case.
			MySQL Docs:
				With a value of 0, table names and database names are stored on disk using the
				lettercase specified in the CREATE TABLE or CREATE DATABASE statement.
				Name comparisons are case-sensitive. With a value of 1, table names are stored
				in lowercase on disk and name comparisons are not case-sensitive.
				With a value of 2, table and database names are stored
				on disk using the lettercase specified in the CREATE TABLE or
				CREATE DATABASE statement, but MySQL converts them to lowercase on lookup.
				Name comparisons are not case-sensitive. This works only on file systems that
				are not case-sensitive! InnoDB table names are stored in lowercase, as for lower_case_table_names=1.
		 */
		Statement stmt = connection.createStatement();
		// Queried once at construction; a later change to the server setting is not seen by this
		// object.
		ResultSet rs = stmt.executeQuery("show global variables like 'lower_case_table_names'");
		if(!rs.next())
			throw new SQLException("Can't determine if MySQL server is on Windows or Linux.  Doesn't have lower_case_table_name variable");
		// the second column holds the variable's value
		forceLowerCaseTableNames = rs.getInt(2) == 1;
	}

	@Override
	protected boolean hasLowerCaseTableNames()
	{
		return forceLowerCaseTableNames;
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
