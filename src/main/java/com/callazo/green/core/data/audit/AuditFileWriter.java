/*
 * Appends audit records to a text file and periodically renames that file aside as a dated
 * archive. getAuditFileLog reads the enable flag from the audit configuration node. initialize
 * then stores the file name and archive period in static fields, which every instance and the
 * single static TimedEvent share, and schedules the first archive run. Every write and every
 * archive rename takes the same static lock. Because each write reopens the file by name, records
 * written after a rename land in a freshly created file. The timed event archives and then
 * reschedules itself from the current time.
 */
package com.callazo.green.core.data.audit;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.TimedEvent;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreBooleanNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.utility.ErrorManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class AuditFileWriter extends AuditWriter implements IAuditLog {
    private static final CJTrace trace = new CJTrace(AuditFileWriter.class);
    /**
     * Server property that names the audit log file; getLogFile resolves a relative name under the
     * system directory.
     */
    public static final String AUDIT_LOG_ARCHIVE_KEY = "auditlog.filename";
    public static final String AUDIT_LOG_ARCHIVE_DEFAULT = "auditlog.txt";
    private static String logFileName;
    private static String archivePeriod;
    /**
     * Static, so it serializes appends from all instances against the archive rename, and a record
     * is never appended while the file is being renamed.
     */
    private static Object fileLock = new Object();
    /**
     * Shared by every instance; run archives first, then computes its next date with the same
     * period rule used at start-up.
     */
    private static TimedEvent auditFileArchiver = new TimedEvent() {

        public void run() {
            if (trace.general)
                trace.info("Requesting file audit log archiving.. current time is: " + new Date());
            execFileArchive();
            Calendar calInstance = Calendar.getInstance();
            reschedule(getNextArchiveDate(calInstance));
        }

        public String getName() {
            return "Audit file archive";
        }
    };

    // the archive filename is kept in the server properties
    public static String getArchiveFileName() {
        return CJProduct.getProperty(AUDIT_LOG_ARCHIVE_KEY, AUDIT_LOG_ARCHIVE_DEFAULT);
    }

    /**
     * Opens the file in append mode, creating it if absent, writes one record, and closes it in
     * finally so the buffered output is flushed on every call. A failure to open the file is
     * logged and rethrown as AuditLogException.
     */
    public void writeToConsumer(Date dateStamp, String operator, String fullPath, String displayName, boolean contd, String summary, List changeDetails, String changeReason) throws AuditLogException {
        synchronized (fileLock) {
            PrintWriter logWriter = null;

            try {
                File logFile = getLogFile();
                logWriter = new PrintWriter(new BufferedWriter(new FileWriter(logFile, true)));
                super.writeToConsumer(logWriter, dateStamp, operator, fullPath, displayName, contd, summary, changeDetails, changeReason);
            } catch (IOException e) {
                String msg = "Unable to open audit log file \"" + logFileName + "\" :" + e.getMessage();
                if (trace.general)
                    trace.error(msg, e);
                throw new AuditLogException(msg + e.getMessage());
            } finally {
                if (logWriter != null) {
                    logWriter.close();
                }
            }
        }
    }

    /**
     * Returns quietly when no log file exists yet. The archive name and date are computed outside
     * the lock; only the search for a free name and the rename run under it.
     */
    public static void execFileArchive() {
        File auditLogFile = null;
        try {
            auditLogFile = getLogFile();
        } catch (IOException e) {
            String msg = "Error archiving the audit log file :";
            if (trace.general)
                trace.error(msg, e);
            ErrorManager.logError(0, msg + e.getMessage());
            return;
        }
        if (!auditLogFile.exists())
            return;

        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        // Uses the time 24 hours before now (86,400,000 ms), so a run just after midnight stamps
        // the archive with the previous day's date.
        String currentDateString = df.format(new Date(System.currentTimeMillis() - 86400000L));
        String fileName = auditLogFile.getName();
        String ext = "";
        // Splits at the last dot: auditlog.txt gives base auditlog and ext .txt, while a name with
        // no dot keeps an empty ext.
        int index = fileName.lastIndexOf('.');
        if (index != -1) {
            ext = fileName.substring(index, fileName.length());
            fileName = fileName.substring(0, index);
        }
        synchronized (fileLock) {
            String archiveFileName = fileName + "_" + currentDateString + ext;
            File archiveFile = new File(auditLogFile.getParentFile(), archiveFileName);
            // If the dated name is taken, a counter starting at 1 is added: auditlog_<date>.txt,
            // then auditlog_<date>_1.txt, _2 and so on until a free name is found.
            if (archiveFile.exists()) {
                int i = 1;
                while (archiveFile.exists()) {
                    archiveFileName = fileName + "_" + currentDateString + "_" + (i++) + ext;
                    archiveFile = new File(auditLogFile.getParentFile(), archiveFileName);
                }
            }
            // renameTo signals failure only by returning false; on success the archive is recorded
            // as a comment in the audit log.
            if (!auditLogFile.renameTo(archiveFile)) {
                String msg = "Error archiving the audit log file";
                if (trace.general)
                    trace.error(msg);
                ErrorManager.logError(0, msg);
            } else {
                AuditLog.logComment(null, null, "Archived audit log file to " + archiveFileName, "");
            }
        }
    }

    /**
     * Resolves logFileName. With no platform separator, the file goes straight into the system
     * directory. An absolute path keeps its own parent. A relative path with directories is placed
     * under the system directory, so logs/audit.txt becomes <system dir>/logs/audit.txt. Missing
     * directories are created, and a failed mkdirs raises IOException.
     */
    private static File getLogFile() throws IOException {
        File auditDir = Core.getSystemDirectory(), logFile;
        logFile = new File(logFileName);

        String logName = logFile.getName();
        String logFilePath = logFile.getPath();

        int index = logFilePath.lastIndexOf(System.getProperty("file.separator"));
        if (index != -1) {
            if (logFile.isAbsolute())
                auditDir = logFile.getParentFile();
            else {
                String fileDir = Core.getSystemDirectory().getAbsolutePath() + System.getProperty("file.separator") + logFilePath.substring(0, index);
                auditDir = new File(fileDir);
            }

            if (!auditDir.exists()) { // create file directory if it doesn't exist
                if (!auditDir.mkdirs())
                    throw new IOException("Unable to create audit log directory :" + auditDir.getAbsolutePath());
            }
        }
        return new File(auditDir, logName);
    }

    /**
     * Sets the static file name and archive period, so the most recently initialized instance
     * decides them for all instances. A missing or unreadable archiveperiod disables archiving but
     * leaves file logging on.
     */
    private void initialize(CoreNode auditLogRoot) {
        logFileName = getArchiveFileName(); // retrieve the filename for archiving from server properties file
        if (trace.detail)
            trace.info("File auditing enabled. Auditing changes to " + logFileName);
        try {
            CoreNode archiveDaysNode = auditLogRoot.evalToNode("auditlogfile/archiveperiod");
            archivePeriod = archiveDaysNode.getValueString();
            Calendar calInstance = Calendar.getInstance();
            Date nextArchiveDate = getNextArchiveDate(calInstance);
            // A null date, from a period of never or an unrecognized one, means no archive run is
            // scheduled.
            if (nextArchiveDate != null) {
                auditFileArchiver.schedule(nextArchiveDate);
                if (trace.detail)
                    trace.info("Audit file archiving enabled. Next archive date :" + nextArchiveDate);
            }
        } catch (CoreExpressionException e) {
            String msg = "Unable to determine configuration parameters for archiving Audit File. Archiving is disabled.";
            if (trace.general)
                trace.error(msg, e);
            ErrorManager.logCriticalError(1002, msg + e.getMessage());
        }
    }

    /**
     * Returns null when logenable is false or the configuration cannot be read; such errors are
     * logged as critical rather than thrown.
     */
    public static IAuditLog getAuditFileLog(CoreNode auditRoot) {
        AuditFileWriter fileAuditLog = null;
        try {
            CoreBooleanNode fileLoggingEnabled = (CoreBooleanNode)auditRoot.evalToNode("auditlogfile/logenable");
            if (fileLoggingEnabled.getValue()) {
                fileAuditLog = new AuditFileWriter();
                fileAuditLog.initialize(auditRoot);
            }
        } catch (CJException e) {
            String msg = "Unable to determine configuration parameters for auditing to file. Auditing to file is disabled.";
            if (trace.general)
                trace.error(msg, e);
            ErrorManager.logCriticalError(1002, msg + e.getMessage());
        }
        return fileAuditLog;
    }

    /**
     * Unschedules the one shared archiver, which stops archiving for every instance.
     */
    public void stop() {
        auditFileArchiver.unschedule();
    }

    /**
     * Returns null for "never". Otherwise returns midnight of the next day, the next Monday, or
     * the first of next month; an unrecognized period yields null, so archiving is not scheduled.
     */
    static Date getNextArchiveDate(Calendar calInstance) {
        // Period names are matched ignoring case; the calendar passed in is modified in place and
        // its time returned.
        if (archivePeriod.equalsIgnoreCase("never"))
            return null;
        // set to midnight
        calInstance.set(Calendar.HOUR_OF_DAY, 0);
        calInstance.set(Calendar.MINUTE, 0);
        calInstance.set(Calendar.SECOND, 0);
        if (trace.general)
            trace.info("Getting next archive date. Current date :" + calInstance.getTime());
        if (archivePeriod.equalsIgnoreCase("daily")) {
            calInstance.add(Calendar.DAY_OF_YEAR, 1);
        } else if (archivePeriod.equalsIgnoreCase("weekly")) {
            // Worked case: on a Wednesday, setting DAY_OF_WEEK to Monday in a Sunday-first week
            // moves back two days, and adding one week reaches the coming Monday. On a Sunday,
            // Monday of that week is already tomorrow, so no week is added.
            boolean startArchivalNextWeek = false;
            if (calInstance.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY)
                startArchivalNextWeek = true;
            calInstance.setFirstDayOfWeek(Calendar.SUNDAY);
            calInstance.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            if (startArchivalNextWeek)
                calInstance.add(Calendar.WEEK_OF_YEAR, 1);
        } else if (archivePeriod.equalsIgnoreCase("monthly")) {
            // The day is set to 1 before adding a month, so the result is the first of the
            // following month whatever the current month's length.
            calInstance.set(Calendar.DAY_OF_MONTH, 1);
            if (trace.general)
                trace.info("After setting Day of month to 1 :" + calInstance.getTime());
            calInstance.add(Calendar.MONTH, 1);
        } else {
            return null;
        }
        if (trace.general)
            trace.info("Next archive date :" + calInstance.getTime());
        return calInstance.getTime();
    }
}
