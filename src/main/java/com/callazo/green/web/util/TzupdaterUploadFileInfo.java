/*
 * Handles an uploaded time zone updater, either a bare file or a zip holding tzupdater.jar and a
 * tzdata archive. determineAction extracts a zip into its own folder and then requires
 * confirmation before choosing the reload action. assign copies the updater and the first tzdata
 * archive into the product base directory, starts a server restart on a new thread and returns the
 * localized restart message.
 */
package com.callazo.green.web.util;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJFileUtils;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.common.ZipUtils;
import com.callazo.green.core.main.CoreApp;
import com.callazo.green.core.ui.CJFileType;
import com.callazo.green.web.command.Shutdown;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class TzupdaterUploadFileInfo extends UploadFileInfo {
    private static final String TZUPDATER_FILE_NAME = "tzupdater.jar";
    private static final String TZDATA_PREFIX = "tzdata";
    private static final String TZDATA_EXTENSION = ".tar.gz";

    private File originalZip;

    TzupdaterUploadFileInfo(WebBrowserSession wbs, File temporaryUploadedFile, ConfirmState confirmed) {
        super(wbs);
        this.confirmState = confirmed;
        this.temporaryUploadedFile = temporaryUploadedFile;
        // The destination is the uploaded file itself; the actual copies target the product base
        // directory in assign.
        this.intendedDestinationFile = temporaryUploadedFile;
        this.filter = CJFileType.tzupdater.getHelper();
    }

    @Override
    protected void determineAction() throws CJException {
        if (temporaryUploadedFile.getName().endsWith(".zip")) {
            originalZip = temporaryUploadedFile;
            // After extraction, temporaryUploadedFile points to the extracted tzupdater.jar, so
            // later steps and the failure handler work on that file instead of the zip.
            temporaryUploadedFile = extractTzupdaterFiles(temporaryUploadedFile);
        }
        if (confirmState == ConfirmState.CONFIRMED) {
            actions = new Actions(CopyAction.OVERLAY_EXISTING, ApplyAction.RELOAD_ALL);
        } else {
            // Unconfirmed uploads stop here, so assign never runs until the user confirms the
            // restart.
            throw new ConfirmMessageException("Time_Change_Server_Restart");
        }
    }

    private File extractTzupdaterFiles(File zipWithTzupdaterFiles) throws CJException {
        File updaterFile = null;
        try (ZipFile zipFile = new ZipFile(zipWithTzupdaterFiles)) {
            Enumeration fileEnumerator = zipFile.entries();
            while (fileEnumerator.hasMoreElements()) {
                ZipEntry ze = (ZipEntry) fileEnumerator.nextElement();
                String entryName = ze.getName();
                // Any entry whose name ends with the updater name is written under the fixed name
                // into the zip's folder, and a later match overwrites an earlier one.
                if (entryName.endsWith(TZUPDATER_FILE_NAME)) {
                    InputStream in = zipFile.getInputStream(ze);
                    ZipUtils.extractEntryToFile(TZUPDATER_FILE_NAME, in, zipWithTzupdaterFiles.getParentFile(), true);
                    // originalZip was set before this call, so its parent is the same folder the
                    // entry was extracted into.
                    updaterFile = new File(originalZip.getParentFile(),TZUPDATER_FILE_NAME);
                    continue;
                }
                // A tzdata entry is extracted under its own name only when that name resolves to a
                // path under the zip's folder.
                if (entryName.startsWith(TZDATA_PREFIX) && entryName.endsWith(TZDATA_EXTENSION)
                        && isInsideDirectory(zipWithTzupdaterFiles.getParentFile(), entryName)) {
                    InputStream in = zipFile.getInputStream(ze);
                    ZipUtils.extractEntryToFile(entryName, in, zipWithTzupdaterFiles.getParentFile(), true);
                }
            }
        } catch (IOException e) {
            // ignored; a zip without an updater is reported as invalid below
        }
        if (updaterFile != null)  {
            return updaterFile;
        }
        throw new NotifyUserException("Invalid_tzupdater_zip");
    }

    /**
     * Compares canonical paths against the base path plus a trailing separator, so a sibling such
     * as "/tmp/upload2" does not pass for base "/tmp/upload". "../tzdata.tar.gz" resolves outside
     * the base and returns false. A null directory is resolved as the current directory.
     */
    private static boolean isInsideDirectory(File directory, String entryName) throws IOException {
        File base = (directory != null ? directory : new File("")).getCanonicalFile();
        String basePath = base.getPath().endsWith(File.separator) ? base.getPath() : base.getPath() + File.separator;
        return new File(base, entryName).getCanonicalPath().startsWith(basePath);
    }

    @Override
    protected String assign() throws CJException {
        if (actions.applyAction == ApplyAction.RELOAD_ALL) {
            copyFilesToRoot(temporaryUploadedFile.getParentFile());
            // The restart runs on its own thread, which lets this method return the localized
            // message.
            new Thread(new Shutdown.ExitRunner(CoreApp.ExitCode.SHUTDOWN_AND_RESTART)).start();
            return new PropertyResource(wbs.getOperator().getUserLocale(), "StaticText").lookup("System_restart_started");
        }
        return null;
    }

    /**
     * Wraps any IOException in a CJException with the same message and cause.
     */
    private void copyFilesToRoot(File tempDirectory) throws CJException {
        try {
            copyUpdaterToRoot(tempDirectory);
            copyDataToRoot(tempDirectory);
        } catch (IOException e) {
            throw new CJException(e.getMessage(), e);
        }
    }

    private void copyUpdaterToRoot(File tempDirectory) throws IOException {
        File tzupdaterSource = new File(tempDirectory, TZUPDATER_FILE_NAME);
        File tzupdaterDestination = new File(CJProductDirectories.getBaseDir(), TZUPDATER_FILE_NAME);
        if (tzupdaterSource.exists()) {
            CJFileUtils.fileCopy(tzupdaterSource, tzupdaterDestination, true, false);
        }
    }

    private void copyDataToRoot(File tempDirectory) throws IOException {
        File tzdataSource = new File("");
        // Only the first matching archive is copied, and listFiles does not guarantee any order.
        File[] tzdataFiles = tempDirectory.listFiles((file) -> file.getName().startsWith(TZDATA_PREFIX) && file.getName().endsWith(TZDATA_EXTENSION));
        if (tzdataFiles != null && tzdataFiles.length > 0) {
            tzdataSource = tzdataFiles[0];
        }
        File tzdataDestination = new File(CJProductDirectories.getBaseDir(), tzdataSource.getName());
        if (tzdataSource.exists()) {
            CJFileUtils.fileCopy(tzdataSource, tzdataDestination, true, false);
        }
    }

    @Override
    public void postAssignFailureHandler() {
        // Deletes the extracted tzupdater.jar when the upload was a zip, or the uploaded file
        // itself otherwise.
        temporaryUploadedFile.delete();
    }
}
