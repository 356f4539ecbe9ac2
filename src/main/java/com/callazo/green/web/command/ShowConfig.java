/*
 * Only on developer products, adds a script that opens a non-modal 1000 by 500 dual-frame dialog
 * titled Config Tree. The dialog shows the options navigation page on the left and the
 * /trees/config location on the right, with showConfigFlag and accept and cancel buttons set.
 * Other products get FAILURE and no script.
 */
package com.callazo.green.web.command;

import com.callazo.green.common.CJProduct;
import com.callazo.green.web.LocationRequest;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

public class ShowConfig extends AbstractCommand
{
    public int execute() throws Exception
    {
        ManualCommandContext thisContext = (ManualCommandContext) commandContext;

        if(!CJProduct.isDeveloper())
            return FAILURE;

        String item = "window.parent.main.Dialogs.openDualFrame('showConfig'," +
                "{'showConfigFlag':'true', " +
                "'leftPage':'/_common/lvl5/setup/options/navtableframe_options.jsp'," +
                "'rightPage':'" + LocationRequest.encodeLocationUri("/trees/config", null, null, null, null, null) + "'," +
                "'showTree':'config', " +
                "'pageCount':top.main.getPageCount()," +
                "'displayAcceptCancel':'true'}," +
                "{'width':'1000', 'height':'500', 'modal':'false'},{'title':'Config Tree'}, null);\n";

        thisContext.list.addItem(new JscriptSimple(item));

        return SUCCESS;
    }
}
