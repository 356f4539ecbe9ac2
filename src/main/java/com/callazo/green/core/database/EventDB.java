package com.callazo.green.core.database;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.LongOperationInteractionInterface;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreNodeUtility;
import com.callazo.green.core.database.replicate.BaseReplicationConsumer;
import com.callazo.green.core.database.replicate.ColumnData;
import com.callazo.green.core.database.replicate.EventReplicationConsumer;
import com.callazo.green.core.database.replicate.EventReplicationProducer;
import com.callazo.green.core.event.AlarmData;
import com.callazo.green.core.event.CoreEventRecord;
import com.callazo.green.core.event.EventFilter;
import com.callazo.green.core.event.EventInfo;
import com.callazo.green.core.repactions.CoreRARecord;
import com.callazo.green.core.repactions.JsonDbRaTemplate;
import com.callazo.green.core.repactions.RunCondition;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Class handles all db operations for events.
 * Among others, this class manages these database tables:<br><br>
 * <b>EVENT_RECORD</b> - This table stores all high level information regarding a specific event record.<br>
 * <b>EVENT_RECORD_TEXT</b> - This table stores longer text values for an event record. <br>
 *
 * @see com.callazo.green.core.database.BaseDB
 * @see com.callazo.green.core.database.EventSqlQueryHelper
 *
 */
public class EventDB extends BaseDB
{
    private final static CJTrace trace = new CJTrace(EventDB.class);

    /**
     * Marks a REPORTING_ACTION text column whose full value lives in REPORTING_ACTION_TEXT.
     */
    private static final String LONG_TEXT_PLACEHOLDER = "<extended>";
    /**
     * Caps the ids in one IN list or delete batch.
     */
    private static final int MAX_RECORDS_PER_QUERY = 100;

    /**
     * The column order here must match the positional reads in getRecordFromResultSet.
     */
    private static final String eventAttributeList = " RECORD_ID_, RECORD_TYPE_, EQUIPMENT_DBID_, SOURCE_PATH_, DEVICE_, OBJECT_, " +
                            "INCIDENT_START_RECORD_ID_, INCIDENT_END_RECORD_ID_, SHORT_TEXT_, EVENT_TYPE_, " +
                            "FROM_STATE_, TO_STATE_, CRITICAL_, GENERATION_TIME_, GENERATION_OPERATOR_DBID_, " +
                            "RECEIPT_TIME_, RETURN_EXPECTED_, RETURN_TIME_, ACK_REQUIRED_, ACK_TIME_, " +
                            "ACK_OPERATOR_DBID_, FIELD_ACK_REQUIRED_, FIELD_ACK_PENDING_, TEMPLATE_, CATEGORY_, " +
                            "PROCESS_ID_, INCIDENT_CLOSED_TIME_, TODO_SORT_, " +
                            "LEVEL1, LEVEL2, LEVEL3, LEVEL4, LEVEL5, LEVEL6, LEVEL7, LEVEL8, LEVEL9, LEVEL10, COMMENTS_ ";

    private static final String raAttributeList = " RECORD_ID_, TYPE_, TEMPLATE_NAME_, EVENT_RECORD_ID_, " +
                                        " STATUS_CODE_, STATUS_TEXT_, TIME_START_, TIME_END_, " +
                                        "CONFIG_TEXT_, OUTPUT_TEXT_, LOCATION_DBID_, RUN_CONDITION_";

    public static final int VIEW_ALL_DATE = 0;
    public static final int VIEW_TO_DO = 1;
    public static final int VIEW_INCIDENT = 2;
    public static final int VIEW_CATEGORY = 3;

    /**
     * Used only for verbose trace timing.
     */
    private long timing = 0;

    public final static DatabaseDefinition.TableDefinition eventRecordTD;
    public final static DatabaseDefinition.TableDefinition eventRecordTextTD;
    static
    {
        eventRecordTD = new DatabaseDefinition.TableDefinition("EVENT_RECORD");
        eventRecordTD.addColumn("RECORD_ID_", DatabaseDefinition.PrimaryKey.TRUE, DBDataType.LONG, -1, DatabaseDefinition.AllowNulls.FALSE);
        eventRecordTD.addColumn("RECORD_TYPE_", DatabaseDefinition.PrimaryKey.FALSE, DBDataType.SHORT, -1, DatabaseDefinition.AllowNulls.TRUE);
        eventRecordTD.addColumn("SOURCE_PATH_", DatabaseDefinition.PrimaryKey.FALSE, DBDataType.STRING, 125, DatabaseDefinition.AllowNulls.TRUE);
        eventRecordTD.addColumn("EQUIPMENT_DBID_", DatabaseDefinition.PrimaryKey.FALSE, DBDataType.INTEGER, -1, DatabaseDefinition.AllowNulls.TRUE);
        eventRecordTD.addColumn("DEVICE_", DatabaseDefinition.PrimaryKey.FALSE, DBDataType.INTEGER, -1, DatabaseDefinition.AllowNulls.TRUE);
        eventRecordTD.addColumn("OBJECT_", DatabaseDefinition.PrimaryKey.FALSE, DBDataType.INTEGER, -1, DatabaseDefinition.AllowNulls.TRUE);
        eventRecordTD.addColumn("INCIDENT_START_RECORD_ID_", DatabaseDefinition.PrimaryKey.FALSE, DBDataType.LONG, -1, DatabaseDefinition.AllowNulls.TRUE);
        eventRecordTD.addColumn("INCIDENT_END_RECORD_ID_", DatabaseDefinition.PrimaryKey.FALSE, DBDataType.LONG, -1, DatabaseDefinition.AllowNulls.TRUE);
        eventRecordTD.addColumn("SHORT_TEXT_", DatabaseDefinition.PrimaryKey.FALSE, DBDataType.STRING, 150, DatabaseDefinition.AllowNulls.TRUE);
        eventRecordTD.addColumn("EVENT_TYPE_", DatabaseDefinition.PrimaryKey.FALSE, DBDataType.SHORT, -1, DatabaseDefinition.AllowNulls.TRUE);
        eventRecordTD.addColumn("FROM_STATE_", DatabaseDefinition.PrimaryKey.FALSE, DBDataType.SHORT, -1, DatabaseDefinition.AllowNulls.TRUE);
        eventRecordTD.addColumn("TO_STATE_", DatabaseDefinition.PrimaryKey.FALSE, DBDataType.SHORT, -1, DatabaseDefinition.AllowNulls.TRUE);
        eventRecordTD.addColumn("CRITICAL_", DatabaseDefinition.PrimaryKey.FALSE, DBDataType.BOOLEAN, -1, DatabaseDefinition.AllowNulls.TRUE);
        eventRecordTD.addColumn("GENERATION_TIME_", DatabaseDefinition.PrimaryKey.FALSE, DBDataType.LONG, -1, DatabaseDefinition.AllowNulls.TRUE);
        eventRecordTD.addColumn("GENERATION_OPERATOR_DBID_", DatabaseDefinition.PrimaryKey.FALSE, DBDataType.INTEGER, -1, DatabaseDefinition.AllowNulls.TRUE);
        eventRecordTD.addColumn("RECEIPT_TIME_", DatabaseDefinition.PrimaryKey.FALSE, DBDataType.LONG, -1, DatabaseDefinition.AllowNulls.TRUE);
        eventRecordTD.addColumn("RETURN_EXPECTED_", DatabaseDefinition.PrimaryKey.FALSE, DBDataType.BOOLEAN, -1, DatabaseDefinition.AllowNulls.TRUE);
        eventRecordTD.addColumn("RETURN_TIME_", DatabaseDefinition.PrimaryKey.FALSE, DBDataType.LONG, -1, DatabaseDefinition.AllowNulls.TRUE);
        eventRecordTD.addColumn("ACK_REQUIRED_", DatabaseDefinition.PrimaryKey.FALSE, DBDataType.BOOLEAN, -1, DatabaseDefinition.AllowNulls.TRUE);
        eventRecordTD.addColumn("ACK_TIME_", DatabaseDefinition.PrimaryKey.FALSE, DBDataType.LONG, -1, DatabaseDefinition.AllowNulls.TRUE);
        eventRecordTD.addColumn("ACK_OPERATOR_DBID_", DatabaseDefinition.PrimaryKey.FALSE, DBDataType.INTEGER, -1, DatabaseDefinition.AllowNulls.TRUE);
        eventRecordTD.addColumn("FIELD_ACK_REQUIRED_", DatabaseDefinition.PrimaryKey.FALSE, DBDataType.BOOLEAN, -1, DatabaseDefinition.AllowNulls.TRUE);
        eventRecordTD.addColumn("FIELD_ACK_PENDING_", DatabaseDefinition.PrimaryKey.FALSE, DBDataType.BOOLEAN, -1, DatabaseDefinition.AllowNulls.TRUE);
        eventRecordTD.addColumn("TEMPLATE_", DatabaseDefinition.PrimaryKey.FALSE, DBDataType.STRING, 60, DatabaseDefinition.AllowNulls.TRUE);
        eventRecordTD.addColumn("CATEGORY_", DatabaseDefinition.PrimaryKey.FALSE, DBDataType.STRING, 60, DatabaseDefinition.AllowNulls.TRUE);
        eventRecordTD.addColumn("PROCESS_ID_", DatabaseDefinition.PrimaryKey.FALSE, DBDataType.INTEGER, -1, DatabaseDefinition.AllowNulls.TRUE);
        eventRecordTD.addColumn("INCIDENT_CLOSED_TIME_", DatabaseDefinition.PrimaryKey.FALSE, DBDataType.LONG, -1, DatabaseDefinition.AllowNulls.TRUE);
        eventRecordTD.addColumn("TODO_SORT_", DatabaseDefinition.PrimaryKey.FALSE, DBDataType.SHORT, -1, DatabaseDefinition.AllowNulls.TRUE);
        eventRecordTD.addColumn("LEVEL1", DatabaseDefinition.PrimaryKey.FALSE, DBDataType.INTEGER, -1, DatabaseDefinition.AllowNulls.TRUE);
        eventRecordTD.addColumn("LEVEL2", DatabaseDefinition.PrimaryKey.FALSE, DBDataType.INTEGER, -1, DatabaseDefinition.AllowNulls.TRUE);
        eventRecordTD.addColumn("LEVEL3", DatabaseDefinition.PrimaryKey.FALSE, DBDataType.INTEGER, -1, DatabaseDefinition.AllowNulls.TRUE);
        eventRecordTD.addColumn("LEVEL4", DatabaseDefinition.PrimaryKey.FALSE, DBDataType.INTEGER, -1, DatabaseDefinition.AllowNulls.TRUE);
        eventRecordTD.addColumn("LEVEL5", DatabaseDefinition.PrimaryKey.FALSE, DBDataType.INTEGER, -1, DatabaseDefinition.AllowNulls.TRUE);
        eventRecordTD.addColumn("LEVEL6", DatabaseDefinition.PrimaryKey.FALSE, DBDataType.INTEGER, -1, DatabaseDefinition.AllowNulls.TRUE);
        eventRecordTD.addColumn("LEVEL7", DatabaseDefinition.PrimaryKey.FALSE, DBDataType.INTEGER, -1, DatabaseDefinition.AllowNulls.TRUE);
        eventRecordTD.addColumn("LEVEL8", DatabaseDefinition.PrimaryKey.FALSE, DBDataType.INTEGER, -1, DatabaseDefinition.AllowNulls.TRUE);
        eventRecordTD.addColumn("LEVEL9", DatabaseDefinition.PrimaryKey.FALSE, DBDataType.INTEGER, -1, DatabaseDefinition.AllowNulls.TRUE);
        eventRecordTD.addColumn("LEVEL10", DatabaseDefinition.PrimaryKey.FALSE, DBDataType.INTEGER, -1, DatabaseDefinition.AllowNulls.TRUE);
        eventRecordTD.addColumn("COMMENTS_", DatabaseDefinition.PrimaryKey.FALSE, DBDataType.STRING, 150, DatabaseDefinition.AllowNulls.TRUE);

        eventRecordTD.addIndex("GTIME_IDX", new String[]{"GENERATION_TIME_"});
        eventRecordTD.addIndex("ISTARTID_IDX", new String[]{"INCIDENT_START_RECORD_ID_"});
        eventRecordTD.addIndex("ICLOSED_TIME_IDX", new String[]{"INCIDENT_CLOSED_TIME_"});
        eventRecordTD.addIndex("DEVOBJ_IDX", new String[]{"DEVICE_", "OBJECT_"});
        eventRecordTD.addIndex("RTIME_IDX", new String[]{"RECEIPT_TIME_"});

        eventRecordTextTD = new DatabaseDefinition.TableDefinition("EVENT_RECORD_TEXT");
        eventRecordTextTD.addColumn("RECORD_ID_", DatabaseDefinition.PrimaryKey.TRUE, DBDataType.LONG, -1, DatabaseDefinition.AllowNulls.FALSE);
        eventRecordTextTD.addColumn("TEXT_NAME_", DatabaseDefinition.PrimaryKey.TRUE, DBDataType.STRING, 20, DatabaseDefinition.AllowNulls.FALSE);
        eventRecordTextTD.addColumn("SEQUENCE_NO_", DatabaseDefinition.PrimaryKey.TRUE, DBDataType.INTEGER, -1, DatabaseDefinition.AllowNulls.FALSE);
        eventRecordTextTD.addColumn("VALUE_", DatabaseDefinition.PrimaryKey.FALSE, DBDataType.STRING, -1, DatabaseDefinition.AllowNulls.TRUE);
        eventRecordTextTD.addForeignKeyConstraint("rtxt_f_key", "RECORD_ID_", eventRecordTD, "RECORD_ID_");
    }

    public final static DatabaseDefinition.TableDefinition reportingActionTD;
    public final static DatabaseDefinition.TableDefinition reportingActionTextTD;
    static
    {
        reportingActionTD = new DatabaseDefinition.TableDefinition("REPORTING_ACTION");
        reportingActionTD.addColumn("RECORD_ID_", DatabaseDefinition.PrimaryKey.TRUE, DBDataType.LONG, -1, DatabaseDefinition.AllowNulls.FALSE);
        reportingActionTD.addColumn("TYPE_", DatabaseDefinition.PrimaryKey.FALSE, DBDataType.SHORT, -1, DatabaseDefinition.AllowNulls.TRUE);
        reportingActionTD.addColumn("TEMPLATE_NAME_", DatabaseDefinition.PrimaryKey.FALSE, DBDataType.STRING, 40, DatabaseDefinition.AllowNulls.TRUE);
        reportingActionTD.addColumn("EVENT_RECORD_ID_", DatabaseDefinition.PrimaryKey.FALSE, DBDataType.LONG, -1, DatabaseDefinition.AllowNulls.TRUE);
        reportingActionTD.addColumn("STATUS_CODE_", DatabaseDefinition.PrimaryKey.FALSE, DBDataType.SHORT, -1, DatabaseDefinition.AllowNulls.TRUE);
        reportingActionTD.addColumn("STATUS_TEXT_", DatabaseDefinition.PrimaryKey.FALSE, DBDataType.STRING, -1, DatabaseDefinition.AllowNulls.TRUE);
        reportingActionTD.addColumn("TIME_START_", DatabaseDefinition.PrimaryKey.FALSE, DBDataType.LONG, -1, DatabaseDefinition.AllowNulls.TRUE);
        reportingActionTD.addColumn("TIME_END_", DatabaseDefinition.PrimaryKey.FALSE, DBDataType.LONG, -1, DatabaseDefinition.AllowNulls.TRUE);
        reportingActionTD.addColumn("CONFIG_TEXT_", DatabaseDefinition.PrimaryKey.FALSE, DBDataType.STRING, -1, DatabaseDefinition.AllowNulls.TRUE);
        reportingActionTD.addColumn("OUTPUT_TEXT_", DatabaseDefinition.PrimaryKey.FALSE, DBDataType.STRING, -1, DatabaseDefinition.AllowNulls.TRUE);
        reportingActionTD.addColumn("LOCATION_DBID_", DatabaseDefinition.PrimaryKey.FALSE, DBDataType.INTEGER, -1, DatabaseDefinition.AllowNulls.TRUE);
        reportingActionTD.addColumn("RUN_CONDITION_", DatabaseDefinition.PrimaryKey.FALSE, DBDataType.STRING, 250, DatabaseDefinition.AllowNulls.TRUE);
        reportingActionTD.addForeignKeyConstraint("rpta_f_key", "EVENT_RECORD_ID_", eventRecordTD, "RECORD_ID_");

        reportingActionTextTD = new DatabaseDefinition.TableDefinition("REPORTING_ACTION_TEXT");
        reportingActionTextTD.addColumn("RECORD_ID_", DatabaseDefinition.PrimaryKey.TRUE, DBDataType.LONG, -1, DatabaseDefinition.AllowNulls.FALSE);
        reportingActionTextTD.addColumn("TEXT_NAME_", DatabaseDefinition.PrimaryKey.TRUE, DBDataType.STRING, 20, DatabaseDefinition.AllowNulls.FALSE);
        reportingActionTextTD.addColumn("SEQUENCE_NO_", DatabaseDefinition.PrimaryKey.TRUE, DBDataType.INTEGER, -1, DatabaseDefinition.AllowNulls.FALSE);
        reportingActionTextTD.addColumn("VALUE_", DatabaseDefinition.PrimaryKey.FALSE, DBDataType.STRING, -1, DatabaseDefinition.AllowNulls.TRUE);
        reportingActionTextTD.addForeignKeyConstraint("atxt_f_key", "RECORD_ID_", reportingActionTD, "RECORD_ID_");
    }

