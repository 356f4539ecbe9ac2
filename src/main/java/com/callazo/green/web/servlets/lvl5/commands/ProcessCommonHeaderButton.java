package com.callazo.green.web.servlets.lvl5.commands;

import com.callazo.green.common.CJTrace;
import com.callazo.green.web.commonheader.CommonHeaderManager;
import com.callazo.green.web.commonheader.FollowUpAction;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

/**
 * Handle a button click from the common header.  In the request, the button name is sent.
 * It is passed to the common header manager, which processes the button.  The response returns
 * JavaScript for the browser to execute.
 */
public class ProcessCommonHeaderButton extends AbstractCommand {
    private static final CJTrace trace = new CJTrace(ProcessCommonHeaderButton.class);

    public void execute() {
        String button = request.getParameter("button");
        // The manager must already be stored in the session under COMMON_HEADER_MANAGER. The
        // button name is passed on exactly as received.
        CommonHeaderManager headerMgr = (CommonHeaderManager) webBrowserSession.get("COMMON_HEADER_MANAGER");
        FollowUpAction action = headerMgr.processButtonAction(button);
        // A null action or null script means no browser-side follow-up, so nothing is sent.
        if (action != null) {
            String jsResponse = action.execute();
            if (jsResponse != null)
                jScriptMessageList.addItem(new JscriptSimple(jsResponse));
        }
    }
}
