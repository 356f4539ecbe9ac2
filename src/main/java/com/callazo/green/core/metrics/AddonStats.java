/*
 * Reports installed add-ons into a Jackson ObjectNode: the names and count of the entries listed
 * in the add-ons directory, and the database connection info files that XDatabaseUtility finds,
 * under "addon-databases". The directory is listed once at construction, so later calls report
 * that snapshot.
 */
package com.callazo.green.core.metrics;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.xdatabase.DatabaseConnectionInfoFile;
import com.callazo.green.xdatabase.XDatabaseUtility;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.Closeable;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class AddonStats implements Closeable {
    private final File[] files;

    public AddonStats() {
        this(CJProductDirectories.getAddonsDir());
    }

    AddonStats(File addonDir) {
        if (addonDir != null) {
            // listFiles returns null when the path is missing or not a directory. getCount then
            // gives 0 and getNames gives ["None"]. An empty directory gives an empty list instead.
            files = addonDir.listFiles();
        } else {
            files = new File[0];
        }
    }

    @Override
    public void close() {

    }

    public void something(ObjectNode stuffAdder) {
        stuffAdder.putPOJO("custom-addons", getNames());
        stuffAdder.put("total", getCount());
        // putObject creates the nested "addon-databases" object, which listDatabases fills with
        // the file list and its size.
        listDatabases(stuffAdder.putObject("addon-databases"));
    }

    private void listDatabases(ObjectNode collector) {
        final List<DatabaseConnectionInfoFile> addonDBFiles = XDatabaseUtility.getXDatabaseUtility().findAllDatabaseConnectionInfoFiles();
        collector.putPOJO("instances", addonDBFiles);
        collector.put("total", addonDBFiles.size());
    }

    public int getCount() {
        if (files == null) {
            return 0;
        }
        return files.length;
    }

    public List<String> getNames() {
        if (files == null) {
            return List.of("None");
        }
        return Arrays.stream(files)
                .map(File::getName)
                .collect(Collectors.toList());
    }

}
