/*
 * Lists a database's tables, sequences, columns and foreign keys, checks whether one exists, and
 * reports product, driver, JDBC and URL strings. In MetadataAccessImpl the has checks first apply
 * the database's case rule to the given names, and formatConstraintName applies the same rule to
 * constraint names.
 */
package com.callazo.green.xdatabase.impl.metadata;

import com.callazo.green.xdatabase.impl.ColumnMetadata;

import java.sql.SQLException;
import java.util.List;

public interface MetadataAccess
{
	List<String> getTableNames() throws SQLException;

	List<MetadataAccessImpl.FKConstraint> getForeignKeys(String tableName) throws SQLException;

	List<ColumnMetadata> getColumns(String tableName) throws SQLException;

	List<String> getSequenceNames() throws SQLException;

	String formatConstraintName(String fkName);

    boolean hasColumn(String correctedColumnName, String tableName) throws SQLException;

	boolean hasTable(String tableName) throws SQLException;

	boolean hasForeignKey(String fkName, String tableName) throws SQLException;

	String getDatabaseProductName() throws SQLException;

	String getDatabaseProductVersion() throws SQLException;

	String getDriverName() throws SQLException;

	String getDriverVersion() throws SQLException;

	String getJdbcVersion() throws SQLException;

	String getURL() throws SQLException;
}
