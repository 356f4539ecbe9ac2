/*
 * Runs one update-from-library step chosen by the "command" request parameter. "libraries" reports
 * the loaded libraries, "update_me" updates a node's files, and "check_update" clears any stored
 * file set and then checks the node. Results and errors go back to the page as JavaScript calls
 * queued on jScriptMessageList, each prefixed with prefix_window. The class is also the helper's
 * callback target: the handle methods queue those calls, and recordFileSet, getFileSet and
 * clearFileSet keep one EquipmentFileSet in the browser session under a single key, so it outlives
 * this request.
 */
package com.callazo.green.web.servlets.lvl5.commands;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.ccn.exceptions.CcnDiscoveryException;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.utility.EquipmentFileSet;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;
import com.callazo.green.web.util.AffectState;
import com.callazo.green.web.util.LibraryUploadFileInfo;
import com.callazo.green.web.util.NotifyUserException;
import com.callazo.green.web.util.UpdateFromLibraryHelper;

import java.io.File;

public class UpdateFromLibrary extends AbstractCommand implements UpdateFromLibraryHelper.Callbacks {
    private static final CJTrace trace = new CJTrace(UpdateFromLibrary.class);
    private static final String UPDATE_FROM_LIBRARY_SET = "UPDATE_FROM_LIBRARY_SET";

    public void execute() {
        CoreDataSession session = null;
        String command = request.getParameter("command");
        // def stays "none" here and is sent as the second argument of every failure call.
        String def = "none";
        UpdateFromLibraryHelper updateFromLibraryHelper = new UpdateFromLibraryHelper(this);
        try {
            // The equipment builder is started before the database session is opened; the
            // CcnDiscoveryException handler below stops it again only for the start-up failure
            // error number.
            webBrowserSession.startEquipmentBuilder(true);

            // The session is closed in the finally block once this open has succeeded.
            session = CoreDataSession.open(webBrowserSession, 5);
            if ("libraries".equals(command)) {
                jScriptMessageList.addItem(new JscriptSimple(prefix_window + "librariesLoaded(\"" +
                        LibraryUploadFileInfo.getLoadedLibraries() + "\");"));
            } else if ("update_me".equals(command)) {
                // A missing or non-numeric "me" parameter throws NumberFormatException, which
                // reaches the Throwable handler and reports the generic localized failure text.
                int myDbid = Integer.parseInt(request.getParameter("me"));
                AffectState affect = AffectState.getState(request.getParameter("affect_state"));
                // The cast requires the stored node to be a CoreEquipmentNode; otherwise a
                // ClassCastException falls through to the Throwable handler.
                CoreEquipmentNode node = (CoreEquipmentNode)session.getNode(myDbid);
                // category 8192: control program
                if (node.isInCategory(8192))
                    updateFromLibraryHelper.updateFiles(node, affect);
                else
                    updateFromLibraryHelper.updateDeviceFiles(node, affect);
            }
            else if ("check_update".equals(command)) {
                int myDbid = Integer.parseInt(request.getParameter("me"));
                CoreEquipmentNode node = (CoreEquipmentNode)session.getNode(myDbid);
                // This discards a file set recorded by an earlier request, so the check starts
                // without stale results.
                if (webBrowserSession.get(UPDATE_FROM_LIBRARY_SET) != null) {
                    webBrowserSession.remove(UPDATE_FROM_LIBRARY_SET);
                }
                if (node.isInCategory(8192)) {
                    updateFromLibraryHelper.checkControlProgram(node, session);
                }
                else {
                    updateFromLibraryHelper.checkDevice(node);
                }
            }
        } catch (NotifyUserException | UpdateFromLibraryHelper.BusyException nue) {
            jScriptMessageList.addItem(new JscriptSimple(prefix_window + "updateFromLibraryFailed(\"" +
                    CJIO.js(nue.getLocalizedMessage()) + "\",\"" + CJIO.js(def) + "\");"));
        } catch (CoreDatabaseException cde) {
            // Database errors show a localized text from the "StaticText" resource for the
            // operator's locale instead of the exception message.
            PropertyResource staticText = new PropertyResource(webBrowserSession.getOperator().getUserLocale(), "StaticText");
            if (trace.on)
                trace.error("Update failed due to this error: ", cde);
            CJProduct.logFault("Update from Library failed due to this error: ", cde);
            jScriptMessageList.addItem(new JscriptSimple(prefix_window + "updateFromLibraryFailed(\"" +
                    CJIO.js(staticText.lookup("Database_Failure_to_Upload_File_From_SAL")) + "\",\"" + CJIO.js(def) + "\");"));
        } catch (CcnDiscoveryException cde) {
            if (trace.on)
                trace.error("Update failed due to this error: ", cde);
            CJProduct.logFault("Update from Library failed due to this error: ", cde);
            // Only this error number stops the builder; other discovery errors leave it as it is.
            if (cde.getErrorNumber()== CcnDiscoveryException.MSG.FAILED_EQ_BUILDER_START_UP.getErrorNumber())
                webBrowserSession.stopEquipmentBuilder();
            jScriptMessageList.addItem(new JscriptSimple(prefix_window + "updateFromLibraryFailed(\"" +
                    CJIO.js(cde.getMessage()) + "\",\"" + CJIO.js(def) + "\");"));
        } catch (Throwable e) {
            if (trace.on)
                trace.error("Update failed due to this error: ", e);
            CJProduct.logFault("Update from Library failed due to this error: ", e);
            PropertyResource staticText = new PropertyResource(webBrowserSession.getOperator().getUserLocale(), "StaticText");
            jScriptMessageList.addItem(new JscriptSimple(prefix_window + "updateFromLibraryFailed(\"" +
                    CJIO.js(staticText.lookup("Initializing_System_Components_Failed")) + "\",\"" + CJIO.js(def) + "\");"));
        } finally {
            // session is still null when opening failed or when startEquipmentBuilder threw first.
            if (session != null) {
                session.close();
            }
        }
    }