    public final static DatabaseDefinition.TableDefinition writeDbRaTD;
    static
    {
        writeDbRaTD = new DatabaseDefinition.TableDefinition("WRITE_DB_RA");

        writeDbRaTD.addColumn("EVENT_TIME_", DatabaseDefinition.PrimaryKey.FALSE, DBDataType.TIMESTAMP, -1, DatabaseDefinition.AllowNulls.FALSE);
        writeDbRaTD.addColumn("SOURCE_PATH_", DatabaseDefinition.PrimaryKey.FALSE, DBDataType.STRING, -1, DatabaseDefinition.AllowNulls.FALSE);
        writeDbRaTD.addColumn("DISPLAY_NAME_", DatabaseDefinition.PrimaryKey.FALSE, DBDataType.STRING, -1, DatabaseDefinition.AllowNulls.FALSE);
        writeDbRaTD.addColumn("EVENT_STATE_", DatabaseDefinition.PrimaryKey.FALSE, DBDataType.STRING, 50, DatabaseDefinition.AllowNulls.FALSE);
        writeDbRaTD.addColumn("RA_TEXT_", DatabaseDefinition.PrimaryKey.FALSE, DBDataType.LONGSTRING, -1, DatabaseDefinition.AllowNulls.FALSE);
        
        writeDbRaTD.addIndex("EVTTIME_IDX", new String[]{"EVENT_TIME_"});
    }

    /**
     * Parent tables are registered before the tables whose foreign keys refer to them.
     */
    public EventDB(@NotNull JdbcBridgeFactory bridgeFactory)
    {
        super(DBType.EVENT_DB, bridgeFactory);

        dbDefinition.addTable(eventRecordTD);
        dbDefinition.addTable(eventRecordTextTD);

        dbDefinition.addTable(reportingActionTD);
        dbDefinition.addTable(reportingActionTextTD);
        dbDefinition.addTable(writeDbRaTD);
    }

    /**
     * Get the object responsible for producing the replication data for the event table.
     * <p/>
     * @return the object responsible for producing replication data
     */
    public EventReplicationProducer getReplicationProducer()
    {
        return new EventReplicationProducerImpl(this);
    }

    /**
     * Get the object responsible for consuming the replication data for the event table.
     * <p/>
     * @return the object responsible for consuming replication data
     */
    public EventReplicationConsumer getReplicationConsumer()
    {
        return new EventReplicationConsumerImpl(this);
    }

    /*
    * Insert a row using the given SQL, binding the template's column values in order
    */
    public final void insertWriteDbRA(String insertSql, JsonDbRaTemplate insertPoJo) throws DatabaseException
    {
        try
        {
            if (trace.verbose) timing = System.currentTimeMillis();

            PreparedStatement pStmt = null;

            try
            {
                pStmt = bridge.getPreparedStatement(insertSql);

                int index = 1;
                // Values are bound by position, so the column order in the template must match the
                // placeholders in insertSql.
                for (JsonDbRaTemplate.Column column : insertPoJo.getColumns())
                {
                    bridge.setValue(pStmt, index++, column.getDataType(), column.getValue());
                }

                bridge.executeUpdate(pStmt);
            }
            finally
            {
                bridge.finishPreparedStatement(pStmt);
            }
            // The insert is committed right away and does not join a larger transaction.
            bridge.commit();

            if (trace.verbose) trace.info("Milliseconds to execute SQL statement: " + (System.currentTimeMillis() - timing));
        }
        catch (SQLException e)
        {
            // After a reconnect the whole call runs again from the start, re-executing every
            // statement. Otherwise the SQLException is converted and thrown.
            if (reestablishConnectionIfNeeded()){
                insertWriteDbRA(insertSql, insertPoJo);
            } else {
                if (trace.general) trace.info("Exception with : " + insertSql + " : " + e.getMessage());
                throw getDatabaseException(e);
            }
        }
    }


    public final AlarmData getOldestUnackedAlarm(long locationDbid, List catRefNames) throws DatabaseException {
        long receiptTime = 0L;

         try
        {
            Statement stmt = null;
            try
            {
                if (trace.verbose) timing = System.currentTimeMillis();

                StringBuffer buff = new StringBuffer("Select MIN(RECEIPT_TIME_) From EVENT_RECORD Where ACK_REQUIRED_ = '1' AND ACK_TIME_ = 0");
                // A location of -1 means no location filter.
                if (locationDbid != -1)
                {
                    int levelValue = CoreNodeUtility.getLevelFromTreeRoot(locationDbid);
                    buff.append(" AND LEVEL").append(levelValue).append(" = ").append(locationDbid);
                }
                if (!catRefNames.isEmpty())
                {
                    buff.append(" AND ");
                    appendEventCat(buff, catRefNames);
                }

                stmt = bridge.executeQuery(buff.toString());
                ResultSet rs = stmt.getResultSet();
                if (rs.next())
                {
                    receiptTime = rs.getLong(1);
                }

                if (trace.verbose) trace.info("Milliseconds to execute SQL statement: " + (System.currentTimeMillis() - timing));
            }
            finally
            {
                 bridge.closeStatement(stmt);
            }

            // MIN over no rows reads as 0, so 0 means there is no unacked alarm that requires an
            // ack.
            if (receiptTime == 0)
            {
                return null;
            }

             try
            {
                if (trace.verbose) timing = System.currentTimeMillis();

                // The record is found again by its receipt time. If several records share that
                // time, the first row returned is used.
                StringBuffer buff = new StringBuffer("SELECT RECORD_ID_ FROM EVENT_RECORD WHERE RECEIPT_TIME_ = " + receiptTime);
                stmt = bridge.executeQuery(buff.toString());
                ResultSet rs = stmt.getResultSet();

                if (rs.next())
                {
                    AlarmData data = new AlarmData();
                    data.alarmId = rs.getLong(1);
                    data.receiptTime = new Date(receiptTime);

                    if (trace.verbose) trace.info("Milliseconds to execute SQL statement: " + (System.currentTimeMillis() - timing));
                    return data;
                }
                else
                {
                     // This only happens if the record is removed between the two queries.
                     throw new DatabaseException("Record with receipt time " + receiptTime + " not found in database");
                 }
            }
            finally
            {
                 bridge.closeStatement(stmt);
            }
        }

        catch (SQLException e)
        {
            if (reestablishConnectionIfNeeded()){
                return getOldestUnackedAlarm(locationDbid, catRefNames);
            } else {
                throw getDatabaseException("Exception occured when selecting oldest unacked record.", e);
            }
        }
    }

    /**
     * Retrieve the max record ID in the database, optionally limited to records with the given
     * generation time.
     *
     * @param genTime the generation time to match, or a negative value to consider all records
     * @return The largest recordID in the current database OR 0 if no Event records exist
     */
    public final long getMaxRecordID(long genTime) throws DatabaseException
    {
        String sql = "Select max(RECORD_ID_) From EVENT_RECORD";
        // A negative genTime means all records. MAX over no rows reads as 0.
        if (genTime > -1)
        {
            sql = sql + " Where GENERATION_TIME_ = " + genTime;
        }

        Statement stmt = null;
        try
        {
            try
            {
                if (trace.verbose) timing = System.currentTimeMillis();

                stmt = bridge.executeQuery(sql);
                ResultSet rs = stmt.getResultSet();
                long maxRecordID = 0;

                if (rs.next())
                {
                    maxRecordID = rs.getLong(1);
                }

                if (trace.verbose) trace.info("Milliseconds to execute SQL statement: " + (System.currentTimeMillis() - timing));
                return maxRecordID;
            }
            finally
            {
                bridge.closeStatement(stmt);
            }
        }
        catch (SQLException e)
        {
            if (reestablishConnectionIfNeeded()){
                return getMaxRecordID(genTime);
            } else {
                throw getDatabaseException("Exception occured selecting max Record Id. ", e);
            }
        }
    }

    /*
     * This method checks to see if there exists an alarm in the database with the same generation
     * time, toState, and device and object. If there exists such an alarm, we return true. Otherwise, return false.
     */
    public boolean isDuplicateAlarm(CoreEventRecord eventRecord) throws DatabaseException
    {
        StringBuffer buf = new StringBuffer("Select RECORD_ID_ from EVENT_RECORD Where");
        // The generation time must be non-null here.
        buf.append(" GENERATION_TIME_ = ").append(eventRecord.getGenerationTime().getTime());
        buf.append(" AND DEVICE_ = ").append(eventRecord.getDevice());
        buf.append(" AND OBJECT_ = ").append(eventRecord.getObject());
        buf.append(" AND TO_STATE_ = ").append(eventRecord.getToState());

        try
        {
            Statement stmt = null;
            try
            {
                if (trace.verbose) timing = System.currentTimeMillis();

                stmt = bridge.executeQuery(buf.toString());

                ResultSet rs = stmt.getResultSet();
                if (trace.verbose) trace.info("Milliseconds to execute SQL statement: " + (System.currentTimeMillis() - timing));
                boolean isDuplicate = rs.next();

                if (trace.verbose) trace.info("Given alarm is " + (isDuplicate ? "" : "NOT ") + "a duplicate of an alarm in database.");

                return isDuplicate;
            }
            finally
            {
                bridge.closeStatement(stmt);
            }
        }
        catch (SQLException e)
        {
            if (reestablishConnectionIfNeeded()){
                return isDuplicateAlarm(eventRecord);
            } else {
                throw getDatabaseException("Exception occured when checking for duplicate alarms: ", e);
            }
        }
    }


    /**
     * Insert a new event record into the data base.
     *
     * @param eventRecord The event record structure.
     * @param commitToDB if false do not commit to the database
     * @throws DatabaseException Encountered a database exception.
     */
    public final void insertEventRecord(CoreEventRecord eventRecord, boolean commitToDB) throws DatabaseException
    {
        if (trace.verbose) trace.info("Entering insertEventRecord(CoreEventRecord) method");

        String yes = "'1'";
        String no = "'0'";

        try
        {
             // Insert into EVENT_RECORD
            String sql = "Insert into EVENT_RECORD ( " +
                        "RECORD_ID_, RECORD_TYPE_, EQUIPMENT_DBID_, SOURCE_PATH_, DEVICE_, OBJECT_, " +
                        "INCIDENT_START_RECORD_ID_, INCIDENT_END_RECORD_ID_, SHORT_TEXT_, EVENT_TYPE_, " +
                        "FROM_STATE_, TO_STATE_, CRITICAL_, GENERATION_TIME_, GENERATION_OPERATOR_DBID_, " +
                        "RECEIPT_TIME_, RETURN_EXPECTED_, RETURN_TIME_, ACK_REQUIRED_, ACK_TIME_, ACK_OPERATOR_DBID_, " +
                        "FIELD_ACK_REQUIRED_, FIELD_ACK_PENDING_, TEMPLATE_, CATEGORY_, PROCESS_ID_, INCIDENT_CLOSED_TIME_, " +
                        "TODO_SORT_, " +
                        "LEVEL1, LEVEL2, LEVEL3, LEVEL4, LEVEL5, LEVEL6, LEVEL7, LEVEL8, LEVEL9, LEVEL10, COMMENTS_ ) values (";

            // The capacity is only a starting size and the builder grows as needed.
            StringBuilder values = new StringBuilder(251);
            // RECORD_ID_
            values.append(Long.toString(eventRecord.getRecordID())).append(',');
            // RECORD_TYPE_
            values.append(Long.toString(eventRecord.getRecordType())).append(',');
            // EQUIPMENT_DBID_
            values.append(Long.toString(eventRecord.getEquipmentDbid())).append(',');

            // SOURCE_PATH_ - Guarantee that a string actually makes it into the database.
            String sourcePathCopy = CJIO.cutStringToLength(eventRecord.getSourcePath(), 125);
            // Cut to 125 characters to match the SOURCE_PATH_ column. A null path is stored as an
            // empty string.
            values.append('\'').append(sourcePathCopy == null ? "" : bridge.escapeDbSpecific(sourcePathCopy)).append('\'').append(',');

            // DEVICE_
            values.append(Long.toString(eventRecord.getDevice())).append(',');
            // OBJECT_
            values.append(Long.toString(eventRecord.getObject())).append(',');
            // INCIDENT_START_RECORD_ID_
            values.append(Long.toString(eventRecord.getIncidentStartRecordID())).append(',');
            // INCIDENT_END_RECORD_ID_
            values.append(Long.toString(eventRecord.getIncidentEndRecordID())).append(',');

            // SHORT_TEXT_ - Guarantee that a string actually makes it into the database
            String shortTextCopy = eventRecord.getShortText();
            // Cut to 150 characters, the size of SHORT_TEXT_.
            shortTextCopy = bridge.escapeDbSpecific(escapeDbString(shortTextCopy,150));
            values.append('\'').append(shortTextCopy == null ? "" : shortTextCopy).append('\'').append(',');

            // EVENT_TYPE_
            values.append(Long.toString(eventRecord.getEventType())).append(',');
            // FROM_STATE_
            values.append(Long.toString(eventRecord.getFromState())).append(',');
            // TO_STATE_
            values.append(Long.toString(eventRecord.getToState())).append(',');

            // CRITICAL_
            values.append( (eventRecord.getCritical() ? yes : no)).append(',');

            // GENERATION_TIME_
            values.append(Long.toString( eventRecord.getGenerationTime() == null ? 0 : eventRecord.getGenerationTime().getTime())).append(',');
            // GENERATION_OPERATOR_DBID_
            values.append(Long.toString(eventRecord.getGenerationOperatorDbid())).append(',');

            // RECEIPT_TIME_
            values.append(Long.toString( eventRecord.getReceiptTime() == null ? 0 : eventRecord.getReceiptTime().getTime())).append(',');

            // RETURN_EXPECTED_
            values.append((eventRecord.getReturnExpected() ? yes : no)).append(',');

            // RETURN_TIME_
            values.append(Long.toString(eventRecord.getReturnTime() == null ? 0 : eventRecord.getReturnTime().getTime())).append(',');

            // ACK_REQUIRED_
            values.append((eventRecord.getAckRequired() ? yes : no)).append(',');

            // ACK_TIME_
            values.append(Long.toString(eventRecord.getAckTime() == null ? 0 : eventRecord.getAckTime().getTime())).append(',');

            // ACK_OPERATOR_DBID_
            values.append(Long.toString(eventRecord.getAckOperatorDbid())).append(',');
            // FIELD_ACK_REQUIRED_
            values.append((eventRecord.getFieldAckRequired() ? yes : no)).append(',');
            // FIELD_ACK_PENDING_
            values.append((eventRecord.getFieldAckPending() ? yes : no)).append(',');

            // TEMPLATE
            values.append('\'').append(bridge.escapeDbSpecific(String.valueOf(eventRecord.getTemplate()))).append('\'').append(',');

            // CATEGORY
            values.append('\'').append(bridge.escapeDbSpecific(String.valueOf(eventRecord.getCategory()))).append('\'').append(',');

            // PROCESS_ID_
            values.append(Long.toString(eventRecord.getProcessID())).append(',');
            // INCIDENT_CLOSED_TIME_
            values.append(Long.toString(eventRecord.getIncidentClosedTime() == null ? 0 : eventRecord.getIncidentClosedTime().getTime())).append(',');

            // TODO_SORT_
            values.append(Long.toString(eventRecord.getToDoSort())).append(',');

            // LEVEL1 LEVEL2 LEVEL3 LEVEL4 LEVEL5
            // LEVEL6 LEVEL7 LEVEL8 LEVEL9 LEVEL10
            long[] levels = eventRecord.getLevels();
            // The record must carry at least ten levels, one per LEVEL column.
            for (int i=0; i<10; i++)
            {
                values.append(Long.toString(levels[i]));
                values.append(',');
            }

            // COMMENTS_
            // Guarantee that a string actually makes it into the database
            String commentsCopy = eventRecord.getComments();
            commentsCopy = bridge.escapeDbSpecific(escapeDbString(commentsCopy, 150));
            values.append('\'').append(commentsCopy == null ? "" : commentsCopy).append('\'');

            values.append(')');
            // The column list is prepended last, once all values are built.
            values.insert(0,sql);

            bridge.executeUpdate(values.toString());

            // EVENT_RECORD_TEXT - LONG_TEXT, MESSAGE_TEXT
            insertEventRecordText(eventRecord.getRecordID(), "LONG_TEXT", eventRecord.getLongText());
            insertEventRecordText(eventRecord.getRecordID(), "MESSAGE_TEXT", eventRecord.getMessageText());

            // Insert the event values bytes as a hex string value.
            byte[] eventValues = eventRecord.getEventValues();
            if( eventValues != null )
            {
                StringBuffer buff = new StringBuffer(eventValues.length * 2);
                // Writes each byte as exactly two lowercase hex digits. Bytes 0 to 15 get a
                // leading zero. A negative byte is masked to 128 to 255 first, so it already has
                // two digits. Example: {5, -1, 16} becomes "05ff10".
                for (int i=0; i<eventValues.length; i++)
                {
                    if (eventValues[i] >= 0 && eventValues[i] < 16)
                    {
                        buff.append('0');
                    }
                    buff.append(Integer.toString( eventValues[i] & 0xFF, 16));
                }
                // An empty array gives "", which insertTextHelper skips. No EVENT_VALUES row is
                // written, and on read the record's values stay unset.
                insertEventRecordText(eventRecord.getRecordID(), "EVENT_VALUES",
                                                    (buff.length() == 0) ? "" : buff.toString());
            }

            // With commitToDB false, the row and its text stay uncommitted until a later commit.
            if(commitToDB)
            {
                bridge.commit();
            }
            if (trace.verbose) trace.info("Completed inserting record :" + eventRecord.getRecordID());
        }

        catch (SQLException e)
        {
            if (reestablishConnectionIfNeeded()){
                insertEventRecord(eventRecord, commitToDB);
            } else {
                notifyUser(e, "Event Record: " + eventRecord);
                String msg = "Error while inserting event record: ";
                if (trace.general) trace.error(msg, e);
                if (trace.general) trace.error("Failed Event Record :" + eventRecord.toString());
                throw bridge.convertException(msg, e);
            }
        }
    }

