/*
 * Adds a script that opens a non-modal 1000 by 500 dual-frame dialog titled Net Tree, showing the
 * options navigation page beside the /trees/network location with accept and cancel buttons.
 * Unlike ShowConfig it also runs when the session's support flag is set, and it passes no
 * showConfigFlag.
 */
package com.callazo.green.web.command;

import com.callazo.green.common.CJProduct;
import com.callazo.green.web.LocationRequest;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

public class ShowNet extends AbstractCommand
{
    public int execute() throws Exception
    {
        ManualCommandContext thisContext = (ManualCommandContext) commandContext;

        if(!CJProduct.isDeveloper() && !thisContext.wbs.getIsSupportEnabledFlag())
            return FAILURE;

        String item = "window.parent.main.Dialogs.openDualFrame('showNet'," +
                "{'leftPage':'/_common/lvl5/setup/options/navtableframe_options.jsp'," +
                "'rightPage':'" + LocationRequest.encodeLocationUri("/trees/network", null, null, null, null, null) + "'," +
                "'showTree':'net', " +
                "'pageCount':top.main.getPageCount()," +
                "'displayAcceptCancel':'true'}," +
                "{'width':'1000', 'height':'500', 'modal':'false'},{'title':'Net Tree'}, null);\n";

        thisContext.list.addItem(new JscriptSimple(item));

        return SUCCESS;
    }
}
