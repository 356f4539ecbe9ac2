/*
 * Bridges a long report operation to its surroundings: progress is passed on to the formatter,
 * cancellation is reported once the data session is no longer healthy, and the cancel notice
 * itself does nothing.
 */
package com.callazo.green.web.reports.enhancedreporting;

import com.callazo.green.common.IndeterminateLongOperationInteractionInterface;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.web.reports.enhancedreporting.formatter.Formatter;

public class ReportCancelMonitor implements IndeterminateLongOperationInteractionInterface {
	
	CoreDataSession monitorSession;
	Formatter formatter;

	public ReportCancelMonitor(CoreDataSession session, Formatter formatter){
		monitorSession = session;
		this.formatter = formatter;
	}
	
	public void reportProgress() {
		formatter.reportProgress();
	}

	public boolean hasCancelled() {
		return !monitorSession.isHealthy();
	}

	public void operationHasBeenCanceled() {
		
	}
}
