/*
 * Applies pending product updates one step at a time while holding a process lock. A run first
 * checks the base directory for a time zone updater jar and a tzdata archive, and when it finds
 * both it runs them and stops there. Otherwise it lists the *.update files in update_on_restart
 * under the working directory and parses each one. It keeps those whose manifests support the
 * build and the dist:install pair read from family.properties, then picks the oldest unapplied
 * one, descending into embedded updates. The chosen update is validated and handed to the manager,
 * and files that cannot be read or do not apply are deleted.
 */
package com.callazo.green.update.launcher;

import com.callazo.green.update.ReadableUpdateFile;
import com.callazo.green.update.UpdateException;
import com.callazo.green.update.UpdateManagerImpl;
import com.callazo.green.update.UpdateValidator;
import com.callazo.green.update.Utilities;
import com.callazo.green.update.information.UpdateInfoFile;
import com.callazo.green.update.manifest.Manifest;
import com.callazo.green.update.wrapper.WrapperManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Properties;

public class Updater {
    /**
     * Resolved against the JVM working directory (user.dir), not the product base directory used
     * for the time zone files.
     */
    private static final String UPDATE_DIR_NAME = "update_on_restart";

    private static final String TZUPDATER_JAR = "tzupdater.jar";
    private static final String TZDATA_FILENAME_PREFIX = "tzdata";
    private static final String TZDATA_EXTENSION = ".tar.gz";

    private UpdateManagerImpl manager;
    /**
     * This and distInstallPair keep their empty initial values if family.properties cannot be
     * read, and each manifest's supported builds and pairs are compared against them.
     */
    private String currentBuild = "";
    private File updateDir;
    private String distInstallPair = "";
    private UpdateValidator validator;

    public Updater(UpdateManagerImpl manager, UpdateValidator validator) {
        this.manager = manager;
        this.validator = validator;
        // Both are resolved once here, so later changes to the working directory or to
        // family.properties are not seen by this instance.
        updateDir = getUpdateDir();
        readFamilyInfo();
    }

    /**
     * Holds update.lock for the whole run, so a second launcher exits instead of updating at the
     * same time; each call carries out at most one step.
     */
    public boolean updateProduct() {
    	UpdaterLock updaterLock = new UpdaterLock("update.lock");
    	updaterLock.lockForUpdate();
    	boolean retValue = updateProductInternal();
    	updaterLock.unlockForUpdate();
    	return retValue;
    }
    
    /**
     * Returns true after the time zone step, after applying one update, or after discarding an
     * already applied root update, and false when nothing applies or any step fails; when the time
     * zone step runs, the *.update files are left for the next call.
     */
    private boolean updateProductInternal() {
        // Check for and apply tzupdater updates
        if (applyTzUpdaterIfNeeded()) return true;

        File[] files = findPossibleUpdateFilesToApply();
        if (files.length == 0) {
            // File.delete removes a directory only when it is empty, so the directory stays if
            // other files remain in it.
            updateDir.delete();
            return false;
        }

        UpdateInfoFile updateInfo = UpdateInfoFile.getInstance();
        updateInfo.getUpdateInfoCollection();  // Load the update information before checking write permission
        // Stops before touching any update file, so nothing is applied when the update information
        // cannot be written.
        if (!updateInfo.canWrite()) {
            WrapperManager.getInstance().getMonitoredLauncherWrapper().logError("*** ABORTING UPDATE PROCESS *** No write permission to maintain update information file");
            return false;
        }

        ReadableUpdateFile update = determineFirstUpdateForBuild(files);
        if (update != null) {
            boolean wasSuccessful = false;
            // A root update's file is deleted after it is installed, so it must be writable before
            // anything is applied.
            if (!Utilities.isExistingFileWritable(update.getFile())) {
                WrapperManager.getInstance().getMonitoredLauncherWrapper().logError("*** ABORTING UPDATE PROCESS *** No write permission for update file " + update.getFile().getName());
                return false;
            }
            try	{
                validator.validate(update.getFile());
                // An already applied root update is only deleted, and true is returned even though
                // nothing was installed.
                if (update.isRoot() && manager.hasUpdateBeenApplied(update.getManifest())) {
                    // this update has already been applied
                    update.getFile().delete();
                    return true;
                }
                manager.applyUpdate(update);
                // Only after a root update are its file and the possibly empty directory removed;
                // after a non-root update the files stay so a later call can select the next
                // pending one.
                if (update.isRoot()) {
                    if (!update.getFile().delete())
                        WrapperManager.getInstance().getMonitoredLauncherWrapper().logError("Cannot deleted update file " + update.getFile().getName());
                    updateDir.delete();
                }
                wasSuccessful = true;
            }
            catch (UpdateException ue) {
                WrapperManager.getInstance().getMonitoredLauncherWrapper().logError("Error installing " + update.getFile().getName() + " : " + ue.getMessage());
            }
            catch (Exception e) {
                WrapperManager.getInstance().getMonitoredLauncherWrapper().logError("Unexpected error installing " + update.getFile().getName(), e);
            }
            if (!wasSuccessful) {
                WrapperManager.getInstance().getMonitoredLauncherWrapper().logError("*** ABORTING UPDATE PROCESS TO PRESERVE SYSTEM INTEGRITY ***");
            }

            return wasSuccessful;
        } else {
            /* None of the updates in the "update_on_restart" directory apply to the current system, so the
               leftover "*.update" files are removed from the directory.
             */
            files = findPossibleUpdateFilesToApply();
            // The directory is listed again just above because determineFirstUpdateForBuild has
            // already deleted files that could not be parsed.
            for (File file : files) {
                WrapperManager.getInstance().getMonitoredLauncherWrapper().logInfo(file.getName() + " does not support this product build " + currentBuild + " or has already been applied.  " +
                        "File is being deleted from update directory.");
                if (!file.delete())
                    WrapperManager.getInstance().getMonitoredLauncherWrapper().logError("Cannot deleted " + file.getName());
            }
            updateDir.delete();
        }

        return false;
    }

