/*
 * Deletes every report option under each operator in the operator list, and under each operator in
 * the foreign operator list when that list exists, for administrators only. Results and failures
 * go into one shared text buffer, which is shown in a single popup.
 */
package com.callazo.green.web.command;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

import java.text.MessageFormat;
import java.util.Iterator;

/**
 * Removes all the report options under the operator/reports list.
 */
public class RemoveReportOptions extends AbstractCommand {
    public int execute() throws Exception {
        ManualCommandContext thisContext = (ManualCommandContext) commandContext;
        PropertyResource pr = new PropertyResource( thisContext.wbs.getOperator().getUserLocale(), "StaticText" );
        StringBuffer infoString = new StringBuffer();
        // Non-administrators get only the privilege message; nothing is deleted.
        if (thisContext.wbs.getOperator().isAdministrator()) {
            CoreNode operatorListNode = thisContext.node.getSession().getExpectedNode( "/trees/config/operators/operatorlist" );
            removeReports( thisContext, pr, infoString, operatorListNode );
            CoreNode foreignOperatorListNode = null;
            try {
                // The foreign list is resolved by expression, and a CoreExpressionException is
                // ignored, which leaves the node null so that list is skipped.
                foreignOperatorListNode = thisContext.node.evalToNode( "/trees/config/operators/foreignoperatorlist" );
            }
            catch (CoreExpressionException ignore) {
            }
            if (foreignOperatorListNode != null) {
                removeReports( thisContext, pr, infoString, foreignOperatorListNode );
            }
        }
        else {
            infoString.append( pr.lookup( "incorrect.operator.privileges" ) );
        }
        // "\n\r" is appended before escaping, so it is part of the popup text.
        thisContext.list.addItem( new JscriptSimple( "top.popup(\"" + CJIO.js( infoString.toString() + "\n\r" ) + "\")" ) );
        return 0;
    }

    /**
     * Each operator must have a "reports" child, reached with getExpectedChild. Each report is
     * taken out of the iterated children and then deleted.
     */
    private void removeReports( ManualCommandContext thisContext, PropertyResource pr, StringBuffer infoString, CoreNode operatorListNode ) {
        for (Iterator operatorListIter = operatorListNode.getChildren().iterator(); operatorListIter.hasNext();) {
            CoreNode operatorNode = ((CoreNode) operatorListIter.next());
            CoreNode reportsNode = operatorNode.getExpectedChild( "reports" );
            for (Iterator reportNodeIter = reportsNode.getChildren().iterator(); reportNodeIter.hasNext();) {
                CoreNode reportNode = ((CoreNode) reportNodeIter.next());
                reportNodeIter.remove();
                try {
                    reportNode.delete();
                    // Committing after each deletion means a later CoreDatabaseException leaves
                    // the earlier deletions in place, and the failing report is named in the
                    // buffer.
                    thisContext.node.getSession().commit();
                }
                catch (CoreDatabaseException e) {
                    infoString.append( MessageFormat.format( pr.lookup( "failed.to.delete.options" ), reportNode.toString() ) );
                }
            }
            // infoString is shared across all operators and both lists, so the success text is
            // added at most once and never after a failure message has been written.
            if (infoString.length() == 0) {
                infoString.append( pr.lookup( "removed.report.options.successfully" ) );
            }
        }
    }
}