    /**
     * Get the incident start record id based on the specified event record supposing that
     * the specified record should be part of the current incident.
     * <p/>
     * @param eventRecord is the specified event record.
     * @return the incident start record id.
     * @throws DatabaseException
     */
    public final long getIncidentStartRecordID(CoreEventRecord eventRecord) throws DatabaseException
    {
        long incidentStartId = 0;

        Statement stmt = null;
        try
        {
            long maxRecordId = 0;
            try
            {
                // Select the highest RECORD_ID_ for the specified DEVICE_ and OBJECT_
                String sql = "Select MAX(RECORD_ID_) From EVENT_RECORD Where " +
                            "DEVICE_ = " + eventRecord.getDevice() + " " +
                            "AND OBJECT_ = " + eventRecord.getObject();

                if (trace.verbose) timing = System.currentTimeMillis();

                stmt = bridge.executeQuery(sql);
                ResultSet rs = stmt.getResultSet();

                if (rs.next())
                {
                    maxRecordId = rs.getLong(1);
                }

                if (trace.verbose) trace.info("Milliseconds to execute SQL statement: " + (System.currentTimeMillis() - timing));
            }
            finally
            {
                    bridge.closeStatement(stmt);
            }

            // A maximum of 0 means no earlier record for this device and object, and the result
            // stays 0.
            if (maxRecordId != 0)
            {
                try
                {
                    // We did find an Event Record (i.e. maxRecordId != 0). Look at the TO_STATE_ and the
                    // RETURN_EXPECTED_ value.
                    // If the TO_STATE_ is non-normal and the RETURN_EXPECTED_ value for the last event for
                    // that device and object is true and RETURN_TIME_ is 0, this event belongs to the same incident.
                    // So set the incidentRecordID to the INCIDENT_START_RECORD_ID_ of the last record.
                    String sql = "Select TO_STATE_, RETURN_EXPECTED_, RETURN_TIME_, INCIDENT_START_RECORD_ID_ " +
                            "From EVENT_RECORD Where RECORD_ID_ = " + maxRecordId;

                    if (trace.verbose) timing = System.currentTimeMillis();

                    stmt = bridge.executeQuery(sql);
                    ResultSet rs = stmt.getResultSet();

                    if (rs.next())
                    {
                        int toState = rs.getInt(1);
                        boolean returnExpected = rs.getString(2).equals("1");
                        long returnTime = rs.getLong(3);

                        // Make sure to_state is not normal, return is expected, and the return time is 0
                        if (toState != 0 && returnExpected  && returnTime == 0)
                        {
                            incidentStartId = rs.getLong(4);
                        }
                    }

                    if (trace.verbose) trace.info("Milliseconds to execute SQL statement: " + (System.currentTimeMillis() - timing));
                }

                finally
                {
                     bridge.closeStatement(stmt);
                }
            }

            return incidentStartId;
        }

        catch (SQLException e)
        {
            if (reestablishConnectionIfNeeded()){
                return getIncidentStartRecordID(eventRecord);
            } else {
                 throw getDatabaseException("Exception while selecting INCIDENT_START_RECORD_ID_: ", e);
            }
        }

    }

    /**
     * Get list of records in the incident that the specified record belongs to. The specified record must have a valid
     * INCIDENT_START_RECORD_ID_. The returned list is ordered by newest first (i.e. the head of the list will contain
     * the event record with the highest RECORD_ID).
     * <p/>
     * Note this method will fill the LongText and EventValues attributes of the CoreEventRecord objects returned.
     * @param eventRecord is the specified record.
     * @return an array of CoreEventRecords.
     */
    public final CoreEventRecord[] selectRecordsInIncident(CoreEventRecord eventRecord) throws DatabaseException
    {
        return selectRecordsInIncident(eventRecord.getIncidentStartRecordID());
    }


    /**
     * Get list of records in the incident with the specified incident start record id.
     * The returned list is ordered by newest first (i.e. the head of the list will contain
     * the event record with the highest RECORD_ID).
     * <p>Note this method will fill the LongText, MessageText, and EventValues attributes of the CoreEventRecord objects returned.</p>
     *
     * @param recordId is the incident start record id.
     * @return an array of CoreEventRecords
     */
    public final CoreEventRecord[] selectRecordsInIncident( long recordId) throws DatabaseException
    {
        List aList = new ArrayList();
        String sql = "Select " + eventAttributeList + " From EVENT_RECORD Where " +
                    "INCIDENT_START_RECORD_ID_ = " + recordId + " ORDER BY RECORD_ID_ DESC";

        Statement stmt = null;
        try
        {
            try
            {
                if (trace.verbose) timing = System.currentTimeMillis();

                stmt = bridge.executeQuery(sql);
                ResultSet rs = stmt.getResultSet();

                while (rs.next())
                {
                    CoreEventRecord aRecord = getRecordFromResultSet(rs);
                    aList.add(aRecord);
                }

                if (trace.verbose) trace.info("Milliseconds to execute SQL statement: " + (System.currentTimeMillis() - timing));
            }
            finally
            {
                bridge.closeStatement(stmt);
            }
        }
        catch (SQLException e)
        {
            if (reestablishConnectionIfNeeded()){
                return selectRecordsInIncident(recordId);
            } else {
                throw getDatabaseException("Exception while selecting records in incident: ", e);
            }
        }

        // Now need to get the LONG_TEXT and MESSAGE_TEXT for each event record in the list.
        try {
            // Text is loaded only after the select's statement is closed.
            for(int i = 0; i < aList.size(); i++)
            {
                loadRecordText( (CoreEventRecord) aList.get(i));
            }
        } catch (DatabaseException e) {
            if (reestablishConnectionIfNeeded()){
                return selectRecordsInIncident(recordId);
            } else {
                notifyUser(e);
                throw e;
            }
        }

        //Once we finish loading the text, return the list as an array
        if (aList.size() == 0) return new CoreEventRecord[0];

        return (CoreEventRecord[]) aList.toArray(new CoreEventRecord[aList.size()]);
    }


    /**
     * Update the ACK_TIME_, ACK_OPERATOR_DBID_, and TODO_SORT_ of the specified record in the
     * database. Use the values from the specified record.
     * <p/>
     * @param eventRecord is the record to acknowledge.
     */
    public void ackRecord(CoreEventRecord eventRecord) throws DatabaseException
    {
        String comments = eventRecord.getComments();
        // Comments must be non-null. Empty comments leave COMMENTS_ unchanged.
        boolean hasComments = comments.length() > 0;
        String[] values = new String[hasComments ? 4 : 3];
        String[] constraints = new String[2];

        // The ack time must be non-null.
        values[0] = "ACK_TIME_ = " + eventRecord.getAckTime().getTime();
        values[1] = "ACK_OPERATOR_DBID_ = " + eventRecord.getAckOperatorDbid();
        values[2] = "TODO_SORT_ = " + eventRecord.getToDoSort();

        if (hasComments)
        {
            // Escape the comments before they go into the statement
            comments = bridge.escapeDbSpecific(escapeDbString(comments, 150));
            values[3] =  "COMMENTS_ = '" + comments + "'";
        }

        constraints[0] = "RECORD_ID_ = " + eventRecord.getRecordID();
        // Only a record not yet acknowledged is updated, so an ack cannot overwrite an earlier
        // one.
        constraints[1] = "ACK_TIME_ = 0";
        try {
            updateEventRecord(values, constraints);
        } catch (DatabaseException e) {
            if (reestablishConnectionIfNeeded()){
                ackRecord(eventRecord);
            }else {
                notifyUser(e);
                throw e;
            }
        }
    }


    /**
     * Update the FIELD_ACK_PENDING_ and TODO_SORT_ of the specified record in the
     * database. Use the record ID and TODO_SORT_ of the specified event record.
     * <p/>
     *
     * @param eventRecord is the record to acknowledge.
     */
    public int fieldAckRecord(CoreEventRecord eventRecord) throws DatabaseException
    {
        String[] values = new String[2];
        String[] constraints = new String[1];

        values[0] = "FIELD_ACK_PENDING_ = '0'";
        values[1] = "TODO_SORT_ = " + eventRecord.getToDoSort();

        constraints[0] = "RECORD_ID_ = " + eventRecord.getRecordID();

        try
        {
            return updateEventRecord(values, constraints);
        }
        catch (DatabaseException e)
        {
            if (reestablishConnectionIfNeeded()){
                return fieldAckRecord(eventRecord);
            } else {
                notifyUser(e);
                throw e;
            }
        }
    }


    /**
     * Close and incident by updating the INCIDENT_CLOSED_TIME_ of all the
     * records with the specified incidentStartRecordID.
     *
     * @param eventRecord is the record to use to close an incident.
     */
    public void closeIncident(CoreEventRecord eventRecord) throws DatabaseException
    {
        String[] values = new String[1];
        String[] constraints = new String[1];

        // Every record of the incident gets the same closed time.
        values[0] = "INCIDENT_CLOSED_TIME_ = " + eventRecord.getIncidentClosedTime().getTime();

        constraints[0] =  "INCIDENT_START_RECORD_ID_ = " + eventRecord.getIncidentStartRecordID();
        try
        {
            updateEventRecord(values, constraints);
        }
        catch (DatabaseException e)
        {
            if (reestablishConnectionIfNeeded()){
                closeIncident(eventRecord);
            } else {
                notifyUser(e);
                throw e;
            }
        }
    }


    /**
     * Update the specified CoreEventRecord in the database with the return time stored in the record
     * object, and the returning event record ID.
     * <p/>
     * @param eventRecord is the record whose return is stored.
     */
    public void recordRTNInDB(CoreEventRecord eventRecord) throws DatabaseException
    {
        String[] values = new String[3];
        String[] constraints = new String[1];

        values[0] = "INCIDENT_END_RECORD_ID_ = " + eventRecord.getIncidentEndRecordID();
        values[1] = "RETURN_TIME_ = " + eventRecord.getReturnTime().getTime();
        values[2] = "TODO_SORT_ = " + eventRecord.getToDoSort();

        constraints[0] = "RECORD_ID_ = " + eventRecord.getRecordID();
        try
        {
            updateEventRecord(values, constraints);
        }
        catch (DatabaseException e)
        {
            if (reestablishConnectionIfNeeded()){
                recordRTNInDB(eventRecord);
            } else {
                notifyUser(e);
                throw e;
            }
        }
    }

    /**
     * Update the database with the new levels values for the specified dbid.
     * <p/>
     * @param dbid is the DBID of the device moving.
     * @param levels is the new set of levels.
     * @throws DatabaseException
     */
    public void updateLevelsForDbid(long dbid, long[] levels) throws DatabaseException
    {
        // Exactly ten levels are required, one per LEVEL column.
        if (10 != levels.length) throw new DatabaseException("updateLevelsForDbid levels array is not size 10");
        String[] values = new String[10];
        String[] constraints = new String[1];

        for(int i=0; i<10; i++)
        {
            values[i] = "LEVEL" + (i+1) + " = " + levels[i];
        }
        // All event records for this equipment are updated.
        constraints[0] = "EQUIPMENT_DBID_ = " + dbid;
        try
        {
            updateEventRecord(values, constraints);
        }
        catch (DatabaseException e)
        {
            if (reestablishConnectionIfNeeded()){
                 updateLevelsForDbid(dbid, levels);
            } else {
                notifyUser(e);
                throw e;
            }
        }
    }


    /**
     * Update the attributes of an Event Record that are represented in the Strings passed into this
     * method. Each String is of the form 'ATTRIBUTE = VALUE'. The where clause is optional.
     *
     * @param values The new value for the specified attribute. If the attribute is a string type, don't
     * forget to surround it with '
     * @param constraints The constraints of the where clause; they are joined with AND.
     */
    private int updateEventRecord(String[] values, String[] constraints) throws DatabaseException
    {
        if (trace.verbose) trace.info("Entering updateEventRecord(String[], String[]) method");

        StringBuffer buff = new StringBuffer("Update EVENT_RECORD Set ");
        int size;

        // Null or empty values return 0 without touching the database.
        if (values == null || (size = values.length) == 0)
        {
            return 0;
        }

        for (int i = 0; i < size; i++)
        {
            buff.append(values[i]);
            if (i < size-1) buff.append(',');
        }

        // Null constraints update every row of the table.
        if (constraints != null)
        {
            size = constraints.length;
            buff.append(" WHERE ");
            for (int i = 0; i < size; i++)
            {
                buff.append(constraints[i]);
                if (i < size - 1)
                {
                    buff.append(" AND ");
                }
            }
        }
        int status;
        try
        {
            // Returns the affected row count and commits at once.
            status = bridge.executeUpdateNow(buff.toString());
            bridge.commit();
        }
        catch (SQLException e)
        {
            String msg = "Exception while updating event record: ";
            if (trace.general) trace.error(msg, e);
            throw bridge.convertException(msg, e);
        }

        if (trace.verbose) trace.info("Exiting updateEventRecord(String[], String[]) method");
        return status;
    }


    /**
     * Delete the EVENT_RECORD record from the table based on the ID in the specified
     * record. The records in the EVENT_RECORD_TEXT for the specified record are deleted as well.
     * <p/>
     * @param eventRecord is the record to delete
     */
    public void deleteEventRecord(CoreEventRecord eventRecord) throws DatabaseException
    {
        long recordID = eventRecord.getRecordID();
        String delRecord = "Delete From EVENT_RECORD Where RECORD_ID_ = " + recordID;
        // Text rows go first, because rtxt_f_key ties them to EVENT_RECORD.
        String delRecordText = "Delete From EVENT_RECORD_TEXT Where RECORD_ID_ = " + recordID;

        try{
            // First Delete the rows specified in the  EVENT_RECORD_TEXT
            bridge.executeUpdate(delRecordText);

            // Delete rows from the EVENT_RECORD table
            bridge.executeUpdate(delRecord);
            bridge.commit();
        }
        catch (SQLException e)
        {
            if (reestablishConnectionIfNeeded()){
                deleteEventRecord(eventRecord);
            } else {
                throw getDatabaseException("Exception encountered deleting a record: ", e);
            }
        }
    }

    public List deleteAllEventRecords(int locationDbid, List eventCats, int count, long deleteTime, boolean critical, boolean nonCritical) throws DatabaseException {
        try {
            // With no category filter and the root location, a lighter select of record ids only
            // is used.
            if (eventCats.isEmpty() && CoreNodeUtility.isGeoRoot(locationDbid))
            {
                List eventsToBeDeleted = selectAllEventsForDelete(count, deleteTime, critical, nonCritical);
                return deleteEventsInList(eventsToBeDeleted);
            } else
            {
                StringBuffer buff = new StringBuffer();

                // The location, criticality and category clauses each end with " AND ", so the
                // receipt-time condition always closes the clause.
                if (!CoreNodeUtility.isGeoRoot(locationDbid))
                {
                    int level = CoreNodeUtility.getLevelFromTreeRoot(locationDbid);
                    appendLevel(buff, locationDbid, level);
                    buff.append(" AND ");
                }
                appendCritical(buff, false, critical, nonCritical);

                if (!eventCats.isEmpty())
                {
                    appendEventCat(buff, eventCats);
                    buff.append(" AND ");
                }

                buff.append(" RECEIPT_TIME_ < ");
                buff.append(deleteTime);
                return deleteSpecifiedEvents(buff.toString(), count);
            }
        } catch (DatabaseException e) {
            if (reestablishConnectionIfNeeded()){
                return deleteAllEventRecords(locationDbid, eventCats, count, deleteTime, critical, nonCritical);
            } else {
                notifyUser(e);
                throw e;
            }
        }
    }

     public List deleteClosedEventRecords(int locationDbid, List eventCats, int count, long deleteTime, boolean critical, boolean nonCritical) throws DatabaseException
    {
        StringBuffer buff = new StringBuffer("TODO_SORT_ = ");
        buff.append(6);
        buff.append(" AND INCIDENT_CLOSED_TIME_ <> 0");

        // Here each added clause starts with " AND ", the opposite of deleteAllEventRecords.
        // appendCritical is called with andInFront true to match.
        if (!CoreNodeUtility.isGeoRoot(locationDbid))
        {
            buff.append(" AND ");
            int level = CoreNodeUtility.getLevelFromTreeRoot(locationDbid);
            appendLevel(buff, locationDbid, level);
        }

        appendCritical(buff, true, critical, nonCritical);

        if (!eventCats.isEmpty())
        {
             buff.append(" AND ");
             appendEventCat(buff, eventCats);
        }
        buff.append(" AND RECEIPT_TIME_ < ");
        buff.append(deleteTime);

        try{
            return deleteSpecifiedEvents(buff.toString(), count);
        } catch (DatabaseException e){
            if (reestablishConnectionIfNeeded()){
                return deleteClosedEventRecords(locationDbid, eventCats, count, deleteTime, critical, nonCritical);
            } else {
                notifyUser(e);
                throw e;
            }
        }
     }

    /**
     *
     * @param buff is the StringBuffer to use to create clause.
     * @param locationDbid is the location dbid to associate
     * @param level is the level id to associate
     */
    private void appendLevel(StringBuffer buff, int locationDbid, int level)
    {
        buff.append(" LEVEL");
        buff.append(level);
        buff.append(" = ");
        buff.append(locationDbid);
    }


    /**
     * Append the criticality clause to the specified buffer.
     *
     * @param buff is the StringBuffer
     * @param andInFront adds AND to the front if true
     * @param critical include critical events
     * @param nonCritical include non critical events
     */
    private void appendCritical(StringBuffer buff, boolean andInFront, boolean critical, boolean nonCritical)
    {
        // At least one of the two flags must be set. With both set, no clause is added and every
        // criticality matches.
        assert critical || nonCritical : "Both critical and nonCritical are false, this is a meaningless state";
        // When andInFront is true, the clause gets a leading " AND ". When it is false, the clause
        // gets a trailing " AND ", so the next condition can follow. Example: (false, true, false)
        // appends "CRITICAL_ = '1' AND ".
        if (critical && !nonCritical){
            buff.append(andInFront ? " AND " : "").append("CRITICAL_ = '1'").append(andInFront ? "" : " AND ");
        } else if (!critical && nonCritical){
            buff.append(andInFront ? " AND " : "").append("CRITICAL_ = '0'").append(andInFront ? "" : " AND ");
        }
    }


     public List deleteSystemEventRecords(int count, long deleteTime, boolean critical, boolean nonCritical) throws DatabaseException
    {
        StringBuffer buff = new StringBuffer();
        // Records with RECORD_TYPE_ 6 are the ones treated as system events here and in
        // selectSystemEvents.
        buff.append("RECORD_TYPE_ = ").append(6);
         buff.append(" AND RECEIPT_TIME_ < ").append(deleteTime);
         appendCritical(buff, true, critical, nonCritical);
        try {
            return deleteSpecifiedEvents(buff.toString(), count);
        } catch (DatabaseException e) {
            if (reestablishConnectionIfNeeded()){
                return deleteSystemEventRecords(count, deleteTime, critical, nonCritical);
            } else {
                notifyUser(e);
                throw e;
            }
        }
     }