    private File getUpdateDir() {
        File productDir = new File(System.getProperty("user.dir"));
        return new File(productDir, UPDATE_DIR_NAME);
    }

    private File[] findPossibleUpdateFilesToApply() {
        // A missing directory yields an empty array, which the caller treats as nothing to do.
        if (!updateDir.exists()) return new File[0];

        // Keeps only regular entries whose path ends in .update; listFiles returns null when the
        // directory cannot be read, which the next line turns into an empty array.
        File[] files = updateDir.listFiles(file -> !file.isDirectory() && file.getPath().endsWith(".update"));
        if (files == null) files = new File[0];

        return files;
    }

    /**
     * A file that fails to parse is logged and deleted at once, so one corrupt file does not block
     * the others.
     */
    private ReadableUpdateFile determineFirstUpdateForBuild(File[] files) {
        List<ReadableUpdateFile> rufs = new ArrayList<ReadableUpdateFile>();

        for (File file : files) {
            try {
                ReadableUpdateFile ruf = new ReadableUpdateFile(file);
                rufs.add(ruf);
            }
            catch (Exception e) {
                WrapperManager.getInstance().getMonitoredLauncherWrapper().logError("Error reading " + file.getName() + ".  File is being deleted from update directory.", e);
                if (!file.delete())
                    WrapperManager.getInstance().getMonitoredLauncherWrapper().logError("Cannot delete invalid update " + file.getName());
            }
        }

        return getNextUnappliedUpdate(rufs);
    }

    /**
     * Keeps updates that match this system, sorts them oldest first and takes the first one the
     * manager has not applied. The same selection then recurses into its embedded updates, so the
     * deepest unapplied embedded update is returned, and the container itself only once none of
     * its applicable embedded ones remain. Example: container A unapplied, with embedded B applied
     * and C unapplied, returns C; once C is applied, A is returned. Returns null when every
     * candidate is applied or none applies.
     */
    private ReadableUpdateFile getNextUnappliedUpdate(List<ReadableUpdateFile> updates) {
        List<ReadableUpdateFile> candidates = new ArrayList<ReadableUpdateFile>(updates);

        // Filter based on criteria and then sort by date
        candidates = filterToApplicableUpdates(candidates);
        candidates = sortByDate(candidates);

        // process the first unapplied in list
        for(ReadableUpdateFile candidate : candidates) {
            if (!manager.hasUpdateBeenApplied(candidate.getManifest())) {
                List<ReadableUpdateFile> embedded = candidate.getEmbedded();
                ReadableUpdateFile embeddedToApply = getNextUnappliedUpdate(embedded);
                if (embeddedToApply == null) {
                    return candidate;
                } else {
                    return embeddedToApply;
                }
            }
        }

        return null;
    }

