/*
 * Collects statistics from a system with ExportStatisticsTask and writes them to an "imported-"
 * file stamped with today's date in that system's directory. Start and finish messages go to the
 * import stats topic. These are the files that CompareSystemStats selects by the "imported"
 * prefix.
 */
package com.callazo.green.config.commandline.commanddefs;

import com.automatedlogic.messaging.EventEmitter;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.config.commandline.DockerAutoMigrate;
import com.callazo.green.config.commandline.ThrowingFunction;
import com.callazo.green.config.commandline.optiondefs.BaseOpts;
import com.callazo.green.core.metrics.StatsWriter;
import com.callazo.green.core.metrics.executable.ExportStatisticsTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.LocalDate;

public class CreateSystemStats
{
    private final ThrowingFunction<String[], BaseOpts, Object, Exception> createSystemStatsAction = (String[] args, BaseOpts opts) -> {

        createSystemStats(opts.getOptionValue("system"),
                          opts.getOptionValue("systemsdir"));

        return null;
    };

    public ThrowingFunction<String[], BaseOpts, Object, Exception> getCreateSystemStatslamdba()
    {
        return createSystemStatsAction;
    }

    void createSystemStats(String systemName, String systemsDir) throws IOException
    {
        EventEmitter statsEmitter = EventEmitter.getEventEmitter("/bas/migrate/import/stats", false);

        File systemsDirFile = systemsDir == null ? CJProductDirectories.getSystemsDir() : new File(systemsDir);
        // LocalDate.now() prints as ISO yyyy-MM-dd, so "/opt/sys" and "plant" give
        // "/opt/sys/plant/imported-YYYY-MM-DD.json". A second run on the same day truncates and
        // rewrites that file.
        String fullPath = systemsDirFile + File.separator + systemName + File.separator + "imported-" + LocalDate.now() + ".json";

        File outFile = new File(fullPath);

        // The file is opened before collection starts, so a missing system directory throws
        // FileNotFoundException before any message is emitted.
        try (OutputStream out = new FileOutputStream(outFile)) {
            DockerAutoMigrate.emitMessage("Begin collecting system stats from imported system: " + systemName, "stats", statsEmitter);
            StatsWriter stats = new ExportStatisticsTask(systemName).collect();

            // The statistics are written to the open stream, which the try block closes
            // afterwards.
            stats.endStuff(out);
            DockerAutoMigrate.emitMessage("Done collecting system stats", "stats", statsEmitter);
        }
    }
}
