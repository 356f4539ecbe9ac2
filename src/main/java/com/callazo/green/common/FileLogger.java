package com.callazo.green.common;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

/**
 * This class will perform auto date stamping and flushing of the data passed storing data in appropriate files.
 */
public abstract class FileLogger extends Writer {
    /**
     * Uses the platform separator, so log lines end in CRLF on Windows and LF elsewhere.
     */
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");

    /**
     * Each constant adds itself to LogFile.logFiles when it is built, which is how
     * getLogger(String) finds the file type for a known name.
     */
    public static final LogFile AUTOBUILDER = new LogFile("autobuilder", FileType.DATESTAMPED);
    public static final LogFile CORE = new LogFile("core", FileType.DATESTAMPED);
    public static final LogFile COMM = new LogFile("comm", FileType.DATESTAMPED);
    public static final LogFile DOWNLOAD = new LogFile("download", FileType.DATESTAMPED);
    public static final LogFile TRENDS = new LogFile("trends", FileType.DATESTAMPED);
    public static final LogFile CRASH = new LogFile("crash", FileType.NORMAL);
    public static final LogFile FAULT = new LogFile("fault", FileType.NORMAL);
    public static final LogFile FIELDASSISTANT = new LogFile("fieldassistant", FileType.DATESTAMPED);
    public static final LogFile LAUNCHER = new LogFile("launcher", FileType.NORMAL);
    public static final LogFile UNITTEST = new LogFile("unittest", FileType.DATESTAMPED);
    public static final LogFile WEB = new LogFile("web", FileType.NORMAL);
    public static final LogFile TIMEMACHINE = new LogFile("timemachine", FileType.DATESTAMPED);
    public static final LogFile CLIPPING = new LogFile("clipping", FileType.NORMAL);
    public static final LogFile TRENDUPGRADE = new LogFile("trendupgrade", FileType.NORMAL);
    public static final LogFile WEBSVCREQ = new LogFile("websvcrequest", FileType.DATESTAMPED);
    public static final LogFile SERVICE = new LogFile("service", FileType.DATESTAMPED);


    /**
     * This will create an associated named log file with the passed information and return a logger that writes to this
     * file.
     *
     * @param name the base name of the file.  Do not use a period in this.
     * @return a <code>FileLogger</code> which writes to this file.
     */
    public static FileLogger createNormalLogger(String name) throws IOException {
        // If a logger with this name is already live, it is returned and its type is kept, even
        // when that type is DATESTAMPED.
        return getLoggerHelper(name, FileType.NORMAL);
    }

    /**
     * This will create an associated named log file with the passed information and return a logger that writes to this
     * file.
     *
     * @param name the base name of the file.  Do not use a period in this.
     * @return a <code>FileLogger</code> which writes to this file.
     */
    public static FileLogger createDateStampLogger(final String name) throws IOException {
        return getLoggerHelper(name, FileType.DATESTAMPED);
    }

    /**
     * This will create an associated named log file with the passed information and return a logger that writes to this
     * file. If exception is caught during setup, system.out writer will be used
     *
     * @param name the base name of the file.  Do not use a period in this.
     * @return a <code>FileLogger</code> which writes to this file.
     */
    public static FileLogger createDateStampOrSystemOutLogger(final String name) {
        // If the logs directory cannot be created or written, this falls back to System.out so
        // callers never get null.
        try {
            return getLoggerHelper(name, FileType.DATESTAMPED);
        } catch (IOException e) {
            return new SystemOutFileLoggerImpl();
        }
    }

    public static FileLogger getLogger(String name) throws IOException {
        // Known names are matched without regard to case, so "CORE" gets the date-stamped type of
        // the core log.
        for (LogFile logFile : LogFile.logFiles) {
            if (logFile.getFilename().equalsIgnoreCase(name)) {
                return getLogger(logFile);
            }
        }
        // Any name not in the known list gets a NORMAL logger.
        return getLoggerHelper(name, FileType.NORMAL);
    }

    public static FileLogger getLogger(LogFile logFile) throws IOException {
        return getLoggerHelper(logFile.getFilename(), logFile.getType());
    }

    private static FileLogger getLoggerHelper(final String logFileBase, FileType type) throws IOException {
        // The expiry job is scheduled by the first logger requested after the product has been
        // initialised; earlier calls do not schedule it.
        if (CJProduct.isInited() && !logExpirationEvent.isScheduled()) {
            logExpirationEvent.schedule();
        }
        
        FileLogger logger;
        // Lookup and registration happen under the class lock, so two threads asking for one name
        // share a single logger.
        synchronized (FileLogger.class) {
            logger = findLogger(logFileBase);
            if (logger == null) {
                if (type == FileType.NORMAL) {
                    logger = new FileLoggerImpl(logFileBase);
                } else {
                    logger = new DateStampedFileLoggerImpl(logFileBase);
                }
                registerLogger(logFileBase, logger);
            }
        }
        return logger;
    }

