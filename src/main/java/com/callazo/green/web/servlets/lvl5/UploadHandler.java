/*
 * Contract for upload handlers: a permission check by session and file type, then handling of the
 * parameters and temp directory.
 */
package com.callazo.green.web.servlets.lvl5;

import com.callazo.green.core.ui.CJFileType;

import java.io.File;
import java.util.Map;

public interface UploadHandler {

    boolean isPermitted(WebBrowserSession wbs, CJFileType fileType);

    UploadResponse performUpload(Map<String, String> parameters, WebBrowserSession wbs, File tempDir);
}
