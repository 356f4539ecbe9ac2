/*
 * Accumulates per-report run statistics in one shared instance, keyed by report name. Callers
 * record each run through addRun, which creates the report's DataTableStatistics on its first run,
 * and read the collected text through getStatisticsInfo. Every access to the map except
 * getStatisticsMap locks on the collector itself.
 */
package com.callazo.green.datatable.registry;

import java.time.LocalDateTime;
import java.util.HashMap;

public class DataTableStatisticsCollector {
    /**
     * Created lazily on the first getCollector call and kept from then on.
     */
    private static DataTableStatisticsCollector theCollector;
    private HashMap<String,DataTableStatistics> statisticsMap = new HashMap<>();

    private DataTableStatisticsCollector() {}

    public static DataTableStatisticsCollector getCollector() {
        if (theCollector == null) {
            theCollector = new DataTableStatisticsCollector();
        }
        return theCollector;
    }

    public String getStatisticsInfo(boolean isVerbose) {
        synchronized (this) {
            if (statisticsMap.isEmpty()) {
                return "no report statistics";
            }
            StringBuilder builder = new StringBuilder();
            // HashMap key order is unspecified, so reports are listed in no fixed order.
            for (String reportName : statisticsMap.keySet()) {
                DataTableStatistics statistics = statisticsMap.get(reportName);
                builder.append(statistics.getSummary());
                if (isVerbose) {
                    builder.append(statistics.getDetails());
                }
            }
            return builder.toString();
        }
    }

    /**
     * Hands out the live map rather than a copy, and takes no lock.
     */
    HashMap<String,DataTableStatistics> getStatisticsMap() {
        return statisticsMap;
    }

    public void addRun(String reportName, LocalDateTime start, LocalDateTime stop, int rows, int columns) {
        synchronized (this) {
            DataTableStatistics statistics = statisticsMap.get(reportName);
            // The put below stores a new entry; for an existing report it re-puts the same object.
            if (statistics == null) {
                statistics = new DataTableStatistics(reportName);
            }
            statistics.addRun(start, stop, rows, columns);
            statisticsMap.put(reportName, statistics);
        }
    }

    public void clear() {
        synchronized (this) {
            statisticsMap.clear();
        }
    }
}
