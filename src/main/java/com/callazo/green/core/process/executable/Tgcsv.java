/*
 * Fills a REAL or BOOLEAN trend log from a CSV file laid out as a trend graph export. builtinMain
 * picks the target log, either the current node or its "trend_log" child, and checks its type.
 * readTrends then passes each file line through skipInvalidRecords to addRecordIfPossible, which
 * builds a record or drops the line. Any existing datasource with its data series is deleted and
 * the metadata is created again, then the records are appended and committed. Dates are parsed by
 * a lenient formatter that accepts 12-hour and 24-hour forms and are read as local time in the
 * system zone.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.database.TrendDB;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.trend.CoreMetaDataCriteriaBuilder;
import com.callazo.green.core.trend.CoreTrendRecord;
import com.callazo.green.core.trend.MetaDataObjectBean;
import com.callazo.green.core.trend.TrendAdapter;
import com.callazo.green.trendframework.TrendActionFactory;
import com.callazo.green.trendframework.TrendSampleSequenceContainer;
import com.callazo.green.trendframework.inserter.api.TrendAppender;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class Tgcsv extends CoreBuiltinBase {
    public static final CoreProcInfo info = new CoreProcInfo();
    static {
        info.userType = CoreProcInfo.USERTYPE_DEVELOPER;
        info.helpType = CoreProcInfo.HELPTYPE_DEVELOPER;
        info.description = "Tgcsv - loads trend load with data in CSV format exported from trend graph";
        info.usage = "tgcsv inputfile";
    }

    public static CoreProcInfo getProcInfo() {
        return info;
    }

    /**
     * The 24-hour form: month, day and time fields may be one or two digits.
     */
    static final String CORE_DATE_TIME_PATTERN = "M/d/yyyy H:m:s";

    /**
     * Tries the 12-hour form with an AM/PM marker first, then the 24-hour form. Each accepts an
     * optional fraction of 0 to 9 digits after a decimal point. An optional trailing zone name
     * follows. Lenient resolution accepts out-of-range field values instead of rejecting them.
     */
    static final DateTimeFormatter multiPatternFormat = new DateTimeFormatterBuilder()
            .appendOptional(new DateTimeFormatterBuilder().appendPattern("M/d/yyyy h:m:s")
                    .appendFraction(ChronoField.MILLI_OF_SECOND, 0, 9, true)
                    .appendPattern(" a").toFormatter())
            .appendOptional(new DateTimeFormatterBuilder().appendPattern(CORE_DATE_TIME_PATTERN)
                    .appendFraction(ChronoField.MILLI_OF_SECOND, 0, 9, true).toFormatter())
            .appendOptional(DateTimeFormatter.ofPattern(" z"))
            .toFormatter().withResolverStyle(ResolverStyle.LENIENT);

    /**
     * LocalDateTime.from keeps only date and time, so a parsed zone name does not shift the
     * result; the time is always placed in the system default zone. Failure throws
     * DateTimeParseException or DateTimeException.
     */
    static Date parseDate(String s) {
        TemporalAccessor parsedDate = multiPatternFormat.parse(s.trim());
        LocalDateTime safeTime = LocalDateTime.from(parsedDate);
        return Date.from(safeTime.atZone(ZoneId.systemDefault()).toInstant());
    }

    /**
     * The counter starts at 1 and is incremented before each use, so the first accepted record
     * gets sequence 2. The file is resolved by getRelativeFile. try-with-resources closes the
     * FileReader after every line is consumed.
     */
    private List<CoreTrendRecord> readTrends(String filename, short trendType) throws IOException {
        ArrayList<CoreTrendRecord> coreTrendRecords = new ArrayList<>();
        final AtomicInteger sequenceNumber = new AtomicInteger(1);
        final File inputCsv = getRelativeFile(filename);
        try (FileReader fileReader = new FileReader(inputCsv)) {
            BufferedReader bufferedReader = new BufferedReader(fileReader);
            bufferedReader.lines().forEach(s -> skipInvalidRecords(s, trendType, sequenceNumber, coreTrendRecords));
        }
        return coreTrendRecords;
    }

    /**
     * An exception from one line, such as a NumberFormatException from a non-numeric REAL value,
     * is printed and that line skipped while the remaining lines are still read.
     */
    private void skipInvalidRecords(String s, short trendType, AtomicInteger sequenceNumber, ArrayList<CoreTrendRecord> coreTrendRecords) {
        try {
            addRecordIfPossible(s, trendType, sequenceNumber, coreTrendRecords);
        } catch (Exception e) {
            stderr.println("Skipped record " + s);
            showException(e);
        }
    }

    /**
     * Splits on every comma with no quote handling, so a quoted field holding a comma changes the
     * count. Lines with fewer than three or more than four parts are dropped silently. Three parts
     * give date, log name and value, and a fourth adds an annotation.
     */
    private void addRecordIfPossible(String s, short trendType, AtomicInteger sequenceNumber, ArrayList<CoreTrendRecord> coreTrendRecords) {
        String dateStr;
        String valueStr;
        String typeStr = null;
        // "date","trendlog name","value","annotation"
        String[] parts = s.split(",");
        if (parts.length < 3 || parts.length > 4) {
            return;
        }


        if (parts.length == 3) {
            // typical line
            dateStr = parts[0];
            valueStr = parts[2];
        } else {
            dateStr = parts[0];
            valueStr = parts[2];
            typeStr = parts[3].toLowerCase();
        }
        dateStr = dateStr.replace("\"", "");
        valueStr = valueStr.replace("\"", "");

        // Drops the header row, whose first column reads "date" once its quotes are stripped.
        if ("date".equalsIgnoreCase(dateStr)) {
            return;
        }
        Date date;
        try {
            date = parseDate(dateStr);
        } catch (DateTimeParseException e) {
            stderr.println("Cannot parse date/time '" + dateStr + "'");
            showException(e);
            return;
        }

        CoreTrendRecord record = new CoreTrendRecord();
        // Without an annotation the value column becomes a REAL or BOOLEAN sample by trend type.
        // With one, the value column is not read and the annotation alone decides the record.
        if (typeStr == null) {
            // time, value
            if (trendType == 5) {
                record.setValueAsReal(Float.parseFloat(valueStr));
            } else {
                boolean value = extractBooleanValue(valueStr);
                record.setValueAsBoolean(value);
            }
        } else {
            // time, value, event
            typeStr = typeStr.replace("\"", "");
            if ("log enabled".equalsIgnoreCase(typeStr)) {
                // "log enabled" becomes log status 0 and "log disabled" log status 1.
                record.setValueAsLogStatus(0);
            } else if ("log disabled".equalsIgnoreCase(typeStr)) {
                record.setValueAsLogStatus(1);
            } else if (typeStr.contains("sync")) {
                // Any annotation containing "sync" becomes a time-change record with the fixed
                // amount shown.
                record.setValueAsTimeChange(60.0F);
            } else {
                // An unrecognised annotation drops the line without using a sequence number.
                stderr.println("no support yet for '" + typeStr + "'");
                return;
            }
        }
        record.setStatusFlags(0);
        record.setTimestamp(date);
        // Numbers are taken only by accepted records, so sequences stay contiguous in file order.
        record.setSequenceNumber(sequenceNumber.incrementAndGet());
        coreTrendRecords.add(record);
    }

    /**
     * Boolean.parseBoolean is true only for "true" in any case; "0" and "1" then override it, and
     * any other text, such as "on", gives false.
     */
    private boolean extractBooleanValue(String valueStr) {
        // accepts "0"/"1" as well as "true"/"false"
        boolean value = Boolean.parseBoolean(valueStr);
        if ("0".equalsIgnoreCase(valueStr)) {
            value = false;
        } else if ("1".equalsIgnoreCase(valueStr)) {
            value = true;
        }
        return value;
    }

    @Override
    public int builtinMain() {
        String fileName = nextStringArg(null);
        if (fileName == null) {
            return usageError();
        }
        try {
            TrendDB trendDB = CoreDatabaseServer.getTrendDB();
            TrendActionFactory actionFactory = trendDB.getDbActionFactory();
            TrendAppender trendAppender = actionFactory.createTrendAppender(trendDB.getBridge().getBridgeConnector());

            CoreNode trendLog = getCurrentNode();
            // A node that is not itself a trend node must have a "trend_log" child, which becomes
            // the target.
            if (!TrendAdapter.isTrendNode(trendLog)) {
                if (!trendLog.hasChild("trend_log")) {
                    stdout.println(getCurrentNode().toString() + " is not a trend log");
                    return 2;
                }
                trendLog = trendLog.getExpectedChild("trend_log");
            }
            TrendAdapter myAdapter = TrendAdapter.getMyAdapter(trendLog);
            short trendType = myAdapter.getTrendType();
            // 5 = REAL, 1 = BOOLEAN
            if (trendType != 5 && trendType != 1) {
                stderr.println("Only REAL and BOOLEAN trend logs supported");
                return 2;
            }

            // The file is read before anything is deleted, so an IOException here leaves the
            // existing trends in place.
            List<CoreTrendRecord> coreTrendRecords = readTrends(fileName, trendType);
            MetaDataObjectBean mdo = actionFactory.createTrendDatasourcesRetriever()
                    .findMetaData(new CoreMetaDataCriteriaBuilder(currentNode.getSession()),
                            trendLog.getPath());
            // Existing data is removed only when metadata for the path exists; the metadata is
            // then created again so the appender has a datasource to write into.
            if (mdo != null) {
                stdout.println("Deleting existing trends...");
                actionFactory.createTrendDeleter(trendDB.getBridge().getBridgeConnector())
                        .deleteDatasourceAndAllChildDataseries(mdo);
            }

            mdo = actionFactory.createTrendDatasourcesInserter(trendDB.getBridge().getBridgeConnector())
                    .findOrCreateMetaData(
                            new CoreMetaDataCriteriaBuilder(currentNode.getSession()),
                            trendLog.getPath(), true);

            // Runs even when the file gave no records, so after the delete above a file with no
            // usable lines leaves the log empty.
            trendAppender.addRecords(mdo, new TrendSampleSequenceContainer(coreTrendRecords));

            stdout.println("inserted " + coreTrendRecords.size() + " records");
            trendDB.commit();
            return 0;
        } catch (IOException | CJException e) {
            stderr.println("Exception: " + e.getMessage());
            return 2;
        }
    }
}
