/*
 * Writes audit rows for a trend upgrade into the UPGRADE_AUDITLOG table, whose columns and indexes
 * are declared once in a static block. Each commitLogMessage call borrows a pooled connection from
 * the Secondary namespace for the configured system, inserts one row through insertAuditMessage
 * and commits it, so every message is its own transaction. Database failures go to an optional
 * progress reporter and are then rethrown as an unchecked TrendReportingRuntimeException; the
 * overloads without a tid log under -1.
 */
package com.callazo.green.trendframework.upgrade;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.database.DBDataType;
import com.callazo.green.core.database.DatabaseConnectionAdapter;
import com.callazo.green.core.database.DatabaseDefinition;
import com.callazo.green.core.database.DatabaseException;
import com.callazo.green.core.database.TrendDB;
import com.callazo.green.trendframework.connectionpool.PooledConnection;
import com.callazo.green.trendframework.connectionpool.PooledConnectionDataSourceManager;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

public class TrendUpgradeAuditLogDb {

	public static final DatabaseDefinition.TableDefinition UpgradeAuditLogTD = new DatabaseDefinition.TableDefinition("UPGRADE_AUDITLOG");
	static {
		// TID is the only column that disallows nulls; the rest accept nulls, which the insert
		// relies on when it leaves OPERATOR_ empty.
		UpgradeAuditLogTD.addColumn("TID", DatabaseDefinition.PrimaryKey.FALSE, DBDataType.INTEGER, 0, DatabaseDefinition.AllowNulls.FALSE );
		UpgradeAuditLogTD.addColumn("DATE_STAMP_", DatabaseDefinition.PrimaryKey.FALSE, DBDataType.TIMESTAMP, -1, DatabaseDefinition.AllowNulls.TRUE );
		UpgradeAuditLogTD.addColumn("OPERATOR_", DatabaseDefinition.PrimaryKey.FALSE, DBDataType.STRING, -1, DatabaseDefinition.AllowNulls.TRUE );
		UpgradeAuditLogTD.addColumn("SUMMARY_", DatabaseDefinition.PrimaryKey.FALSE, DBDataType.STRING, -1, DatabaseDefinition.AllowNulls.TRUE );
		UpgradeAuditLogTD.addColumn("CHANGE_DETAILS_", DatabaseDefinition.PrimaryKey.FALSE, DBDataType.LONGSTRING, -1, DatabaseDefinition.AllowNulls.TRUE );
		UpgradeAuditLogTD.addIndex("TID_MSG_IDX", new String[] {"TID"});
		UpgradeAuditLogTD.addIndex("DATERANGE_MSG_IDX", new String [] {"DATE_STAMP_"});
	}

	private final TrendDB trendDB;
	private final static CJTrace trace = new CJTrace(TrendUpgradeAuditLogDb.class);
	private final String systemName;
	
	public TrendUpgradeAuditLogDb(TrendDB db, String sysName) {
		this.trendDB = db;
		this.systemName = sysName;
	}
	
	private final static String auditDataMsgAttrs = " TID, DATE_STAMP_, OPERATOR_, SUMMARY_, CHANGE_DETAILS_";
	
	/**
	 * The single placeholder takes the tid; it selects the same five columns the insert writes.
	 */
	public final static String selectAuditStr = 
		"SELECT  " + auditDataMsgAttrs +
		" FROM " + UpgradeAuditLogTD.getName() +
		" WHERE TID=?";

	private final static String insertAuditStr = 
		"INSERT INTO " + UpgradeAuditLogTD.getName() + 
		" ( TID, DATE_STAMP_, OPERATOR_, SUMMARY_, CHANGE_DETAILS_)"+
		" VALUES (?, ?, ?, ?, ?)";

	/**
	 * Stamps the row with the current time and does not commit; the caller owns the connection and
	 * must commit it.
	 */
	private void insertAuditMessage(DatabaseConnectionAdapter connection, int tid, String messageSummary, String messageDetail ) throws DatabaseException {
		try {
			PreparedStatement ps = null;
			try {
				ps = trendDB.getBridge().getPreparedStatement( connection, insertAuditStr );
				ps.setInt(1, tid);
				ps.setTimestamp(2, new Timestamp( System.currentTimeMillis()));
				ps.setString(3, null); // No operator name
				ps.setString(4, messageSummary);
				ps.setString(5, messageDetail);
				trendDB.getBridge().executeUpdate(connection, ps);
			}
			finally {
				// Runs even when the update throws so the statement is released; ps is still null
				// here if preparing it failed.
				trendDB.getBridge().finishPreparedStatement( connection, ps);
			}
			return;
		}
		catch( SQLException e ) {
			// SQL errors are logged only when general tracing is on, and are then converted into
			// the database layer's DatabaseException.
			if( trace.general )
				trace.error( "SQLException: ", e);

			throw trendDB.getDatabaseException( e.getMessage(), e );
		}
	}

	public void commitLogMessage(int tid, String summary, String detail, TrendUpgradeProgressReporter reporter) {
		// Try-with-resources returns the pooled connection whether the insert and commit succeed
		// or throw.
		try ( PooledConnection connector = PooledConnectionDataSourceManager.getPooledConnectionWait(systemName,
				PooledConnectionDataSourceManager.DsNamespace.Secondary) ) {
			insertAuditMessage(connector, tid, summary, detail);
			trendDB.commit(connector);
		} catch (DatabaseException e) {
			String msg = "Failure updating Trend Upgrade log Table";
			if (reporter!=null)
				reporter.reportError(msg, e);
			// Only the message is passed on; the DatabaseException itself reaches the reporter,
			// when one was given.
			throw new TrendReportingRuntimeException(msg);
		}
	}

	public void commitLogMessage(String summary, String detail, TrendUpgradeProgressReporter reporter)	{
		// Messages without a tid are stored under tid -1, since the TID column does not accept
		// null.
		commitLogMessage(-1, summary, detail, reporter);
	}

	public void commitLogMessage(String summary, String detail)	{
		// Same as above with no reporter, so a failure shows only through the thrown exception.
		commitLogMessage(-1, summary, detail, null);
	}
}