    /**
     * Delete all the events that match the specified constraint that is provided as a parameter.
     * The constraint is to be in the form of an SQL where condition without the WHERE keyword
     * (i.e. TODO_SORT_ = xxx).
     *
     * @param constraint is the SQL where condition.
     * @param count is the the maximum number of events to delete.
     * @return the List of CoreEventRecords that were deleted.
     * @throws DatabaseException
     */
    private List deleteSpecifiedEvents(String constraint, int count) throws DatabaseException
    {
        // The column order must match what selectEventHelper reads by position.
        String selectEventRecords = "Select RECORD_ID_, TODO_SORT_, INCIDENT_START_RECORD_ID_, " +
                    "ACK_REQUIRED_, ACK_TIME_, RETURN_EXPECTED_, RETURN_TIME_, CRITICAL_, " +
                    " LEVEL1, LEVEL2, LEVEL3, LEVEL4, LEVEL5, LEVEL6, LEVEL7, LEVEL8, LEVEL9, LEVEL10 " +
                    "From EVENT_RECORD WHERE " + constraint;

        List deletedEventRecords = selectEventHelper(selectEventRecords, count);
        return deleteEventsInList(deletedEventRecords);
    }

    /**
     * Helper method for the delete method that is passed in a list of events
     */
    public List deleteEventsInList(List deletedEventRecords) throws DatabaseException {
        // The deletedEventRecords should contain CoreEventRecord objects with at least the record id set.
        // For each event record, check to see if any RA exists for that record and delete all RA(s) in the list.
        // This is done on a 100 records at a time.

        int size = deletedEventRecords.size();

        // An empty list is returned unchanged and nothing is committed.
        if (size == 0) return deletedEventRecords;

        try
        {
            // Deletes in batches of MAX_RECORDS_PER_QUERY to keep each IN list bounded, and
            // commits after each batch. Example: 250 records give 2 batches of 100, then a
            // remainder of 50. With exactly 200, the remainder is an empty sublist, which
            // deleteEventsAndRAs ignores.
            int numSteps = size / MAX_RECORDS_PER_QUERY;

            for (int i = 0; i < numSteps; i++)
            {
                List smallerList = deletedEventRecords.subList(i * MAX_RECORDS_PER_QUERY, (i + 1) * MAX_RECORDS_PER_QUERY);
                deleteEventsAndRAs(smallerList);
                this.commit();
            }

            List remainingList = deletedEventRecords.subList(numSteps * MAX_RECORDS_PER_QUERY, size);
            deleteEventsAndRAs(remainingList);
            this.commit();
        }
        catch (DatabaseException e)
        {
            if (reestablishConnectionIfNeeded()){
                // The retry runs over the whole list again. Batches committed before the failure
                // are deleted a second time, which only matches rows that are already gone.
                return deleteEventsInList(deletedEventRecords);
            } else {
                notifyUser(e);
                throw e;
            }
        }
        return deletedEventRecords;
    }

    /**
     * Delete all the records in the specified list from the EVENT_RECORD_TABLE, together with their
     * text and their reporting actions. The list should contain CoreEventRecord objects with the
     * record id set.
     * <p/>
     * @param deletedEventRecords is a list of CoreEventRecords whose RecordIDs will be deleted.
     */
    private void deleteEventsAndRAs(List deletedEventRecords) throws DatabaseException
    {
        // Returns at once on an empty list. Otherwise the IN clause would be empty.
        if (deletedEventRecords.isEmpty()) return;

        String eventRecordIds = eventListToStringHelper(deletedEventRecords);
        String selectRARecords = "Select RECORD_ID_ From REPORTING_ACTION " +
                    "Where EVENT_RECORD_ID_ In " + eventRecordIds;

        // Reporting actions referring to these events are deleted before the events, because
        // rpta_f_key ties EVENT_RECORD_ID_ to EVENT_RECORD.
        List deletedRAIds = selectRAHelper(selectRARecords);

        int size = deletedRAIds.size();
        // The same 100-per-batch split applies to the reporting action ids. Example: 130 ids give
        // one batch of 100 and a remainder of 30.
        int numSteps = size / MAX_RECORDS_PER_QUERY;
        for (int i = 0; i < numSteps; i++)
        {
            List smallerList = deletedRAIds.subList(i * MAX_RECORDS_PER_QUERY, (i + 1) * MAX_RECORDS_PER_QUERY);
            deleteRAs(smallerList);
        }

        List remainingList = deletedRAIds.subList(numSteps * MAX_RECORDS_PER_QUERY, size);
        deleteRAs(remainingList);

        // Now delete the actual events
        String recordDelete = "Delete From EVENT_RECORD Where RECORD_ID_ In " + eventRecordIds;
        String recordTextDelete = "Delete From EVENT_RECORD_TEXT Where RECORD_ID_ In " + eventRecordIds;

        try
        {
            // First Delete the rows specified in the  EVENT_RECORD_TEXT
            bridge.executeUpdate(recordTextDelete);

            // Delete rows from the EVENT_RECORD table
            bridge.executeUpdate(recordDelete);
        }
        catch (SQLException e)
        {
            String msg = "Exception encountered deleting a record: ";
            if (trace.general) trace.error(msg, e);
            throw bridge.convertException(msg, e);
        }
    }

    /**
     * Delete all the records in the specified list from the REPORTING_ACTION table. This is given
     * a list of the RA Records to be deleted (not the event records). The list contains the RA ID
     * for each row.
     * <p/>
     * @param deletedRAIds is a list of RecordID (Primary Keys). Note these are ints in the List (i.e. Integer)
     */
    private void deleteRAs(List deletedRAIds) throws DatabaseException
    {
        // An empty list would build "In " with no values, so it returns first.
        if (deletedRAIds.isEmpty()) return;

        String raRecordIds = listToStringHelper(deletedRAIds);
        String raRecordDelete = "Delete From REPORTING_ACTION Where RECORD_ID_ In " + raRecordIds;
        String raTextDelete = "Delete From REPORTING_ACTION_TEXT Where RECORD_ID_ In " + raRecordIds;

        try
        {
            bridge.executeUpdate(raRecordDelete);
            bridge.executeUpdate(raTextDelete);
        }
        catch (SQLException e)
        {
            String msg = "Exception encountered deleting a record: ";
            if (trace.general) trace.error(msg, e);
            throw bridge.convertException(msg, e);
        }
    }

    /**
     * Given a list of CoreEventRecord objects, return a String of their record ids in parenthesis
     * to be used in a DELETE statement.
     * <p/>
     * Returns (RECORD_ID1, RECORD_ID2, ..., RECORD_IDN)
     */
    private String eventListToStringHelper(List listOfRecordObjects)
    {
        // For each record in the list, add its record id to the buffer,
        // and at the end add enclosing parenthesis
        StringBuffer recordIdBuff = new StringBuffer();
        for (int i = 0; i < listOfRecordObjects.size(); i++)
        {
            recordIdBuff.append(((CoreEventRecord) listOfRecordObjects.get(i)).getRecordID());
            recordIdBuff.append(',');
        }

        // Every id is followed by a comma. The opening parenthesis is inserted and the last comma
        // becomes the closing one. Example: ids 3 and 7 give "3,7," and then "(3,7)". An empty
        // list gives "", so callers must not pass one.
        if (recordIdBuff.length() > 0)
        {
            recordIdBuff.insert(0, '(');
            recordIdBuff.setCharAt(recordIdBuff.length() - 1, ')');
        }

        return recordIdBuff.toString();
    }

    /**
     * Given a list of Integers, return a String of the Integer values in parenthesis that can be used in
     * a DELETE statement.
     */
    private String listToStringHelper(List listOfIds)
    {
        StringBuffer recordIdBuff = new StringBuffer();

        for (int i = 0; i < listOfIds.size(); i++)
        {
            recordIdBuff.append(listOfIds.get(i).toString());
            recordIdBuff.append(',');
        }

        // Same shape as eventListToStringHelper. Example: [12, 40] gives "(12,40)". An empty list
        // gives "".
        if (recordIdBuff.length() > 0)
        {
            recordIdBuff.insert(0, '(');
            recordIdBuff.setCharAt(recordIdBuff.length() - 1, ')');
        }

        return recordIdBuff.toString();
    }


    /**
     * Helper method that executes the specified sql and returns a list of CoreEventRecord objects
     * that have the following information set:
     * <p/>
     * recordId, todoSort, istart, ack_req, ack_time, ret_ex, ret_time, critical
     * <p/>
     * THE LEVEL INFORMATION ARE ALSO VALID
     * <p/>
     *
     * @param sql the SQL statement to be executed. This must contain the small list of attributes
     *            described above or an exception will be thrown.
     * @param maxCount is the max number of records to receive.
     * @return list of CoreEventRecord objects
     */
    private List selectEventHelper(String sql, int maxCount) throws DatabaseException
    {
        List recordList = new ArrayList(23);

        Statement stmt = null;
        try
        {
            // The limit caps how many records one call deletes.
            sql = bridge.setLimitOnSelect(sql, maxCount);

            if (trace.verbose) timing = System.currentTimeMillis();

            stmt = bridge.executeQuery(sql);
            ResultSet rs = stmt.getResultSet();

            while (rs.next())
            {
                // The reads follow the column order of the select in deleteSpecifiedEvents. Eight
                // fixed columns come first, then LEVEL1 to LEVEL10.
                int i = 1;

                CoreEventRecord aRecord = new CoreEventRecord();
                aRecord.setRecordID(rs.getLong(i++));
                aRecord.setToDoSort(rs.getInt(i++));
                aRecord.setIncidentStartRecordID(rs.getLong(i++));
                aRecord.setAckRequired(rs.getInt(i++) == 1);
                aRecord.setAckTime(new Date(rs.getLong(i++)));
                aRecord.setReturnExpected(rs.getInt(i++) == 1);
                aRecord.setReturnTime(new Date(rs.getLong(i++)));
                aRecord.setCritical(rs.getInt(i++) == 1);

                long[] levels = new long[10];
                for (int count = 0; count < 10; count++)
                {
                    levels[count] =   rs.getLong(i++);
                }

                aRecord.setLevels(levels);
                recordList.add(aRecord);
            }

            if (trace.verbose) trace.info("Milliseconds to execute SQL statement: " + (System.currentTimeMillis() - timing));
        }
        catch (SQLException e)
        {
            String msg = "Exception while executing SQL: " + sql + ".  Reason: ";
            if (trace.on) trace.error(msg, e);
            throw new DatabaseException(msg, e);
        }
        finally
        {
            bridge.closeStatement(stmt);
        }
        return recordList;
    }

    /** 
     * Find all the events that match the filter parameters provided by looking at the RECORD_ID_
     * and RECEIPT_TIME_ columns (as this is a sparse select).
     * @param selectCount is the maximum number of events to select
     * @param deleteTime is the time of events to be selected
     * @param critical if true include critical events
     * @param nonCritical if true include non critical events
     * @return a List of CoreEvents that match provide paramaters.
     * @throws DatabaseException
     */
    private List selectAllEventsForDelete(int selectCount, long deleteTime, boolean critical, boolean nonCritical) throws DatabaseException
    {
            // Only RECORD_ID_ is read. That is enough for deleteEventsInList.
            List recordList = new ArrayList(23);

            StringBuffer buff = new StringBuffer("SELECT RECORD_ID_ FROM EVENT_RECORD WHERE ");
            buff.append(" RECEIPT_TIME_ < ").append(deleteTime);
            appendCritical(buff, true, critical, nonCritical);

            String sql = buff.toString();

            Statement stmt = null;
            try
            {
                sql = bridge.setLimitOnSelect(sql, selectCount);

                if (trace.verbose) timing = System.currentTimeMillis();

                stmt = bridge.executeQuery(sql);
                ResultSet rs = stmt.getResultSet();

                while (rs.next())
                {
                    CoreEventRecord aRecord = new CoreEventRecord();
                    aRecord.setRecordID(rs.getLong(1));  //RECORD_ID_
                    recordList.add(aRecord);
                }

                if (trace.verbose) trace.info("Milliseconds to execute SQL statement: " + (System.currentTimeMillis() - timing));
            }
            catch (SQLException e)
            {
                String msg = "Exception while executing SQL: " + sql + ".  Reason: ";
                if (trace.on) trace.error(msg, e);
                throw new DatabaseException(msg, e);
            }
            finally
            {
                bridge.closeStatement(stmt);
            }
            return recordList;
    }

    /**
     * Selects all events that match the provided filters. The long text and message text
     * of the returned records are filled.
     * @param locationDbid is the location dbid that the event must have in its trunk to be chosen
     * @param eventCats is a list of categories, only events from these categories will be selected
     * @param count is the maximum number of events to select
     * @param receiptTime is time for selection
     * @param critical include critical events if true
     * @param nonCritical includ non critical events if true
     * @param ackedOnly only include acked (or not ack required) events if true
     * @return a List of events that match parameters
     * @throws DatabaseException
     */
    public final List selectAllEvents(int locationDbid, List eventCats, int count, long receiptTime, boolean critical, boolean nonCritical, boolean ackedOnly) throws DatabaseException
    {
        StringBuffer buff = new StringBuffer("SELECT ");
        buff.append(eventAttributeList);
        buff.append(" FROM EVENT_RECORD ");
        buff.append(" WHERE ");

        if (!CoreNodeUtility.isGeoRoot(locationDbid))
        {
            int level = CoreNodeUtility.getLevelFromTreeRoot(locationDbid);
            appendLevel(buff, locationDbid, level);
            buff.append(" AND ");
        }

        appendCritical(buff, false, critical, nonCritical);

        if (ackedOnly){
            buff.append("(ACK_REQUIRED_ = '0' OR ACK_TIME_ != 0) AND ");
        }

        if (!eventCats.isEmpty())
        {
            appendEventCat(buff, eventCats);
            buff.append(" AND ");
        }
        buff.append("RECEIPT_TIME_ < ");
        buff.append(receiptTime);
        buff.append(" ORDER BY RECORD_ID_");
        
        try{
            return selectEventRecords(buff.toString(), count);
        } catch (DatabaseException e) {
            if (reestablishConnectionIfNeeded()){
                return selectAllEvents(locationDbid, eventCats, count, receiptTime, critical, nonCritical, ackedOnly);
            } else {
                 notifyUser(e);
                 throw e;
            }
        }
    }

    public final List selectSystemEvents(int count, long receiptTime, boolean critical, boolean nonCritical) throws DatabaseException
    {
        StringBuffer buff = new StringBuffer();

        buff.append("SELECT ").append(eventAttributeList);
        buff.append(" FROM EVENT_RECORD WHERE ");
        buff.append("RECORD_TYPE_ = ").append(6);
        buff.append(" AND RECEIPT_TIME_ < ").append(receiptTime);

        appendCritical(buff, true, critical, nonCritical);

        buff.append(" ORDER BY RECORD_ID_");

        try {
            return selectEventRecords(buff.toString(), count);
        } catch (DatabaseException e) {
            if (reestablishConnectionIfNeeded()){
                return selectSystemEvents(count, receiptTime, critical, nonCritical);
            } else {
                 notifyUser(e);
                 throw e;
            }
        }
    }


    /**
     * Selects the unacked events that still require an ack.
     * @param locationDbid is the location dbid that must appear in the event's trunk to be considered
     * @param eventCats is a list of categories, only events matching these categories will be included
     * @param count is the maximum number of records to select
     * @param receiptTime is the time of these records
     * @return a list of CoreEventRecords that match provided criteria.
     * @throws DatabaseException
     */
    public final List selectUnackedEvents(int locationDbid, List eventCats, int count, long receiptTime) throws DatabaseException
    {
        StringBuffer buff = new StringBuffer("SELECT ");
        buff.append(eventAttributeList);
        buff.append(" FROM EVENT_RECORD WHERE INCIDENT_CLOSED_TIME_ = 0 AND ");

        if (!CoreNodeUtility.isGeoRoot(locationDbid))
        {
            int level = CoreNodeUtility.getLevelFromTreeRoot(locationDbid);
            appendLevel(buff, locationDbid, level);
            buff.append(" AND ");
        }

        if (!eventCats.isEmpty())
        {
            appendEventCat(buff, eventCats);
            buff.append(" AND ");
        }
        buff.append("ACK_REQUIRED_ = '1' AND ACK_TIME_ = 0 AND RECEIPT_TIME_ < ");
        buff.append(receiptTime);
        buff.append(" ORDER BY RECORD_ID_");

        try{
            return selectEventRecords(buff.toString(), count);
        } catch (DatabaseException e) {
            if (reestablishConnectionIfNeeded()){
                return selectUnackedEvents(locationDbid, eventCats, count, receiptTime);
            } else {
                 notifyUser(e);
                 throw e;
            }
        }
    }


    /**
     * Selects the oldest events, ordered by record id.
     * @param count is the maximum number of records to select
     * @return a list of CoreEventRecords
     * @throws DatabaseException
     */
    public final List selectOldestEvents(int count) throws DatabaseException
    {
        String sql = "SELECT " + eventAttributeList + " FROM EVENT_RECORD ORDER BY RECORD_ID_";

        try{
            return selectEventRecords(sql,  count);
        } catch (DatabaseException e) {
            if (reestablishConnectionIfNeeded()){
                return selectOldestEvents(count);
            } else {
                 notifyUser(e);
                 throw e;
            }
        }
    }


    /**
     * Each name is checked by RefName.validate before it is quoted into the SQL. A name that fails
     * becomes a DatabaseException. Example: ["a", "b"] gives "(CATEGORY_ = 'a' OR CATEGORY_ =
     * 'b')". An empty list gives "()", so callers check isEmpty first.
     */
    private void appendEventCat(StringBuffer buff, List eventCats) throws DatabaseException {
        try {
            buff.append("(");
            for (Iterator it = eventCats.iterator(); it.hasNext();) {

                String categoryRefName = (String) it.next();
                RefName.validate(categoryRefName);
                buff.append("CATEGORY_ = ");
                buff.append('\'');
                buff.append(categoryRefName);
                buff.append('\'');
                if (it.hasNext()) buff.append(" OR ");
            }
            buff.append(")");
        } catch (CJDataValueException e) {
            throw new DatabaseException("Category error - " + e.getMessage(), e);
        }
    }



