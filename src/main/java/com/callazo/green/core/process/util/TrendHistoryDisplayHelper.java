/*
 * Reads trend data history records through a TrendDataHistoryProcessor and renders them as
 * comma-separated text with a header row. A lookup can cover one TID, a list of TIDs or every
 * record, and each can be bounded by start and end dates that are passed to the reader unchanged.
 * Every public entry point hands its result list to printTrendHistoryData. A DatabaseException
 * from the reader is printed rather than thrown, so a failed read shows up only as missing rows.
 */
package com.callazo.green.core.process.util;

import com.callazo.green.core.database.DatabaseConnectionAdapter;
import com.callazo.green.core.database.DatabaseException;
import com.callazo.green.trendframework.history.TrendDataHistoryProcessor;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class TrendHistoryDisplayHelper {

    private final TrendDataHistoryProcessor failedTrendHistoryReader;
    private final DatabaseConnectionAdapter connector;

    public TrendHistoryDisplayHelper(DatabaseConnectionAdapter connector,
                                     TrendDataHistoryProcessor failedTrendHistoryReader) {
        this.failedTrendHistoryReader = failedTrendHistoryReader;
        this.connector = connector;
    }

    /**
     * This form sets no date bounds: both dates are passed as null.
     */
    public String displayTrendHistoryDataByTid(int tid) {
        return displayTrendHistoryDataByTid(tid, null, null);
    }

    public String displayTrendHistoryDataByTids(List<String> tids,
                                                @Nullable Date startDate,
                                                @Nullable Date endDate) {
        List<TrendDataHistoryProcessor.TrendDataHistoryContainer> failedTrendUpgradeDataList = new ArrayList<>();
        // Each string is parsed with Integer.parseInt, and only DatabaseException is caught, so a
        // non-numeric entry throws NumberFormatException out of the method. A tid whose lookup
        // fails is skipped, and the rows of the other tids are still printed in the order the tids
        // were given.
        for (String tid : tids) {
            try {
                List<TrendDataHistoryProcessor.TrendDataHistoryContainer> failedTrendUpgradeDataSubList =
                        failedTrendHistoryReader.selectTrendDataHistoryRecordData(connector, Integer.parseInt(tid),
                                startDate, endDate);
                if (!failedTrendUpgradeDataSubList.isEmpty()) {
                    failedTrendUpgradeDataList.addAll(failedTrendUpgradeDataSubList);
                }
            } catch (DatabaseException e) {
                e.printStackTrace();
            }
        }
        // An empty tids list, or one where every lookup failed or found nothing, yields an empty
        // list and so an empty string.
        return printTrendHistoryData(failedTrendUpgradeDataList);
    }

    public String displayTrendHistoryDataByTid(int tid,
                                               @Nullable Date startDate,
                                               @Nullable Date endDate) {

        // This stays null if the reader throws, and printTrendHistoryData turns null into an empty
        // string.
        List<TrendDataHistoryProcessor.TrendDataHistoryContainer> failedTrendUpgradeDataList = null;
        try {
            failedTrendUpgradeDataList = failedTrendHistoryReader.selectTrendDataHistoryRecordData(connector, tid, startDate, endDate);
        } catch (DatabaseException e) {
            e.printStackTrace();
        }
        return printTrendHistoryData(failedTrendUpgradeDataList);
    }

    public String displayAllTrendHistoryData() {
        return displayAllTrendHistoryData(null, null);
    }

    public String displayAllTrendHistoryData(@Nullable Date startDate, @Nullable Date endDate) {

        List<TrendDataHistoryProcessor.TrendDataHistoryContainer> failedTrendUpgradeDataList = null;
        try {
            failedTrendUpgradeDataList = failedTrendHistoryReader.selectTrendDataHistoryRecordData(connector,
                    startDate, endDate);
        } catch (DatabaseException e) {
            e.printStackTrace();
        }
        return printTrendHistoryData(failedTrendUpgradeDataList);
    }

    protected String printTrendHistoryData(List<TrendDataHistoryProcessor.TrendDataHistoryContainer> failedTrendUpgradeData) {
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);

        // nothing was read, e.g. after a database error
        if (failedTrendUpgradeData == null) {
            return stringWriter.toString();
        }

        // The header is printed only when at least one record exists, so an empty list gives an
        // empty string, the same output as null.
        if (failedTrendUpgradeData.size() > 0) {
            printWriter.println(
                    "TID_"
                    + "," + "SEQUENCENUMBER_"
                    + "," + "DATE_STAMP_"
                    + "," + "RECORD_TYPE_"
                    + "," + "STATUS_FLAGS_"
                    + "," + "SOURCEPATH"
                    + "," + "DATA_VALUE_");
        }

        // Each record yields one line in header column order. For example, TID 7 with sequence
        // number 3 gives a line starting "7,3,". TID, data type and source path come from the
        // container's metadata, while sequence, timestamp, status flags and raw value come from
        // its historical record. Values are joined with commas as they are, without quoting.
        for (TrendDataHistoryProcessor.TrendDataHistoryContainer data : failedTrendUpgradeData) {
            String tid = String.valueOf(data.getMetaDataForTrendSourcePath().getTID());
            String seqNum = String.valueOf(data.getHistoricalRecord().getSequenceNumber());
            String timeStamp = String.valueOf(data.getHistoricalRecord().getTimestamp());
            String recordType = String.valueOf(data.getMetaDataForTrendSourcePath().getDataType());
            String statusFlags = String.valueOf(data.getHistoricalRecord().getStatusFlags());
            String sourcePath = data.getMetaDataForTrendSourcePath().getTrendLogSourcePath();
            String rawValue = data.getHistoricalRecord().getRawValue();
            printWriter.println(tid
                    + "," + seqNum
                    + "," + timeStamp
                    + "," + recordType
                    + "," + statusFlags
                    + "," + sourcePath
                    + "," + rawValue);
        }

        return stringWriter.toString();
    }
}
