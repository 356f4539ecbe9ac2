/*
 * Resumes schedule downloads through a Downloader bound to the web session and always closes it
 * afterwards. Only when limitToLoc is "yes" is the resume action run, recursively from the current
 * location; otherwise the command traces a message but calls no resume action.
 */
package com.callazo.green.web.servlets.lvl5.commands;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.download.api.IllegalNetworkTaskException;
import com.callazo.green.core.download.api.TaskSet;
import com.callazo.green.core.download.impl.Downloader;

public class Download extends AbstractCommand {

	private static final CJTrace trace = new CJTrace(Download.class);

	@Override
	public void execute() {
		Downloader downloader = new Downloader(webBrowserSession);

		try {
			String limitStr = request.getParameter("limitToLoc");
			if ("yes".equals(limitStr)) {
				CoreNode confineToNode = webBrowserSession.getCurrentLocation();

				downloader.getResumeAction(TaskSet.SCHEDULES).performActionRecursively(confineToNode, Downloader.AFFECTED_SCHEDULES);

				if (trace.general) {
					trace.info("Resuming schedule download for devices in the download queue at or below " + confineToNode);
				}
			}
			else {
				if (trace.general) {
					trace.info("Resuming schedule download for all devices in the download queue");
				}
			}
		}
		catch (IllegalNetworkTaskException e) {
			// An illegal task is only traced; the browser gets no message.
			trace.info("Failed to download schedules");
		}
		finally {
			downloader.close();
		}
	}

}
