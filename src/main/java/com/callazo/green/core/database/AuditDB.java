/*
 * Stores and reads audit records in one AUDITLOGDATA table through the inherited JDBC bridge.
 * Writers build literal INSERT SQL, escaping the text columns and packing an optional change
 * reason into the details column between two marker strings. Readers query newest first in pages,
 * split the reason back out and hand each record to a callback, or dump every record as XML. A
 * static timed event, scheduled by initialize with a static retention age, deletes old rows and
 * reschedules itself a day later. Most database calls catch SQLException, call
 * reestablishConnectionIfNeeded, and call themselves again when it returns true.
 */
package com.callazo.green.core.database;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.LongOperationInteractionInterface;
import com.callazo.green.common.TimedEvent;
import com.callazo.green.common.XmlPrintWriter;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreTimeNode;
import com.callazo.green.core.data.audit.AuditLogException;
import com.callazo.green.core.data.audit.IAuditLog;
import com.callazo.green.core.database.replicate.AuditReplicationConsumer;
import com.callazo.green.core.database.replicate.AuditReplicationProducer;
import com.callazo.green.core.database.replicate.ColumnData;
import com.callazo.green.core.main.CoreProduct;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

/**
 * Provides the audit log backed by a database, plus the query, dump, cleanup and upgrade
 * operations on it. Retention state and the delete timer are static, so every instance shares
 * them.
 */
public class AuditDB extends BaseDB implements IAuditLog
{
    private static final CJTrace trace = new CJTrace(AuditDB.class);

    /**
     * Marker strings that frame an optional change reason at the start of CHANGE_DETAILS_.
     * insertAuditLogRecord writes them and the pattern below reads them back.
     */
    private static final String CHANGE_REASON_BEGIN_KEY = "_reason_begin:";
    private static final String CHANGE_REASON_END_KEY = ":_reason_end:";

    /**
     * Group 1 is the reason and group 2 the details. Because the reason group is greedy and DOTALL
     * is set, it stretches to the last end marker in the text. The details group accepts any
     * character except '$'. A text with no begin marker does not match, and readers then treat the
     * whole text as details.
     */
    private static final Pattern CHANGE_DETAIL_AND_REASON_PATTERN = Pattern
            .compile(CHANGE_REASON_BEGIN_KEY + "(.+)" + CHANGE_REASON_END_KEY + "([^$]*)", Pattern.DOTALL);

    /**
     * Retention age in days used by the daily delete and doAutoDeleteNow. Only initialize assigns
     * it, and only when auto delete is enabled; otherwise it keeps the int default of zero, which
     * puts the cutoff at the current time.
     */
    private static int deletionAge;

    /**
     * Column order here fixes the 1-based result set positions read in getAuditLogInfoHelper and
     * toXml: 1 date, 2 operator, 3 reference name, 4 display name, 5 summary, 6 details.
     */
    private static final String auditLogAttrs = " DATE_STAMP_, OPERATOR_, REFERENCE_NAME_," +
            " DISPLAY_NAME_, SUMMARY_, CHANGE_DETAILS_";

    /**
     * Shared timer that initialize schedules and stop unschedules. Each run deletes records older
     * than deletionAge days, then reschedules itself one day later, so deletes repeat daily from
     * the first configured time.
     */
    private static final TimedEvent auditDBDeleter = new TimedEvent()
    {
        public void run()
        {
            if (trace.general)
                trace.info("Requesting database audit log auto delete.. current time is: " + new Date());

            execAutoDelete(deletionAge);
            rescheduleInDays(1);
        }

        public String getName()
        {
            return "Audit Auto-Delete";
        }
    };


    /**
     * Schema for the audit table, added to this database's definition by the constructor and used
     * as the only replication table. All six columns allow nulls and none is a primary key. The
     * index on DATE_STAMP_ serves the date-bounded selects and the date-based delete.
     */
    public static final DatabaseDefinition.TableDefinition auditLogDataTD = new DatabaseDefinition.TableDefinition("AUDITLOGDATA");
    static
    {
        auditLogDataTD.addColumn("DATE_STAMP_",DatabaseDefinition.PrimaryKey.FALSE,DBDataType.TIMESTAMP,   -1,DatabaseDefinition.AllowNulls.TRUE);
        auditLogDataTD.addColumn("OPERATOR_",DatabaseDefinition.PrimaryKey.FALSE,DBDataType.STRING,        -1,DatabaseDefinition.AllowNulls.TRUE);
        auditLogDataTD.addColumn("REFERENCE_NAME_",DatabaseDefinition.PrimaryKey.FALSE,DBDataType.STRING,  -1,DatabaseDefinition.AllowNulls.TRUE);
        auditLogDataTD.addColumn("DISPLAY_NAME_",DatabaseDefinition.PrimaryKey.FALSE,DBDataType.STRING,    -1,DatabaseDefinition.AllowNulls.TRUE);
        auditLogDataTD.addColumn("SUMMARY_",DatabaseDefinition.PrimaryKey.FALSE,DBDataType.STRING,         -1,DatabaseDefinition.AllowNulls.TRUE);
        auditLogDataTD.addColumn("CHANGE_DETAILS_",DatabaseDefinition.PrimaryKey.FALSE,DBDataType.LONGSTRING,-1,DatabaseDefinition.AllowNulls.TRUE);
        auditLogDataTD.addIndex("DATERANGE_IDX", new String[]{"DATE_STAMP_"});
    }

