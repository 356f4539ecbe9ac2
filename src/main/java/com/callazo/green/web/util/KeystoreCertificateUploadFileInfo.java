package com.callazo.green.web.util;

import com.callazo.green.common.CJException;
import com.callazo.green.core.ui.CJFileType;
import com.callazo.green.core.utility.RootCaImportHelper;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

import java.io.File;

/**
 * Handles uploading keystorecertificates
 *
 */
public class KeystoreCertificateUploadFileInfo extends UploadFileInfo
{
    KeystoreCertificateUploadFileInfo(WebBrowserSession wbs, File temporaryUploadedFile)
    {
        super(wbs);
        this.temporaryUploadedFile = temporaryUploadedFile;
        filter = CJFileType.keystorecertificate.getHelper();
        intendedDestinationFile = CJFileType.keystorecertificate.getHelper().createFileFromString(temporaryUploadedFile.getName());
    }

    @Override
    protected void determineAction() throws CJException
    {
        actions = new Actions(CopyAction.CREATE_NEW_SAME, ApplyAction.NONE);
    }

    /**
     * Once the new certificate has been copied into place, removes every other file in the root
     * certificate directory, so only the new upload remains afterward.
     */
    @Override
    protected String assign() throws CJException
    {
        // if uploading new keystoreCertificate, delete all other certificates.
        File[] files = RootCaImportHelper.getAllFilesFromRootCertDir();
        // Delete results are ignored, so a file that cannot be removed stays in place without an
        // error.
        if (files != null && files.length > 0)
        {
            for (File existingRootCert : files)
            {
                if (!existingRootCert.equals(intendedDestinationFile))
                    existingRootCert.delete();
            }
        }
        return null;
    }

    /**
     * Only the temporary upload is removed.
     */
    @Override
    public void postAssignFailureHandler()
    {
        temporaryUploadedFile.delete();
    }
}
