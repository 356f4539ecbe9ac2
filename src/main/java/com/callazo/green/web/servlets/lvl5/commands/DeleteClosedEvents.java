/*
 * Runs the event processor's automatic deletion of closed events immediately and calls
 * finishDeleteClosedEventsNow in the browser window when it returns.
 */
package com.callazo.green.web.servlets.lvl5.commands;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.event.EventRequestProcessor;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

public class DeleteClosedEvents extends AbstractCommand {
    private static final CJTrace trace = new CJTrace(DeleteClosedEvents.class);

	public void execute() {
        try
        {
			EventRequestProcessor.doAutoDeleteNow();
            jScriptMessageList.addItem(new JscriptSimple(prefix_window + "finishDeleteClosedEventsNow()"));
        }
        catch (CJException e)
        {
            // A CJException skips the window callback; it is traced and reported to the user as
            // error 2000 with the exception text.
            String msg = "Unable to delete closed events: ";
            trace.error(msg + e);
            webBrowserSession.notifyUserOfError(2000, msg + e);
        }
	}

}
