/*
 * Calls ScheduleUtility to delete expired schedules, then calls finishDeleteExpiredSchedulesNow in
 * the browser window; an exception skips the callback.
 */
package com.callazo.green.web.servlets.lvl5.commands;

import com.callazo.green.core.sched.ScheduleUtility;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

public class DeleteExpiredSchedules extends AbstractCommand {
	public void execute() {
		ScheduleUtility.deleteAllExpiredSchedules();
		jScriptMessageList.addItem(new JscriptSimple(prefix_window + "finishDeleteExpiredSchedulesNow()"));
	}
}