  /**
     * Selects all events whose incident was closed before the deleteTime specified as a parameter.
     *
     * @param count is the max number of records to recieve
     * @param deleteTime is the time specified as a parameter
     * @return a List of the matching event records
     * @throws DatabaseException
     */
    public final List selectAutoDeleteEvents(int count, long deleteTime) throws DatabaseException
    {

        String sql = "SELECT " + eventAttributeList +
                " FROM EVENT_RECORD WHERE INCIDENT_CLOSED_TIME_ > 0 AND " +
                 "INCIDENT_CLOSED_TIME_ < " + deleteTime + "  ORDER BY RECORD_ID_";

        try{
            return selectEventRecords(sql, count);
        } catch (DatabaseException e) {
            if (reestablishConnectionIfNeeded()){
                return selectAutoDeleteEvents(count, deleteTime);
            } else {
                 notifyUser(e);
                 throw e;
            }
        }
    }

    /**
     * Selects closed events.
     * @param locationDbid is the location dbid
     * @param eventCats is a List of Strings to use as categories
     * @param count is the desired record count
     * @param receiptTime is the time for records
     * @param critical include critical events if true
     * @param nonCritical include non critical events if true
     * @return a List of CoreEventRecords
     * @throws DatabaseException
     */

    public final List selectClosedEvents(int locationDbid, List eventCats, int count,
                                        long receiptTime, boolean critical, boolean nonCritical) throws DatabaseException
    {
        StringBuffer buff = new StringBuffer("SELECT ");
        buff.append(eventAttributeList);
        buff.append(" FROM EVENT_RECORD WHERE TODO_SORT_ = ");
        buff.append(6).append(" AND INCIDENT_CLOSED_TIME_ <> 0");

        if (!CoreNodeUtility.isGeoRoot(locationDbid))
        {
            buff.append(" AND ");
            int level = CoreNodeUtility.getLevelFromTreeRoot(locationDbid);
            appendLevel(buff, locationDbid, level);
        }

        appendCritical(buff, true, critical, nonCritical);


        if (!eventCats.isEmpty())
        {
            buff.append(" AND ");
            appendEventCat(buff, eventCats);
        }
        buff.append(" AND ");
        buff.append(" RECEIPT_TIME_ < ");
        buff.append(receiptTime);
        buff.append(" ORDER BY RECORD_ID_");

        try{
            return selectEventRecords(buff.toString(), count);
        } catch (DatabaseException e) {
            if (reestablishConnectionIfNeeded()){
                return selectClosedEvents(locationDbid, eventCats, count, receiptTime, critical, nonCritical);
            } else {
                 notifyUser(e);
                 throw e;
            }
        }
    }

    /**
     * Generic method to select list of event records from an SQL query.
     * <p>Note this method fills the long text and message text attributes of the 
     * event records returned.</p>
     *
     * @param sql the SQL statement to execute.
     * @param count are the maximum number of records to get.
     * @return a List of CoreEventRecord objects that match the SQL statement.
     */
    private final List selectEventRecords(String sql, int count) throws DatabaseException
    {
        List eventRecords = new ArrayList();

        Statement stmt = null;
        try
        {
            sql = bridge.setLimitOnSelect(sql, count);

            if (trace.verbose) timing = System.currentTimeMillis();

            stmt = bridge.executeQuery(sql);
            ResultSet rs = stmt.getResultSet();

            while (rs.next())
            {
                CoreEventRecord record = getRecordFromResultSet(rs);
                eventRecords.add(record);
            }

            if (trace.verbose) trace.info("Milliseconds to execute SQL statement: " + (System.currentTimeMillis() - timing));
        }
        catch (SQLException e)
        {
            String msg = "Exception selecting event records: ";
            if (trace.on) trace.error(msg, e);
            throw new DatabaseException(msg, e);
        }
        finally
        {
            bridge.closeStatement(stmt);
        }

        // Get the extra text from the records
        for(Iterator i = eventRecords.iterator(); i.hasNext();)
        {
            loadRecordText( (CoreEventRecord) i.next());
        }

        return eventRecords;
    }

    /**
     * Helper method that executes the specified sql and returns a list of the RA record ids
     * (as Integer) found in the first column.
     *
     * @param sql the SQL statement to be executed.
     * @return list of RA record ids
     */
    private List selectRAHelper(String sql) throws DatabaseException
    {
        List recordIDList = new ArrayList(20);

        Statement stmt = null;
        try
        {
            if (trace.verbose) timing = System.currentTimeMillis();

            stmt = bridge.executeQuery(sql);
            ResultSet rs = stmt.getResultSet();

            while (rs.next())
            {
                recordIDList.add(new Integer(rs.getInt(1)));
            }

            if (trace.verbose) trace.info("Milliseconds to execute SQL statement: " + (System.currentTimeMillis() - timing));
        }
        catch (SQLException e)
        {
            throw bridge.convertException(e);
        }
        finally
        {
            bridge.closeStatement(stmt);
        }

        return recordIDList;
    }

    /**
     * This sets the following counts in the EventInfo object passed in:
     * <UL>
     *  <LI>Total number of Critical Acks pending</LI>
     *  <LI>Total number of Non Critical Acks pending</LI>
     *  <LI>Total number of Return Expected</LI>
     *  <LI>Total number of Closed</LI>
     * </UL>
     * @param eventInfo the object receiving the counts
     */
    public final void setCountsInEventInfo(EventInfo eventInfo) throws DatabaseException
    {
        String sql1 = "Select count(1) From EVENT_RECORD Where INCIDENT_CLOSED_TIME_ = 0 AND CRITICAL_ = '1' " +
                    "AND ACK_REQUIRED_ = '1' AND ACK_TIME_ = 0";
        String sql2 = "Select count(1) From EVENT_RECORD Where INCIDENT_CLOSED_TIME_ = 0 AND CRITICAL_ = '0' " +
                    "AND ACK_REQUIRED_ = '1' AND ACK_TIME_ = 0";
        String sql3 = "Select count(1) from EVENT_RECORD Where INCIDENT_CLOSED_TIME_ = 0 " +
                    "AND RETURN_EXPECTED_ = '1' AND RETURN_TIME_ = 0";
        String sql4 = "Select count(1) from EVENT_RECORD Where TODO_SORT_ = 6";

        try
        {
            Statement stmt = null;
            try
            {
                if (trace.verbose) timing = System.currentTimeMillis();

                stmt = bridge.executeQuery(sql1);

                ResultSet rs = stmt.getResultSet();

                if (rs.next())
                {
                    eventInfo.setCriticalAckPending( rs.getInt(1));
                }

                if (trace.verbose) trace.info("Milliseconds to execute SQL statement: " + (System.currentTimeMillis() - timing));

                bridge.closeStatement(stmt);

                if (trace.verbose) timing = System.currentTimeMillis();

                stmt = bridge.executeQuery(sql2);

                rs = stmt.getResultSet();

                if (rs.next())
                {
                    eventInfo.setNonCriticalAckPending( rs.getInt(1));
                }

                if (trace.verbose) trace.info("Milliseconds to execute SQL statement: " + (System.currentTimeMillis() - timing));

                bridge.closeStatement(stmt);

                if (trace.verbose) timing = System.currentTimeMillis();

                stmt = bridge.executeQuery(sql3);

                rs = stmt.getResultSet();

                if (rs.next())
                {
                    eventInfo.setTotalReturnPending( rs.getInt(1));
                }

                if (trace.verbose) trace.info("Milliseconds to execute SQL statement: " + (System.currentTimeMillis() - timing));

                bridge.closeStatement(stmt);


                if (trace.verbose) timing = System.currentTimeMillis();

                stmt = bridge.executeQuery(sql4);

                rs = stmt.getResultSet();

                if (rs.next())
                {
                    eventInfo.setTotalClosed( rs.getInt(1));
                }

                if (trace.verbose) trace.info("Milliseconds to execute SQL statement: " + (System.currentTimeMillis() - timing));

            }
            finally
            {
                bridge.closeStatement(stmt);
            }
        }
        catch (SQLException e)
        {
            if (reestablishConnectionIfNeeded()){
                setCountsInEventInfo(eventInfo);
            } else {
                if (trace.general) trace.error("Encountered database exception: ", e);
                throw getDatabaseException(e);
            }
        }
    }

    /**
     * This get the total number of records in the database based on the filter and dbid.
     * <p/>
     * @param filter the filter mask (0 for no filter)
     * @param filterDbid the location dbid to filter by (0 for none)
     * @param levelValue the level of the filter dbid
     * @param eventCats the categories to filter by
     * @return the number of matching records
     * @throws DatabaseException
     */
    public final int getRecordCount(int filter, long filterDbid, int levelValue, List <String> eventCats) throws DatabaseException
    {
        StringBuffer buff = new StringBuffer("Select count(1) From EVENT_RECORD");
        StringBuffer tmpBuff = new StringBuffer();
        // Exactly one filter code is accepted: 1, 64, 128, 2 or 32. 0 means no filter. A combined
        // mask such as 65 is logged and rejected.
        if (filter == 1)
        {
            tmpBuff.append(" Where INCIDENT_CLOSED_TIME_ = 0 AND ACK_REQUIRED_ = '1' AND ACK_TIME_ = 0");
        }
        else if (filter == 64)
        {
            tmpBuff.append(" Where INCIDENT_CLOSED_TIME_ = 0 AND CRITICAL_ = '1' AND ACK_REQUIRED_ = '1' AND ACK_TIME_ = 0");
        }
        else if (filter == 128)
        {
            tmpBuff.append(" Where INCIDENT_CLOSED_TIME_ = 0 AND CRITICAL_ = '0' AND ACK_REQUIRED_ = '1' AND ACK_TIME_ = 0");
        }
        else if (filter == 2)
        {
            tmpBuff.append(" Where INCIDENT_CLOSED_TIME_ = 0 AND RETURN_EXPECTED_ = '1' AND RETURN_TIME_ = 0");
        }
        else if (filter == 32)
        {
            tmpBuff.append(" Where TODO_SORT_ = 6");
        }
        else if (filter != 0)
        {
            String msg = "Unexpected filter (" + filter + ") specified";
            CJProduct.logFault(msg);
            throw new DatabaseException(msg);
        }

        // The first added condition gets WHERE and the later ones get AND.
        if (!eventCats.isEmpty()){
            if (!tmpBuff.isEmpty()) {
                tmpBuff.append(" AND");
            } else {
                tmpBuff.append(" WHERE");
            }
            appendEventCat(tmpBuff, eventCats);
        }

        if (filterDbid != 0)
        {
            if (!tmpBuff.isEmpty()) {
                tmpBuff.append(" AND");
            } else {
                tmpBuff.append(" WHERE");
            }
            tmpBuff.append(" LEVEL").append(levelValue).append( " = ").append(filterDbid);
        }
        buff.append(tmpBuff);

        int count = 0;

        try
        {
            Statement stmt = null;
            try
            {
                if (trace.verbose) timing = System.currentTimeMillis();

                stmt = bridge.executeQuery(buff.toString());
                ResultSet rs = stmt.getResultSet();

                if (rs.next())
                {
                    count = rs.getInt(1);
                }

                if (trace.verbose) trace.info("Milliseconds to execute SQL statement: " + (System.currentTimeMillis() - timing));
            }
            finally
            {
                bridge.closeStatement(stmt);
            }
            return count;
        }
        catch (SQLException e)
        {
            if (reestablishConnectionIfNeeded()){
                return getRecordCount(filter, filterDbid, levelValue, eventCats);
            } else {
                throw getDatabaseException("Exception while selecting record count. ", e);
            }
        }
    }

    public final boolean recordExists(long recordID) throws DatabaseException
    {
        String sql = "Select count(1) from EVENT_RECORD Where RECORD_ID_ = " + recordID;
        boolean result = false;

        Statement stmt = null;
        try
        {
            try
            {
                if (trace.verbose) timing = System.currentTimeMillis();

                stmt = bridge.executeQuery(sql);
                ResultSet rs = stmt.getResultSet();
                if (rs.next()){
                    // True only when exactly one row has the id.
                    result = rs.getInt(1) == 1;
                }

                if (trace.verbose) trace.info("Milliseconds to execute SQL statement: " + (System.currentTimeMillis() - timing));

            }
            finally
            {
                bridge.closeStatement(stmt);
            }
            return result;
        }
        catch (SQLException e)
        {
            if (reestablishConnectionIfNeeded()){
                return recordExists(recordID);
            } else {
                throw getDatabaseException(e);
            }
        }
    }

    /**
     * Select a specific record from the database based on its recordID. Note this method fills
     * the long text and message text attributes of the returned CoreEventRecord object.
     *
     * @param recordID The requested record ID.
     * @return the requested record
     * @throws DatabaseException If a record with the requested record ID does not exist, or another
     * database exception occurs
     */
    public final CoreEventRecord selectEventRecord(long recordID) throws DatabaseException
    {
        CoreEventRecord record = null;
        String sql = "Select " + eventAttributeList + " From EVENT_RECORD " +
                    "Where RECORD_ID_ = " + recordID;

        Statement stmt = null;
        try
        {
            try
            {
                if (trace.verbose) timing = System.currentTimeMillis();

                stmt = bridge.executeQuery(sql);
                ResultSet rs = stmt.getResultSet();

                if (rs.next())
                {
                    record = getRecordFromResultSet(rs);
                }
                else
                {
                    throw new DatabaseException("Record with recordID " + recordID + " not found");
                }

                if (trace.verbose) trace.info("Milliseconds to execute SQL statement: " + (System.currentTimeMillis() - timing));

            }
            finally
            {
                bridge.closeStatement(stmt);
            }
        }
        catch (SQLException e)
        {
            if (reestablishConnectionIfNeeded()){
                return selectEventRecord(recordID);
            } else {
                if (trace.general) trace.error("Database Exception occured. ", e);
                throw getDatabaseException(e);
            }
        }

        try {
            loadRecordText(record);
            return record;
        } catch (DatabaseException e) {
            if (reestablishConnectionIfNeeded()){
                return selectEventRecord(recordID);
            } else {
                notifyUser(e);
                throw e;
            }
        }
     }

    /**
     * This method takes the filter specified as a parameter, and returns the smallest event
     * record id of all the event records that match the filter.
     *
     * @param filter is SQL filter object for events
     * @return the smallest record ID that satisfies the filter conditions (0 if none).
     */
    public long selectFirstRecordId(EventFilter filter) throws DatabaseException
    {
        return selectFirstLastRecordIdHelper(filter, true);
    }

    /**
     * Return the largest event record id of all the event records that match the filter.
     *
     * @param filter is an SQL filter object for events.
     * @return the largest record ID that satisfies the filter conditions (0 if none).
     */
    public long selectLastRecordId(EventFilter filter) throws DatabaseException
    {
        return selectFirstLastRecordIdHelper(filter, false);
    }

    /**
     * @see selectFirstRecordId and selectLastRecordId
     */
    private long selectFirstLastRecordIdHelper(EventFilter filter, boolean direction) throws DatabaseException
    {
        // The direction is stored in the filter itself as a side effect.
        filter.setDirectionTimeIncreasing(direction);
        EventSqlQueryHelper sqlHelper = new EventFilterSqlQueryHelper(filter, true, direction);
        StringBuffer buff = new StringBuffer("Select RECORD_ID_ From EVENT_RECORD ");

        buff.append(sqlHelper.getFilterCondition());
        buff.append(' ');
        buff.append(sqlHelper.getOrderByClause());

        Statement stmt = null;
        long result = 0;

        try
        {
            try
            {
                if (trace.verbose) timing = System.currentTimeMillis();

                // Only the first row in the ordered result is needed.
                String sql = bridge.setLimitOnSelect(buff.toString(), 1);

                stmt = bridge.executeQuery(sql);
                ResultSet rs = stmt.getResultSet();
                if (rs.next()){
                    result = rs.getLong(1);
                }

                if (trace.verbose) trace.info("Milliseconds to execute SQL statement: " + (System.currentTimeMillis() - timing));
            }
            finally
            {
                bridge.closeStatement(stmt);
            }
        }
        catch (SQLException e)
        {
            if (reestablishConnectionIfNeeded()){
                return selectFirstLastRecordIdHelper(filter, direction);
            } else {
                throw getDatabaseException("Exception while selecting first event record id: ", e);
            }
        }
        return result;
    }

    /**
     * One row of a count grouped by EQUIPMENT_DBID_.
     */
    public record DbidCount(long dbid, int count) {}

    public @NotNull List<DbidCount> countEventRecordsByLocation(EventSqlQueryHelper sqlHelper) throws DatabaseException {
        StringBuilder sql = new StringBuilder("Select EQUIPMENT_DBID_, count(*) From EVENT_RECORD ");
        sql.append(sqlHelper.getFilterCondition());
        sql.append(" GROUP BY EQUIPMENT_DBID_");

        try {
            Statement stmt = null;
            try {
                if (trace.verbose) timing = System.currentTimeMillis();

                stmt = bridge.executeQuery(sql.toString());
                ResultSet rs = stmt.getResultSet();

                final ArrayList<DbidCount> result = new ArrayList<>();

                while (rs.next()) {
                    long dbid = rs.getLong(1);
                    int count = rs.getInt(2);
                    result.add(new DbidCount(dbid, count));
                }

                if (trace.verbose) trace.info("Milliseconds to execute countEventRecordsByLocation SQL statement: " + (System.currentTimeMillis() - timing));

                return result;
            } finally {
                bridge.closeStatement(stmt);
            }
        } catch (SQLException e) {
            if (reestablishConnectionIfNeeded()) {
                return countEventRecordsByLocation(sqlHelper);
            } else {
                if (trace.general) trace.error("Database Exception occurred. ", e);
                throw getDatabaseException(e);
            }
        }
    }

    public record DbidPathCount(long dbid, String relativePath, int count) {}

    /**
     * Callback that receives each event record being processed.
     */
    public interface EventRecordProcessor {
        /**
         * @return false to stop processing further records
         */
        boolean process(CoreEventRecord record) throws Exception;
    }

