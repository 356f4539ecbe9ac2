/*
 * Command-line action that restores a system from an archive bundle and migrates it into a new
 * destination system. importSystem first validates the inputs with assertImportSystem. It then
 * extracts the bundle's "system" component into a temporary source directory, upgrades that copy
 * in place, and runs AutoMigrator from it into the destination. Finally it extracts the
 * "programdata" and "etccvu" components under the volume root. Progress and error messages all go
 * to one EventEmitter on the import progress topic. The temporary source directory is removed in a
 * finally block, but only once validation has passed.
 */
package com.callazo.green.config.commandline.commanddefs;

import com.automatedlogic.messaging.EventEmitter;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJFileUtils;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.ZipUtils;
import com.callazo.green.config.commandline.AutoMigrator;
import com.callazo.green.config.commandline.CommandLineHelper;
import com.callazo.green.config.commandline.DockerAutoMigrate;
import com.callazo.green.config.commandline.ThrowingFunction;
import com.callazo.green.config.commandline.optiondefs.BaseOpts;
import com.callazo.green.core.upgrade.EmbeddedUpgrade;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

public class ImportSystemState {

    private final ThrowingFunction<String[], BaseOpts, Object, Exception> importSystemStatelambda =
            (args, opts) -> {
        // Option t controls whether trends are included; the database name prefix is built from
        // the options by DockerAutoMigrate.
        importSystem(opts.getOptionValue("bundle"),
                opts.getOptionValue("source"),
                opts.getOptionValue("systemsdir"),
                opts.getOptionValue("dest"),
                opts.getOptionValue("dbhost"),
                opts.getOptionValue("dbport"),
                opts.getOptionValue("roleuser"),
                opts.getOptionValue("rolepw"),
                opts.getOptionValue("volume"),
                opts.hasOption("t"),
                DockerAutoMigrate.createDbNamePrefix(opts));

        return null;
    };

    public ThrowingFunction<String[], BaseOpts, Object, Exception> getImportSystemStatelambda() {
        return importSystemStatelambda;
    }

    /**
     * Imports the source system from the archive bundle, upgrades it and auto migrates it into the destination
     * system, then extracts the programdata and etccvu bundle components into the volume root.
     * @throws Exception the import or migration failed.
     */
    private void importSystem(String archiveBundleFilePath,
                              String sourceSystemName,
                              String systemsDir,
                              String destinationSystemName,
                              String dbHost,
                              String dbPort,
                              String dbRole,
                              String dbRollPw,
                              String volumeRoot,
                              boolean includeTrends,
                              String dbNameId) throws Exception{

        File bundleFile = new File(archiveBundleFilePath);
        // Without the systemsdir option, the product's default systems directory is used.
        File systemsDirFile = (systemsDir == null ? CJProductDirectories.getSystemsDir() : new File(systemsDir));
        // The source system is extracted into this temporary directory, which the finally block
        // deletes, success or failure, once validation has passed.
        File tempSrcSystemFile = new File(systemsDirFile, sourceSystemName);
        boolean validated = false;
        // This one emitter is passed to every extraction and to the migrator, so all progress and
        // error messages for the import share one topic.
        EventEmitter importEmitter = EventEmitter.getEventEmitter("/bas/migrate/import/progress", false);

        try {
            // Validation runs before anything is extracted, so a rejected import leaves no files
            // behind and existing directories untouched.
            assertImportSystem(bundleFile, sourceSystemName, destinationSystemName, systemsDirFile);
            validated = true;
            // deleteFirst is false because assertImportSystem has just checked that the source
            // directory does not exist.
            extractBundleComponentFiles(bundleFile, tempSrcSystemFile, "system", false, null, importEmitter);

            File sourceSystem = new File(systemsDirFile, sourceSystemName);
            // The upgrade runs on the extracted copy in place, before AutoMigrator reads from that
            // same path.
            upgradeSystemIfNecessary(sourceSystem.getAbsolutePath());

            AutoMigrator autoMigrator = new AutoMigrator();
            autoMigrator.autoMigrate(
                    sourceSystem.getAbsolutePath(),
                    new File(systemsDirFile, destinationSystemName).getAbsolutePath(),
                    DockerAutoMigrate.postgresDbType,
                    dbHost,
                    dbPort,
                    dbRole,
                    dbRollPw,
                    includeTrends,
                    importEmitter,
                    dbNameId);

            // These two targets are cleared first, keeping any directory named system. They are
            // extracted only after the migration has returned without error.
            extractBundleComponentFiles(bundleFile, new File(volumeRoot, "programdata"), "programdata", true, null, importEmitter);
            extractBundleComponentFiles(bundleFile, new File(volumeRoot, "etc/cvu"),"etccvu", true, null, importEmitter);
        } catch (Exception e) {
            // The message is emitted and the original exception is rethrown unchanged, so the
            // completion message below is not emitted on failure.
            DockerAutoMigrate.emitMessage(e.getMessage(), "info", importEmitter);
            throw e;
        }
        finally {
            if (validated) {
                // Deleting after success as well leaves only the migrated destination system
                // behind.
                CommandLineHelper.deleteDirectory(tempSrcSystemFile, true);
            }
        }

        DockerAutoMigrate.emitMessage("System migration to " + new File(systemsDirFile, destinationSystemName).getAbsolutePath() + " complete.", "info", importEmitter);
    }