    /**
     * Will delete all of the current log files.
     *
     * @throws IOException if an error occurs while deleting the files
     */
    public static void deleteAllLogs() throws IOException {
        // Loggers are closed first so that no writer still holds a file open while the directory
        // is deleted.
        closeAllLoggers();
        // delete logs directory
        CJFileUtils.delete(CJProductDirectories.getLogsDir());
    }

    /**
     * Closes all FileLoggers that are currently open. Exceptions are quietly ignored on close.
     */
    public static void closeAllLoggers() {
        // Iterates over a copy, because close() removes entries from the loggers map.
        for (FileLogger logger : getAllLoggers()) {
            try {
                logger.close();
            } catch (IOException e) {
                // there isn't anything we can do about this, so ignore it.
            }
        }
    }

    public abstract void print(String s) throws IOException;

    public abstract void println(String s) throws IOException;

    public abstract void println() throws IOException;
    /**
     * This method will return the current log directory where files created via the logger
     * will be stored.
     *
     * @return the directory with the current set of log files.
     */
    public static File getCurrentLogDirectory() {
        // The folder is named by the first day of the current week, so all loggers write into the
        // same folder for a week; for example, with a Sunday week start, Wednesday 2021-03-10 maps
        // to "2021-03-07".
        Calendar cal = Calendar.getInstance();
        adjustToWeekStart(cal);

        final String yearString = String.valueOf(cal.get(Calendar.YEAR));
        final String monthString = String.valueOf(cal.get(Calendar.MONTH) + 1); // months run from 0-11
        final String dayString = String.valueOf(cal.get(Calendar.DAY_OF_MONTH));

        StringBuffer dir = new StringBuffer(10);
        dir.append(yearString);
        dir.append('-');
        // Month and day are padded to two digits so the name matches the yyyy-mm-dd pattern used
        // by the expiry job.
        if (monthString.length() == 1) {
            dir.append('0');
        }
        dir.append(monthString);
        dir.append('-');
        if (dayString.length() == 1) {
            dir.append('0');
        }
        dir.append(dayString);

        return new File(CJProductDirectories.getLogsDir(), dir.toString());
    }


    /**
     * Weak references let loggers nobody holds be collected; entries whose referent is gone are
     * purged lazily during lookups.
     */
    private static final Map<String, WeakReference<FileLogger>> loggers = new HashMap<String, WeakReference<FileLogger>>();

    private static FileLogger findLogger(String logFileBase) {
        // Clears out collected entries before the lookup so the map does not grow without bound.
        for (Iterator<WeakReference<FileLogger>> it = loggers.values().iterator(); it.hasNext();) {
            WeakReference<FileLogger> ref = it.next();
            if (ref.get() == null) {
                it.remove();
            }
        }

        WeakReference<FileLogger> ref = loggers.get(logFileBase);
        return ref == null ? null : ref.get();
    }

    private static List<FileLogger> getAllLoggers() {
        List<FileLogger> allLoggers = new ArrayList<FileLogger>(loggers.size());
        for (Iterator<WeakReference<FileLogger>> it = loggers.values().iterator(); it.hasNext();) {
            WeakReference<FileLogger> ref = it.next();
            FileLogger logger = ref.get();
            if (logger == null) {
                it.remove();
            } else {
                allLoggers.add(logger);
            }
        }

        return allLoggers;
    }

    private static void registerLogger(String logFileBase, FileLogger logger) {
        loggers.put(logFileBase, new WeakReference<FileLogger>(logger));
    }

