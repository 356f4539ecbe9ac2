package com.callazo.green.core.utility;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJFileUtils;
import com.callazo.green.common.ZippedFile;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.main.Core;
import com.callazo.green.update.SystemUpdater;
import com.callazo.green.update.UpdateManager;
import com.callazo.green.update.UpdateManagerFactory;
import com.callazo.green.update.UpdateType;
import com.callazo.green.update.manifest.Manifest;
import com.callazo.green.update.manifest.PatchManifest;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;

import org.apache.commons.io.IOUtils;

/**
 * Update chain class to handle zip imports that we get
 * 
 *
 */
public class SystemComponentUpdater extends SystemUpdater
{
    private Operator oper;

    /**
     * Returns an instance
     */
    public SystemComponentUpdater(Operator oper) {
        super(UpdateManagerFactory.getSingletonInstance(), new CoreInteraction(oper));
        this.oper = oper;
    }

    public void apply(File file, File target, boolean expand) throws Exception
    {
        // Empty uploads are rejected like missing ones.
        if (!file.exists() || file.length() == 0)
            throw new FileNotFoundException("Update file not found");
        String systemPath = Core.getSystemDirectory().getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        // the target must be the system directory itself or lie below it
        if (!targetPath.equals(systemPath) && !targetPath.startsWith(systemPath + File.separator))
            throw new IOException("Cannot copy files to target location.  '" + target.getPath() + "' is not in a system directory");
        // A file target means "copy beside it", so its parent directory is used instead.
        if (target.isFile())
            target = target.getParentFile();
        if (expand)
        {
            ZippedFile sourceZip = new ZippedFile(file.getPath());
            try
            {
                sourceZip.extractAllEntries(target);
                AuditLog.logComment(oper, null, "Uploaded zip '" + file.getName() + "' to '" + target.getAbsolutePath() + "'", "");
            } finally
            {
    	        // The zip is closed even when extraction fails, and the audit comment is only
    	        // written on success.
    	        IOUtils.closeQuietly(sourceZip);
            }
        }
        else
        {
            // The copy keeps the source file name inside the target directory.
            CJFileUtils.fileCopy(file, new File(target, file.getName()), true, false);
            AuditLog.logComment(oper, null, "Uploaded file '" + file.getName() + "' to '" + target.getAbsolutePath() + "'", "");
        }
    }

    /**
     * Helper class to handle update related interactions with the Core, including incorporating audit log
     * comments and throwing specific exception for error cases
     */
    public static class CoreInteraction implements UpdaterInteraction
    {
        public static final String UNKNOWN_UPDATE = "Unknown Update";
        private UpdateManager manager;
        private Operator oper;

        /**
         * Returns instance
         * @param oper logged operator
         */
        public CoreInteraction(Operator oper)
        {
            this.manager = UpdateManagerFactory.getSingletonInstance();
            this.oper = oper;
        }

        /**
         * Adds an "will be updated with..." audit log comments
         * @param updateFile update file
         */
        public void reportProductWillBeUpdatedAfterRestart(File updateFile)
        {
            // If the manifest cannot be read the log still records the update, as "Unknown Update"
            // with empty notes.
            String description = UNKNOWN_UPDATE;
            String notes = "";
            try
            {
                Manifest manifest = manager.getTopManifestInUpdate(updateFile);
                description = getDescription(manifest);
                notes = manifest.getNotes();
            } catch (IOException e)
            {
                // just in case
            }
            AuditLog.logCommentWithDetails(oper, null, "Product will be updated after restart with: " + description + ".", Collections.singletonList(notes), "");
        }

        private String getDescription(Manifest manifest)
        {
            if (manifest.getType() == UpdateType.Patch || manifest.getType() == UpdateType.ServicePack)
            {
                // Patch and service pack manifests are the only kinds cast to PatchManifest; other
                // types get fixed labels.
                return ((PatchManifest)manifest).getDescription();
            } else if (manifest.getType() == UpdateType.Image)
            {
                return "Image Library";
            } else if (manifest.getType() == UpdateType.LangPack)
                return "Language Pack";
            else
                return UNKNOWN_UPDATE;
        }

        /**
         * Adds an "updated with..." audit log comments
         * @param updateFile update file
         */
        public void reportProductUpdatedApplied(File updateFile)
        {
            String description = UNKNOWN_UPDATE;
            String notes = "";
            try
            {
                Manifest manifest = manager.getTopManifestInUpdate(updateFile);
                description = getDescription(manifest);
                notes = manifest.getNotes();
            } catch (IOException e)
            {
                // just in case
            }
            AuditLog.logCommentWithDetails(oper, null, "Product updated with: " + description + ".", Collections.singletonList(notes), "");
        }

        /**
         * Throws a CJException with message code 1002
         * @param updateFile update file
         * @throws Exception indicating problem
         */
        public void reportUpdateHasAlreadyBeenApplied(File updateFile) throws Exception
        {
            throw new CJException(1002, "Update has already been applied to this product.");
        }

        /**
         * Throws a CJException with message code 1003
         * @throws Exception indicating problem
         */
        public void reportUpdateCannotBeAppliedToThisProductVersion() throws Exception
        {
            throw new CJException(1003, "Update cannot be applied to this product version.");
        }

        /**
         * Throws a CJException with message code 1004
         * @throws Exception indicating problem
         */
        public void reportUpdateIsForDifferentProduct() throws Exception
        {
            throw new CJException(1004, "Update is for a different product.");
        }

        /**
         * Throws a CJException naming the update file
         * @param e cause of problem
         * @param updateFile update file
         * @throws Exception indicating problem
         */
        public void reportFailedToReadUpdateFile(Exception e, File updateFile) throws Exception
        {
            // The cause is not attached, so only the file name reaches the caller.
            throw new CJException("Failed to read update file " + updateFile.getName());
        }

        /**
         * Throws the given exception
         * @param exception cause of problem
         * @throws Exception same as input
         */
        public void reportError(Exception exception) throws Exception
        {
            throw exception;
        }
    }
}
