/*
 * Handles uploading a permissions key file. An existing key is overwritten only after
 * confirmation, and assign reloads the keys and announces the file change.
 */
package com.callazo.green.web.util;

import com.callazo.green.common.CJException;
import com.callazo.green.common.foundation.permissions.Keys;
import com.callazo.green.core.ui.CJFileType;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

import java.io.File;

public class PermissionsKeyUploadFileInfo extends UploadFileInfo
{
    PermissionsKeyUploadFileInfo(WebBrowserSession wbs, File temporaryUploadedFile, ConfirmState state)
    {
        super(wbs);
        this.confirmState = state;
        this.temporaryUploadedFile = temporaryUploadedFile;
        intendedDestinationFile = CJFileType.permissionskey.getHelper().createFileFromString(temporaryUploadedFile.getName());
        filter = CJFileType.permissionskey.getHelper();
    }

    @Override
    protected void determineAction() throws CJException
    {
        if (intendedDestinationFile.exists() && confirmState == ConfirmState.UNCONFIRMED)
        {
            // RELOAD_ALL is planned even while confirmation is still pending.
            actions = new Actions(CopyAction.NEEDS_CONFIRMATION, ApplyAction.RELOAD_ALL);
        }
        else
            actions = new Actions(CopyAction.OVERLAY_EXISTING, ApplyAction.RELOAD_ALL);
    }

    @Override
    protected String assign() throws CJException
    {
        // The keys are reloaded before listeners are told of the change, so anything reacting to
        // the notification already sees the new keys.
        Keys.reload();
        CJFileType.permissionskey.getHelper().notifyOfFileChange();
        return null;
    }

    @Override
    public void postAssignFailureHandler()
    {
        // Only the temporary upload is deleted on failure.
        temporaryUploadedFile.delete();
    }
}
