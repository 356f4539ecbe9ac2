/*
 * Tells the browser whether a named operator may view a given start location. A privilege number
 * is chosen from the location's tree prefix, and the operator's location privileges are checked
 * for that node. The answer goes back as a canOperViewStartLocation(true or false) script call on
 * prefix_window.
 */
package com.callazo.green.web.servlets.lvl5.commands;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.Operator;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

public class CanViewStartLocation extends AbstractCommand
{
    private static final CJTrace trace = new CJTrace(CanViewStartLocation.class);

    @Override
    public void execute()
    {
        try
        {
            // The client sends the literal text "null" when there is no operator; that case
            // answers false without any lookup.
            if( !request.getParameter("operName").equals("null") )
            {
                Operator operator = Operator.getOperator(request.getParameter("operName"));
                String startLoc = request.getParameter("operStartLoc");
                CoreNode startLocationNode = webBrowserSession.getCurrentLocation().evalToNode(startLoc);

                // privilege needed to view the start location, chosen by tree
                int privNum = 0;

                // Prefixes are tested in order and the first match decides; a location matching
                // none keeps privNum 0. For example, "/trees/config/my_settings" finds my_settings
                // at index 14 and gets 1000, while "/trees/config/other" gets 3. Every config path
                // starts with the 13-character "/trees/config", so indexOf > 0 holds whenever
                // my_settings appears.
                if( startLoc.startsWith("/trees/geographic") ||
                        startLoc.startsWith("#") )
                    privNum = 1;
                else if( startLoc.startsWith("/trees/network") )
                    privNum = 2;
                else if( startLoc.startsWith("/trees/groups") )
                    privNum = 4;
                else if( startLoc.startsWith("/trees/config") )
                if( startLoc.indexOf("my_settings") > 0 )
                    // force allow viewing of the my setting node!
                    privNum = 1000;
                else
                    privNum = 3;

                jScriptMessageList.addItem(new JscriptSimple(prefix_window + "canOperViewStartLocation("
                        + operator.hasLocationPriv(startLocationNode, privNum) + ")"));
            }
            else
                jScriptMessageList.addItem(new JscriptSimple(prefix_window + "canOperViewStartLocation(false)"));
        }
        catch( CJException cjex )
        {
                // Any CJException from the operator lookup, path evaluation or privilege check is
                // traced and answered with false, so the page still gets a reply.
                trace.error("Failed to determine the tree view privileges for operator " +
                        request.getParameter("operName"),cjex);
                jScriptMessageList.addItem(new JscriptSimple(prefix_window + "canOperViewStartLocation(false)"));
        }
    }

}
