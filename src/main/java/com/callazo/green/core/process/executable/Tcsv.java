/*
 * Copies the samples of the current trend log between the trend database and comma-separated text.
 * Export looks up the log's metadata, fetches up to a limit of records ending at the newest sample
 * time, and prints six fields per record through writeSample. Import reads stdin until a line
 * "(eof)" and turns each six-field line into a record through importLine and makeRecord. If at
 * least one record parsed, it deletes the log's trends, finds or creates its metadata, then
 * appends and commits the records. Both directions share one static date pattern, so an exported
 * timestamp column parses back on import.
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
import com.callazo.green.core.trend.TrendHistorianAPIs;
import com.callazo.green.core.trend.TrendHistorianServiceException;
import com.callazo.green.core.trend.TrendResponseObject;
import com.callazo.green.trendframework.SpecialTrendRecordType;
import com.callazo.green.trendframework.TrendSampleSequenceContainer;
import com.callazo.green.trendframework.inserter.api.TrendAppender;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Tcsv extends CoreBuiltinBase {
    /**
     * Describes the command to the process framework; getProcInfo hands this same instance out.
     */
    public final static CoreProcInfo info = new CoreProcInfo();
    static {
        info.userType = CoreProcInfo.USERTYPE_DEVELOPER;
        info.helpType = CoreProcInfo.HELPTYPE_DEVELOPER;
        info.description = "Import/export trend database samples";
        info.usage = "tcsv [-i] [-l #]\n" +
                "    Trends database (only) data to/from CSV\n" +
                "    default is to export up to 10,000 records to stdout\n" +
                "    -i    delete and import new trend data from stdin\n" +
                "    -l #  increase export limit";
    }

    public static CoreProcInfo getProcInfo() {
        return info;
    }

    /**
     * The one pattern both formats export timestamps and parses imported ones, so a file written
     * by export has a timestamp column that import accepts unchanged.
     */
    private static DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");

    @Override
    public int builtinMain() {
        boolean readCsv = nextStringArgIs("-i");
        // The default limit is passed to nextIntArg as its fallback when "-l" was given.
        int limit = 10000;
        if (nextStringArgIs("-l")) {
            limit = nextIntArg(limit);
        }

        CoreNode currentNode = getCurrentNode();

        // category bit for trend logs
        if (!currentNode.isInCategory(536870912))
        {
            stderr.println("You must be at a trend log");
            return 2;
        }

        // Returns 0 on success and 2 when the service throws; doImport catches its own insert
        // failures and prints them, so an import whose insert failed still returns 0.
        try {
            if (readCsv) {
                doImport(currentNode);
            } else {
                doExport(limit, currentNode);
            }
            return 0;
        } catch (TrendHistorianServiceException e) {
            stderr.println("Exception: " + e.getMessage());
            return 2;
        }
    }

    private void doImport(CoreNode trendNode) throws TrendHistorianServiceException {
        List<CoreTrendRecord> records = new ArrayList<>();
        // The loop ends only on a line exactly equal to "(eof)"; every other line, blank or
        // malformed, goes to importLine, which drops what it cannot use.
        while (true) {
            String line = stdin.readLine();
            if (line.equals("(eof)")){
                break;
            }
            importLine(records, line);
        }
        // Existing data is left alone unless at least one line produced a record, because deletion
        // comes after this check.
        if (records.isEmpty()) {
            return;
        }
        try {
            // Deleting before inserting means the log holds only the imported samples afterwards.
            TrendHistorianAPIs.deleteAllTrendLogTrends(trendNode);
            TrendDB trendDB = CoreDatabaseServer.getTrendDB();
            // Gives the metadata object for the log's path, which the appender needs to know where
            // the samples go.
            MetaDataObjectBean mdo = trendDB.getDbActionFactory()
                    .createTrendDatasourcesInserter(trendDB.getBridge().getBridgeConnector())
                    .findOrCreateMetaData(
                            new CoreMetaDataCriteriaBuilder(trendNode.getSession()),
                            trendNode.getPath(), true);

            TrendSampleSequenceContainer sampleContainer = new TrendSampleSequenceContainer(records);
            insertSimulatedTrendSamples(trendDB, mdo, sampleContainer);
        } catch (Exception e) {
            stderr.println("Cannot insert data: " + e.getMessage());
        }
    }

    /**
     * Empty lines and lines that do not split into exactly six fields are dropped silently; parse
     * errors are printed with the line and skipped, so one bad row does not stop the import.
     * split(",") drops trailing empty fields, so "1,2,Real,t,5," yields five parts and is skipped.
     */
    private void importLine(List<CoreTrendRecord> records, String line) {
        try {
            if (line.length() > 0) {
                String[] split = line.split(",");
                if (split.length == 6) {
                    records.add(makeRecord(split));
                }
            }
        } catch (Exception e) {
            stderr.println("bad data '" + line + "' : " + e.getMessage());
        }
    }

    /**
     * Reads index 0 as sequence, 1 as value type, 3 as timestamp, 4 as raw value kept as text and
     * 5 as status flags; "7,2,Real,<time>,21.5,0" gives sequence 7, value type 2, raw value "21.5"
     * and status 0.
     */
    private CoreTrendRecord makeRecord(String[] split) throws ParseException {
        // sequence,value type,sample type,timestamp,value,status
        int sequenceNumber = Integer.parseInt(split[0]);
        int valueType = Integer.parseInt(split[1]);
        String dateString = split[3];
        Date timestamp = dateFormat.parse(dateString);
        String rawValue = split[4];
        int statusFlags = Integer.parseInt(split[5]);

        CoreTrendRecord record = new CoreTrendRecord();
        record.setSequenceNumber(sequenceNumber);
        record.setTimestamp(timestamp);
        record.setRawValue(rawValue);
        record.setStatusFlags(statusFlags);
        record.setValueType(valueType);
        return record;
    }

    /**
     * Appends all records under the given metadata, then commits on the trend database; a failure
     * here reaches the catch in doImport.
     */
    private void insertSimulatedTrendSamples(TrendDB trendDB, MetaDataObjectBean mdo, TrendSampleSequenceContainer trendSamples) throws CJException {
		TrendAppender trendAppender = trendDB.getDbActionFactory().createTrendAppender(trendDB.getBridge().getBridgeConnector());
		trendAppender.addRecords(mdo, trendSamples);
        trendDB.commit();
    }

    private void doExport(int limit, CoreNode trendNode) throws TrendHistorianServiceException {
        MetaDataObjectBean metaData = TrendHistorianAPIs.getMetaData(trendNode.getPath());
        // Nothing is printed when the log has no metadata or no records.
        if (metaData != null && metaData.getRecordCount() > 0) {
            Date lastDbRecord = metaData.getNewestSampleTime();
            Timestamp endTimestamp = new Timestamp(lastDbRecord.getTime());
            // The range has no start and ends at the newest sample time, with the user's limit
            // capping how many records come back.
            TrendResponseObject responseObject = TrendHistorianAPIs.getByRange(trendNode, null, endTimestamp, limit, true, false, false, 0);
            responseObject.getResultList().forEach(this::writeSample);
        }
    }

    /**
     * Prints the columns in the order makeRecord reads them back. For AlcStatus samples whose
     * value maps to a known special record type, the third column gains ":<value>=<type name>".
     */
    private void writeSample(CoreTrendRecord t) {
        int sequenceNumber = t.getSequenceNumber();
        Date date = t.getTimestamp();
        String rawValue = t.getRawValue();
        int statusFlags = t.getStatusFlags();
        int valueType = t.getValueType();
        CoreTrendRecord.SampleType sampleType = t.getSampleType();
        String sampleTypeDisplay = sampleType.toString();
        if (sampleType == CoreTrendRecord.SampleType.AlcStatus) {
            int valueAsAlcStatus = t.getValueAsAlcStatus();
            SpecialTrendRecordType recordType = SpecialTrendRecordType.getByValue(valueAsAlcStatus);
            if (recordType != null) {
                sampleTypeDisplay += ":" + valueAsAlcStatus + "=" + recordType.name();
            }
        }
        stdout.println(sequenceNumber + "," + valueType + "," + sampleTypeDisplay + "," + dateFormat.format(date) + "," + rawValue + "," + statusFlags);
    }

}
