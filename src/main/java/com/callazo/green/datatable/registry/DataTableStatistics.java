/*
 * Records timed runs of one named report and formats them as text: a one-line summary of averages
 * and a numbered listing of each run. Runs are appended to an ArrayList in the order they are
 * reported. Both formatting methods read the list while holding this instance's lock. Averages use
 * integer division, and durations are shown as whole seconds from Duration.getSeconds.
 */
package com.callazo.green.datatable.registry;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds statistics for a Report
 *
 */

public class DataTableStatistics {

    /**
     * Prefixes and separators used to lay out the summary and detail text.
     */
    public static final String REPORT_LABEL = "Report: ";
    public static final String AVERAGE_RUN_TIME_LABEL = "Average Run Time: ";
    public static final String AVERAGE_ROWS_LABEL = "Average Rows: ";
    public static final String AVERAGE_COLUMNS_LABEL = "Average Columns: ";
    public static final String RUN_NUMBER_LABEL = "Run #";
    public static final String SPACER = "     ";
    private String reportName;
    private List<DataTableRun> reportRuns;

    /**
     * A single run's times and sizes; run time is not stored but computed on demand from start and
     * stop, and is negative if stop precedes start.
     */
    class DataTableRun {
        private LocalDateTime start;
        private LocalDateTime stop;
        private int rows;
        private int columns;

        DataTableRun(LocalDateTime start, LocalDateTime stop, int rows, int columns) {
            this.start = start;
            this.stop = stop;
            this.rows = rows;
            this.columns = columns;
        }

        LocalDateTime getStart() { return start; }
        LocalDateTime getStop() { return stop; }
        int getRows() { return rows; }
        int getColumns() { return columns; }
        Duration getRunTime() { return Duration.between(start, stop); }
    }

    private DataTableStatistics() {
        // Prevent construction without a name
    }

    public DataTableStatistics(String reportName) {
        this.reportName = reportName;
        this.reportRuns = new ArrayList<>();
    }

    public String getReportName() { return reportName; }

    /**
     * Returns the stored list itself, so a caller sees later runs and can change the stored runs
     * directly.
     */
    List<DataTableRun> getReportRuns() { return reportRuns; }
    /**
     * Values are stored as given; a null start or stop only fails later, when a run time is
     * computed.
     */
    public void addRun(LocalDateTime start, LocalDateTime stop, int rowsGenerated, int columnsGenerated) {
        this.reportRuns.add(new DataTableRun(start, stop, rowsGenerated, columnsGenerated));
    }

    /**
     * Totals are summed as longs and divided by the run count. For example, runs of 10 and 15 rows
     * average 25 / 2 = 12, and run times of 3.9 s and 2 s average 2.95 s, shown as 2 sec. The
     * report name is appended before the lock is taken.
     */
    public String getSummary() {
        long averageRows = 0;
        long averageColumns = 0;
        Duration averageRunTime = Duration.ZERO;

        StringBuilder builder = new StringBuilder(REPORT_LABEL);
        builder.append(reportName);
        builder.append(SPACER);

        synchronized (this) {

            // With no runs, all averages stay zero, and this guard skips the divisions, which
            // would throw for a count of zero.
            if (!reportRuns.isEmpty()) {
                for (DataTableRun run : reportRuns) {
                    averageRows += run.getRows();
                    averageColumns += run.getColumns();
                    averageRunTime = averageRunTime.plus(run.getRunTime());
                }
                averageRows /= this.reportRuns.size();
                averageColumns /= this.reportRuns.size();
                averageRunTime = averageRunTime.dividedBy(this.reportRuns.size());
            }

            builder.append(AVERAGE_RUN_TIME_LABEL);
            builder.append(averageRunTime.getSeconds());
            builder.append(" sec");
            builder.append(SPACER);
            builder.append(AVERAGE_ROWS_LABEL);
            builder.append(averageRows);
            builder.append("    ");
            builder.append(AVERAGE_COLUMNS_LABEL);
            builder.append(averageColumns);
            builder.append("\n");
        }

        return builder.toString();
    }

    /**
     * Runs are numbered from 1, with start times shown to the minute and run times truncated to
     * whole seconds. Each run ends with a newline, while an empty list yields the single message
     * with no trailing newline.
     */
    public String getDetails() {
        StringBuilder builder = new StringBuilder("");
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
        int runNumber = 1;

        synchronized (this) {
            if (!reportRuns.isEmpty()) {
                for (DataTableRun run : reportRuns) {
                    builder.append(RUN_NUMBER_LABEL);
                    builder.append(runNumber++);
                    builder.append(SPACER);
                    builder.append(run.getStart().format(formatter));
                    builder.append(SPACER);
                    builder.append(run.getRunTime().getSeconds());
                    builder.append(" sec");
                    builder.append(SPACER);
                    builder.append(run.getRows());
                    builder.append(" rows");
                    builder.append(SPACER);
                    builder.append(run.getColumns());
                    builder.append(" cols");
                    builder.append("\n");
                }
            } else {
                builder.append("No runs for this report");
            }
        }
        return builder.toString();
    }
}
