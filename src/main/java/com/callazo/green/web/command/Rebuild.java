/*
 * Rebuilds the graphics for the selected node after checking the operator's privilege. Property
 * bundles are cleared and resources converted first. Equipment-type nodes regenerate their pages
 * from XML and commit; all other nodes have their displays refreshed. In both cases the action set
 * cache is marked changed. The result is status 0 on success and 2 on a missing node, a missing
 * privilege or a CJException.
 */
package com.callazo.green.web.command;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.pagebuilders.ActionSetFileManager;
import com.callazo.green.core.utility.ConvertResources;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

public class Rebuild extends AbstractCommand {
    /**
     *
     * @return Success code for execution
     * @see AbstractCommandContext
     */
    public int execute() throws Exception {

        ManualCommandContext thisContext = (ManualCommandContext)commandContext;

        WebBrowserSession wbs = thisContext.wbs;

        // A null target node skips everything and returns 2.
        if (thisContext.node != null) {

            // requires the Program Operations privilege
            Operator oper = wbs.getOperator();
            if (!oper.hasFunctionalPrivilege( 224 )) {
                // The denial is reported through the browser session with error code 3001, and
                // "rebuild" is passed as the message argument.
                wbs.notifyUserOfError(3001, "Operator " + oper.getDisplayName() +
                        " does not have Program Operations privilege to perform 'rebuild'.", new String[]{"rebuild"});
                return 2;
            }            

            // Reset the property resource cache before going into rebuild mode
            PropertyResource.clearAllBundles();

            // Convert resources before rebuilding graphics
            ConvertResources.convertResourcesInDirectory("resources",true);            

            try {
                short nodeType = thisContext.node.getNodeType();

                // Node types 207, 253 and 302 are treated as equipment definitions and cast to
                // CoreEquipmentNode; only this branch commits the session and asks the top frame
                // to reload the action page.
                switch (nodeType) {
                    case 207:
                    case 253:
                    case 302:
                        ((CoreEquipmentNode)thisContext.node).rebuildJspFromXml();
                        thisContext.list.addItem( new JscriptSimple("top.reloadActionPage()"));
                        thisContext.session.commit();
                        break;

                    default:
                        ActionSetFileManager.refreshDisplaysForNode(thisContext.node);
                        break;
                }
                // Runs only when neither branch threw a CJException, so a failed rebuild leaves
                // the cache unmarked.
                thisContext.wbs.getActionSetCache().markChanged();
            } catch(CJException e) {
                // String.valueOf turns a null message into the text "null", and the message is
                // script-escaped before it goes into the single-quoted HTML popup.
                thisContext.list.addItem( new JscriptSimple("top.popupHTML('<HTML><BODY STYLE=\"background: #000060; color:white; text-align:left; font-size:22px;\"><BR><BR>Error rebuilding graphics files. "
                        + CJIO.js(String.valueOf(e.getMessage())) + "</BODY></HTML>')"));
                return 2;
            }

            return 0;
        }
        return 2;
    }
}