    /**
     * Registers the audit table with the inherited dbDefinition so the base class knows the table
     * layout for this database type.
     */
    public AuditDB(@NotNull JdbcBridgeFactory jdbcBridgeFactory)
    {
        super(DBType.AUDIT_DB,jdbcBridgeFactory);
        dbDefinition.addTable(auditLogDataTD);
    }

    /**
     * Each call returns a new producer bound to this instance.
     */
    public AuditReplicationProducer getReplicationProducer()
    {
        return new AuditReplicationProducerImpl(this);
    }

    public AuditReplicationConsumer getReplicationConsumer()
    {
        return new AuditReplicationConsumerImpl(this);
    }

    /**
     * Holds one row's raw column values, still in escaped form, so that a page of results can be
     * inspected before any record is unescaped and delivered.
     */
    private static class DataHolder
    {
        long time;
        String oper;
        String loc;
        String disp;
        String summary;
        String details;
    }

    /**
     * Fills dataList with at most limitSize rows, newest first. It returns -1 when fewer than
     * limitSize rows came back, meaning no older rows remain, and otherwise the oldest timestamp
     * in the page, which the caller uses as the next page bound. The list is cleared first, so a
     * retry after reconnecting starts from an empty list.
     */
    private long getAuditLogInfoHelper(List<String> operatorNames, Date afterDate, Date beforeDate, String locPath, List<DataHolder> dataList, int limitSize)
            throws DatabaseException
    {
        dataList.clear();
        Statement stmt = null;

        try
        {
            try
            {
                // Despite its name this tracks the smallest, that is the oldest, timestamp seen.
                // Rows arrive in descending date order, so it ends up as the last row's time.
                long newestDate = Long.MAX_VALUE;

                stmt = selectLogData(operatorNames, afterDate, beforeDate, locPath, limitSize);

                ResultSet rs = stmt.getResultSet();

                // The size check caps the page even when the bridge's limit clause returns more
                // rows than asked for.
                while(rs.next() && dataList.size() < limitSize)
                {
                    DataHolder holder = new DataHolder();

                    holder.time = rs.getTimestamp(1).getTime();
                    holder.oper = rs.getString(2);
                    holder.loc = rs.getString(3);
                    holder.disp = rs.getString(4);
                    holder.summary = rs.getString(5);
                    holder.details = bridge.getLongString(rs, 6);

                    dataList.add(holder);

                    if(holder.time < newestDate)
                        newestDate = holder.time;
                }

                // Example: with limitSize 50, a page of 50 rows whose oldest stamp is T returns T,
                // while a page of 49 rows returns -1.
                return dataList.size() < limitSize ? -1 : newestDate;
            }
            finally
            {
                bridge.closeStatement(stmt);
            }
        }
        catch(SQLException ex)
        {
            // After a reconnect the whole query is repeated from scratch. A repeat failure with no
            // reconnect falls through to the DatabaseException below.
            if(reestablishConnectionIfNeeded())
                return getAuditLogInfoHelper(operatorNames, afterDate, beforeDate, locPath, dataList,limitSize);

            if(trace.general)
                trace.error("SQLException", ex);

            throw getDatabaseException(ex);
        }
    }