    /**
     * Returns count counting source paths relative to corresponding equipment dbids.
     *
     * @param sqlHelper is the helper to use to create the event filters.
     */
    public @NotNull List<DbidPathCount> countEventRecordsByLocationAndPath(EventSqlQueryHelper sqlHelper) throws DatabaseException {
        // Counts are per pair of equipment id and source path. Equal paths under different
        // equipment are counted separately.
        StringBuilder sql = new StringBuilder("Select EQUIPMENT_DBID_, SOURCE_PATH_, count(*) From EVENT_RECORD ");
        sql.append(sqlHelper.getFilterCondition());
        sql.append(" GROUP BY EQUIPMENT_DBID_, SOURCE_PATH_");
        try {
            Statement stmt = null;
            try {
                if (trace.verbose) timing = System.currentTimeMillis();

                stmt = bridge.executeQuery(sql.toString());
                ResultSet rs = stmt.getResultSet();

                final ArrayList<DbidPathCount> result = new ArrayList<>();

                while (rs.next()) {
                    long dbid = rs.getLong(1);
                    String sourcePath = rs.getString(2);
                    int count = rs.getInt(3);
                    result.add(new DbidPathCount(dbid, sourcePath, count));
                }

                if (trace.verbose) trace.info("Milliseconds to execute countEventRecordsByLocationAndPath SQL statement: " + (System.currentTimeMillis() - timing));

                return result;
            } finally {
                bridge.closeStatement(stmt);
            }
        } catch (SQLException e) {
            if (reestablishConnectionIfNeeded()) {
                return countEventRecordsByLocationAndPath(sqlHelper);
            } else {
                if (trace.general) trace.error("Database Exception occurred. ", e);
                throw getDatabaseException(e);
            }
        }
    }

    public @NotNull Map<Short, Integer> countTypesAtEventSource(EventSqlQueryHelper sqlHelper) throws DatabaseException {
        StringBuilder sql = new StringBuilder("Select TO_STATE_, count(*) From EVENT_RECORD ");
        sql.append(sqlHelper.getFilterCondition());
        sql.append(" GROUP BY TO_STATE_");

        try {
            Statement stmt = null;
            try {
                if (trace.verbose) timing = System.currentTimeMillis();

                stmt = bridge.executeQuery(sql.toString());
                ResultSet rs = stmt.getResultSet();

                final Map<Short, Integer> result = new HashMap<>();

                while (rs.next()) {
                    // Keys are TO_STATE_ values, and each key appears once because of the GROUP
                    // BY.
                    short state = rs.getShort(1);
                    int count = rs.getInt(2);
                    result.put(state, count);
                }

                if (trace.verbose) trace.info("Milliseconds to execute countTypesAtEventSource SQL statement: " + (System.currentTimeMillis() - timing));

                return result;
            } finally {
                bridge.closeStatement(stmt);
            }
        } catch (SQLException e) {
            if (reestablishConnectionIfNeeded()) {
                return countTypesAtEventSource(sqlHelper);
            } else {
                if (trace.general) trace.error("Database Exception occurred. ", e);
                throw getDatabaseException(e);
            }
        }
    }

    public int countEventRecords(EventSqlQueryHelper sqlHelper) throws DatabaseException {
        StringBuilder sql = new StringBuilder("Select count(1) From EVENT_RECORD ");
        sql.append(sqlHelper.getFilterCondition());
        int count = 0;
        try {
            Statement stmt = null;
            try {
                if (trace.verbose) timing = System.currentTimeMillis();

                stmt = bridge.executeQuery(sql.toString());
                ResultSet rs = stmt.getResultSet();

                if (rs.next()) {
                    count = rs.getInt(1);
                }

                if (trace.verbose) trace.info("Milliseconds to execute countEventRecords SQL statement: " + (System.currentTimeMillis() - timing));
            } finally {
                bridge.closeStatement(stmt);
            }

            return count;
        } catch (SQLException e) {
            if (reestablishConnectionIfNeeded()) {
                return countEventRecords(sqlHelper);
            } else {
                if (trace.general) trace.error("Database Exception occurred. ", e);
                throw getDatabaseException(e);
            }
        }
    }

    private List selectEventRecordIds(EventSqlQueryHelper sqlHelper, int count) throws DatabaseException {
        StringBuffer buff = new StringBuffer("Select RECORD_ID_ From EVENT_RECORD ");

        buff.append(sqlHelper.getFilterCondition());
        buff.append(' ');
        buff.append(sqlHelper.getOrderByClause());

        List rIDList = new ArrayList();
        Statement stmt = null;

        try {
            try {
                if (trace.verbose) timing = System.currentTimeMillis();
                String sql = buff.toString();
                // A count of -1 means no limit.
                if (count != -1){
                    sql = bridge.setLimitOnSelect(sql, count);
                }

                stmt = bridge.executeQuery(sql);
                ResultSet rs = stmt.getResultSet();

                while (rs.next()) {
                    long id = rs.getLong(1);
                    rIDList.add(Long.valueOf(id));

                    if (trace.verbose) trace.info("Read record with record ID :" + id);

                }
                if (trace.verbose) trace.info("Milliseconds to execute SQL statement: " + (System.currentTimeMillis() - timing));
            } finally {
                bridge.closeStatement(stmt);
            }

        } catch (SQLException e) {
            if (reestablishConnectionIfNeeded()) {
                return selectEventRecordIds(sqlHelper, count);
            } else {
                throw getDatabaseException("Exception while selecting event records: ", e);
            }
        }
        return rIDList;
    }

    /**
     * Given and list of RecordIDs that match the specified filter (including the index),
     * this method will get the EventRecords for the specified IDs
     * and call the specified function pointer for each event record. This method will call
     * the specified method with all the attributes of each CoreEventRecord set. Additionally
     * all the records passed to the specified method will have their LongText and MessageText attributes filled.
     *
     * @param rIDList the list of record ids (Long) to process
     * @param startIdx the index in the list to start from
     */
    private void processEventRecords(List rIDList, int startIdx, EventSqlQueryHelper sqlHelper,
                                     EventRecordProcessor processor) throws Exception {

        int size = rIDList.size();
        // A start index at or past the end means nothing is left to process.
        if (size <= startIdx) return;

        int i = startIdx;
        try {
            // Hands the ids to the helper in chunks of at most MAX_RECORDS_PER_QUERY. The loop
            // stops early when the processor asks to stop. Example: 230 ids give chunks 0-99,
            // 100-199 and 200-229.
            for (; i < size; i += MAX_RECORDS_PER_QUERY) {
                int end = Math.min(i + MAX_RECORDS_PER_QUERY, size);
                List smallerList = rIDList.subList(i, end);
                if (!processEventRecordsHelper(smallerList, sqlHelper, processor))  //If we didnt finish, break.
                    break;
            }
        } catch (DatabaseException e) {
            if (reestablishConnectionIfNeeded()) {
                // After a reconnect, processing resumes from the start of the chunk that failed,
                // not from the first id. Records of that chunk already passed to the processor are
                // passed again.
                processEventRecords(rIDList, i, sqlHelper, processor);
            } else {
                notifyUser(e);
                throw e;
            }
        }
    }

    /**
     *  Process the specified list of event records.
     *
     * @param rIDList is the list of record ids to process. If there are more than 100 (MAX_RECORDS_PER_QUERY)
     * in the list, the list is broken up and this method is called up to multiple times, each being given
     * at most MAX_RECORDS_PER_QUERY.
     * @param sqlHelper is the EventSqlQueryHelper that created the list of RecordIDs
     * @param processor is an instance of a class that implements the EventRecordProcessor interface. This
     * will receive callbacks as the id list is processed.
     */
    private boolean processEventRecordsHelper(List rIDList, EventSqlQueryHelper sqlHelper, EventRecordProcessor processor) throws Exception
    {
        // An empty chunk reports false, which ends the outer loop.
        if (rIDList.isEmpty()) return false;

        StringBuffer idList = new StringBuffer();
        for (Iterator it = rIDList.iterator(); it.hasNext();) {
            long id = ((Long) it.next()).longValue();
            idList.append(id);
            if (it.hasNext()) idList.append(",");
        }

        StringBuffer buff = new StringBuffer("Select " + eventAttributeList +
                    " From EVENT_RECORD ");
        // Fetches the full rows for this chunk only. The helper's ORDER BY is applied again
        // because IN gives no order of its own.
        buff.append(" WHERE RECORD_ID_ IN (").append(idList.toString()).append(") ");
        buff.append(sqlHelper.getOrderByClause());

        Statement stmt = null;
        List recordsList = new ArrayList(rIDList.size());

        try
        {
            if (trace.verbose) timing = System.currentTimeMillis();

            stmt = bridge.executeQuery(buff.toString());
            ResultSet rs = stmt.getResultSet();

            while (rs.next())
            {
                recordsList.add(getRecordFromResultSet(rs));
            }

            if (trace.verbose) trace.info("Milliseconds to execute SQL statement: " + (System.currentTimeMillis() - timing));
        }
        catch (SQLException e)
        {
            String msg = "Exception occured while executing \"" + buff + "\": ";
            if (trace.general) trace.error(msg, e);
            throw bridge.convertException(msg, e);
        }
        finally
        {
            bridge.closeStatement(stmt);
        }

        for(Iterator it = recordsList.iterator(); it.hasNext();) {
                CoreEventRecord record = (CoreEventRecord) it.next();
                loadRecordText(record);

                // Stop as soon as the processor returns false.
                if (!processor.process(record)) {
                    return false;
                }
        }
        return true;
   }

    /**
     * Processes all record that match the specified filter, and call the specified callback as each is processed.
     * The Service Event record provided to the specified processor will have all of its attributes filled and
     * both long text and message text.
     * <p/>
     * @param filter is the event filter object to create the select statement.
     * @param processor is the implementation class of the EventRecordProcessor interface.
     * @throws DatabaseException
     */
    public void processEventRecords(EventFilter filter, EventRecordProcessor processor) throws DatabaseException, Exception {
        processEventRecords(filter, -1, processor);
    }


    /**
     * @see processEventRecords(EventFilter, EventRecordProcessor) above.
     * @param filter is the event filter object to create the select statement.
     * @param count is the maximum number of records to process (-1 for no limit)
     * @param processor is the implementation class of the EventRecordProcessor interface.
     * @throws DatabaseException
     */
    public void processEventRecords(EventFilter filter, int count, EventRecordProcessor processor) throws DatabaseException, Exception {
        EventSqlQueryHelper sqlHelper = new EventFilterSqlQueryHelper(filter, false, filter.isDirectionTimeIncreasing());
        processEventRecords(sqlHelper, count, processor);
    }


    public void processEventRecords(EventSqlQueryHelper sqlHelper, int count, EventRecordProcessor processor) throws DatabaseException, Exception {
        List rIDs = selectEventRecordIds(sqlHelper, count);
        if (!rIDs.isEmpty()){
            processEventRecords(rIDs, 0, sqlHelper, processor);         }
    }

    /*
    * Returns the filter condition and order by clause built for the given filter
    */
    public String ztestFilterSql(EventFilter filter, boolean ignoreStartId, boolean orderTimeIncreasing) throws DatabaseException
    {
        EventSqlQueryHelper sqlHelper = new EventFilterSqlQueryHelper(filter, ignoreStartId, orderTimeIncreasing);
        StringBuffer buff = new StringBuffer();

        buff.append(sqlHelper.getFilterCondition());
        buff.append(' ');
        buff.append(sqlHelper.getOrderByClause());

        return buff.toString();
    }

    /**
     * Use the specified result set to construct the entire event record. Note this does not fill the LONG_TEXT
     * attribute of the Event Record.
     * @param rs the result set parameter
     * @return the event record based on the result set information
     * @throws SQLException if the result set is not formatted correctly.
     */
    private final CoreEventRecord getRecordFromResultSet(final ResultSet rs) throws SQLException
    {
        // Values are read by position in eventAttributeList order. A change to that list must be
        // made here too.
        final boolean yes = true;
        final boolean no = false;
        int i = 1;

        CoreEventRecord record = new CoreEventRecord();

        record.setRecordID(rs.getLong(i++));
        record.setRecordType(rs.getInt(i++));
        record.setEquipmentDbid(rs.getLong(i++));

         // Make sure a blank string goes in instead of null
        String sourcePath = rs.getString(i++);
        // Null strings become "" so callers never see null for these fields.
        if (sourcePath == null) sourcePath = "";
        record.setSourcePath(sourcePath);

        record.setDevice((int) rs.getLong(i++));
        record.setObject((int) rs.getLong(i++));

        record.setIncidentStartRecordID(rs.getLong(i++));
        record.setIncidentEndRecordID(rs.getLong(i++));

        // Make sure a blank String really goes in instead of null
        String shortText = unescapeDbString(rs.getString(i++));
        if (shortText == null) shortText = "";
        record.setShortText(shortText);

        record.setEventType(rs.getInt(i++));
        record.setFromState(rs.getInt(i++));
        record.setToState(rs.getInt(i++));

        record.setCritical(rs.getString(i++).equals("1") ? yes : no);

        long tempTime;
        // A stored 0 means no time and becomes null.
        record.setGenerationTime(((tempTime = rs.getLong(i++)) != 0) ? new Date(tempTime) : null);
        record.setGenerationOperatorDbid(rs.getLong(i++));
        record.setReceiptTime(((tempTime = rs.getLong(i++)) != 0) ? new Date(tempTime) : null);
        record.setReturnExpected(rs.getString(i++).equals("1") ? yes : no);
        record.setReturnTime(((tempTime = rs.getLong(i++)) != 0) ? new Date(tempTime) : null);

        record.setAckRequired(rs.getString(i++).equals("1") ? yes : no);
        record.setAckTime(((tempTime = rs.getLong(i++)) != 0) ? new Date(tempTime) : null);
        record.setAckOperatorDbid(rs.getLong(i++));

        record.setFieldAckRequired(rs.getString(i++).equals("1") ? yes : no);
        record.setFieldAckPending(rs.getString(i++).equals("1") ? yes : no);
        record.setTemplate(rs.getString(i++));

        record.setCategory(rs.getString(i++));

        record.setProcessID(rs.getInt(i++));
        record.setIncidentClosedTime(((tempTime = rs.getLong(i++)) != 0) ? new Date(tempTime) : null);
        record.setToDoSort(rs.getInt(i++));

        long[] levels = new long[10];

        for (int count = 0; count < 10; count++)
        {
            levels[count] =   rs.getLong(i++);
        }
        record.setLevels(levels);

        // Make sure a blank String really goes in instead of null
        String comments = unescapeDbString(rs.getString(i++));
        if (comments == null) comments = "";
        record.setComments(comments);

        return record;
    }

    /**
     * Stick the LONG_TEXT and MESSAGE_TEXT in the specified event record. This is used in addition to the
     * getRecordFromResultSet method which only gets the low level data from an event record (without the text)
     * <p/>
     * @param record the event record whose text we are getting.
     */
    private void loadRecordText(CoreEventRecord record) throws DatabaseException
    {
        String sql = "SELECT TEXT_NAME_, VALUE_, SEQUENCE_NO_ " +
                    "From EVENT_RECORD_TEXT Where RECORD_ID_ = " + record.getRecordID() +
                    " ORDER BY TEXT_NAME_, SEQUENCE_NO_";
        String oldName, newName, oldValue, newValue;

        Statement textStmt = null;
        try
        {
            if (trace.verbose) timing = System.currentTimeMillis();

            textStmt = bridge.executeQuery(sql);
            ResultSet textRS = textStmt.getResultSet();

            // Rows for one name are joined in the order they arrive. This relies on the rows for
            // each name coming together and by sequence. The ORDER BY lists TEXT_NAME_ before
            // SEQUENCE_NO_ for that reason. A null VALUE_ counts as "".
            if (textRS.next())
            {
                oldName = textRS.getString(1);
                oldValue = textRS.getString(2);
                if (oldValue == null) oldValue = ""; 

                // Parts with the same name are joined; when the name changes, fill the information we
                // have so far into the event record, and then set the temp pointers to the current
                // row.
                while (textRS.next())
                {
                    newName = textRS.getString(1);
                    newValue = textRS.getString(2);
                    if (newValue == null) newValue = "";
                    
                    if (newName.equals(oldName))
                    {
                        oldValue += newValue;
                    }
                    else
                    {
                         // The joined text is unescaped once, after all of its parts are joined.
                         // An escape split across two parts is still read whole.
                         setRecordText(record, oldName, unescapeDbString(oldValue));
                        oldName = newName;
                        oldValue = newValue;
                    }
                }

                // Stores the last group, which the loop never flushes because no name change
                // follows it.
                setRecordText(record, oldName, unescapeDbString(oldValue));
            }

            if (trace.verbose) trace.info("Milliseconds to execute SQL statement: " + (System.currentTimeMillis() - timing));
        }
        catch (SQLException e)
        {
            throw bridge.convertException(e);
        }
        finally
        {
            bridge.closeStatement(textStmt);
        }
    }



    /**
     * Return true if the incident of the specified event record can be closed, false otherwise. Based on the incident
     * start record id, count the records of this incident that are not closed. If there are none, this incident can be closed.
     * <p/>
     * @param eventRecord is the specified record to reference.
     * @throws DatabaseException
     */

    public final boolean incidentCanBeClosed(CoreEventRecord eventRecord) throws DatabaseException
    {
        boolean canBeClosed = true;
        StringBuffer sql = new StringBuffer(" Select count(1) From EVENT_RECORD ");
        sql.append(" Where INCIDENT_START_RECORD_ID_ = ");
        sql.append(eventRecord.getIncidentStartRecordID());
        sql.append(" AND TODO_SORT_ <> 6");

        Statement stmt = null;
        try
        {
            try
            {
                if (trace.verbose) timing = System.currentTimeMillis();

                stmt = bridge.executeQuery(sql.toString());

                ResultSet rs = stmt.getResultSet();

                // If any records are found, the incident cannot be closed.
                if (rs.next())
                {
                    // Need to check to see if there are other events in this incident
                    if (rs.getInt(1) > 0)
                    {
                        // Incident cannot be closed.
                        canBeClosed = false;
                    }
                }

                if (trace.verbose) trace.info("Milliseconds to execute SQL statement: " + (System.currentTimeMillis() - timing));
            }
            finally
            {
                bridge.closeStatement(stmt);
            }

            return canBeClosed;
        }
        catch (SQLException e)
        {
            if (reestablishConnectionIfNeeded()){
                return incidentCanBeClosed(eventRecord);
            } else {
                if (trace.general) trace.error("Database Exception occured. ", e);
                throw getDatabaseException(e);
            }
        }
    }

