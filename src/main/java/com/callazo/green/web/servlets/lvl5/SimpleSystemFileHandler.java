/*
 * Handles an upload of one or more files named by the params file1, file2 and so on. Each file is
 * wrapped in UploadFileInfo and validated; unless it already sits at its destination, the existing
 * destination file is moved into tempDir as a backup and the upload is copied over it. A confirm
 * exception stores the params in the browser session and defers deleting tempDir until the page
 * closes. Any other CJException restores every replaced file from its backup. The UploadResponse
 * carries the message, the error or confirm flag and the redirect URL.
 */
package com.callazo.green.web.servlets.lvl5;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJFileUtils;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.pagebuilders.CJInvalidFileException;
import com.callazo.green.core.ui.CJFileType;
import com.callazo.green.web.util.ConfirmMessageException;
import com.callazo.green.web.util.DeleteFileOnClose;
import com.callazo.green.web.util.DetailedConfirmMessageException;
import com.callazo.green.web.util.NotifyUserException;
import com.callazo.green.web.util.UploadFileInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Indicates that there are no options other than overwriting any existing system file.
 *
 *
 */
public class SimpleSystemFileHandler implements UploadHandler {
    private final static CJTrace trace = new CJTrace(SimpleSystemFileHandler.class);

    @Override
    public boolean isPermitted(WebBrowserSession wbs, CJFileType fileType) {
        return UploadFileInfo.isPermitted(wbs,fileType);
    }

    @Override
    public UploadResponse performUpload(Map<String, String> params, WebBrowserSession wbs, File tempDir) {
        //Keep a reference to the original file so we can put it back if the upload fails.
        File protectedOriginalFile = null;
        UploadFileInfo info = null;
        boolean replaced = false;
        boolean needsConfirm = false;
        // The query string is built once and appended to whichever redirect page applies, so the
        // default page below is used if the failure comes before any UploadFileInfo exists.
        String responseParameters = getResponseParameters(params, String.valueOf(wbs.getId()));
        String redirectPath = "/_common/lvl5/util/uploadfile.jsp" + responseParameters;
        final UploadResponse response = new UploadResponse();
        final List<UploadFileInfo> copiedInfos = new ArrayList<UploadFileInfo>();
        final List<File> copiedBackups = new ArrayList<File>();
        try {            
            for (int fileNum = 1; ; fileNum++) {
                // These are reset for each file so that a failure on file N reverts only file N
                // through them; files already replaced sit in copiedInfos and are reverted
                // separately.
                replaced = false;
                protectedOriginalFile = null;
                final String filePath = params.get("file" + fileNum);

                // A missing file1 is an error, but a missing later key ends the loop: with file1
                // and file2 set, the loop handles two files and stops at file3.
                if (filePath == null) {
                    if (fileNum == 1)
                        throw new CJInvalidFileException("File does not exist.");
                    else
                        break; // we completed
                }

                File temporaryUploadedFile = new File(filePath);

                info = UploadFileInfo.create(wbs, params, temporaryUploadedFile);

                redirectPath = info.getRedirectURL() + responseParameters;

                // validate this file - throws exception if a problem
                info.validate(wbs);

                // don't copy if just validating, i.e. not the final file
                if (!info.getTemporaryUploadedFile().equals(info.getFileDestination())) {
                    // Keep around a reference to the original file, so we can put it back if there's a problem.
                    protectedOriginalFile = backupOriginal(info, tempDir, fileNum);
                    // Copy the uploaded file to the destination.
                    replaced = copy(info.getTemporaryUploadedFile(), info.getFileDestination());
                }
                //If the implementation returns a message when it is done processing the file, put this in the result.
                String finishedMessage = info.finish(wbs);
                if (finishedMessage == null) {
                    finishedMessage = (new PropertyResource(wbs.getOperator().getUserLocale(), "StaticText")).lookup("Upload_Successful");
                }
                // The message and uploaded file are overwritten on each pass, so after a
                // multi-file upload they describe the last file.
                response.setMessage(finishedMessage);
                response.setUploadedFile(info.getFileDestination());
                // Only files that were actually copied are recorded, paired by index with their
                // backup, which is null when the destination did not exist.
                if (replaced) {
                    copiedInfos.add(info);
                    copiedBackups.add(protectedOriginalFile);
                }
            }
        } catch(ConfirmMessageException cme) {
            needsConfirm = true;
            response.setMessage(cme.getLocalisedMessage(wbs.getOperator().getUserLocale()));
            response.setConfirm(true);
            // tempName lets the confirm page find the params stored under UPLOAD_PARAMS_ plus the
            // same directory name.
            redirectPath += "&tempName=" + CJIO.urlQuery(tempDir.getName());
            wbs.put("UPLOAD_PARAMS_"+tempDir.getName(), params);
        } catch (DetailedConfirmMessageException dcme) {
            needsConfirm = true;
            response.setMessage(dcme.getMessage());
            response.setConfirm(true);
            redirectPath += "&tempName=" + CJIO.urlQuery(tempDir.getName());
            wbs.put("UPLOAD_PARAMS_"+tempDir.getName(), params);
        } catch (CJException e) {
            if (trace.on)
                trace.error(e.getMessage(), e);
            // This runs before the finally block deletes tempDir, where the backups live. The
            // current file is reverted first, then earlier ones in reverse order: with files 1 and
            // 2 copied and file 3 failing, the order is 3, then 2, then 1.
            revertToOriginal(replaced, info, protectedOriginalFile);
            for (int i = copiedInfos.size() - 1; i >= 0; i--)
                revertToOriginal(true, copiedInfos.get(i), copiedBackups.get(i));
            if (e instanceof NotifyUserException)
                response.setMessage(((NotifyUserException)e).getLocalisedMessage(wbs.getOperator().getUserLocale()));
            else
                response.setMessage(e.getMessage());
            response.setError(true);
        } finally {
            // Make sure the temporary directory is cleaned up if needed.
            // Check the needsConfirm flag because the delete may or may not have to be deferred.
            if (needsConfirm && wbs != null)
                wbs.put(tempDir.getAbsolutePath(), new DeleteFileOnClose(tempDir));
            else
                CJFileUtils.deleteDirectory(tempDir);
        }
        response.setUrl(redirectPath);
        return response;

    }




