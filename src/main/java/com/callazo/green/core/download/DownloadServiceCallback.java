/*
 * Reports the result of a finished network service request to a user session: summary text on
 * success, summary plus detail text on failure, and a generic message when the request is not a
 * NetworkServiceRequest.
 */
package com.callazo.green.core.download;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJServiceCallback;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.core.ui.UserSession;

/**
 * Called to notify the user session when a service has completed its task
 */
public class DownloadServiceCallback implements CJServiceCallback
{
	private static final CJTrace trace = new CJTrace(DownloadServiceCallback.class);

	UserSession user;

	/**
	 * When true, successful requests produce no message; failures are reported either way. It
	 * stays false with the single-argument constructor.
	 */
	boolean onlyNotifyOnFailures;

	public DownloadServiceCallback(UserSession user)
	{
		this.user = user;
	}

	public DownloadServiceCallback(UserSession user, boolean onlyNotifyOnFailures)
	{
		this.user = user;
		this.onlyNotifyOnFailures = onlyNotifyOnFailures;
	}

	public void serviceCompleted(CJServiceRequest originalRequest)
	{
		if (trace.detail) trace.info("CJUserNotifyCallback serviceCompleted called " + originalRequest);

		//no user to notify, so do nothing
		if (user == null)
			return;

		// Success is shown only when getTotalAttempts returns 0. Requests that are not
		// NetworkServiceRequest get -1 from it, so their successes are never shown.
		if (!originalRequest.failed())
		{
			//only notify success when no attempts were counted
			if (getTotalAttempts(originalRequest) == 0 && !onlyNotifyOnFailures)
				user.notifyUser(4901, translateResults(originalRequest, true));
		}
		else
		{
			user.notifyUserOfError(4901, translateResults(originalRequest, false));
		}
	}

	/**
	 * With summaryOnly, only the summary is returned; otherwise summary and detail are joined with
	 * a newline. Any other request type gets a fixed pointer to the error log.
	 */
	public String translateResults(CJServiceRequest originalRequest, boolean summaryOnly)
	{
		if(originalRequest instanceof NetworkServiceRequest)
		{
			String msg;

			if(summaryOnly)
				msg =  ((NetworkServiceRequest)originalRequest).displaySummaryResults();
			else
				msg =  ((NetworkServiceRequest)originalRequest).displaySummaryResults() +
					   "\n" + ((NetworkServiceRequest)originalRequest).displayDetailResults();

			return msg;
		}
		return "See error log for additional information";
	}

	public int getTotalAttempts(CJServiceRequest originalRequest)
	{
		if (originalRequest instanceof NetworkServiceRequest)
			return ((NetworkServiceRequest)originalRequest).getTotalAttempts();
		else
			return -1;
	}
}