    /**
     * Commit the db store to the DB on disk
     *
     * @throws DatabaseException if the db throws an SQLException
     */
    public void commit() throws DatabaseException {
        try {
            bridge.commit();
        }
        catch (SQLException e) {
            String msg = "Exception while commiting to events database. ";
            if (trace.general) trace.error(msg, e);
             throw bridge.convertException(msg, e);
        }
    }

    /**
     * Helper method - takes the name and value of a record text item, and stores it
     * in the CoreEventRecord in the LongText, MessageText or EventValues attribute. This is
     * used when the record is being retrieved from the database.
     */
    private void setRecordText(CoreEventRecord record, String name, String value)
    {
        if (name.equals("LONG_TEXT"))
        {
            record.setLongText(value);
        }
        else if (name.equals("MESSAGE_TEXT"))
        {
            record.setMessageText(value);
        }
        else if( name.equals("EVENT_VALUES"))
        {
           // Retrieve the byte array from its hex string format
           if( (value == null) || (value.length() == 0))
           {
                return;
           }

           // Reads two hex digits per byte, the reverse of the insert encoding. Example: "05ff10"
           // becomes {5, -1, 16}. An odd trailing character is ignored.
           int limit = value.length()/2;
           byte[] eventValues = new byte[limit];
           for(int i=0; i<limit; i++)
           {
                eventValues[i] = (byte) Integer.parseInt (value.substring(2*i,2*i+2), 16);
           }

           // add the retrieved event values to the service event
           record.setEventValues( eventValues);
        }
    }

    /**
     * Insert the following type of information into the EVENT_RECORD_TEXT table:
     * <p/>
     * <b>String Name</b>: LONG_TEXT, MESSAGE_TEXT or EVENT_VALUES, used to map to the attribute in the CoreEventRecord
     * <b>String Value</b>: the text of what we are storing.
     */
    private void insertEventRecordText(long recordID, String name, String value) throws SQLException
    {
        String sql = "Insert into EVENT_RECORD_TEXT (RECORD_ID_, TEXT_NAME_, VALUE_, SEQUENCE_NO_ ) values (";

        value = escapeDbString(value);
        insertTextHelper(sql, recordID , name, value );
    }

    private void insertTextHelper(String sql, long recordID, String name, String value) throws SQLException
    {
        // If the value is null or empty, don't do anything
        if (value == null || value.length() == 0){
            return;
        }

        // The value is cut into pieces no longer than the bridge maximum. Each piece is a row
        // numbered from 0 in SEQUENCE_NO_, so readers can join them in order.
        String[] parts = getStringParts(value, bridge.getMaxStringLength());

        // Separate string into multiple rows if necessary.
        for (int k = 0; k < parts.length; k++)
        {
            StringBuffer values = new StringBuffer(100 + 1);
            values.append(Long.toString(recordID)).append(',');
            values.append('\'').append(name).append('\'').append(',');
            // The value is already escaped by escapeDbString in the caller. Only the
            // database-specific escaping is applied here, per piece.
            values.append('\'').append(bridge.escapeDbSpecific(parts[k])).append('\'').append(',');
            values.append(Long.toString(k)).append(')');
            values.insert(0, sql);

            bridge.executeUpdate(values.toString());
        }
    }


    /**
     * Get the highest RECORD_ID_ in the REPORTING_ACTION table.
     * This is used when a new CoreRARecord object is created
     * to insure that the this record ID will be unique.
     * <p/>
     * @return the largest record ID in the RA table
     */
    public final long getMaxRARecordID() throws DatabaseException {
        String sql = "SELECT max(RECORD_ID_) FROM REPORTING_ACTION ";

        long maxRecordID = 0;

        Statement stmt = null;
        try
        {
            try
            {
                if (trace.verbose) timing = System.currentTimeMillis();

                stmt = bridge.executeQuery(sql);
                ResultSet rs = stmt.getResultSet();

                // MAX returns one row, so the loop reads at most one value. An empty table gives
                // 0.
                while (rs.next())
                {
                    maxRecordID = rs.getLong(1);
                }

                if (trace.verbose) trace.info("Milliseconds to execute SQL statement: " + (System.currentTimeMillis() - timing));
            }
            finally
            {
                bridge.closeStatement(stmt);
            }

            return maxRecordID;
        }
        catch (SQLException e)
        {
            if (reestablishConnectionIfNeeded()){
                return getMaxRARecordID();
            } else {
                throw getDatabaseException("Exception while selecting max RA RecordID. ", e);
            }
        }
    }


    /**
     * Insert a record into the database for a running reporting action.
     *
     * @param raRecord is the CoreRARecord whose information will be inserted
     * @param commitToDB if false do not commit to the database
     * @throws DatabaseException
     */
    public final void addRARecord(CoreRARecord raRecord, boolean commitToDB) throws DatabaseException {
        if (trace.verbose) trace.info("Entering addRARecord(CoreRARecord) method");

        String sql = "Insert into REPORTING_ACTION ( RECORD_ID_, TYPE_, TEMPLATE_NAME_, EVENT_RECORD_ID_,  " +
                    "STATUS_CODE_, STATUS_TEXT_, TIME_START_, TIME_END_, CONFIG_TEXT_, OUTPUT_TEXT_, LOCATION_DBID_, RUN_CONDITION_)" +
                    " values (";

        StringBuffer values = new StringBuffer(100 + 1);
        values.append(Long.toString(raRecord.getRecordID())).append(',');
        values.append(Long.toString(raRecord.getRAType())).append(',');
        values.append('\'').append(raRecord.getServiceName() == null ? "" : bridge.escapeDbSpecific(raRecord.getServiceName())).append('\'').append(',');
        values.append(Long.toString(raRecord.getEventRecordID())).append(',');
        values.append(Long.toString(raRecord.getStatusCode())).append(',');

        boolean hasLongStatusText = false;
        boolean hasLongConfigText = false;
        boolean hasLongOutputText = false;

        String statusText = escapeDbString(raRecord.getStatusText());
        // Status text longer than the column allows is stored as LONG_TEXT_PLACEHOLDER, and the
        // real text goes to REPORTING_ACTION_TEXT after the row insert. setHasLongText marks the
        // record so that reads load it.
        if (statusText != null && (statusText.length() > bridge.getMaxStringLength()))
        {
            values.append('\'').append(LONG_TEXT_PLACEHOLDER).append('\'');
            raRecord.setHasLongText(true);
            hasLongStatusText = true;
        }
        else
        {
            values.append('\'').append(statusText == null ? "" : bridge.escapeDbSpecific(statusText)).append('\'');
        }
        values.append(',');
        values.append(Long.toString(raRecord.getStartTime() == null ? 0 : raRecord.getStartTime().getTime())).append(',');
        values.append(Long.toString(raRecord.getEndTime() == null ? 0 : raRecord.getEndTime().getTime())).append(',');

        String configText = escapeDbString(raRecord.getConfigText());
        if (configText != null && (configText.length() > bridge.getMaxStringLength()))
        {
            values.append('\'').append(LONG_TEXT_PLACEHOLDER).append('\'');
            raRecord.setHasLongText(true);
            hasLongConfigText = true;
        }
        else
        {
            values.append('\'').append(configText == null ? "" : bridge.escapeDbSpecific(configText)).append('\'');

        }
        values.append(',');

        String outputText = escapeDbString(raRecord.getOutputText());
        if (outputText != null && (outputText.length() > bridge.getMaxStringLength()))
        {
            values.append('\'').append(LONG_TEXT_PLACEHOLDER).append('\'');
            raRecord.setHasLongText(true);
            hasLongOutputText = true;
        }
        else
        {
            values.append('\'').append(outputText == null ? "" : bridge.escapeDbSpecific(outputText)).append('\'');
        }

        values.append(',');
        values.append(raRecord.getRALocation());
        values.append(',');

        RunCondition runCondition = raRecord.getRunCondition();
        String runConditionString = runCondition == null ? "" : runCondition.toDbString();
        // A run condition has no overflow table, so one longer than the bridge maximum is rejected
        // with IllegalArgumentException rather than DatabaseException. The row is not inserted.
        if (runConditionString.length() > bridge.getMaxStringLength()){
            throw new IllegalArgumentException("Cannot insert alarm action because the alarm action run condition string exceeds " + bridge.getMaxStringLength() + " chars");
        } else {
            values.append('\'').append(bridge.escapeDbSpecific(runConditionString)).append('\'');
        }

        values.append(')');
        values.insert(0, sql);

        try
        {
            bridge.executeUpdate(values.toString());

            // Add the long text for the appropriate parts of the RA
            if (hasLongStatusText)
            {
                insertReportingActionText(raRecord.getRecordID(), "STATUS_TEXT", raRecord.getStatusText());
            }
            if (hasLongConfigText)
            {
                insertReportingActionText(raRecord.getRecordID(), "CONFIG_TEXT", raRecord.getConfigText());
            }
            if (hasLongOutputText)
            {
                insertReportingActionText(raRecord.getRecordID(), "OUTPUT_TEXT", raRecord.getOutputText());
            }
            // With commitToDB false, the row and its text stay uncommitted until a later commit.
            if(commitToDB)
                bridge.commit();
            
            if (trace.verbose) trace.info("Completed inserting RA Record :" + raRecord.toString());
        }
        catch (SQLException e)
        {
            if (reestablishConnectionIfNeeded()){
                addRARecord(raRecord, commitToDB);
            } else {
                throw getDatabaseException(e);
            }
        }
        if (trace.verbose) trace.info("Exiting addRARecord(CoreRARecord) method");
    }

    /**
     * Delete the RA record with the specified record id, together with its text.
     * <p/>
     * @param recordID the id of the record to be deleted
     */
    public final void deleteRARecord(long recordID) throws DatabaseException {
        if (trace.verbose) trace.info("Entering deleteRARecord(long) method");

        String raDelete = "Delete From REPORTING_ACTION Where RECORD_ID_ = " + recordID;
        String raTextDelete = "Delete From REPORTING_ACTION_TEXT Where RECORD_ID_ = " + recordID;

        try{
            // Delete from the  REPORTING_ACTION_TEXT
            bridge.executeUpdate(raTextDelete);

            // Delete rows from the REPORTING_ACTION table and commit
            bridge.executeUpdate(raDelete);
            bridge.commit();
        }
        catch (SQLException e)
        {
            if (reestablishConnectionIfNeeded()){
                deleteRARecord(recordID);
            } else {
                throw getDatabaseException("Exception encountered deleting a RA record: ", e);
            }
        }
        if (trace.verbose) trace.info("Exiting from deleteRARecord(long) method");
    }

    public List selectAllRAs() throws DatabaseException {
        try {
            return getRARecords(null);
        } catch (DatabaseException e) {
            if (reestablishConnectionIfNeeded()){
                return selectAllRAs();
            } else {
                notifyUser(e);
                throw e;
            }
        }
    }

    public List selectActiveRAs() throws DatabaseException {
        // Status codes 1 and 2 are the ones treated as active here.
        String constraint = " STATUS_CODE_ = 1 OR STATUS_CODE_ = 2";
        try {
            return getRARecords(constraint);
        } catch (DatabaseException e) {
            if (reestablishConnectionIfNeeded()){
                return selectActiveRAs();
            } else {
                notifyUser(e);
                throw e;
            }
        }
    }

    public List selectEventRAs(long eventRecordID) throws DatabaseException {
        String constraint = " EVENT_RECORD_ID_ = " + eventRecordID;
        try {
            return getRARecords(constraint);
        } catch (DatabaseException e) {
            if (reestablishConnectionIfNeeded()){
                return selectEventRAs(eventRecordID);
            } else {
                notifyUser(e);
                throw e;
            }
        }
    }

    /**
     * Generate a list of CoreRARecord objects from the REPORTING_ACTION table matching the
     * specified constraint. The long text parts are loaded for the records that have them.
     * <p/>
     * @param constraint the where condition, or null for all records.
     * @return a list of CoreRARecord objects.
     */
    private final List getRARecords(String constraint) throws DatabaseException {
        if (trace.verbose) trace.info("Entering getEventRAs(long) method");

        // Put all RA(s) for the specified record in this list
        List raList = new ArrayList();

        String sql = "SELECT " + raAttributeList + " FROM REPORTING_ACTION ";

        if (constraint != null) sql += " WHERE " + constraint;

        Statement stmt = null;
        try
        {
            try
            {
                if (trace.verbose) timing = System.currentTimeMillis();

                stmt = bridge.executeQuery(sql);
                ResultSet rs = stmt.getResultSet();

                while (rs.next())
                {
                    raList.add(getRAFromResultSet(rs));
                }
                if (trace.verbose) trace.info("Milliseconds to execute SQL statement: " + (System.currentTimeMillis() - timing));
            }
            finally
            {
                bridge.closeStatement(stmt);
            }
        }
        catch (SQLException e)
        {
            if (trace.general) trace.error("Encountered SQLException ", e);
            throw bridge.convertException(e);
        }

        // Now need to get the LONG_TEXT parts for each RA in the raList.
        // Only fill in the attributes in the CoreRARecord that have long text in
        // their columns.
        for (int i = 0; i < raList.size(); i++)
        {
            CoreRARecord aRecord = (CoreRARecord) raList.get(i);
            // Only records marked by a placeholder need the extra query. The others already hold
            // their full text.
            if (aRecord.getHasLongText())
            {
                loadReportingActionText(aRecord);
            }
        }

        if (trace.verbose) trace.info("Exiting from getEventRAs(long) method");
        return raList;
    }

    /**
     * Update the STATUS_CODE_ and the status
     * text of the specified reporting action record. This method
     * conditionally updates the start and end times of the RA if the status code
     * is running or done respectively.
     * <p/>
     * @param raRecord is the record whose status information is to be updated.
     */
    public void updateRAStatus(CoreRARecord raRecord) throws DatabaseException {
        int status = raRecord.getStatusCode();
        // Unlike addRARecord, an update does not spill long status text to the text table. The
        // text is cut to the bridge maximum.
        String statusText = CJIO.cutStringToLength(escapeDbString(raRecord.getStatusText()), bridge.getMaxStringLength());
        StringBuffer buff = new StringBuffer("Update REPORTING_ACTION Set ");
        buff.append("STATUS_CODE_ = ").append(status);
        buff.append(',');

        buff.append("STATUS_TEXT_ = ").append('\'').append(bridge.escapeDbSpecific(statusText)).append("'");

        // Status 2 also stores the start time and status 3 the end time. The record must hold a
        // non-null time for that status.
        if(status == 2){
            buff.append(',');
            buff.append("TIME_START_ = ").append(raRecord.getStartTime().getTime());
        } else if (status == 3){
            buff.append(',');
            buff.append("TIME_END_ = ").append(raRecord.getEndTime().getTime());
        }

        buff.append(" Where RECORD_ID_ = ").append(raRecord.getRecordID());
        try{
            bridge.executeUpdate(buff.toString());
            bridge.commit();
        } catch (SQLException e) {
            if (reestablishConnectionIfNeeded()){
                updateRAStatus(raRecord);
            } else {
                if (trace.general) trace.error("Encountered SQLException ", e);
                throw getDatabaseException(e);
            }
        }
    }

    /**
     * Clears the run condition of the specified reporting action record.
     * @param raRecord the record whose run condition is cleared
     * @throws DatabaseException
     */
    public void zTestClearRunCondition(CoreRARecord raRecord) throws DatabaseException {
        StringBuffer buff = new StringBuffer("Update REPORTING_ACTION Set ");
        buff.append("RUN_CONDITION_ = ''");

        buff.append(" Where RECORD_ID_ = ").append(raRecord.getRecordID());
        try{
            bridge.executeUpdate(buff.toString());
            bridge.commit();
        } catch (SQLException e) {
            if (reestablishConnectionIfNeeded()){
                zTestClearRunCondition(raRecord);
            } else {
                if (trace.general) trace.error("Encountered SQLException ", e);
                throw getDatabaseException(e);
            }
        }
    }

    /**
     * Generate a CoreRARecord object based on the specified ResultSet object.
     * Fills in all attributes of the RA record except for the long text parts.
     * <p/>
     * @param rs is the ResultSet containing the RA information.
     * @return a CoreRARecord object
     */
    private final CoreRARecord getRAFromResultSet(final ResultSet rs) throws SQLException
    {
        int column = 1;

        CoreRARecord record = new CoreRARecord();

        record.setRecordID(rs.getLong(column++));
        record.setRAType(rs.getInt(column++));
        // TEMPLATE_NAME_ is read but not stored in the record
        rs.getString(column++);
        record.setEventRecordID(rs.getLong(column++));

        record.setStatusCode(rs.getInt(column++));
        String tempText = rs.getString(column++);
        // The placeholder in a column is how a read learns that the full text lives in
        // REPORTING_ACTION_TEXT. getRARecords then loads it and replaces the placeholder.
        if (tempText != null && tempText.equals(LONG_TEXT_PLACEHOLDER))
        {
            record.setHasLongText(true);
        }
        record.setStatusText(unescapeDbString(tempText));

        long tempTime;
        record.setStartTime(((tempTime = rs.getLong(column++)) != 0) ? new Date(tempTime) : null);
        record.setEndTime(((tempTime = rs.getLong(column++)) != 0) ? new Date(tempTime) : null);

        tempText = rs.getString(column++);
        if (tempText != null && tempText.equals(LONG_TEXT_PLACEHOLDER))
        {
            record.setHasLongText(true);
        }
        record.setConfigText(unescapeDbString(tempText));

        tempText = rs.getString(column++);
        if (tempText != null && tempText.equals(LONG_TEXT_PLACEHOLDER))
        {
            record.setHasLongText(true);
        }
        record.setOutputText(unescapeDbString(tempText));
        record.setRALocation(rs.getLong(column++));
        record.setRunCondition(RunCondition.fromDbString(rs.getString(column++)));

        return record;
    }

