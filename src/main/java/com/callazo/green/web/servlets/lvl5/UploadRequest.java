/*
 * Turns an upload request into a parameter map and a temporary file in one of two modes. In the
 * first, upload() makes a new temp directory, parses the multipart body with commons-fileupload,
 * checks file count, size, content type and content against an optional CJFileHelper, and writes
 * each non-empty file, recording its path as file1, file2 and so on. In the confirmed mode,
 * processConfirmedUpload() reattaches to an existing directory named by tempName, restores
 * parameters saved in the wbs, and merges in the current request's parameters. Session lookup and
 * directory creation come from WbsFinder and TempDirectoryCreator, which the second constructor
 * takes.
 */
package com.callazo.green.web.servlets.lvl5;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJFileUtils;
import com.callazo.green.common.CJInvalidSessionException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.ui.CJFileHelper;
import com.callazo.green.core.ui.CJFileType;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FilenameUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UploadRequest {

    public static class WbsFinder {
        @NotNull
        public WebBrowserSession findWbs(@NotNull HttpServletRequest req) throws CJInvalidSessionException {
            // The wbs parameter must be an integer and is checked against the HTTP session id. A
            // missing value throws CJInvalidSessionException, and a non-numeric one makes parseInt
            // throw.
            String wbsStr = req.getParameter("wbs");
            if (wbsStr == null) {
                throw new CJInvalidSessionException("Missing wbs parameter");
            }
            return (WebBrowserSession) WebBrowserSession.getVerifiedSession(Integer.parseInt(wbsStr),
                    req.getSession().getId());
        }
    }

    public static class TempDirectoryCreator {
        @NotNull
        public File getTempBaseDir() {
            // Both new directories and confirmed-upload lookups resolve against this base.
            return new File(CJProductDirectories.getProgramDataDir(), "temp");
        }

        @NotNull
        protected File createTempDirectory() {
            // Each call makes a separate new directory under the base.
            return CJFileUtils.createTempDirectory(getTempBaseDir(), "temp");
        }
    }

    private static final String PARAM_KEY_FILETYPE = "filetype";
    private static final String PARAM_KEY_CONFIRMED = "confirmed";
    private static final String PARAM_KEY_WBS = "wbs";
    private static final String PARAM_KEY_TEMPNAME = "tempName";
    private CJTrace trace;
    /**
     * Starts with wbs, plus filetype and confirmed when present. upload adds form fields and file
     * paths, and processConfirmedUpload replaces the whole map.
     */
    private Map<String, String> params = new HashMap<>();
    /**
     * Holds the last non-empty file written, so with several files getFile returns the last one.
     */
    private File tempFile;
    private File tempDir;
    private WebBrowserSession wbs;
    private HttpServletRequest req;
    private TempDirectoryCreator tempDirCreator;

    public UploadRequest(CJTrace trace, HttpServletRequest req) throws CJInvalidSessionException {
        this(trace, req, new WbsFinder(), new TempDirectoryCreator());
    }

    public UploadRequest(CJTrace trace, HttpServletRequest req, WbsFinder wbsFinder,
                         TempDirectoryCreator tempDirCreator) throws CJInvalidSessionException {
        // The session is looked up first, so an invalid session throws before any other state is
        // set.
        this.wbs = wbsFinder.findWbs(req);
        this.trace = trace;
        this.req = req;
        params.put(PARAM_KEY_WBS, req.getParameter(PARAM_KEY_WBS));
        if (req.getParameter(PARAM_KEY_FILETYPE) != null) {
            params.put(PARAM_KEY_FILETYPE, req.getParameter(PARAM_KEY_FILETYPE));
        }
        if (req.getParameter(PARAM_KEY_CONFIRMED) != null) {
            params.put(PARAM_KEY_CONFIRMED, req.getParameter(PARAM_KEY_CONFIRMED));
        }
        this.tempDirCreator = tempDirCreator;
    }

    /**
     * Null when filetype is absent or CJFileType.getType rejects it.
     */
    public CJFileType getFileType() {
        String type = params.get(PARAM_KEY_FILETYPE);
        if (type == null) {
            return null;
        }
        try {
            return CJFileType.getType(type);
        } catch (CJException e) {
            return null;
        }
    }

    public WebBrowserSession getWbs() {
        return wbs;
    }

    public Map<String, String> getParameters() {
        return params;
    }

    public File getFile() {
        return tempFile;
    }

    public File getDir() {
        return tempDir;
    }

    public boolean isConfirmed() {
        // Only the exact string "true" counts as confirmed.
        return "true".equals(params.get(PARAM_KEY_CONFIRMED));
    }

    public boolean processConfirmedUpload() {
        String tempName = req.getParameter(PARAM_KEY_TEMPNAME);
        if (tempName != null && tempName.length() > 0) {
            File baseDir = tempDirCreator.getTempBaseDir();
            File dir = new File(baseDir, tempName);
            // Only a direct child of the base is accepted, so names such as "../x" or "a/b" return
            // false.
            if (!isDirectChild(baseDir, dir)) {
                return false;
            }
            tempDir = dir;
            // Reading and removing the saved map together means a given tempName can be confirmed
            // only once.
            params = (Map<String, String>) wbs.get("UPLOAD_PARAMS_" + tempName);
            wbs.remove("UPLOAD_PARAMS_" + tempName);
            if (params != null && tempDir.exists()) {
                // Only the first file's path becomes tempFile in confirmed mode.
                tempFile = new File(params.get("file1"));
                // Current request parameters overwrite saved ones with the same name, except
                // tempName.
                addNewParameters(params, req);
                return true;
            }
        }
        return false;
    }

    private static boolean isDirectChild(File baseDir, File dir) {
        try {
            // Canonical paths resolve ".." and links before the parent is compared.
            File parent = dir.getCanonicalFile().getParentFile();
            return parent != null && parent.equals(baseDir.getCanonicalFile());
        } catch (IOException e) {
            return false;
        }
    }

    public void upload() throws FileUploadException {
        upload(null);
    }

    public void upload(@Nullable CJFileHelper fileHelper) throws FileUploadException {
        // The directory is created before parsing, so a later failure leaves it for the caller to
        // delete.
        tempDir = tempDirCreator.createTempDirectory();
        DiskFileItemFactory factory = new DiskFileItemFactory();
        ServletFileUpload upload = new ServletFileUpload(factory);
        configUploadFileSize(fileHelper, upload);
        List<FileItem> fileItems = upload.parseRequest(req);
        // Runs before any file is written, so a wrong file count writes nothing.
        checkMultipleFileSupport(fileHelper, fileItems);
        int fileNum = 0;
        for (FileItem item : fileItems) {
            if (item.isFormField()) {
                // A form field overwrites any earlier entry with the same name, including wbs,
                // filetype and confirmed.
                params.put(item.getFieldName(), item.getString());
                if (trace.on) {
                    trace.info(item.getFieldName() + " = " + item.getString());
                }
                continue;
            }
            checkContentType(fileHelper, item);
            // Every file item is counted, even an empty one, so keys follow item positions: an
            // empty second item leaves file2 unset.
            fileNum++;
            processFileItem(item, fileNum);
            // Checks tempFile, which is still the previous file if this item was empty.
            checkTempFileContent(fileHelper);
        }
        // Fails when no non-empty file ended up written.
        if (fileNum == 0 || getFile() == null || !getFile().exists()) {
            throw new FileUploadException("Failed to upload file");
        }
    }

    private void checkMultipleFileSupport(@Nullable CJFileHelper fileHelper, List<FileItem> fileItems) throws FileUploadException {
        int numFiles = 0;
        for (FileItem item : fileItems) {
            if (!item.isFormField()) {
                numFiles++;
            }
        }
        // numFiles goes into params before the checks, so it is recorded even when they throw.
        params.put("numFiles", Integer.toString(numFiles));
        if (numFiles == 0) {
            throw new FileUploadException("No file present");
        }
        if (numFiles > 1) {
            // Several files need a helper that says it supports them, and no helper means single
            // files only.
            if (fileHelper == null || !fileHelper.supportsMultipleFiles()) {
                throw new FileUploadException("Multiple file upload not supported");
            }
        }
    }

    private void checkTempFileContent(@Nullable CJFileHelper fileHelper) throws FileUploadException {
        if (tempFile != null && fileHelper != null && !fileHelper.isValidFileContent(tempFile)) {
            throw new FileUploadException("Invalid file content");
        }
    }

    private void checkContentType(@Nullable CJFileHelper fileHelper, FileItem item) throws FileUploadException {
        String contentType = item.getContentType();
        if (fileHelper != null) {
            Collection<String> validContentTypes = fileHelper.getValidContentType();
            // An empty collection from the helper means any content type is accepted.
            if (!validContentTypes.isEmpty() && !validContentTypes.contains(contentType)) {
                throw new FileUploadException("Invalid content type '" + contentType + "' for uploaded file");
            }
        }
    }

    private void configUploadFileSize(@Nullable CJFileHelper fileHelper, ServletFileUpload upload) throws FileUploadException {
        if (fileHelper != null) {
            long maxSize = maxUploadSize(fileHelper);
            upload.setFileSizeMax(maxSize);
        }
    }

    public static long maxUploadSize(CJFileHelper fileHelper) throws FileUploadException {
        // The property name comes from the helper's simple class name in lower case: a class
        // ImageHelper gives upload.imagehelper.maxsize. The helper's own limit is the default.
        String type = fileHelper.getClass().getSimpleName().toLowerCase();
        String propLimit = "upload." + type + ".maxsize";
        long maxSize = CJProduct.getLongProperty(propLimit, fileHelper.getMaxUploadSize());
        // Zero or a negative size means uploads of this type are refused.
        if (maxSize <= 0) {
            throw new FileUploadException("Upload of type '" + fileHelper.getClass() + "' is not allowed");
        }
        return maxSize;
    }

    private static String normalizeFileName(String fileName) {
        // Keeps only the final name part, so "C:\dir\a.txt" becomes "a.txt" and the file stays
        // inside tempDir.
        return FilenameUtils.getName(fileName);
    }

    private void processFileItem(FileItem item, int fileNum) throws FileUploadException {
        // Empty items are skipped and leave tempFile unchanged.
        if (item.getSize() > 0) {
            String name = normalizeFileName(item.getName());
            tempFile = new File(tempDir, name);
            try {
                if (trace.on) {
                    trace.info("Uploading " + item.getFieldName() + " to " + tempFile);
                }
                item.write(tempFile);
                params.put("file" + fileNum, tempFile.getAbsolutePath());
            } catch (Exception e) {
                throw new FileUploadException("Failed to write file on upload");
            }
        }
    }

    private void addNewParameters(Map<String, String> currentParameters, HttpServletRequest req) {
        // Every request parameter except tempName is copied into the given map.
        for (Enumeration en = req.getParameterNames(); en.hasMoreElements(); ) {
            String param = (String) en.nextElement();
            if (!param.equals(PARAM_KEY_TEMPNAME))
                currentParameters.put(param, req.getParameter(param));
        }
    }
}
