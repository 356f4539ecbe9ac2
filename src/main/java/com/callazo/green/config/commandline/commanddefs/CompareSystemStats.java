/*
 * Finds the newest exported and imported statistics files in one system directory and compares
 * them through CompareStatisticsTask. Results are reported as "stats" messages on the migrate
 * import stats topic. When both files exist, each difference is emitted as a numbered line
 * followed by a total, or a single success line is sent when there are none. When either file is
 * missing, one warning names which of the two was found. The command-line action reads the system
 * name and systems directory from the options and returns null.
 */
package com.callazo.green.config.commandline.commanddefs;

import com.automatedlogic.messaging.EventEmitter;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.config.commandline.DockerAutoMigrate;
import com.callazo.green.config.commandline.ThrowingFunction;
import com.callazo.green.config.commandline.optiondefs.BaseOpts;
import com.callazo.green.core.metrics.executable.CompareStatisticsTask;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

public class CompareSystemStats
{

    private final ThrowingFunction<String[], BaseOpts, Object, Exception> compareSystemStatsAction = (String[] args, BaseOpts opts) -> {

        compareSystemStats(opts.getOptionValue("system"),
                           opts.getOptionValue("systemsdir"));

        return null;
    };

    public ThrowingFunction<String[], BaseOpts, Object, Exception> getCompareSystemStatslamdba()
    {
        return compareSystemStatsAction;
    }

    void compareSystemStats(String systemName, String systemsDir)
    {
        EventEmitter statsEmitter = EventEmitter.getEventEmitter("/bas/migrate/import/stats", false);

        File systemsDirFile = systemsDir == null ? CJProductDirectories.getSystemsDir() : new File(systemsDir);
        // The path is a plain string join, and a null systemsDir uses the product default. For
        // example, "/opt/sys" and "plant" give "/opt/sys/plant" where the separator is "/".
        String systemDir = systemsDirFile + File.separator + systemName;
        String sysCompType = "stats";
        DockerAutoMigrate.emitMessage("Beginning comparison of system stats from migration for system: " + systemDir, sysCompType, statsEmitter);

        // Either lookup yields null when the directory cannot be listed or holds no matching file.
        // The null and exists() checks below cover both cases.
        File exportFile = findLatestStatsFile(systemDir, "exported");
        File importFile = findLatestStatsFile(systemDir, "imported");

        // The comparison runs only when both files are present. Otherwise the else branch reports
        // what was found instead of failing.
        if (exportFile != null && exportFile.exists() && importFile != null && importFile.exists()) {
            DockerAutoMigrate.emitMessage("Stat files ->  Export: " + exportFile.getName() + "  Import: " + importFile.getName(), sysCompType, statsEmitter);

            List<String> fileDifferences = new CompareStatisticsTask(exportFile, importFile).compare();

            if (!fileDifferences.isEmpty()) {
                DockerAutoMigrate.emitMessage("Warning - File differences detected between exported and imported system", sysCompType, statsEmitter);

                // Emit each difference, numbered from 1
                ListIterator<String> iterator = fileDifferences.listIterator();
                while (iterator.hasNext()) {
                    // nextIndex() is read before next() advances the iterator, so two differences
                    // are emitted as "1: ..." and then "2: ...".
                    int itemCount = iterator.nextIndex() + 1;
                    DockerAutoMigrate.emitMessage(itemCount + ": " + iterator.next(), sysCompType, statsEmitter);
                }
                DockerAutoMigrate.emitMessage("Total number of differences: " + fileDifferences.size(), sysCompType, statsEmitter);
            }
            else {
                DockerAutoMigrate.emitMessage("Success - no differences detected between export and import system stats", sysCompType, statsEmitter);
            }
        }
        else {
            // Each side is reported by file name if it exists, or by a placeholder phrase if not,
            // so one warning covers all three missing combinations.
            String exportFileName = (exportFile != null && exportFile.exists()) ? exportFile.getName() : "No export stat file present";
            String importFileName = (importFile != null && importFile.exists()) ? importFile.getName() : "No import stat file present";
            DockerAutoMigrate.emitMessage("Warning: Missing stats file(s) for comparison. export file: " + exportFileName + "   import file: " + importFileName, sysCompType, statsEmitter);
        }
    }

    /**
     * Returns the matching file that sorts highest in File's natural path order, found by sorting
     * in reverse and taking the first entry. Names written by CreateSystemStats embed an ISO date
     * such as "imported-YYYY-MM-DD.json". Text order matches date order for those names, so the
     * latest day wins.
     */
    private File findLatestStatsFile(String dir, String prefixMatch)
    {
        File filesDir = new File(dir);

        File[] matchingFiles = filesDir.listFiles((d, name) -> name.startsWith(prefixMatch) && name.endsWith("json"));
        // listFiles returns null when the path is not a directory or cannot be read, so this
        // returns null for that case as well.
        if (matchingFiles == null) {
            return null;
        }
        List<File> statFiles = Arrays.asList(matchingFiles);

        // Arrays.asList gives a fixed-size list backed by the array, and sorting it in place is
        // allowed.
        statFiles.sort(Collections.reverseOrder());

        if (!statFiles.isEmpty()) {
            return statFiles.get(0);
        }

        return null;
    }
}
