/*
 * Marks devices under the selected location for download and reports each marked item in a browser
 * popup. The command arguments choose the task set; a download action wraps the downloader's
 * suspended add action so that each accepted node also records a message. The walk starts at the
 * node's equipment, or at the node itself when it has none. Auditing is switched off for the run,
 * and the session is committed before auditing is switched back on.
 */
package com.callazo.green.web.command;

import com.callazo.green.common.CJIO;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.download.DownloadTaskMasker;
import com.callazo.green.core.download.api.DownloadAction;
import com.callazo.green.core.download.api.IllegalNetworkTaskException;
import com.callazo.green.core.download.api.TaskSet;
import com.callazo.green.core.download.impl.Downloader;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 *  This command marks all devices dangling off the selected location for download.
 */
public class MarkDownLoad extends AbstractCommand {

    /**
     * Memory download is the default when no flags are passed; execute replaces it with the set
     * parsed from the arguments.
     */
    TaskSet taskSet = TaskSet.MEMORY;
    Operator op;

    public int execute() throws Exception {

        ManualCommandContext thisContext = (ManualCommandContext)commandContext;

        // The early returns below leave auditing disabled on this session.
        thisContext.session.setAuditEnabled(false);
		op = thisContext.wbs.getOperator();

        /// check to make sure a starting point was provided
        if (thisContext.node == null) return 2;


        {
            final String flags = thisContext.args;
            if (flags != null && flags.length() > 0){
                // Flags are upper-cased before parsing, so "memory" and "MEMORY" build the same
                // mask.
                taskSet = new DownloadTaskMasker(flags.toUpperCase()).toTaskSet();
            }
            {
                // Only sets that include memory, schedule or parameter download are accepted; any
                // other set produces a popup and status 2 before a downloader is created.
                if (!taskSet.isMemory() && !taskSet.isSchedules() && !taskSet.isParameterDown()) {
                    thisContext.list.addItem(new JscriptSimple("parent.main.popup(\"" + CJIO.js( "Marking for " +flags+ " download is not supported" ) + "\")"));
                    return 2;
                }
            }

            // The downloader is built on the user session of the node's own session, and the
            // suspended action it returns does the actual marking for this task set.
            final Downloader downloader = new Downloader(thisContext.node.getSession().getUserSession());
            final DownloadAction suspendedAction = downloader.getAddSuspendedAction(taskSet);
            final List<String> resultText = new ArrayList<String>();

            // performActionRecursively calls performAction for each node it visits, and a message
            // is recorded only when the suspended action accepts the node; completedActions is
            // passed straight through.
            DownloadAction action = new DownloadAction() {
                public boolean performAction(CoreNode node) throws IllegalNetworkTaskException {
                    if (suspendedAction.performAction(node)) {
                        String msg = "Marking device \"" + node.getDisplayPath() + "\" for (" +MarkDownLoad.this.taskSet+") download";
                        // equipment or driver
                        if (node.isInCategory(8192) || node.isInCategory( 1048576 )) {
                            msg = "Marking equipment \"" + node.getDisplayPath(2) + "\" for (" +MarkDownLoad.this.taskSet+") download";
                        }
                        resultText.add(msg);
                        return true;
                    }
                    else
                    {
                        return false;
                    }
                }

                public void completedActions() throws IllegalNetworkTaskException {
                    suspendedAction.completedActions();
                }
            };
            CoreNode startNode = null;

            try {
                // If the node has no equipment above it, the CoreNotFoundException falls back to
                // the node itself as the starting point.
                startNode = thisContext.node.findMyEquipment();
            }
            catch (CoreNotFoundException e){
                startNode = thisContext.node;
            }

            try {
                // Device-only task sets walk devices alone; other sets make two passes, first over
                // equipment and then over drivers, from the same start node.
                if (taskSet.isDeviceOnly())
                    action.performActionRecursively(startNode, Downloader.DEVICES);
                else {
                    action.performActionRecursively(startNode, Downloader.EQUIPMENT );
                    action.performActionRecursively(startNode, Downloader.DRIVERS );
                }

            } catch (IllegalNetworkTaskException ex){
                // The wrapped cause is logged when present, otherwise the exception itself. The
                // walk is not retried, and messages recorded before the failure are still shown.
                Throwable realEx = ex.getCause();
                if (realEx == null)
                    realEx = ex;

                thisContext.wbs.logError(4920,
                                    "Exception in TreeWalker: "+realEx,true);
            } finally {
                 // The downloader is closed whether or not the walk threw.
                 downloader.close();
            }

            String msg = "";
            if (!resultText.isEmpty()){
                for (String s: resultText){
                    // Each message is prefixed with CRLF, so two marked items give "\r\nA\r\nB"
                    // and the popup text starts with a line break.
                    msg += "\r\n"+s;
                }
            }
            else
                msg = "Nothing to do";

            thisContext.list.addItem(new JscriptSimple("parent.main.popup(\"" + CJIO.js(msg)
                    +"\")"));

            // Commit happens before auditing is re-enabled, so the marking changes are written
            // while auditing is still off.
            thisContext.session.commit();
            thisContext.session.setAuditEnabled(true);
            return 0;
        }

    }

}