    @Override
    public void handleUpdateResults(String def, EquipmentFileSet results) {
        String changeStr = results.toString();
        if (changeStr.length() > 0) {
            jScriptMessageList.addItem(new JscriptSimple(prefix_window + "updateFromLibraryFinished(true, \"" +
                    CJIO.js(def) + "\", \"" + CJIO.js(changeStr) + "\");"));
        } else {
            jScriptMessageList.addItem(new JscriptSimple(prefix_window + "updateFromLibraryFinished(false, \"" +
                    CJIO.js(def) + "\");"));
        }
    }

    public void recordFileSet(EquipmentFileSet updatedFileSet) {
        webBrowserSession.put(UPDATE_FROM_LIBRARY_SET, updatedFileSet);
    }

    public EquipmentFileSet getFileSet(){
        return (EquipmentFileSet)webBrowserSession.get(UPDATE_FROM_LIBRARY_SET);
    }

    public void clearFileSet(){
        webBrowserSession.remove(UPDATE_FROM_LIBRARY_SET);
    }

    /**
     * When flag is true, the page receives an object naming both files; when it is false, the
     * callback is called with no arguments.
     */
    public void handleCheckResponse(boolean flag, File currentFile, File salFile, EquipmentFileSet updatedFileSet) {
        if(flag)
            jScriptMessageList.addItem(new JscriptSimple(prefix_window + "updateFromLibraryCallback("+jsonifyFiles(currentFile,salFile)+");"));
        else
            jScriptMessageList.addItem(new JscriptSimple(prefix_window + "updateFromLibraryCallback();"));
    }

    private String jsonifyFiles(File currentFile, File salFile) {
        // currentFile must be non-null, and a null salFile is reported as 'none'; for example,
        // a.txt with no salFile gives {currentFile: 'a.txt', salFile:'none'}.
        return "{currentFile: '"+CJIO.js(currentFile.getName())+"', salFile:'"+CJIO.js(salFile == null?"none":salFile.getName()) +"'}";
    }
}