    /**
     * Insert the following type of information into the REPORTING_ACTION_TEXT table:
     * <p/>
     * <b>String Name</b>: either STATUS_TEXT, CONFIG_TEXT, or OUTPUT_TEXT used to map to the attribute in the CoreRARecord
     * <b>String Value</b>: the text of what we are storing.
     */
    private void insertReportingActionText(long recordID, String name, String value) throws SQLException
    {
        String sql = "Insert into REPORTING_ACTION_TEXT (RECORD_ID_, TEXT_NAME_, VALUE_, SEQUENCE_NO_ ) values (";

        value = escapeDbString(value);
        insertTextHelper(sql, recordID , name, value );
    }

    /**
     * Stick the STATUS_TEXT, CONFIG_TEXT, or OUTPUT_TEXT in the specified CoreRARecord. This is used in addition
     * to the getRAFromResultSet method which only gets the low level data from an RA (without the text)
     * <p/>
     * @param record the RA record in question
     */
    private void loadReportingActionText(CoreRARecord record)    throws DatabaseException {
        String sql = "SELECT TEXT_NAME_, VALUE_, SEQUENCE_NO_ " +
                    "From REPORTING_ACTION_TEXT Where RECORD_ID_ = " + record.getRecordID() +
                    " ORDER BY TEXT_NAME_, SEQUENCE_NO_";
        String oldName;
        String newName;
        String oldValue;
        String newValue;

        Statement textStmt = null;
        try
        {
            if (trace.verbose) timing = System.currentTimeMillis();

            textStmt = bridge.executeQuery(sql);
            ResultSet textRS = textStmt.getResultSet();

            // Same joining rule as loadRecordText, applied to REPORTING_ACTION_TEXT.
            if (textRS.next())
            {
                oldName = textRS.getString(1);
                oldValue = textRS.getString(2);
                if (oldValue == null) oldValue = "";

                // Parts with the same name are joined; when the name changes, fill the information we
                // have so far into the record, and then set the temp pointers to the current
                // row.
                while (textRS.next())
                {
                    newName = textRS.getString(1);
                    newValue = textRS.getString(2);
                    if (newValue == null) newValue = "";
                    
                    if (newName.equals(oldName))
                    {
                        oldValue += newValue;
                    }
                    else
                    {
                        setReportingActionText(record, oldName, unescapeDbString(oldValue));
                        oldName = newName;
                        oldValue = newValue;
                    }
                }
                // Flushes the final group, as in loadRecordText.
                setReportingActionText(record, oldName, unescapeDbString(oldValue));
            }

            if (trace.verbose) trace.info("Milliseconds to execute SQL statement: " + (System.currentTimeMillis() - timing));
        }
        catch (SQLException e)
        {
            if (trace.general) trace.error("Encountered SQLException ", e);
            throw bridge.convertException(e);
        }
        finally
        {
            bridge.closeStatement(textStmt);
        }
    }

    /**
     * Helper method - takes the name and value of a record text item, and stores it
     * in the CoreRARecord in the either the STATUS_TEXT, CONFIG_TEXT, or OUTPUT_TEXT attributes.
     * This is used when the record is being retrieved from the database.
     */
    private void setReportingActionText(CoreRARecord record, String name, String value)
    {
        if (name.equals("STATUS_TEXT"))
        {
            record.setStatusText(value);
        }
        else if (name.equals("CONFIG_TEXT"))
        {
            record.setConfigText(value);
        }
        else if (name.equals("OUTPUT_TEXT"))
        {
            record.setOutputText(value);
        }
    }

    /**
     * Return true if the specified RA record already exists in the database. False otherwise.
     * <p/>
     * @param raRecordID the ID of the record to query for.
     * @return true if it is in the database, false other wise
     * @throws DatabaseException
     */
    public boolean raExists(long raRecordID) throws DatabaseException {
        String sql = "Select RECORD_ID_ from REPORTING_ACTION Where RECORD_ID_ = " + raRecordID;
        Statement stmt = null;

        try
        {
            try
            {
                stmt = bridge.executeQuery(sql);

                ResultSet rs = stmt.getResultSet();
                return rs.next();
            }
            finally
            {
                bridge.closeStatement(stmt);
            }
        }
        catch (SQLException e)
        {
            if (reestablishConnectionIfNeeded()){
                return raExists(raRecordID);
            } else {
                if (trace.general) trace.error("Encountered SQLException ", e);
                throw getDatabaseException(e);
            }
        }
    }


    public final String DONOT_USE_selectWriteDbRA() throws DatabaseException
    {
        try
        {
            Statement stmt = null;
            try
            {
                String sql ="Select EVENT_TIME_, SOURCE_PATH_, DISPLAY_NAME_, EVENT_STATE_, RA_TEXT_ from WRITE_DB_RA";
                stmt = bridge.executeQuery(sql);

                ResultSet rs = stmt.executeQuery(sql);

                StringBuffer buff = new StringBuffer();
                String newLine = "\r\n";
                while(rs.next())
                {
                    buff.append("Event Time = ").append(rs.getTimestamp(1));
                    buff.append(newLine);
                    buff.append("Source Path = ").append(rs.getString(2));
                    buff.append(newLine);
                    buff.append("Display Name = ").append(rs.getString(3));
                    buff.append(newLine);
                    buff.append("Event State = ").append(rs.getString(4));
                    buff.append(newLine);
                    buff.append("Ra_Text_ = ").append(bridge.getLongString(rs, 5));
                    buff.append(newLine);
                    buff.append("---------------------------");
                    buff.append(newLine);
                }
                return buff.toString();
            }
            finally
            {
                bridge.closeStatement(stmt);
            }
        }
        catch (SQLException e)
        {
            if (trace.general) trace.error("Exception when selecting from WRITE_DB_RA :", e);
            throw bridge.convertException(e);
        }
    }

    private class EventReplicationProducerImpl extends BaseReplicationProducerImpl implements EventReplicationProducer
    {
        /**
         * Holds the row read ahead between calls to extractRecordText. It must be cleared by
         * doneExtractingRecordText before another scan starts.
         */
        private RecordTextEntry lastEntryPart;

        private EventReplicationProducerImpl(BaseDB database)
        {
            super(database);
        }

        public void replicateTo(EventReplicationConsumer consumer, LongOperationInteractionInterface feedback) throws Exception
        {
            super.replicateTo(consumer, feedback);
        }

        protected List<DatabaseDefinition.TableDefinition> getReplicationTables()
        {
            // REPORTING_ACTION_TEXT is not listed on its own. Its contents are sent by
            // replicateReportingActionTable through startRAText and consumeRAText, after the
            // REPORTING_ACTION rows.
            return Arrays.asList(eventRecordTD, eventRecordTextTD, reportingActionTD, writeDbRaTD);
        }

        protected void replicateTable(DatabaseDefinition.TableDefinition tableDef, BaseReplicationConsumer consumer)
                throws Exception
        {
            // Table definitions are compared by identity with the static instances, so only those
            // objects select the special paths.
            if (tableDef == eventRecordTextTD)
            {
                replicateEventRecordTextTable((EventReplicationConsumer) consumer);
            }
            else if( tableDef == reportingActionTD)
            {
                replicateReportingActionTable((EventReplicationConsumer) consumer);
            }
            else
            {
                super.replicateTable(tableDef, consumer);
            }
        }

        private void replicateEventRecordTextTable(EventReplicationConsumer consumer) throws Exception
        {
            // The ordering matches what extractRecordText expects. Each record's parts for one
            // name come together, sequence 0 first.
            String selectHistoryStr = "Select * From EVENT_RECORD_TEXT Order By RECORD_ID_, TEXT_NAME_, SEQUENCE_NO_";

            consumer.startEventRecordText();
            Statement stmt = null;
            try
            {
                stmt = bridge.executeQuery(selectHistoryStr);

                ResultSet rs = stmt.getResultSet();

                RecordTextEntry entry;
                while((entry = extractRecordText(rs)) != null)
                {
                    consumer.consumeEventRecordText(entry.recordId, entry.name, entry.value);
                    stepComplete();
                }
            }
            finally
            {
                // Runs even on failure, so a half-read entry cannot leak into the next scan.
                doneExtractingRecordText();
                bridge.closeStatement(stmt);
            }
            consumer.finishTable();
        }

        private void replicateReportingActionTable(EventReplicationConsumer consumer) throws Exception
        {
            // Column data follows the order in which columns were added to reportingActionTD. The
            // casts below depend on that order.
            ColumnData[] coldata = createColumnData(reportingActionTD);
            List extTextIds = new ArrayList();

            String selectRASQL = buildMigrationSelectStatement(reportingActionTD);
            consumer.startTable(reportingActionTD);

            Statement selectRAStmt = null;
            try
            {
                selectRAStmt = bridge.executeQuery(selectRASQL);
                ResultSet rs = selectRAStmt.getResultSet();

                while (rs.next())
                {
                    boolean progressed = true;
                    for (int i = 0; i < coldata.length; i++)
                    {
                        coldata[i].read(bridge, rs, i + 1);
                    }

                    ColumnData.Long recIdColData = (ColumnData.Long) coldata[0];

                    // Indexes 5, 8 and 9 are STATUS_TEXT_, CONFIG_TEXT_ and OUTPUT_TEXT_ in the
                    // definition order (RECORD_ID_ is 0, TYPE_ 1, TEMPLATE_NAME_ 2,
                    // EVENT_RECORD_ID_ 3, STATUS_CODE_ 4). Adding or reordering columns in the
                    // static block shifts these indexes.
                    ColumnData.String statusTextColData = (ColumnData.String) coldata[5];
                    ColumnData.String configTextColData = (ColumnData.String) coldata[8];
                    ColumnData.String outputTextColData = (ColumnData.String) coldata[9];

                    // A row holding the placeholder in any text column has its id remembered, so
                    // its full text can be sent after the table. Such a row does not count a step
                    // here.
                    if( (statusTextColData.getValue().equals(LONG_TEXT_PLACEHOLDER)
                            || configTextColData.getValue().equals(LONG_TEXT_PLACEHOLDER)
                            || outputTextColData.getValue().equals(LONG_TEXT_PLACEHOLDER))
                            && progressed)
                    {
                        // Each id is added at most once, because progressed is reset to true for
                        // every row.
                        extTextIds.add(new Long(recIdColData.getValue()));
                        progressed = false;
                    }

                    // The row is sent as stored, placeholder included. The full text follows later
                    // through consumeRAText.
                    consumer.consumeRow(coldata);

                    if (progressed) stepComplete();
                }
            }
            finally
            {
                bridge.closeStatement(selectRAStmt);
            }
            consumer.finishTable();

            // retrieve the extended text and send separately to replication consumer
            consumer.startRAText();
            // One record object is reused for every id. Its three texts are reset first, because
            // loading sets only the names found in the text table. Without the reset, one record's
            // text would carry into the next.
            CoreRARecord rec = new CoreRARecord();
            for (Iterator it = extTextIds.iterator(); it.hasNext();)
            {
                rec.setStatusText( null);
                rec.setConfigText( null);
                rec.setOutputText( null);

                long recordId = ((Long) it.next()).longValue();
                rec.setRecordID(recordId);

                loadReportingActionText(rec);
                // A text that was not in the text table stays null, and the consumer skips null
                // texts.
                consumer.consumeRAText(recordId, rec.getStatusText(),
                            rec.getConfigText(), rec.getOutputText());
            }
            consumer.finishTable();
        }


        private void doneExtractingRecordText()
        {
            lastEntryPart = null;
        }

        /**
         * Rebuilds one text value from its rows. The query must return rows ordered by record id,
         * name and sequence, and each value must start with a sequence 0 row. A sequence 0 row
         * ends the entry built so far. That row is kept in lastEntryPart, so the next call starts
         * from it instead of losing it. Returns null once the rows run out and no entry is
         * pending.
         */
        private RecordTextEntry extractRecordText(ResultSet rs) throws SQLException
        {
            // Starts from the row read ahead by the previous call, if there was one.
            RecordTextEntry curEntry = lastEntryPart;

            while( rs.next())
            {
                long recordId = rs.getLong(1);
                String name = rs.getString(2);
                int seqNum = rs.getInt(3);
                String value = rs.getString(4);

                // Sequence 0 marks the first part of a new value. Any other number is appended to
                // the current entry in the order the rows arrive.
                if (seqNum == 0)
                {
                    RecordTextEntry newEntry = new RecordTextEntry();
                    newEntry.recordId = recordId;
                    newEntry.name = name;
                    newEntry.value = value;

                    // A complete entry is already pending, so it is returned now. The row just
                    // read is saved as the start of the next entry.
                    if( curEntry != null)
                    {
                        lastEntryPart = newEntry;
                        return curEntry;
                    }
                    curEntry = newEntry;
                }
                else
                {
                    curEntry.value += value;
                }
            }

            // Clears the carried-over row so that a later call after the end returns null.
            lastEntryPart = null;
            return curEntry;
        }

        public class RecordTextEntry
        {
            public long recordId;
            public String name;
            public String value;
        }

    }

    private class EventReplicationConsumerImpl extends BaseReplicationConsumerImpl
            implements EventReplicationConsumer
    {
        private EventReplicationConsumerImpl(BaseDB database)
        {
            super(database);
        }

        @Override
        public void consumeRow( ColumnData[] coldata) throws SQLException, DatabaseException
        {
            // REPORTING_ACTION rows may carry text longer than a column allows, so they take their
            // own path. WRITE_DB_RA rows go through the truncating helper.
            if( currentTable == reportingActionTD)
            {
                consumeRaRow( coldata);
            }
            else if ( currentTable == writeDbRaTD)
            {
                consumeByTruncatingLongRowsHelper( coldata, currentTableSQL);
            }
            else
            {
                super.consumeRow( coldata);
            }
        }

        private void consumeRaRow( ColumnData[] coldata) throws SQLException, DatabaseException
        {
            String extStatusTextStr = null;
            String extConfigTextStr = null;
            String extOutputTextStr = null;
            long recId;

            PreparedStatement insertRAPS = null;
            try
            {
                insertRAPS = bridge.getPreparedStatement(currentTableSQL);

                ColumnData.Long recIdColData = (ColumnData.Long) coldata[0];
                recId = recIdColData.getValue();

                ColumnData.String statusTextColData = (ColumnData.String) coldata[5];
                // A text longer than the bridge maximum cannot go into the column. The placeholder
                // is stored in the row and the full text is written after the insert. This mirrors
                // what addRARecord does.
                if (statusTextColData.getValue().length() > bridge.getMaxStringLength())
                {
                    extStatusTextStr = statusTextColData.getValue();
                    statusTextColData.setValue(LONG_TEXT_PLACEHOLDER);
                }

                ColumnData.String configTextColData = (ColumnData.String) coldata[8];
                if (configTextColData.getValue().length() > bridge.getMaxStringLength())
                {
                    extConfigTextStr = configTextColData.getValue();
                    configTextColData.setValue(LONG_TEXT_PLACEHOLDER);
                }

                ColumnData.String outputTextColData = (ColumnData.String) coldata[9];
                if (outputTextColData.getValue().length() > bridge.getMaxStringLength())
                {
                    extOutputTextStr = outputTextColData.getValue();
                    outputTextColData.setValue(LONG_TEXT_PLACEHOLDER);
                }

                // The byte count is accumulated across rows for commitIfNeeded.
                for (int i = 0; i < coldata.length; i++)
                {
                    bytesWritten += coldata[i].write(bridge, insertRAPS, i + 1);
                }

                bridge.executeUpdate(insertRAPS);
            }
            finally
            {
                bridge.finishPreparedStatement(insertRAPS);
            }

            // The row must exist before consumeRAText updates it or adds text rows for its id.
            commitIfNeeded(false);

            // insert the extended text, if any exists
            consumeRAText( recId, extStatusTextStr, extConfigTextStr, extOutputTextStr);
        }

        public void startRAText() throws Exception
        {
            // Don't need to do anything
        }

        public void consumeRAText(long recordId, String statusText, String configText, String outputText) throws SQLException, DatabaseException
        {
            if( statusText != null)
            {
                updateExtendedText(recordId, statusText,
                            "Update REPORTING_ACTION Set STATUS_TEXT_ = ? Where RECORD_ID_ = ?",
                            "STATUS_TEXT");
                bytesWritten += statusText.length();
            }

            if( configText != null)
            {
                updateExtendedText(recordId, configText,
                            "Update REPORTING_ACTION Set CONFIG_TEXT_ = ? Where RECORD_ID_ = ?",
                            "CONFIG_TEXT");
                bytesWritten += configText.length();
            }

            if( outputText != null)
            {
                updateExtendedText(recordId, outputText,
                            "Update REPORTING_ACTION Set OUTPUT_TEXT_ = ? Where RECORD_ID_ = ?",
                            "OUTPUT_TEXT");
                bytesWritten += outputText.length();
            }

            commitIfNeeded(false);
        }

        private void updateExtendedText(long recordId, String textStr, String updateSqlStmt, String textName) throws SQLException
        {
            // A text that fits replaces the placeholder in its column. A longer one goes to
            // REPORTING_ACTION_TEXT, and the placeholder stays in the column so readers know to
            // load it.
            if( textStr.length() <= bridge.getMaxStringLength())
            {
                PreparedStatement ps = null;
                try
                {
                    ps = bridge.getPreparedStatement(updateSqlStmt);
                    ps.setString(1, textStr);
                    ps.setLong(2, recordId);

                    bridge.executeUpdate( ps);
                }
                finally
                {
                    bridge.finishPreparedStatement(ps);
                }
            }
            else
            {
                insertReportingActionText(recordId, textName, textStr);
            }
        }


        public void startEventRecordText() throws Exception
        {
            commitIfNeeded( true);
        }

        public void consumeEventRecordText(long recordId, String name, String value) throws SQLException
        {
            String sql = "Insert into EVENT_RECORD_TEXT (RECORD_ID_, TEXT_NAME_, VALUE_, SEQUENCE_NO_ ) values (";
            insertTextHelper(sql, recordId, name, value );
            // This is an estimate: 20 for the fixed columns plus the name and value lengths.
            bytesWritten += 20 + name.length() + value.length();
            commitIfNeeded(false);
        }
    }

}
