/*
 * Writes one trend metadata object back to its METADATA row, matched by TID, through a single SQL
 * UPDATE built as literal text. The source path is first cut to the bridge's maximum string
 * length. String values have their single quotes doubled before they are placed between quotes.
 * The statement runs on the given connection adapter through the TrendDB bridge. On an
 * SQLException, the TrendDB decides whether the connection can be re-established, and if so the
 * whole update is repeated.
 */
package com.callazo.green.trendframework.legacysupport;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.database.DatabaseConnectionAdapter;
import com.callazo.green.core.database.DatabaseException;
import com.callazo.green.core.database.JdbcUtils;
import com.callazo.green.core.database.TrendDB;
import com.callazo.green.core.trend.MetaDataObjectBean;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

public class TrendLegacySupportUpdaterImpl
{
    private final static CJTrace trace = new CJTrace(TrendLegacySupportUpdaterImpl.class);

    /**
     * Supplies the JDBC bridge, the reconnect check and the mapping from SQLException to
     * DatabaseException.
     */
    private final TrendDB trendDB;
    private final DatabaseConnectionAdapter connector;

    public TrendLegacySupportUpdaterImpl(@NotNull DatabaseConnectionAdapter connector, @NotNull TrendDB trendDB) throws DatabaseException
    {
        this.trendDB = trendDB;
        this.connector = connector;
    }

    //----------------------------------------------------------------------
    //  Public methods
    //----------------------------------------------------------------------

    public int updateMetaData(MetaDataObjectBean metadata) throws DatabaseException
    {
        if (trace.general) trace.info("Updating MetaData object: tid=["+metadata.getTID()+"]");

        // The limit applies to the unescaped path, so the quoted literal in the statement can grow
        // longer than it once quotes are doubled.
        String strSourcePath = CJIO.cutStringToLength(metadata.getTrendLogSourcePath(),
                                                        trendDB.getBridge().getMaxStringLength());

        StringBuilder buf = new StringBuilder(200);
        buf.append("UPDATE METADATA SET ");
        buf.append("OLDESTSAMPLETIME_ =");
        buf.append(JdbcUtils.toTSEscapeFormat(metadata.getOldestSampleTime()));
        buf.append(", ");
        buf.append("NEWESTSAMPLETIME_ =");
        buf.append(JdbcUtils.toTSEscapeFormat(metadata.getNewestSampleTime()));
        buf.append(", ");
        buf.append("RECORDCOUNT_ =");
        buf.append(metadata.getRecordCount());
        buf.append(", ");
        buf.append("LASTSEQUENCENUMBER_ =");
        buf.append(metadata.getLastSequenceNumber());
        buf.append(", ");
        buf.append("EQUIPMENT_DBID_ =");
        buf.append(metadata.getEquipmentDbid());
        buf.append(", ");
        buf.append("SOURCEPATH_ = ");
        buf.append("'");
        buf.append(escapeSqlString(strSourcePath));
        buf.append("'");
        buf.append(", ");
        buf.append("SOURCE_PROPERTY_ = ");
        buf.append("'");
        buf.append(escapeSqlString(metadata.getSourceProperty()));
        buf.append("'");

        // Without this clause every METADATA row would be overwritten; the TID is appended as a
        // bare number, unquoted.
        buf.append(" WHERE METADATA.TID_=");
        buf.append(metadata.getTID());

        try
        {
            trendDB.getBridge().executeUpdate(connector, buf.toString());
            // The result is a constant 1 whenever no SQLException is thrown, whatever the bridge's
            // update call reports.
            return 1;
        }
        catch (SQLException ex)
        {
            // When the connection is re-established the method calls itself with the same
            // metadata, so a further failure can lead to another reconnect and retry. Otherwise
            // the error is logged when general tracing is on and rethrown as a DatabaseException.
            if (trendDB.reestablishConnectionIfNeeded(connector, ex))
            {
                updateMetaData(metadata);
                return 1;
            }
            else
            {
                if (trace.general)
                    trace.error("SQLException: ", ex);
                throw trendDB.getDatabaseException(ex);
            }
        }
    }

    // Doubles single quotes so the value can be embedded in a quoted SQL literal
    private static String escapeSqlString(String value)
    {
        return value == null ? null : value.replace("'", "''");
    }
}