    /**
     * query all the records that matches the given criteria
     *
     * @param operatorNames list of operator names to be searched. names can end with a '%'
     * wildcard. Use null or empty list to match all.
     *
     * @param afterDate Date for after which the audit logs will be returned. if passed value is null
     * then this parameter is ignored.
     *
     * @param beforeDate all the results are limited to this date. if passed value is null
     * then this parameter is ignored.
     *
     * @param locPath the full path of the actual reference name, not it's localized
     * display name. null will match any location.
     *
     * @param consumer receives each matching record; returning false stops the query.
     * @throws com.callazo.green.core.database.DatabaseException
     */
    public void getAuditLogInfo(List<String> operatorNames, Date afterDate,
                                Date beforeDate, String locPath, AuditLogConsumer consumer)
    throws DatabaseException
    {
        // The page size and the maximum page size come from product properties, with defaults of
        // 50 and 1000.
        final int PREF_QUERY_SIZE = CJProduct.getIntProperty("audit.query.pref..size", 50);
        final int MAX_QUERY_SIZE = CJProduct.getIntProperty("audit.query.max.size", 1000);

        List<DataHolder> dataList = new ArrayList<DataHolder>(MAX_QUERY_SIZE);

        // The upper date bound moves back after each page until a page returns -1. Both bounds are
        // inclusive, so each later page re-reads rows at the previous page's oldest timestamp.
        Date queryBeforeDate = beforeDate;
        while(true)
        {
            // Example: a page of 50 rows runs from 10:00:05 down to 09:59:58, and three of those
            // rows are stamped 09:59:58. The 47 newer rows are delivered, and the next query,
            // bounded at 09:59:58, fetches those three first.
            long newestDate = getAuditLogInfoHelper(operatorNames, afterDate, queryBeforeDate, locPath, dataList, PREF_QUERY_SIZE);

            // need to increase the limit to avoid infinite loop
            if(queryBeforeDate != null && newestDate == queryBeforeDate.getTime())
                newestDate = getAuditLogInfoHelper(operatorNames, afterDate, queryBeforeDate, locPath, dataList, MAX_QUERY_SIZE);

            // Rows stamped at the page's oldest time are held back, because the next query starts
            // at that time and returns them again; this stops them being delivered twice. When
            // newestDate is -1 no row can equal it, so the final page is delivered whole.
            for(DataHolder holder : dataList)
            {
                if(holder.time == newestDate)
                    break;
                
                Date dateStamp = new Date(holder.time);

                String operator = unescapeDbString(holder.oper);
                String location = holder.loc;
                String dispPath = unescapeDbString(holder.disp);
                String summary = unescapeDbString(holder.summary);

                // Null details become empty so the matcher has input. The text is unescaped before
                // matching because the markers were added before escaping on insert.
                String detailsAndReason = unescapeDbString(holder.details);
                if (detailsAndReason == null) {
                    detailsAndReason = "";
                }
                Matcher m = CHANGE_DETAIL_AND_REASON_PATTERN.matcher(detailsAndReason);

                String changeReason;
                String details;
                if(m.matches()) {
                    changeReason = m.group(1);
                    details = m.group(2);
                } else {
                    changeReason = "";
                    details = detailsAndReason;
                }

                // The location stays as stored, because the reference name is written with only
                // database-specific escaping and never through escapeDbString.
                if(!consumer.process(new AuditLogInfo(dateStamp, operator, location, dispPath, summary, details, changeReason)))
                    return;
            }

            if(newestDate == -1)
                return;
            else
            {
                // Equality here means even the larger page held nothing older than the bound.
                // Stepping the bound back by 1000 ms moves the query past that timestamp;
                // otherwise the oldest timestamp becomes the new inclusive bound.
                if(queryBeforeDate != null && newestDate == queryBeforeDate.getTime())
                    queryBeforeDate = new Date(newestDate - 1000); // move back time by one second!
                else
                    queryBeforeDate = new Date(newestDate);
            }
        }
    }

    /**
     * A class containing audit information related to a specific change event.
     */
    public static class AuditLogInfo
    {
        private final Date dateStamp;
        private final String operator;
        private final String location;
        private final String displayPath;
        private final String description;
        private final String details;
        private final String changeReason;

        public AuditLogInfo(Date dateStamp, String operator, String location, String displayPath, String description,
                            String details, String changeReason)
        {
            this.dateStamp = dateStamp;
            this.operator = operator;
            this.location = location;
            this.displayPath = displayPath;
            this.description = description;
            this.details = details;
            this.changeReason = changeReason;
        }

        public Date getDateStamp()
        {
            return dateStamp;
        }

        public String getOperator()
        {
            return operator;
        }

        public String getLocation()
        {
            return location;
        }

        public String getDisplayPath()
        {
            return displayPath;
        }

        public String getDescription()
        {
            return description;
        }

        public String getDetails()
        {
            return details;
        }

        public String getChangeReason()
        {
            return changeReason;
        }
    }

    /**
     * Callback that receives records newest first; returning false ends getAuditLogInfo at once.
     */
    public interface AuditLogConsumer
    {
        boolean process(AuditLogInfo auditLogInfo);
    }

    /**
     * Reads the auto-delete settings under the given audit configuration node. When auto delete is
     * enabled it sets deletionAge and schedules the shared delete timer. A product maximum of -1
     * means no limit is imposed, so the configured auditdbage is used instead. Any CJException
     * while reading the configuration logs a critical error and leaves the timer unscheduled.
     */
    private void initialize(CoreNode auditRoot)
    {
        try
        {
            CoreNode dbAutoDeleteEnabled = auditRoot.evalToNode("auditlogdb/auditDBAutoEnable");
            if(dbAutoDeleteEnabled.asBoolean().getValue())
            {

                deletionAge = CoreProduct.getMaxAuditDays();
                if (deletionAge == -1)
                {
                	CoreNode deletionAgeNode = auditRoot.evalToNode("auditlogdb/auditdbage");
                    deletionAge = deletionAgeNode.asInteger().getValue();
                }

                CoreTimeNode deleteTimeNode = (CoreTimeNode)auditRoot.evalToNode("auditlogdb/deletiontime");
                Date deleteTime = deleteTimeNode.getValue().getTimeRelativeToNow();

                if(trace.detail)
                    trace.info("Database audit log auto delete enabled. Next auto delete time :"+deleteTime);

                auditDBDeleter.schedule(deleteTime);
            }
        }
        catch(CJException e)
        {
            String msg = "Unable to determine configuration parameters for database audit log auto delete. Auto delete is disabled.";
            if(trace.general)
                trace.error(msg, e);
            bridge.getErrorManagerLogger().logCritError(1002, msg);
        }
    }