    private static void adjustToWeekStart(Calendar cal) {
        final int year = cal.get(Calendar.YEAR);
        final int dayOfYear = cal.get(Calendar.DAY_OF_YEAR);
        // Clearing drops the time of day, so the result is midnight at the start of that date.
        cal.clear();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.DAY_OF_YEAR, dayOfYear);
        // Steps back one day at a time to the locale's first day of the week, which is at most six
        // steps.
        while (cal.get(Calendar.DAY_OF_WEEK) != cal.getFirstDayOfWeek()) {
            cal.add(Calendar.DAY_OF_WEEK, -1);
        }
    }

    private static final TimedEvent logExpirationEvent = new TimedEvent() {
        public String getName() {
            return "Delete expired log files";
        }

        public void run() {
            // The retention period defaults to 16 weeks when the property is not set.
            final int maxWeeks = CJProduct.getSecuredIntProperty("product.config.max.log.weeks", 16);

            try {
                // delete every dated log directory that is older than maxWeeks weeks
                Calendar cutoffCal = Calendar.getInstance();
                adjustToWeekStart(cutoffCal);
                // The cutoff is a week start moved back maxWeeks weeks, so the current week and
                // the maxWeeks before it are kept.
                cutoffCal.add(Calendar.WEEK_OF_YEAR, -maxWeeks);

                Pattern pattern = Pattern.compile("^(\\d{4})-(\\d{2})-(\\d{2})$", Pattern.CASE_INSENSITIVE);

                // Only folders whose names are exactly four, two and two digits are touched; any
                // other files are left alone.
                for (File file : CJProductDirectories.getLogsDir().listFiles()) {
                    if (!file.isDirectory()) {
                        continue;
                    }

                    Matcher matcher = pattern.matcher(file.getName());
                    if (matcher.matches()) {
                        try {
                            int year = Integer.parseInt(matcher.group(1));
                            int month = Integer.parseInt(matcher.group(2));
                            int day = Integer.parseInt(matcher.group(3));

                            Calendar dirCal = Calendar.getInstance();
                            dirCal.clear();
                            // Calendar months run from zero, so the month read from the name is
                            // reduced by one.
                            dirCal.set(year, month - 1, day);

                            if (dirCal.before(cutoffCal)) {
                                CJFileUtils.deleteDirectory(file);
                            }
                        } catch (NumberFormatException e) {
                            // should not happen
                        }
                    }
                }
            } catch (Exception e) {
                // nothing useful to do here, so just continue to reschedule ourselves
            }

            // Runs after the try block, so the job reschedules itself daily even when a pass
            // fails.
            rescheduleInDays(1);
        }
    };

    /**
     * Base implementation that writes all output through the <code>Writer</code> supplied by the subclass.
     */
    private static abstract class BaseLoggerImpl extends FileLogger {
        protected abstract Writer getWriter() throws IOException;

        /**
         * Writes a <code>String</code> to the file.  As opposed to {@link #write(char[], int, int)}, the passed
         * <code>String</code> is intended for consumption when passing logging information.
         *
         * @param s the <code>String</code> to write in the file.
         * @throws IOException if something goes wrong writing the file.
         */
        public void print(String s) throws IOException {
            s = String.valueOf(s);
            write(s, 0, s.length());
        }

        /**
         * Writes the line separator character to the file.
         *
         * @throws IOException if something goes wrong writing the file.
         */
        public void println() throws IOException {
            write(LINE_SEPARATOR, 0, LINE_SEPARATOR.length());
        }


        /**
         * Writes the passed <code>String</code> followed by a line separator.
         *
         * @param s the <code>String</code> to write in the file.
         * @throws IOException if something goes wrong writing the file.
         */
        public void println(String s) throws IOException {
            print(s);
            println();
        }

        /**
         * This will write the passed in data.
         *
         * @param cbuf the data to write.
         * @param off  the offset at which to start writing characters.
         * @param len  the number of characters to write.
         * @throws IOException if something goes wrong.
         */
        public void write(char[] cbuf, int off, int len) throws IOException {
            // Each write obtains the writer again, so a week rollover or a delayed close is picked
            // up on the next write.
            getWriter().write(cbuf, off, len);
        }
    }

    private static class FileLoggerImpl extends BaseLoggerImpl {
        /**
         * The file is closed after two seconds without writes, so it is not held open between
         * bursts of logging.
         */
        private final static int CLOSE_AFTER_SECONDS = 2;

        private String logFileBase;
        private long nextWeekMillis, curWeekMillis;


        private File logFile;
        private Writer writer;

        private FileLoggerImpl(@NotNull String logFileBase) throws IOException {
            final File logsDir = CJProductDirectories.getLogsDir();

            if (!logsDir.exists() && !logsDir.mkdir()) {
                throw new IOException("Error creating " + logsDir + " directory");
            }

            if (!logsDir.canWrite()) {
                throw new IOException("Cannot write to " + logsDir + " directory");
            }

            this.logFileBase = logFileBase;
        }


        protected Writer getWriter() throws IOException {
            // Unscheduling stops the delayed close from shutting the writer while this write is
            // still using it.
            closeFileEvent.unschedule();

            // we only want to create a new log file if we have never done it before or a week has passed.
            // To avoid computing this each time we keep track of the week boundaries in milliseconds and only
            // create a new log file if the real time doesn't fall in between them.
            final long curTimeMillis = System.currentTimeMillis();
            // A zero nextWeekMillis marks the first call; a clock that moves backward before the
            // week start also forces a new file.
            if (nextWeekMillis == 0 || curTimeMillis <= curWeekMillis || curTimeMillis >= nextWeekMillis) {
                // need to close our old file and create a new log file
                closeWriter();

                Calendar cal = Calendar.getInstance();
                adjustToWeekStart(cal);

                logFile = determineNewLogFile();
                if (!logFile.getParentFile().exists() && !logFile.getParentFile().mkdir()) {
                    throw new IOException("Cannot create new directory \"" + logFile.getParentFile() + "\"");
                }

                // Recording these bounds means later writes can skip the calendar arithmetic until
                // the week changes.
                curWeekMillis = cal.getTimeInMillis();
                cal.add(Calendar.WEEK_OF_YEAR, 1);
                nextWeekMillis = cal.getTimeInMillis();
            }

            synchronized (this) {
                if (writer == null) {
                    // Opens in append mode, so reopening after an idle close carries on in the
                    // same file rather than truncating it.
                    writer = new BufferedWriter(new FileWriter(logFile, true));
                }

                return writer;
            }
        }

        private synchronized void closeWriter() throws IOException {
            if (writer != null) {
                writer.close();
                writer = null;
            }
        }

        // the log file for this logger in the current log directory
        private File determineNewLogFile() {
            return new File(getCurrentLogDirectory(), logFileBase + ".txt");
        }

        /**
         * This will write the passed in data.
         *
         * @param cbuf the data to write.
         * @param off  the offset at which to start writing characters.
         * @param len  the number of characters to write.
         * @throws IOException if something goes wrong.
         */
        public void write(char[] cbuf, int off, int len) throws IOException {
            super.write(cbuf, off, len);

            // Every write pushes the close back, so the file only closes once writing has paused.
            closeFileEvent.schedule(CLOSE_AFTER_SECONDS);
        }

        public void flush() throws IOException {
            synchronized (this) {
                if (writer != null) {
                    writer.flush();
                }
            }
        }

        @Override
        public void close() throws IOException {
            closeFileEvent.unschedule();
            closeWriter();
            // Removing the entry means the next request for this name builds a new logger.
            FileLogger.loggers.remove(logFileBase);
        }

        private final TimedEvent closeFileEvent = new TimedEvent() {
            public String getName() {
                return "Delayed Log File Closer";
            }

            public void run() {
                // Locks the anonymous event object and not the logger; the exclusion with writes
                // comes from closeWriter being synchronized.
                synchronized (this) {
                    try {
                        closeWriter();
                    } catch (IOException ex) { /* ignore */ }
                }
            }
        };
    }

    private static class DateStampedFileLoggerImpl extends FileLoggerImpl {
        /**
         * Only used to format the timestamp text, so reusing one Date avoids creating an object on
         * every line.
         */
        private final Date utilDate = new Date(); // reused since never passed out of this code
        private boolean startOfLine = true;
        private static final char[] HEADER_SEPARATOR_STRING = " - ".toCharArray();
        
        private DateStampedFileLoggerImpl(String logFileBase) throws IOException {
            super(logFileBase);
        }

        private void printDateHeader() throws IOException {
            utilDate.setTime(System.currentTimeMillis());

            String dateStr = utilDate.toString();
            super.write(dateStr.toCharArray(), 0, dateStr.length());
            super.write(HEADER_SEPARATOR_STRING, 0, HEADER_SEPARATOR_STRING.length);
        }

        /**
         * This write method searches for line breaks in the passed in data.  Each line that begins will get
         * a time stamp.
         */
        public void write(char[] cbuf, int off, int len) throws IOException {
            // The header goes out lazily, when the first character of a new line is written, so a
            // trailing newline does not leave an empty stamped line.
            if (startOfLine) {
                printDateHeader();
            }
            
            int lastLineStart = off;

            for (int i = 0; i < len; i++) {
                // Each chunk up to and including '\n' is written as is; the next line gets its
                // stamp on the following write call.
                if (cbuf[i + off] == '\n') {
                    final int newLineStart = i + off + 1;
                    super.write(cbuf, lastLineStart, newLineStart - lastLineStart);
                    lastLineStart = newLineStart;
                    startOfLine = true;
                }
            }

            // Text after the last newline is written without a newline, so the next call carries
            // on that line without a new stamp.
            if (lastLineStart < len + off) {
                super.write(cbuf, lastLineStart, len + off - lastLineStart);
                startOfLine = false;
            }
        }
    }

    private static class SystemOutFileLoggerImpl extends BaseLoggerImpl {
        /**
         * System.out stays open, because close() does nothing.
         */
        private final Writer writer = new OutputStreamWriter(System.out);

        protected Writer getWriter() throws IOException {
            return writer;
        }

        public void flush() throws IOException {
            writer.flush();
        }

        public void close() throws IOException {
            // There is nothing to do
        }
    }

    private static enum FileType {
        NORMAL, DATESTAMPED
    }

    public static class LogFile {
        private static final List<LogFile> logFiles = new ArrayList<LogFile>();

        private String filename;
        private FileType type;

        private LogFile(String filename, FileType type) {
            this.filename = filename;
            this.type = type;

            logFiles.add(this);
        }

        private String getFilename() {
            return filename;
        }

        private FileType getType() {
            return type;
        }
    }
}
