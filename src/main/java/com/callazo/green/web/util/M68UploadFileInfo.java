/*
 * Handles uploading an m68 file. If the target already exists and the request is unconfirmed, the
 * plan waits for confirmation; otherwise the file is created and assign records the upload in the
 * audit log. Uploading requires functional privilege 214.
 */
package com.callazo.green.web.util;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.ui.CJFileType;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

import java.io.File;

/**
 * Handles uploading m68 files
 *
 */
public class M68UploadFileInfo extends UploadFileInfo
{
    public M68UploadFileInfo(WebBrowserSession wbs, ConfirmState confirmState, File temporaryUploadedFile)
    {
        super(wbs);
        this.confirmState = confirmState;
        this.temporaryUploadedFile = temporaryUploadedFile;
        filter = CJFileType.m68.getHelper();
        intendedDestinationFile = CJFileType.m68.getHelper().createFileFromString(this.temporaryUploadedFile.getName());
    }

    @Override
    protected void determineAction() throws CJException
    {
        // Confirmation is asked only on the first pass; once confirmed, the existing file is
        // replaced through CREATE_NEW_SAME.
        if (intendedDestinationFile.exists() && confirmState == ConfirmState.UNCONFIRMED)
        {
            actions = new Actions(CopyAction.NEEDS_CONFIRMATION, ApplyAction.UNKNOWN);
        }
        else
            actions = new Actions(CopyAction.CREATE_NEW_SAME, ApplyAction.CHANGE_CURRENT);
    }

    @Override
    public void validate(WebBrowserSession session) throws CJException
    {
        try
        {
            // The base class's confirmation prompt is replaced by the plain file-replace prompt
            // key; other exceptions pass through.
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
        return session.getOperator().hasFunctionalPrivilege(214);
    }

    @Override
    protected String assign() throws CJException
    {
        // Applying an m68 file needs no further step here, so the audit entry is the whole of
        // assign.
        String msg = "Upload m68 file '" + intendedDestinationFile.getName() + "'";
        AuditLog.logComment(wbs.getOperator(), null, msg);

        return null;
    }

    @Override
    public void postAssignFailureHandler()
    {
        temporaryUploadedFile.delete();
    }
}
