/*
 * Asks the trend historian to run its automatic deletion of expired trend data now, passing 30 and
 * null, then tells the browser window the deletion is finished.
 */
package com.callazo.green.web.servlets.lvl5.commands;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.trend.TrendHistorianAPIs;
import com.callazo.green.core.trend.TrendHistorianServiceException;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

public class DeleteExpiredHistoricalTrends extends AbstractCommand {
    private static final CJTrace trace = new CJTrace(DeleteExpiredHistoricalTrends.class);
	public void execute() {
        try
        {
            TrendHistorianAPIs.requestAutoDeleteNow(30, null);
        }
        catch (TrendHistorianServiceException ex)
        {
            // A service failure is only traced, and only with general tracing on.
            if(trace.general)
                trace.error("Error deleting expired historical trends:" + ex);
        }

        // Reached whether or not the request failed, so the window always gets the finish
        // callback.
        jScriptMessageList.addItem(new JscriptSimple(prefix_window + "finishDeleteExpiredHistoricalTrendsNow()"));
	}
}
