/*
 * Processes an uploaded archive that already sits in a temporary file. The action is fixed as
 * copying to a new item with no apply step, and assign passes the file to the archive helper for
 * extraction. assign returns null when the helper reports no differing entries. Otherwise it
 * returns a localized warning that lists them. A missing file or an IO failure becomes a
 * CJException, and the failure handler deletes the temporary file.
 */
package com.callazo.green.web.util;

import com.callazo.green.common.CJException;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.ui.CJFileHelper;
import com.callazo.green.core.ui.CJFileType;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class ArchiveUploadFileInfo extends UploadFileInfo {

    ArchiveUploadFileInfo(WebBrowserSession wbs, File temporaryUploadedFile) {
        super(wbs);

        this.temporaryUploadedFile = temporaryUploadedFile;
        filter = CJFileType.archive.getHelper();
    }

    @Override
    protected void determineAction() throws CJException {
        // Archives get this action whatever their content; nothing is inspected here.
        actions = new Actions(CopyAction.CREATE_NEW_SAME, ApplyAction.NONE);
    }

    protected String assign() throws CJException {
        // A missing temporary file is reported before any extraction is attempted.
        if (!temporaryUploadedFile.exists()) {
            throw new CJException("Could not find uploaded file");
        }
        try {
            CJFileHelper.Archive archive = (CJFileHelper.Archive) CJFileType.archive.getHelper();
            List<String> existingAndDifferent = archive.extractArchive(temporaryUploadedFile);

            // Everything's fine, last step has executed
            if (existingAndDifferent.isEmpty()) {
                return null;
            } else {
                // We have started to extract files and found some considered different
                String errorMessage = new PropertyResource(wbs.getOperator().getUserLocale(), "equipmentbuilder-interface").lookup("File_differences_warn_user")+"\n";
                for (String item : existingAndDifferent) {
                    errorMessage += "\n" + item;
                }
                return errorMessage;
            }

        } catch (IOException e) {
            throw new CJException("Could not extract files from archive", e);
        }
    }

    public void postAssignFailureHandler() {
        // Removes the uploaded archive so a failed assignment does not leave it on disk.
        temporaryUploadedFile.delete();
    }

    /**
     * The destination is the temporary upload file itself.
     */
    public File getFileDestination() {
        return temporaryUploadedFile;
    }
}
