/*
 * Describes the trend database schema and holds the SQL text used against it. Two table
 * definitions are built once in the static block: a single data sources table keyed by TID and a
 * data series table layout. The data series statements leave {0} for the caller to replace with a
 * table name, while the data source statements name their table directly. Each statement's column
 * list fixes the order of its ? parameters or result columns. createArtifacts hands only the data
 * sources definition to the database definition.
 */
package com.callazo.green.core.database;

import com.callazo.green.common.CJTrace;

public class TrendDBBufferedCreatorImpl implements TrendDBCreator
{
    /**
     * Created at field initialisation so the statement strings below can already call getName();
     * its columns and index are added later in the static block.
     */
    public static final DatabaseDefinition.TableDefinition dataSourcesTD = new DatabaseDefinition.TableDefinition("DATASOURCES");
    /**
     * Blank final, assigned only in the static block.
     */
    public static final DatabaseDefinition.TableDefinition dataSeriesTD;
    public static final String aggregationAttr = "AGGREGATION_BUFFER";
    public static final String aggregationOrdinal = "AGGREGATION_ORDINAL";
    public static final String lastSequenceNumber = "LAST_SEQUENCE_NUMBER";
    public static final String startTimeGmt = "START_TIME_GMT";
    //don't alter the order of these attributes without appropriate corresponding changes to string constants below
    protected static final String dataSeriesAttrs = aggregationAttr + "," +
            "TID" + "," +
            aggregationOrdinal + "," +
            lastSequenceNumber + ", " +
            startTimeGmt + ", " +
            "END_TIME_GMT";
    //don't alter the order of these attributes without appropriate corresponding changes to string
    //constants above
    protected static final String dataSeriesInsertAttrs = "TID" +
            ", " + aggregationOrdinal + "," + lastSequenceNumber +
            ", " + startTimeGmt + ", " + "END_TIME_GMT" + "," + aggregationAttr;
    /**
     * Six parameters in dataSeriesInsertAttrs order: TID, ordinal, last sequence number, start
     * time, end time, then the aggregation buffer last.
     */
    protected static final String insertDataseriesStr = "INSERT INTO {0} (" + dataSeriesInsertAttrs + ") " +
            "VALUES (?, ?, ?, ?, ?, ?)";
    /**
     * Result columns come back in dataSeriesAttrs order, with the aggregation buffer first and TID
     * second, so index-based reads depend on that order.
     */
    protected static final String selectDataseriesStr = "SELECT " + dataSeriesAttrs + " FROM {0} " +
            "WHERE " + "TID" + " = ?";
    public static final String deleteDataseriesStr = "DELETE FROM {0} WHERE " + "TID" + " = ?";
    public static final String dataSourceAttrs = "EQUIPMENT_DBID" + ", " +
            "RELATIVE_PATH" + ", " +
            "SOURCE_PATH" + ", " +
            "PROTOCOL_STRING" + ", " +
            "SOURCE_PROPERTY" + ", " +
            "DATA_SERIES_TABLE" + ", " +
            "OLDEST_SAMPLE_TIME" + ", " +
            "NEWEST_SAMPLE_TIME" + ", " +
            "LAST_SEQUENCE_NUMBER" + ", " +
            "RECORD_COUNT" + ", " +
            "TID" + ", " +
            "LAST_CTRL_SEQ_NUMBER" + ", " +
            "LAST_CTRL_SAMPLE_TIME";
    /**
     * Thirteen placeholders, one per column of dataSourceAttrs and bound in that order.
     */
    public static final String insertDataSourceStr = "INSERT INTO " + dataSourcesTD.getName() + " (" +
            dataSourceAttrs + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    public static final String selectDataSourceStr = "SELECT " + dataSourceAttrs + " FROM " + dataSourcesTD.getName() +
            " WHERE " + "TID" + " = ?";
    /**
     * RELATIVE_PATH and PROTOCOL_STRING are not set here, so they keep their inserted values; ten
     * SET parameters come first and TID is the eleventh and last.
     */
    public static final String updateDataSourceStr = "UPDATE " + dataSourcesTD.getName() + " SET " +
            "EQUIPMENT_DBID" + " = ?, " +
            "SOURCE_PATH" + " = ?, " +
            "SOURCE_PROPERTY" + " = ?, " +
            "DATA_SERIES_TABLE" + " = ?, " +
            "OLDEST_SAMPLE_TIME" + " = ?, " +
            "NEWEST_SAMPLE_TIME" + " = ?, " +
            "LAST_SEQUENCE_NUMBER" + " = ?, " +
            "RECORD_COUNT" + " = ?, " +
            "LAST_CTRL_SEQ_NUMBER" + " = ?, " +
            "LAST_CTRL_SAMPLE_TIME" + " = ?" +
            " WHERE " + "TID" + " = ?";
    public static final String deleteDataSourceStr = "DELETE FROM " + dataSourcesTD.getName() +
            " WHERE " + "TID" + " = ?";
    /**
     * Five parameters: buffer, last sequence number and end time to write, then TID and ordinal to
     * select rows; START_TIME_GMT is left as it was.
     */
    public static final String updateAggregationStr = "UPDATE {0} SET " + aggregationAttr + " = ?, " +
            lastSequenceNumber + " = ?, " + "END_TIME_GMT" + " = ? " +
            "WHERE " + "TID" + " = ? AND " + aggregationOrdinal + " = ?";
    /**
     * Removes every data source row whose DATA_SERIES_TABLE equals the given name, which can be
     * several rows or none.
     */
    public static final String deleteDataSourceByTableIdStr = "DELETE FROM " + dataSourcesTD.getName() +
            " WHERE " + "DATA_SERIES_TABLE" + " = ?";
    private static final CJTrace trace = new CJTrace(TrendDBBufferedCreatorImpl.class);

