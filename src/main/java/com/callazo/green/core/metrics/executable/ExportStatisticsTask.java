/*
 * Gathers system, trends and addons statistics for a named system into one StatsWriter. When run
 * as a program, the writer is then handed standard output through endStuff. collect fills the
 * sections in order. Only the database step catches IOException; it records status "failed" and
 * the cause under system, and the later sections are still collected.
 */
package com.callazo.green.core.metrics.executable;

import com.callazo.green.core.metrics.AddonStats;
import com.callazo.green.core.metrics.DatabaseStats;
import com.callazo.green.core.metrics.StatsWriter;
import com.callazo.green.core.metrics.TrendStats;

import java.io.IOException;

public class ExportStatisticsTask {
    private final String systemname;

    public ExportStatisticsTask(String systemname) {
        this.systemname = systemname;
    }

    public static void main(String[] args) throws IOException {
        // With no argument, this line throws ArrayIndexOutOfBoundsException before the empty-name
        // check runs.
        String systemname = args[0];
        if (String.valueOf(systemname).isEmpty())
            throw new IllegalArgumentException("Provide a System Name");

        ExportStatisticsTask stats = new ExportStatisticsTask(args[0]);
        stats.collect().endStuff(System.out);
    }

    public StatsWriter collect() {
        StatsWriter writer = new StatsWriter();

        try (DatabaseStats db = new DatabaseStats(systemname)) {
            db.something(writer.stuffAdder("system"));
        } catch (IOException e) {
            writer.stuffAdder("system")
                    .put("status", "failed")
                    .put("cause", e.getMessage());
        }

        try (TrendStats ts = new TrendStats(systemname)) {
            ts.something(writer.stuffAdder("trends"));
        }

        try (AddonStats as = new AddonStats()) {
            as.something(writer.stuffAdder("addons"));
        }

        return writer;
    }
}
