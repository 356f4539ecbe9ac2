/*
 * Runs HSSyncClient.syncAll on the browser session's data session and then has the client window
 * call finishSynch.
 */
package com.callazo.green.web.servlets.lvl5.commands;

import com.callazo.green.common.CJException;
import com.callazo.green.core.hierserv.HSSyncClient;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

public class SynchOperators extends AbstractCommand {
    @Override
    public void execute() {
        try {
            HSSyncClient hsSyncClient = new HSSyncClient();
            hsSyncClient.syncAll(webBrowserSession.getCoreDataSession());

            jScriptMessageList.addItem(new JscriptSimple(prefix_window + "finishSynch()"));
        } catch (Exception e) {
            // A CJException is dropped without a message while other exceptions are reported to
            // the user; in both cases finishSynch is not called.
            if (!(e instanceof CJException))
                webBrowserSession.notifyUserOfError(9100,
                        "Exception: "+ e.getMessage()
                );
        }
    }
}