    /**
     * Returns null when database auditing is off. Otherwise it takes the AuditDB held by
     * CoreDatabaseServer and runs initialize on it, so each call reads the auto-delete settings
     * again and schedules the timer again.
     */
    public static IAuditLog getAuditDBLog(CoreNode auditRoot)
    {
        if(!isDatabaseAuditEnabled(auditRoot.getSession()))
            return null;

        AuditDB dbAuditLog = CoreDatabaseServer.getAuditDB();

        if(trace.detail)
            trace.info("Database auditing enabled.");

        dbAuditLog.initialize(auditRoot);
        
        return dbAuditLog;
    }

    /**
     * Determine if Database Auditing is enabled based upon the Product Feature
     * and the auditlogdb "logenable" configuration setting.
     * @param session the CoreDataSession
     * @return true if database auditing is enabled, else false
     */
    public static boolean isDatabaseAuditEnabled(CoreDataSession session) {
        if (!CoreProduct.doesDatabaseAudit()) {
            // the Product Feature is not enabled
            return false;
        }

        // get the auditlog node that has the database logging flag
        final CoreNode dbLoggingEnabled = session.getExpectedNode("/trees/config/system/auditlogging/auditlogdb/logenable");

        // return the boolean value
        try {
            return dbLoggingEnabled.asBoolean().getValue();
        } catch (CJDataValueException e) {
            // error - the node is not there
            CJProduct.logFault("Cannot find auditlogdb/logenable", e);
            return false;
        }
    }

    /**
     * from the AuditLog interface
     */
    @Override
    public void stop()
    {
        // The timer is static, so this stops auto delete for every AuditDB instance.
        auditDBDeleter.unschedule();
    }

    /**
     * Method to write audit data to the consumer if available
     * @param dateStamp
     * @param operator
     * @param refName
     * @param displayName
     * @param contd
     * @param summary
     * @param details
     * @param reason
     */
    @Override
    public void writeToConsumer(Date dateStamp, String operator, String refName, String displayName,
                                boolean contd, String summary, List details, String reason)
            throws AuditLogException
    {
        // Each detail line is followed by the platform line separator. For example ["a", "b"]
        // becomes "a\nb\n" where the separator is "\n". Every element must be a String, because
        // each is cast.
        StringBuffer buff = new StringBuffer(100);
        Iterator it = details.iterator();
        while(it.hasNext())
        {
            String s = (String)it.next();
            buff.append(s);
            buff.append(System.getProperty("line.separator"));
        }

        // write the data to the database
        try
        {
            // This overload prefixes continued summaries and commits after the insert.
            insertAuditLogRecord(dateStamp, operator, refName, displayName, contd, summary,buff.toString(), reason);
            return;
        }
        catch (SQLException e)
        {
            // was there a database failure?
            try {
                // The retry passes the original details list, so the text is rebuilt and the
                // insert and commit run again on the new connection.
                if (reestablishConnectionIfNeeded()) {
                    // retry if we were able to reconnect
                    writeToConsumer(dateStamp,operator,refName,displayName,contd,summary,details, reason);
                    return;
                }
            } catch (DatabaseException e1) {
                // throw an exception if the reconnection fails.
                throw new AuditLogException("Error writing to Audit Log" + e.getMessage());
            }

            notifyUser(e);
            throw new AuditLogException("Error writing to Audit Log" + e.getMessage());
        }
    }

    /**
     * Insert the AuditLogRecord into the database
     * @param dateStamp
     * @param operator
     * @param refName
     * @param displayName
     * @param contd
     * @param summary
     * @param changeDetails
     * @param changeReason
     * @throws SQLException
     */
    private void insertAuditLogRecord(Date dateStamp, String operator, String refName, String displayName,
                                      boolean contd, String summary, String changeDetails, String changeReason)
            throws SQLException
    {
        // Continuation records are marked in the summary text itself; no column stores the flag.
        if (contd)
            summary = "[continued] " + summary;

        // The seven-argument overload does not commit. The commit here makes each audit write
        // durable on its own.
        insertAuditLogRecord(dateStamp, operator, refName, displayName, summary, changeDetails, changeReason);

        bridge.commit();
    }