    private String getResponseParameters(Map params, final String wbsId) {
        // For session 42 and filetype x this starts "?wbs=42&filetype=x"; an absent key appends
        // the text null, while newdbid is added only when present and non-empty.
        final StringBuffer responseParams = new StringBuffer("?wbs=" + wbsId);
        responseParams.append("&filetype=").append(params.get("filetype"));
        responseParams.append("&affectall=").append(params.get("affectall"));
        responseParams.append("&stagedriver=").append(params.get("stagedriver"));
        responseParams.append("&folder=").append(params.get("folder"));
        responseParams.append("&multiple=").append(params.get("multiple"));
        final String dbidString = (String) params.get("newdbid");
        if (dbidString != null && !"".equals(dbidString)) {
            responseParams.append("&newdbid=").append(dbidString);
        }
        return responseParams.toString();
    }

    protected void revertToOriginal(boolean replaced,UploadFileInfo info, File protectedOriginal) {
        // delete the copied file at the destination path, then put the original back if there was one
        if (replaced && info.getFileDestination().exists()) {
            info.getFileDestination().delete();
        }
        if (info != null && protectedOriginal != null) {
            protectedOriginal.renameTo(info.getFileDestination());
        }
    }

    protected File backupOriginal(final UploadFileInfo info, File tempDir, final int fileNum) throws CJException {
        File protectedOriginal = null;
        if (info.getFileDestination().exists()) {
            // The file number keeps backup names distinct within one upload, e.g. backup_original2
            // for the second file; a failed rename aborts before anything is copied.
            File tempCopyOfOriginal = new File(tempDir, "backup_original" + fileNum);
            if (!info.getFileDestination().renameTo(tempCopyOfOriginal)) {
                throw new NotifyUserException("Error_backing_up_original");
            }
            protectedOriginal = tempCopyOfOriginal;
        }
        return protectedOriginal;
    }

    protected boolean copy(File tempFile, File intendedFile) throws CJException, CJRuntimeException {
        try {
            CJFileUtils.fileCopy(tempFile, intendedFile, true, false);
            return true;
        } catch (IOException e) {
            // Mapping the IOException to a NotifyUserException sends it to performUpload's
            // CJException handler, which reverts the files and reports a localized message.
            throw new NotifyUserException("Error_copying_file_to_destination");
        }

    }



}
