/*
 * Handles uploading a file into the linked-resources area, optionally under a named folder. An
 * existing target asks for confirmation on the first, unconfirmed pass; after that the file is
 * created, and assign only writes an audit entry. Uploading requires functional privilege 217.
 */
package com.callazo.green.web.util;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.ui.CJFileType;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

import java.io.File;

public class LinkedResourceUploadFileInfo extends UploadFileInfo
{
    private final String folder;

    public LinkedResourceUploadFileInfo(WebBrowserSession wbs, ConfirmState confirmState, String folder, File temporaryUploadedFile)
    {
        super(wbs);
        this.confirmState = confirmState;
        this.folder = folder;
        this.temporaryUploadedFile = temporaryUploadedFile;
        filter = CJFileType.linkedresource.getHelper();
        intendedDestinationFile = CJFileType.linkedresource.getHelper().createFileFromString(folder, this.temporaryUploadedFile.getName());
    }

    @Override
    protected void determineAction() throws CJException
    {
        // Replacing an existing file is allowed only after the operator confirms; a confirmed
        // request, or a target that doesn't exist yet, goes straight to CREATE_NEW_SAME.
        if (intendedDestinationFile.exists() && confirmState == ConfirmState.UNCONFIRMED)
        {
            actions = new Actions(CopyAction.NEEDS_CONFIRMATION, ApplyAction.UNKNOWN);
        }
        else
        {
            actions = new Actions(CopyAction.CREATE_NEW_SAME, ApplyAction.CHANGE_CURRENT);
        }
    }

    @Override
    public void validate(WebBrowserSession session) throws CJException
    {
        try
        {
            // Any confirmation prompt from the base validation is swapped for the plain
            // file-replace prompt key.
            super.validate(session);
        }
        catch (ConfirmMessageException replaced)
        {
            throw new ConfirmMessageException("Confirm_file_replace_simple_file");
        }
    }

    @Override
    protected boolean hasUploadPrivilege(final WebBrowserSession session)
    {
        return session.getOperator().hasFunctionalPrivilege(217);
    }

    @Override
    protected String assign() throws CJException
    {
        String msg = "Upload linked_resources file '" + intendedDestinationFile.getName() + "'";

        // A blank folder means the top level, e.g. "Upload linked_resources file 'a.png'";
        // otherwise "... to folder 'docs'" is appended.
        if (!folder.isBlank())
            msg += " to folder '" + folder + "'";

        AuditLog.logComment(wbs.getOperator(), null, msg);
        return null;
    }

    @Override
    public void postAssignFailureHandler()
    {
        temporaryUploadedFile.delete();
    }
}