    private List<ReadableUpdateFile> sortByDate(List<ReadableUpdateFile> rups) {
        List<ReadableUpdateFile> result = new ArrayList<ReadableUpdateFile>(rups);

        // Sorts a copy in ascending order of created date; Collections.sort is stable, so equal
        // dates keep their listing order, and a manifest whose date cannot be parsed reads as the
        // epoch and sorts first.
        Collections.sort(result, new Comparator<ReadableUpdateFile>() {
            public int compare(ReadableUpdateFile o1, ReadableUpdateFile o2) {
                Date d1 = o1.getManifest().getCreatedDate();
                Date d2 = o2.getManifest().getCreatedDate();
                if (d1.equals(d2)) return 0;

                return d1.before(d2) ? -1 : 1;
            }
        });

        return result;
    }

    /**
     * Keeps an update only when both its build and its dist:install pair match, preserving the
     * input order.
     */
    private List<ReadableUpdateFile> filterToApplicableUpdates(List<ReadableUpdateFile> rups) {
        List<ReadableUpdateFile> result = new ArrayList<ReadableUpdateFile>(rups.size());

        for (ReadableUpdateFile rup : rups) {
            Manifest manifest = rup.getManifest();
            // Verify if update installation is applicable for the current box configuration
            if (manifest.isBuildSupported(currentBuild) &&
                manifest.isDistInstallPairSupported(distInstallPair)){
                result.add(rup);
            }
        }

        return result;
    }

    private void readFamilyInfo() {
        InputStream is = null;
        try {
            File propertiesFile = new File(WrapperManager.getInstance().getProductWrapper().getPropertiesDir(), "family.properties");
            is = new BufferedInputStream(new FileInputStream(propertiesFile));
            Properties p = new Properties();
            p.load(is);
            currentBuild = p.getProperty("product.build", "");
            // Joins the two family values with a colon, so dist X and inst Y give "X:Y", the form
            // compared against each manifest's supported pairs.
            distInstallPair = p.getProperty("family.dist") + ":" + p.getProperty("family.inst", "");
        }
        catch (IOException e) {
            WrapperManager.getInstance().getMonitoredLauncherWrapper().logError("Error reading info from family.properties.  Any pending updates will be deleted.", e);
        }
        finally {
            WrapperManager.getInstance().getFileHelperWrapper().closeQuiet(is);
        }
    }

    /**
     * Detects and applies the TZ update to the JVM, if necessary.
     *
     * @return true if the tz updater files were found and processed
     */
    private boolean applyTzUpdaterIfNeeded() {
        File baseDirectory = WrapperManager.getInstance().getProductWrapper().getBaseDir();
        File tzUpdateFile = new File(baseDirectory, TZUPDATER_JAR);
        File tzDataFile = getTzDataFile(baseDirectory);

        // Both the jar and a tzdata archive must be present; either one alone is ignored and left
        // in place.
        if (tzUpdateFile.exists() && tzDataFile.exists()) {
            try {
                StringBuffer updateOutput = new StringBuffer();
                int exitCode = WrapperManager.getInstance().getMonitoredLauncherWrapper().execVMForJar("java", TZUPDATER_JAR, "-l file:///" + tzDataFile.getCanonicalPath(), updateOutput, updateOutput);

                if (exitCode == 0) {
                    WrapperManager.getInstance().getMonitoredLauncherWrapper().logInfo(updateOutput + "Time zone data was updated successfully.");
                } else {
                    WrapperManager.getInstance().getMonitoredLauncherWrapper().logError("tzupdater.jar failed with code " + exitCode + ".  Output was:" + System.getProperty("line.separator") + updateOutput);
                }
            } catch (Exception e) {
                WrapperManager.getInstance().getMonitoredLauncherWrapper().logError("tzupdater.jar failed to execute", e);
            } finally {
                // Both files are deleted whatever the outcome, so a failed time zone update is not
                // retried on the next call.
                tzUpdateFile.delete();
                tzDataFile.delete();
            }

            return true;  // always return true, even if there was an error
        }

        return false;
    }

    private File getTzDataFile(File baseDirectory) {
        File tzDataFile = new File("");

        // Takes the first entry whose name starts with tzdata and ends with .tar.gz; listFiles
        // gives no defined order, so with several archives any one of them may be chosen.
        File[] tzDataFiles = baseDirectory.listFiles(file -> file.getName().startsWith(TZDATA_FILENAME_PREFIX)
                && file.getName().endsWith(TZDATA_EXTENSION));

        if (tzDataFiles != null && tzDataFiles.length > 0) tzDataFile = tzDataFiles[0];

        return tzDataFile;
    }
}
