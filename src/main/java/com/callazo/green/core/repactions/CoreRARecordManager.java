package com.callazo.green.core.repactions;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.database.DatabaseException;
import com.callazo.green.core.database.EventDB;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Reads and writes reporting-action (alarm action) records in the REPORTING_ACTION tables of the
 * event database. New records get the next free record id.
 */
public class CoreRARecordManager
{
    /**
     * Used only by raExists, and only when verbose.
     */
    private static final CJTrace trace = new CJTrace(CoreRARecordManager.class);

    /** Last record id handed out; -1 until read from the database. */
    private static long lastRecordID = -1;

    /**
     * Looked up on every call, never cached.
     */
    private static EventDB getDB()
    {
        return CoreDatabaseServer.getEventDB();
    }

    /**
     * Gives the record the next record id and stores it.
     */
    public static synchronized void addRecord(CoreRARecord record) throws CoreRARecordException
    {
        // Synchronized so that two callers in this process never receive the same id.
        try
        {
            // Read lazily on first use, or again after a failed add, so ids continue from the
            // database maximum.
            if (lastRecordID < 0)
                lastRecordID = getDB().getMaxRARecordID();
            // The counter moves before the insert; if the insert fails, the reset below discards
            // that value.
            record.setRecordID(++lastRecordID);
            getDB().addRARecord(record, true);
        }
        catch (DatabaseException e)
        {
            // the cached id may be stale (e.g. another writer); read it again next time
            lastRecordID = -1;
            throw new CoreRARecordException("Could not add reporting action record: " + e.getMessage(), e);
        }
    }

    /**
     * Stores a record read from an XML export as it is (its record id is kept); the caller
     * commits.
     */
    public static synchronized void insertXMLReportingActionRecord(CoreRARecord record) throws CoreRARecordException
    {
        try
        {
            // The id is kept as it is; with false the record is not committed here.
            getDB().addRARecord(record, false);
            // Moves the cached counter only once it is loaded; while it is -1, the next addRecord
            // reads the maximum again, imported ids included.
            if (record.getRecordID() > lastRecordID && lastRecordID >= 0)
                lastRecordID = record.getRecordID();
        }
        catch (DatabaseException e)
        {
            throw new CoreRARecordException("Could not import reporting action record " + record.getRecordID() + ": " + e.getMessage(), e);
        }
    }

    /**
     * Sets the status of the record and stores it; status 2 (running) records the time as start
     * time, status 3 (done) as end time.
     */
    public static synchronized void updateRecord(CoreRARecord record, int status, String text, Date time) throws CoreRARecordException
    {
        // Status and text are set on the object before the write, so they stay set there even when
        // the write fails.
        record.setStatusCode(status);
        record.setStatusText(text);
        // Other codes, for example 4 (failed) or 5 (aborted), set neither time.
        if (status == 2)
            record.setStartTime(time);
        else if (status == 3)
            record.setEndTime(time);
        try
        {
            getDB().updateRAStatus(record);
        }
        catch (DatabaseException e)
        {
            throw new CoreRARecordException("Could not update reporting action record " + record.getRecordID() + ": " + e.getMessage(), e);
        }
    }

    public static synchronized void deleteRecord(long recordID) throws CoreRARecordException
    {
        try
        {
            getDB().deleteRARecord(recordID);
        }
        catch (DatabaseException e)
        {
            throw new CoreRARecordException("Could not delete reporting action record " + recordID + ": " + e.getMessage(), e);
        }
    }

    /**
     * @return all reporting action records
     */
    public static List<CoreRARecord> getAllRAs() throws CoreRARecordException
    {
        try
        {
            return getDB().selectAllRAs();
        }
        catch (DatabaseException e)
        {
            throw new CoreRARecordException("Could not read reporting action records: " + e.getMessage(), e);
        }
    }

    /**
     * @return the records still to be run (pending or running)
     */
    public static List<CoreRARecord> getActiveRAs() throws CoreRARecordException
    {
        try
        {
            return getDB().selectActiveRAs();
        }
        catch (DatabaseException e)
        {
            throw new CoreRARecordException("Could not read active reporting action records: " + e.getMessage(), e);
        }
    }

    /**
     * @return the records of the alarm/event record
     */
    public static List<CoreRARecord> getEventRAs(long eventRecordID) throws CoreRARecordException
    {
        try
        {
            return getDB().selectEventRAs(eventRecordID);
        }
        catch (DatabaseException e)
        {
            throw new CoreRARecordException("Could not read reporting action records of event " + eventRecordID + ": " + e.getMessage(), e);
        }
    }

    /**
     * @return true when the reporting action record is still in the database
     */
    public static boolean raExists(long recordID) throws CoreRARecordException
    {
        // Loads every record to look for one id, so the cost grows with the table.
        for (Iterator it = getAllRAs().iterator(); it.hasNext();)
        {
            if (((CoreRARecord)it.next()).getRecordID() == recordID)
                return true;
        }
        if (trace.verbose)
            trace.info("Reporting action record " + recordID + " no longer exists");
        return false;
    }
}
