/*
 * Packs one system's state into a single bundle archive. A system directory, the product's etc/cvu
 * directory and, unless volumes are excluded, the programdata directory are each zipped into a
 * fresh temporary directory. That temporary directory is then zipped into the bundle file. The
 * command-line action reads its inputs from parsed options and uses an empty emitter, while other
 * callers pass their own emitter to receive progress messages. Every archive is produced by
 * buildArchive, which lists files recursively and hands the list to the zipper.
 */
package com.callazo.green.config.commandline.commanddefs;

import com.automatedlogic.messaging.EventEmitter;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJFileUtils;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.Zipper;
import com.callazo.green.config.commandline.CommandLineHelper;
import com.callazo.green.config.commandline.DockerAutoMigrate;
import com.callazo.green.config.commandline.ThrowingFunction;
import com.callazo.green.config.commandline.optiondefs.BaseOpts;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public class BundleSystemState
{

    /**
     * The option "v" maps to excludeVolumes, so giving -v leaves programdata.zip out of the
     * bundle. The action returns null on success, and failures reach the caller as thrown
     * exceptions.
     */
    private final ThrowingFunction<String[], BaseOpts, Object, Exception> bundleSystemStateAction = (String[] args, BaseOpts opts) -> {

        bundleSystem(opts.getOptionValue("bundle"),
                     opts.getOptionValue("derbysystem"),
                     opts.getOptionValue("systemsdir"),
                     opts.hasOption("v"),
                     EventEmitter.getEmptyEmitter());

        return null;
    };

    public ThrowingFunction<String[], BaseOpts, Object, Exception> getBundleSystemStatelambda()
    {
        return bundleSystemStateAction;
    }

    public void bundleSystem(final String archiveBundleFilePath,
                             final String systemName,
                             final String systemsDir,
                             boolean excludeVolumes,
                             EventEmitter emitter) throws CJException
    {
        try {
            // A new temporary directory is made on each call, so repeated runs do not write into
            // each other's work area.
            Path tempMigrateDirectory = Files.createTempDirectory("CloudTool");

            // system.zip
            File systemsDirFile = systemsDir == null ? CJProductDirectories.getSystemsDir() : new File(systemsDir);
            // A null systemsDir falls back to the product's default systems directory, and
            // systemName is resolved inside whichever directory is chosen.
            buildArchive(new File(tempMigrateDirectory.toFile(), "system.zip").getAbsolutePath(),
                         new File(systemsDirFile, systemName).getAbsolutePath(),
                         null,
                         emitter);

            // etccvu.zip
            buildArchive(new File(tempMigrateDirectory.toFile(), "etccvu.zip").getAbsolutePath(),
                         new File(CJProductDirectories.getBaseDir(), "etc/cvu").getAbsolutePath(),
                         null,
                         emitter);

            // programdata.zip
            if (!excludeVolumes) {
                // (dest archive file path, source dir, file filter)
                buildArchive(new File(tempMigrateDirectory.toFile(), "programdata.zip").getAbsolutePath(),
                             new File(CJProductDirectories.getBaseDir(), "programdata").getAbsolutePath(),
                             systemsDirFilter,
                             emitter);
            }

            // to archive data into a bundle file
            buildArchive(new File(archiveBundleFilePath).getAbsolutePath(),
                         tempMigrateDirectory.toFile().getAbsolutePath(),
                         null,
                         emitter);

            // delete the temp dir with the generated files
            CommandLineHelper.deleteDirectory(tempMigrateDirectory.toFile(), true);
        }
        catch (IOException e) {
            // Only IOException is wrapped here, keeping its message, and anything else thrown by
            // the steps above passes through unchanged.
            throw new CJException(e.getMessage(), e);
        }
    }

    /**
     * Rejects any file or directory whose own name is exactly "systems". It is used only for
     * programdata.zip, so such entries are left out of that archive.
     */
    private final FileFilter systemsDirFilter = pathname -> !pathname.getName().equals("systems");

    /**
     * Builds one zip from every file found under sourceDirectoryName. When filter is null, nothing
     * is filtered out. One "info" message naming the source and destination is emitted before the
     * listing starts.
     */
    void buildArchive(String destZipFilename, String sourceDirectoryName, FileFilter filter, EventEmitter emitter)
    {
        Zipper zipHelper = new Zipper();

        DockerAutoMigrate.emitMessage("Bundling [" + sourceDirectoryName + "] into [" + destZipFilename + "]", "info", emitter);

        // The inner archives must already sit in the temporary directory when the final call runs,
        // because the listing captures only the files present at that moment.
        List<String> fileList = CJFileUtils.getRecursiveFileListAsStrings(new File(sourceDirectoryName), filter, false);
        zipHelper.zip(new File(destZipFilename), fileList, new File(sourceDirectoryName), false);
    }
}
