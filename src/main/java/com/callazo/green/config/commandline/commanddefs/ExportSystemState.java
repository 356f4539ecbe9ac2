package com.callazo.green.config.commandline.commanddefs;

import com.automatedlogic.messaging.EventEmitter;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.config.commandline.AutoMigrator;
import com.callazo.green.config.commandline.CommandLineHelper;
import com.callazo.green.config.commandline.DockerAutoMigrate;
import com.callazo.green.config.commandline.ThrowingFunction;
import com.callazo.green.config.commandline.optiondefs.BaseOpts;

import java.io.File;

import org.apache.commons.io.FilenameUtils;

public class ExportSystemState
{

    private final ThrowingFunction<String[], BaseOpts, Object, Exception> exportSystemStateAction = (String[] args, BaseOpts opts) -> {

        exportSystem(opts.getOptionValue("bundle"),
                     opts.getOptionValue("source"),
                     opts.getOptionValue("dest"),
                     opts.getOptionValue("systemsdir"),
                     opts.hasOption("t"),
                     opts.hasOption("v"),
                     DockerAutoMigrate.createDbNamePrefix(opts));

        return null;
    };

    public ThrowingFunction<String[], BaseOpts, Object, Exception> getExportSystemStatelambda()
    {
        return exportSystemStateAction;
    }

    private void exportSystem(final String archiveBundleFilePath,
                              final String sourceSystemName,
                              final String destSystemName,
                              final String systemsDir,
                              boolean includeTrends,
                              boolean excludeVolumes,
                              final String dbNameId) throws CJException
    {
        EventEmitter exportEmitter = EventEmitter.getEventEmitter("/bas/migrate/export/progress", false);
        try {
            // Create the system in the default systems dir of the environment
            File systemsDirFile = systemsDir == null ? CJProductDirectories.getSystemsDir() : new File(systemsDir);

            // 1) verify the source and destination systems
            assertExportSystem(sourceSystemName, destSystemName, systemsDirFile);

            // 2) migrate the source system into a temporary Derby system
            new AutoMigrator().autoMigrate(new File(systemsDirFile, sourceSystemName).getAbsolutePath(),
                                           new File(systemsDirFile, destSystemName).getAbsolutePath(),
                                           "Derby", // This will always be exported as Derby. The temporary system should always be Derby as well.
                                           "",
                                           "",
                                           "",
                                           "",
                                           includeTrends,
                                           exportEmitter,
                                           dbNameId);

            // 3) Create a zip file or directory bundle.
            new BundleSystemState().bundleSystem(archiveBundleFilePath, destSystemName,
                                                 systemsDir, excludeVolumes, exportEmitter);

            // 4) delete the temp system source system
            DockerAutoMigrate.emitMessage("Cleaning up temporary system [" + destSystemName + "]", "info", exportEmitter);
            // This delete runs only on success; a failure leaves the temporary system on disk.
            CommandLineHelper.deleteDirectory(new File(systemsDirFile, destSystemName), true);
        }
        catch (Exception e) {
            // The error is sent on the progress emitter before it is rethrown, so listeners on
            // that channel also see it.
            DockerAutoMigrate.emitMessage(e.getMessage(), "info", exportEmitter);
            throw new CJException(e.getMessage(), e);
        }
    }

    // Validates the source and destination system names before exporting
    public void assertExportSystem(String sourceSystemName, String destSystemName, File systemsDirFile) throws Exception
    {
        // Verify the source and destination systems are present and accounted for
        if (null == sourceSystemName || sourceSystemName.length() == 0 ||
            null == destSystemName || destSystemName.length() == 0) {
            throw new Exception("Both the source and destination system names must be provided for auto migration.");
        }

        // Verify the source directory is present
        if (!(new File(systemsDirFile, FilenameUtils.getName(sourceSystemName))).exists()) {
            throw new Exception("The source system for auto migration does not exist.");
        }

        // Verify the source isn't the same as the destination
        if (sourceSystemName.equals(destSystemName)) {
            throw new Exception("The source and destination systems cannot be the same.");
        }

        // Verify the destination doesn't exist
        if ((new File(systemsDirFile, FilenameUtils.getName(destSystemName))).exists()) {
            throw new Exception("The destination system for auto migration already exists. Provide another destination system name.");
        }
    }
}