    static
    {
        // TID is the only primary key column, and it may not be null; -1 is passed as the size for
        // every column except the binary buffer.
        dataSourcesTD.addColumn("TID", DatabaseDefinition.PrimaryKey.TRUE, DBDataType.INTEGER, -1, DatabaseDefinition.AllowNulls.FALSE);
        dataSourcesTD.addColumn("SOURCE_PATH", DatabaseDefinition.PrimaryKey.FALSE, DBDataType.STRING, -1, DatabaseDefinition.AllowNulls.TRUE);
        dataSourcesTD.addColumn("EQUIPMENT_DBID", DatabaseDefinition.PrimaryKey.FALSE, DBDataType.INTEGER, -1, DatabaseDefinition.AllowNulls.FALSE);
        dataSourcesTD.addColumn("RELATIVE_PATH", DatabaseDefinition.PrimaryKey.FALSE, DBDataType.STRING, -1, DatabaseDefinition.AllowNulls.TRUE);
        dataSourcesTD.addColumn("DATA_SERIES_TABLE", DatabaseDefinition.PrimaryKey.FALSE, DBDataType.STRING, -1, DatabaseDefinition.AllowNulls.TRUE);
        dataSourcesTD.addColumn("PROTOCOL_STRING", DatabaseDefinition.PrimaryKey.FALSE, DBDataType.STRING, -1, DatabaseDefinition.AllowNulls.TRUE);
        dataSourcesTD.addColumn("SOURCE_PROPERTY", DatabaseDefinition.PrimaryKey.FALSE, DBDataType.STRING, -1, DatabaseDefinition.AllowNulls.TRUE);
        dataSourcesTD.addColumn("OLDEST_SAMPLE_TIME", DatabaseDefinition.PrimaryKey.FALSE, DBDataType.TIMESTAMP, -1, DatabaseDefinition.AllowNulls.TRUE);
        dataSourcesTD.addColumn("NEWEST_SAMPLE_TIME", DatabaseDefinition.PrimaryKey.FALSE, DBDataType.TIMESTAMP, -1, DatabaseDefinition.AllowNulls.TRUE);
        dataSourcesTD.addColumn("LAST_SEQUENCE_NUMBER", DatabaseDefinition.PrimaryKey.FALSE, DBDataType.INTEGER, -1, DatabaseDefinition.AllowNulls.FALSE);
        dataSourcesTD.addColumn("RECORD_COUNT", DatabaseDefinition.PrimaryKey.FALSE, DBDataType.INTEGER, -1, DatabaseDefinition.AllowNulls.TRUE);
        dataSourcesTD.addColumn("LAST_CTRL_SEQ_NUMBER", DatabaseDefinition.PrimaryKey.FALSE, DBDataType.INTEGER, -1, DatabaseDefinition.AllowNulls.TRUE);
        dataSourcesTD.addColumn("LAST_CTRL_SAMPLE_TIME", DatabaseDefinition.PrimaryKey.FALSE, DBDataType.TIMESTAMP, -1, DatabaseDefinition.AllowNulls.TRUE);
        // Non-unique index on EQUIPMENT_DBID.
        dataSourcesTD.addIndex("EQDBID_IDX", "EQUIPMENT_DBID");

        // Unlike the data sources table, this layout has no primary key column.
        dataSeriesTD = new DatabaseDefinition.TableDefinition("DATASERIES_", false, true);
        dataSeriesTD.addColumn("TID", DatabaseDefinition.PrimaryKey.FALSE, DBDataType.INTEGER, -1, DatabaseDefinition.AllowNulls.FALSE);
        dataSeriesTD.addColumn(aggregationOrdinal, DatabaseDefinition.PrimaryKey.FALSE, DBDataType.INTEGER, -1, DatabaseDefinition.AllowNulls.FALSE);
        dataSeriesTD.addColumn(lastSequenceNumber, DatabaseDefinition.PrimaryKey.FALSE, DBDataType.INTEGER, -1, DatabaseDefinition.AllowNulls.FALSE);
        dataSeriesTD.addColumn(startTimeGmt, DatabaseDefinition.PrimaryKey.FALSE, DBDataType.LONG, -1, DatabaseDefinition.AllowNulls.FALSE);
        dataSeriesTD.addColumn("END_TIME_GMT", DatabaseDefinition.PrimaryKey.FALSE, DBDataType.LONG, -1, DatabaseDefinition.AllowNulls.FALSE);
        // Binary buffer with size 50000; it is the only nullable column in this layout.
        dataSeriesTD.addColumn(aggregationAttr, DatabaseDefinition.PrimaryKey.FALSE, DBDataType.BINARY, 50000, DatabaseDefinition.AllowNulls.TRUE);
        // For a given TID, no two rows can share the same start and end time pair.
        dataSeriesTD.addUniqueIndex("START_END_TIME_GMT_IDX", "TID", startTimeGmt, "END_TIME_GMT");
        // Also for a given TID, the ordinal and last sequence number pair must be unique, so one
        // ordinal can occur on several rows with different sequence numbers.
        dataSeriesTD.addUniqueIndex("TID_AGGORD_IDX", "TID", aggregationOrdinal, lastSequenceNumber);
    }

    /**
     * Adds only the data sources table; it is defined in full by the time this runs because the
     * static block has finished.
     */
    @Override
    public void createArtifacts(DatabaseDefinition dbDefinition)
    {
        // only the data sources table is created here; data series tables are defined by dataSeriesTD
        dbDefinition.addTable(dataSourcesTD);
    }
}