    /**
     * Builds a literal INSERT and runs it without committing; commit() or the private overload
     * does that. Operator, display name and summary go through escapeDbString, capped at the
     * bridge's maximum string length, and then through database-specific escaping. The reference
     * name gets only the database-specific step, which matches how selectLogData compares it and
     * how readers return it unchanged.
     */
    public void insertAuditLogRecord(Date dateStamp, String operator, String refName, String displayName,
                                     String summary, String changeDetails, String changeReason)
            throws SQLException
    {
        StringBuffer buff = new StringBuffer(100);
        buff.append("INSERT INTO AUDITLOGDATA");
        buff.append(" (").append(auditLogAttrs).append( ") VALUES (");

        buff.append(JdbcUtils.toTSEscapeFormat(dateStamp));
        buff.append(',').append('\'');
        buff.append(bridge.escapeDbSpecific(escapeDbString(operator, bridge.getMaxStringLength())));
        buff.append('\'').append(',').append('\'');
        buff.append(bridge.escapeDbSpecific(refName));
        buff.append('\'').append(',').append('\'');
        buff.append(bridge.escapeDbSpecific(escapeDbString(displayName, bridge.getMaxStringLength())));
        buff.append('\'').append(',').append('\'');
        buff.append(bridge.escapeDbSpecific(escapeDbString(summary, bridge.getMaxStringLength())));
        buff.append('\'').append(',').append('\'');

        String detailWithReason;
        // A blank or null reason stores the details alone. Otherwise every CR, LF or CRLF in the
        // reason becomes CRLF, and the reason is framed by the markers ahead of the details.
        // Example: reason "x\ny" and details "d" give "_reason_begin:x\r\ny:_reason_end:d".
        if (changeReason != null && changeReason.trim().length() > 0) {
        	final String reason = Pattern.compile("\r?\n|\r", Pattern.MULTILINE).matcher(changeReason).replaceAll("\r\n");
        	detailWithReason = CHANGE_REASON_BEGIN_KEY + reason + CHANGE_REASON_END_KEY + changeDetails;

        } else {
        	detailWithReason = changeDetails;
        }
        // The long-string limit applies to the combined text, so the reason and the markers count
        // against the details column's length.
        detailWithReason = escapeDbString(detailWithReason, bridge.getMaxLongStringLength());
        buff.append(bridge.escapeDbSpecific(detailWithReason));
        buff.append('\'');

        buff.append(')');

        try
        {
            bridge.executeUpdate(buff.toString());
        }
        catch(SQLException ex)
        {
            // try to reestablish the connection and then rerun the query.
            try
            {
                if(reestablishConnectionIfNeeded()) // reestablish the database connection if the last one was lost
                {
                    // The retry rebuilds the SQL from the original arguments on the restored
                    // connection.
                    insertAuditLogRecord(dateStamp, operator, refName, displayName, summary, changeDetails, changeReason);
                    return;
                }
            }
            catch (DatabaseException e)
            {
                // A failed reconnect is reported as a plain SQLException carrying only the message
                // text, because this method declares only SQLException.
                throw new SQLException(e.getMessage());
            }

            notifyUser(ex);

            if(trace.general)
                trace.error("SQLException", ex);

            throw ex;
        }
    }

    /**
     * Commits pending inserts and uses the same reconnect handling as the insert; after a
     * reconnect it commits on the new connection.
     */
    public void commit() throws SQLException
    {
        try
        {
            bridge.commit();
        }
        catch (SQLException ex)
        {
            // try to reestablish the connection and then rerun the query.
            try
            {
                if(reestablishConnectionIfNeeded()) // reestablish the database connection if the last one was lost
                {
                    bridge.commit();
                    return;
                }
            }
            catch (DatabaseException e)
            {
                throw new SQLException(e.getMessage());
            }

            notifyUser(ex);

            if(trace.general)
                trace.error("SQLException", ex);

            throw ex;
        }
    }

    /**
     * Deletes audit records older than the given number of days.
     * @param delAge age in days
     */
    private static void execAutoDelete(int delAge)
    {
        // Works on the AuditDB held by CoreDatabaseServer rather than any instance, because both
        // the static timer and doAutoDeleteNow call this.
        AuditDB auditDB = CoreDatabaseServer.getAuditDB();
		try
        {
            // The cast to long comes before multiplying, so the milliseconds do not overflow int.
            // For example 30 days is 2,592,000,000 ms, which is above the int maximum of
            // 2,147,483,647.
            Date deleteRecordsOlderThan =  new Date(System.currentTimeMillis() - (long)delAge * 24L * 60 * 60 * 1000);
            auditDB.autoDelete(deleteRecordsOlderThan);
        }
        catch (AuditLogException e)
        {
            // Failures are logged, not thrown, so the timer still reschedules itself after a
            // failed run.
            auditDB.getBridge().getErrorManagerLogger().logNormError(0, e.getMessage());
        }
    }