    /**
     * Walks every entry of the bundle and handles each one whose name contains componentName +
     * ".zip"; for example, component "etccvu" matches an entry named etccvu.zip. For each match it
     * optionally clears the destination, writes the inner zip into the destination, and unpacks
     * all of its files there. It then deletes the inner zip and clears the destination using the
     * given filter. Any exception is emitted and rethrown as CJException.
     */
    public void extractBundleComponentFiles(File archiveBundleFile, File destinationDirectory, String componentName, boolean deleteFirst, FileFilter filter, EventEmitter emitter) throws CJException {
        ZipFile archiveBundleZipFile = null;

        try {
            DockerAutoMigrate.emitMessage("Extracting bundle component [" + componentName + "] from [" + archiveBundleFile.getName() + "] to [" + destinationDirectory.getAbsolutePath() + "]", "info", emitter);
            archiveBundleZipFile = new ZipFile(archiveBundleFile);

            Enumeration<? extends ZipEntry> entries = archiveBundleZipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.getName().contains(componentName + ".zip")) {
                    // Clear the destination first, but keep any "system" directory.
                    if (deleteFirst) {
                        FileFilter keepSystemDirFilter = new FileFilter() {
                            @Override
                            public boolean accept(File pathname) {
                                // Accepted entries are the ones cleared: all plain files, and
                                // every directory except one named system in any letter case.
                                if (!pathname.isDirectory()) {
                                    return true;
                                }

                                return !pathname.getName().equalsIgnoreCase("system");
                            }
                        };
                        CommandLineHelper.deleteDirectoryContentsWithFilter(destinationDirectory, keepSystemDirFilter);
                    }
                    // The inner zip is looked up under the destination by its entry name, so the
                    // next call must write it there before it is opened.
                    File componentZipFile = new File(destinationDirectory, entry.getName());
                    ZipUtils.extractZipFile(archiveBundleZipFile, entry, destinationDirectory);
                    ZipUtils.extractAllFilesFromZip(new ZipFile(componentZipFile), destinationDirectory);
                    // Removing the inner zip after unpacking leaves only its contents in the
                    // destination.
                    componentZipFile.delete();
                    CommandLineHelper.deleteDirectoryContentsWithFilter(destinationDirectory, filter);
                }
            }
        } catch (Exception e) {
            DockerAutoMigrate.emitMessage(e.getMessage(), "info", emitter);
            throw new CJException(e.getMessage(), e);
        }
        finally {
            // Runs whether or not extraction failed, and tolerates the null left when the ZipFile
            // constructor throws.
            IOUtils.closeQuietly(archiveBundleZipFile);
        }
    }

    /**
     * Throws on the first failed check: the bundle is missing, either name is null or empty, the
     * source directory already exists, the names are equal, or the destination exists and holds
     * any file. Directory names are reduced with FilenameUtils.getName, so a name such as "a/b" is
     * checked as "b". An existing destination directory that the recursive listing finds empty
     * passes.
     */
    public void assertImportSystem(File migrateBundle, String sourceSystemName, String destSystemName, File systemsDirFile) throws Exception {
        if (!migrateBundle.exists()) {
            throw new Exception("****\n**** Archive bundle does not exist! ****\n" + migrateBundle.getAbsolutePath() + "\n****");
        }

        if ((sourceSystemName == null) || (sourceSystemName.length() == 0) || (destSystemName == null) || (destSystemName.length() == 0)) {
            throw new Exception("Both the source and destination system names must be provided for auto migration.");
        }

        // The source system must not exist yet
        File srcDirFile = new File(systemsDirFile, FilenameUtils.getName(sourceSystemName));
        if (srcDirFile.exists()) {
            throw new Exception("The source system for auto migration import should not exist, but does.");
        }

        // Source and dest can't be the same
        if (sourceSystemName.equals(destSystemName)) {
            throw new Exception("The source and destination systems cannot be the same for auto migration import.");
        }

        // Dest can't exist with files
        File destDirFile = new File(systemsDirFile, FilenameUtils.getName(destSystemName));
        if (destDirFile.exists()) {
            // Reject it if it contains any files
            List<String> fileList = CJFileUtils.getRecursiveFileListAsStrings(destDirFile, null, true);
            // Any entry returned by the recursive listing is enough to reject the destination.
            if (fileList.size() > 0) {
                throw new Exception("The destination system for auto migration already exists with content. Either delete that system or provide another destination system name.");
            }
        }
    }

    /**
     * Makes sure the progress file exists in the logs directory, because its path is handed to
     * EmbeddedUpgrade, then runs the upgrade on the given source system path.
     */
    private void upgradeSystemIfNecessary(String sourceSystemPath) throws IOException {
        File progressFile = new File(CJProductDirectories.getLogsDir(), "upgradeprogress.txt");
        if (!progressFile.exists()) {
            progressFile.createNewFile();
        }
        EmbeddedUpgrade.runUpgrade(progressFile.getAbsolutePath(), sourceSystemPath, true);
    }
}
