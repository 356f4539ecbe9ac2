/*
 * Handles an uploaded system update in two passes driven by the params map. A cancel request
 * deletes tempDir at once. Otherwise file1 goes to handleUpdateFile. The first pass reads the top
 * manifest, parks the params and a deferred delete of tempDir in the browser session, and sends
 * the user to a details page. A pass with confirmed set to true applies the update and deletes
 * tempDir. Every outcome is reported by a responsekey and the other params, encoded into the query
 * string of a response page.
 */
package com.callazo.green.web.servlets.lvl5;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJFileUtils;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.Feature;
import com.callazo.green.core.ui.CJFileType;
import com.callazo.green.core.utility.SystemComponentUpdater;
import com.callazo.green.update.UpdateManagerFactory;
import com.callazo.green.update.UpdateType;
import com.callazo.green.update.manifest.Manifest;
import com.callazo.green.web.util.DeleteFileOnClose;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipException;

public class SystemUpdateHandler implements UploadHandler {
    private final static CJTrace trace = new CJTrace(SystemUpdateHandler.class);

    @Override
    public boolean isPermitted(WebBrowserSession wbs, CJFileType fileType) {
        return wbs.getOperator().hasFunctionalPrivilege(5);
    }

    @Override
    public UploadResponse performUpload(Map<String, String> params, WebBrowserSession wbs, File tempDir) {
        boolean isCancel = params.get("updateType").equals("cancel");
        if (isCancel) {
            CJFileUtils.deleteDirectory(tempDir);
            params.put("responsekey", "UPDATE_WEBCTRL_CANCEL");
            return new UploadResponse("/_common/lvl5/config/update_response.jsp?" + getParameterString(params));
        }
        String filePath = params.get("file1");
        if (filePath != null) {
            File updateFile = new File(filePath);
            try {
                return handleUpdateFile(params, updateFile, tempDir, wbs);
            } catch (FileNotFoundException e) {
                if (trace.on)
                    trace.error("Error updating", e);
                params.put("responsekey", "Error_File_Not_Found");
            } catch (ZipException e) {
                String message = "Update file \"" + updateFile.getPath() + "\" appears to be corrupted.";
                if (trace.on)
                    trace.error("Error updating " + message, e);
                params.put("responsekey", "UPDATE_BAD_CRC");
            } catch (Exception e) {
                // For an exception that is not a CJException, the cast below throws and the inner
                // catch swallows it, leaving the generic key and error number 1001.
                String failureMsg = "UPDATE_WEBCTRL_FAILURE";
                int errNumber = 1001;
                try {
                    // Only 1002 also changes the error number; for 1003 and 1004 it stays 1001.
                    // For example, handleUpdateFile's CJException(1004, ...) on a non-patch update
                    // yields UPDATE_WEBCTRL_WRONG_PRODUCT with errorNumber 1001.
                    switch (((CJException) e).getErrorNumber()) {
                        case 1002:
                            failureMsg = "UPDATE_WEBCTRL_ALREADY_APPLIED";
                            errNumber = 1002;
                            break;
                        case 1003:
                            failureMsg="UPDATE_WEBCTRL_WRONG_VERSION";
                            break;
                        case 1004:
                            failureMsg="UPDATE_WEBCTRL_WRONG_PRODUCT";
                            break;
                        default:
                            failureMsg = "UPDATE_WEBCTRL_FAILURE";
                            errNumber = 1001;
                    }
                } catch (Exception E2) { /* Not a known error, use generic failure message */ }
                if (trace.on)
                    trace.error("Error updating ", e);

                params.put("responsekey", failureMsg);
                params.put("errorNumber", String.valueOf(errNumber));
                params.put("errorDetail", e.getMessage());
            }
        } else {
            if (trace.on)
                trace.error("Error updating file, it failed to upload");

            params.put("responsekey", "UPDATE_NO_FILE");
        }
        // Delete the temporary directory we created just before we return below.

        CJFileUtils.deleteDirectory(tempDir);
        // This is reached only on failure or when no file arrived. tempDir has already been
        // deleted, even if the first pass had registered it for deletion on close before failing.
        return new UploadResponse("/_common/lvl5/config/update_response.jsp?" + getParameterString(params));
    }

    private UploadResponse handleUpdateFile(Map params, File updateFile, File tempDir, WebBrowserSession wbs) throws Exception {
        // Only the exact string true counts as confirmation; any other value, or an absent key,
        // takes the first pass.
        if ("true".equals(params.get("confirmed"))) {
            SystemComponentUpdater updateComponent = new SystemComponentUpdater(wbs.getOperator());
                updateComponent.apply(updateFile);
            // Delete the temporary directory we created if the update was applied.
            CJFileUtils.deleteDirectory(tempDir);
            params.put("responsekey", "UPDATE_USER_FILE_SUCCESS");
            return new UploadResponse("/_common/lvl5/config/update_response.jsp?" + getParameterString(params));
        }
        // Set parameters to be reinjected and the directory that needs to be deleted
        // onClose of the page we redirect to.
        params.put("tempName", CJIO.urlQuery(tempDir.getName()));
        // The params are stored under UPLOAD_PARAMS_ plus the directory name, the same name sent
        // as tempName, so the confirming request can reinject them.
        wbs.put("UPLOAD_PARAMS_" + tempDir.getName(), params);
        // Keyed by the absolute path, this defers deleting tempDir until the redirected page
        // closes.
        wbs.put(tempDir.getAbsolutePath(), new DeleteFileOnClose(tempDir));
        params.put("path", updateFile.getPath());
        Manifest manifest = UpdateManagerFactory.getSingletonInstance().getTopManifestInUpdate(updateFile);
        UpdateType updateType = manifest.getType();
        // With the UploadPatchOnly feature on, any update type other than Patch is rejected with
        // error 1004, which performUpload maps to its wrong-product key.
        if (Feature.UploadPatchOnly.isSupported()&&updateType != UpdateType.Patch)
            throw new CJException(1004,"Update type '" + updateType + "' is not supported");
        return new UploadResponse("/_common/lvl5/config/update_details.jsp?" + getParameterString(params));
    }

    private String getParameterString(Map params) {
        StringBuffer paramString = new StringBuffer();
        // Pairs follow the map's own iteration order. Values pass through CJIO.urlQuery but names
        // do not, and an ampersand goes only between pairs, as in a=1&b=2.
        for (Iterator names = params.keySet().iterator(); names.hasNext();) {
            String nextName = (String) names.next();
            String nextVal = CJIO.urlQuery(params.get(nextName).toString());
            paramString.append(nextName)
                    .append("=")
                    .append(nextVal);
            if (names.hasNext())
                paramString.append("&");
        }
        return paramString.toString();
    }
}