    /**
     * Deletes all audit records stamped at or before the given date.
     * @param olderThan
     */
    public void autoDelete(Date olderThan)
            throws AuditLogException
    {
        try
        {
            // The comparison is inclusive, so rows stamped exactly at the cutoff are removed too.
            // The delete is committed at once, and the outcome is then recorded as an audit
            // comment.
            final String stmtUpdate = "DELETE FROM AUDITLOGDATA WHERE DATE_STAMP_ <=" + JdbcUtils.toTSEscapeFormat(olderThan.getTime());
            bridge.executeUpdate(stmtUpdate);
            bridge.commit();

            AuditLog.logComment(null, null, "Deleted all Audit database records older than " + olderThan.toString(), "");
            return;
        }
        catch(SQLException e)
        {

            // was there a database failure?
            try {
                if (reestablishConnectionIfNeeded()) {
                    // retry if we were able to reconnect
                    autoDelete(olderThan);
                    return;
                }
            } catch (DatabaseException e1) {
                // throw an exception if the reconnection fails.
                throw new AuditLogException("Error while autodeleting database audit log " + e.getMessage());
            }

            notifyUser(e);
            final String msg = "Error while autodeleting database audit log ";
            if(trace.general)
                trace.error(msg, e);
            throw new AuditLogException(msg+e.getMessage());
        }
    }

    /**
     * Returns the executed Statement; the caller reads its result set and must close it. A
     * limitSize of -1 means no limit, which toXml uses to read every row.
     */
    private Statement selectLogData(List<String> operators,
                                    Date after,
                                    Date before,
                                    String locPath, int limitSize)
    throws SQLException
    {
        StringBuffer buff = new StringBuffer(200);

        // The date helper writes the SELECT head, so it must run first. Each helper reports
        // whether a WHERE clause exists, so that the next condition joins with AND instead of
        // starting a new WHERE.
        boolean hasWhere = updateSQlQueryBasedOnDatesRange(buff, after, before);

        hasWhere = updateSQlQueryBasedOnOperators(buff, operators, hasWhere);

        if(locPath != null)
            buff.append(hasWhere ? " AND" : " WHERE").append(" REFERENCE_NAME_ = ").append('\'').append(bridge.escapeDbSpecific(locPath)).append('\'');

        buff.append(" ORDER BY DATE_STAMP_ DESC");

        String sql = buff.toString();
        if(limitSize != -1)
            sql = bridge.setLimitOnSelect(sql, limitSize);

        return bridge.executeQuery(sql);
    }

    /**
     * Appends the SELECT and FROM parts, then inclusive lower and upper date conditions for
     * whichever bounds are non-null. It returns true when at least one condition was written.
     */
    boolean updateSQlQueryBasedOnDatesRange(StringBuffer buff, Date after, Date before)
    {
        buff.append("SELECT ").append(auditLogAttrs).append(" FROM AUDITLOGDATA");
        boolean hasWhere = false;
        if(after != null) {
            buff.append(" WHERE DATE_STAMP_ >= ").append(JdbcUtils.toTSEscapeFormat(after));
            hasWhere = true;
        }

        if(before != null) {
            buff.append(hasWhere ? " AND" : " WHERE").append(" DATE_STAMP_ <= ").append(JdbcUtils.toTSEscapeFormat(before));
            hasWhere = true;
        }
        return hasWhere;
    }

    /**
     * Appends one bracketed condition that matches exact names through IN and names ending in '%'
     * through LIKE, joined by OR. Example: ["bob", "adm%"] with no earlier WHERE gives " WHERE (
     * OPERATOR_ In ('bob') OR  OPERATOR_ LIKE 'adm%')". The brackets stop these ORs from binding
     * to neighbouring AND conditions. A null or empty list appends nothing and returns hasWhere
     * unchanged.
     */
    boolean updateSQlQueryBasedOnOperators(StringBuffer buff, List<String> operators, boolean hasWhere)
    {
        List<String> localOprList = new ArrayList<String>();
        List<String> operatorWildcards = new ArrayList<String>();
        separateWildcardOperatorsAndOperators(operators, localOprList, operatorWildcards);

        final boolean hasOperators = localOprList != null && !localOprList.isEmpty();
        final boolean hasWildcardOps = !operatorWildcards.isEmpty();
        if(hasOperators || hasWildcardOps)
        {
            buff.append(hasWhere ? " AND" : " WHERE");
            hasWhere = true;

            buff.append(" ( ");
            if(hasOperators)
            {
                buff.append(" OPERATOR_ In ").append("(");
                Iterator<String> it = localOprList.iterator();
                while(it.hasNext())
                {
                    // Names are escaped the same way insertAuditLogRecord stores OPERATOR_, so the
                    // stored and searched forms compare equal.
                    String operName = bridge.escapeDbSpecific(escapeDbString(it.next(), bridge.getMaxStringLength()));
                    buff.append('\'').append(operName).append('\'');
                    if(it.hasNext())
                    {
                        buff.append(",");
                    }
                }
                buff.append(")");
            }
            if(hasWildcardOps)
            {
                if(hasOperators)
                {
                    buff.append(" OR ");
                }
                Iterator<String> it = operatorWildcards.iterator();
                while(it.hasNext())
                {
                    String operName = bridge.escapeDbSpecific(escapeDbString(it.next(), bridge.getMaxStringLength()));
                    buff.append(" OPERATOR_ LIKE '").append(operName).append("'");
                    if(it.hasNext())
                    {
                        buff.append(" OR ");
                    }
                }
            }
            buff.append(")");
        }
        return hasWhere;
    }
    
    // package access so that this can be tested directly
    void separateWildcardOperatorsAndOperators(List<String> operators, List<String> localOprList,
                                               List<String> operatorWildcards)
    {
        // The names are copied before filtering, so the caller's list is left as it was. Elements
        // must not be null, because each is tested with endsWith.
        if(operators != null && !operators.isEmpty())
        {
            localOprList.addAll(operators);

            // Iterate and remove the wildcard operators and put in a wildcard list
            Iterator<String> it = localOprList.iterator();
            while(it.hasNext())
            {
                String opName = it.next();
                if(opName.endsWith("%"))
                {
                    operatorWildcards.add(opName);
                    it.remove();
                }
            }
        }
    }


    /**
     * Dumps all audit records to the specified print writer.
     */
    public void toXml(XmlPrintWriter out, int indent) throws DatabaseException
    {
        try {
            Statement stmt = null;

            try
            {
                stmt = selectLogData(null, null, null, null, -1);
                ResultSet rs = stmt.getResultSet();

                while(rs.next())
                {
                    long dateStamp = rs.getTimestamp(1).getTime();
                    String operator = unescapeDbString(rs.getString(2));
                    String refName = rs.getString(3);
                    String dispName = unescapeDbString(rs.getString(4));
                    String summary = unescapeDbString(rs.getString(5));
                    // Details are unescaped before matching, because the markers were stored
                    // before escaping. When the pattern does not match, the change reason stays
                    // null and no CHANGE-REASON element is written.
                    String details = unescapeDbString(bridge.getLongString(rs, 6));

                    // the change reason is stored inside the details column
                    String changeReason = null;
                    if (details != null)
                    {
                        Matcher m = CHANGE_DETAIL_AND_REASON_PATTERN.matcher(details);
                        if (m.matches())
                        {
                            changeReason = m.group(1);
                            details = m.group(2);
                        }
                    }

                    out.indent(indent);
                    out.print("<AUDIT");
                    out.writeXmlItem("dateStamp", String.valueOf(dateStamp), indent);
                    out.writeXmlItem("operator", operator, indent);
                    out.writeXmlItem("referenceName", refName, indent);
                    out.writeXmlItem("displayName", dispName, indent);
                    out.writeXmlItem("summary", summary, indent);
                    out.println(">");

                    if (details != null && details.length() > 0)
                    {
                        out.indent(indent + 6);
                        out.println(CJIO.xml(details));
                    }
                    
                    if (changeReason != null && changeReason.length() > 0) {
                        out.indent(indent + 6);
                        out.println("<CHANGE-REASON>");
                        out.indent(indent + 9);
                        out.println(CJIO.xml(changeReason));
                        out.indent(indent + 6);
                        out.println("</CHANGE-REASON>");
                    }

                    out.indent(indent);
                    out.println("</AUDIT>");
                }
            }
            finally
            {
                bridge.closeStatement(stmt);
            }
        }
        catch(SQLException ex)
        {
            if(reestablishConnectionIfNeeded())
            {
                toXml(out, indent);
                return;
            }

            if(trace.general)
                trace.error("SQLException", ex);

            throw getDatabaseException(ex);
        }
    }

    /**
     * Finds stored operator, display-name and summary values that strict unescaping rejects, and
     * rewrites every row holding each value to the escaped form current inserts use. The sets hold
     * each distinct value once, so each needs only one UPDATE per column.
     */
    public void upgradeAuditDB() throws DatabaseException
    {
        Set<String> operatorNamesToUpgrade = new HashSet<String>();
        Set<String> displayPathsToUpgrade = new HashSet<String>();
        Set<String> auditSummariesToUpgrade = new HashSet<String>();

        collectAuditLogInfoToUpgrade(operatorNamesToUpgrade, displayPathsToUpgrade, auditSummariesToUpgrade);

        for(String operatorName : operatorNamesToUpgrade)
            upgradeAuditLog("OPERATOR_", operatorName);

        for(String displayPath : displayPathsToUpgrade)
            upgradeAuditLog("DISPLAY_NAME_", displayPath);

        for(String auditSummary : auditSummariesToUpgrade)
            upgradeAuditLog("SUMMARY_", auditSummary);
    }

    private void collectAuditLogInfoToUpgrade(Set<String> operatorNamesToUpgrade, Set<String> displayPathsToUpgrade, Set<String> auditSummariesToUpgrade) throws DatabaseException
    {
        StringBuffer buff = new StringBuffer(200);
        buff.append("Select ");
        buff.append(" DATE_STAMP_").append(", ");
        buff.append("OPERATOR_").append(", ");
        buff.append("REFERENCE_NAME_").append(", ");
        buff.append("DISPLAY_NAME_").append(", ");
        buff.append("SUMMARY_").append(", ");
        buff.append("CHANGE_DETAILS_");
        // All six columns are selected to match the usual layout, though only positions 2, 4 and 5
        // are read here.
        buff.append(" From AUDITLOGDATA Order By DATE_STAMP_");

        Statement stmt = null;

        try
        {
            stmt = bridge.executeQuery(buff.toString());

            ResultSet rs = stmt.getResultSet();

            while(rs.next())
            {
                String operatorName = rs.getString(2);
                String displayPath = rs.getString(4);
                String auditSummary = rs.getString(5);

                if(cannotUnescape(operatorName))
                    operatorNamesToUpgrade.add(operatorName);
                if(cannotUnescape(displayPath))
                    displayPathsToUpgrade.add(displayPath);
                if(cannotUnescape(auditSummary))
                    auditSummariesToUpgrade.add(auditSummary);
            }
        }
        catch(SQLException ex)
        {
            if(reestablishConnectionIfNeeded()) // reestablish the database connection if the last one was lost
            {
                collectAuditLogInfoToUpgrade(operatorNamesToUpgrade, displayPathsToUpgrade, auditSummariesToUpgrade);
                return;
            }

            throw getDatabaseException("Error when selecting audit log record: ", ex);
        }
        finally
        {
            bridge.closeStatement(stmt);
        }
    }

    /**
     * columnName comes only from the fixed names in upgradeAuditDB. The WHERE side matches the raw
     * stored value with only database-specific escaping. The SET side applies escapeDbString
     * first, as insertAuditLogRecord does, and each update is committed at once.
     */
    private void upgradeAuditLog(String columnName, String value) throws DatabaseException
    {
        StringBuffer buff = new StringBuffer(200);
        buff.append("Update AUDITLOGDATA Set ");

        buff.append(columnName);
        buff.append(" = '");
        buff.append(bridge.escapeDbSpecific(escapeDbString(value, bridge.getMaxStringLength())));
        buff.append("'");
        buff.append(" Where ");
        buff.append(columnName);
        buff.append(" = '").append(bridge.escapeDbSpecific(value)).append("'");

        try
        {
            bridge.executeUpdate(buff.toString());
            bridge.commit();
        }
        catch(SQLException ex)
        {
            if(reestablishConnectionIfNeeded()) // reestablish the database connection if the last one was lost
            {
                upgradeAuditLog(columnName, value);
                return;
            }

            throw getDatabaseException("Error when updating audit log database: ", ex);
        }
    }

    /**
     * Will determine if a string can be unescaped or not.
     * @param dbString
     *      The string to be unescaped.
     * @return
     *      True if the string cannot be unescaped; false if it can.
     */
    private boolean cannotUnescape(String dbString)
    {
        try
        {
            unescapeDbString(dbString, true);
        }
        catch(Exception e)
        {
            return true;
        }
        return false;
    }
    
    /**
     * Run an instance of the Audit Log auto-delete thread, immediately.
     * @throws CJException
     *      In the event of any problem.
     */
    public static void doAutoDeleteNow() throws CJException {
        execAutoDelete(deletionAge);
    }

    /**
     * Replicates only the audit table; the copying itself is inherited from
     * BaseReplicationProducerImpl.
     */
    private class AuditReplicationProducerImpl extends BaseReplicationProducerImpl
            implements AuditReplicationProducer
    {
        private AuditReplicationProducerImpl(BaseDB database)
        {
            super(database);
        }

        @Override
        public void replicateTo(AuditReplicationConsumer consumer, LongOperationInteractionInterface feedback)
                throws Exception
        {
            super.replicateTo(consumer, feedback);
        }

        protected List<DatabaseDefinition.TableDefinition> getReplicationTables()
        {
            return Arrays.asList(auditLogDataTD);
        }
    }

    /**
     * Rows for the audit table are sent through consumeByTruncatingLongRowsHelper with the current
     * table's SQL; rows for any other table use the inherited handling.
     */
    private class AuditReplicationConsumerImpl extends BaseReplicationConsumerImpl
            implements AuditReplicationConsumer
    {
        private AuditReplicationConsumerImpl(BaseDB database)
        {
            super(database);
        }

        @Override
        public void consumeRow(ColumnData[] coldata) throws SQLException, DatabaseException
        {
            if(currentTable == auditLogDataTD)
                consumeByTruncatingLongRowsHelper(coldata, currentTableSQL);
            else
                super.consumeRow(coldata);
        }
    }
}
