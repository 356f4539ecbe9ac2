package com.callazo.green.core.download.impl;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.download.api.NetworkTask;
import com.callazo.green.core.ui.UserSession;

import java.util.Set;

/**
 * This implementation uses the notification mechanism of the UserSession in order to notify the user
 * once all of the download/tuning tasks are complete.
 */
public class NetworkTaskMonitorProgressComplete extends NetworkTaskMonitorProgressImpl {
    /**
     * Trace output is written only when detail tracing is enabled.
     */
    private static final CJTrace trace = new CJTrace(NetworkTaskMonitorProgressComplete.class);

    // This is how we will notify the user
    UserSession user;

    // If true, the user is only notified of failures.
    //This is because when a device comes over, and it has a lot of banks,
    //and each bank has a lot of points, this can create a notification explosion.
    //It is better to only notify the user of errors in this case
    boolean onlyNotifyOnFailures;

    /**
     * This constructor assumes you want all of the monitor's default callbacks to send
     * notifications to the user. This may not be desired all the time (such as if a browser refreshes)
     *
     * @param user
     */
    public NetworkTaskMonitorProgressComplete(UserSession user) {
        super(); // Use the default poll interval.
        this.user = user;
    }

    /**
     * This constructor allows one to only send notifications if there are failures or if the tasks have completed
     * @param user
     * @param onlyNotifyOnFailures If set to true then this Class will only send notifications when there are failures.
     */
    public NetworkTaskMonitorProgressComplete(UserSession user, boolean onlyNotifyOnFailures) {
        super(); // Use the default poll interval.
        this.user = user;
        this.onlyNotifyOnFailures = onlyNotifyOnFailures;
    }

    @Override
    public void onTasksComplete() {
        if (trace.detail) {
            trace.info("NetworkTaskMonitor has called onTasksComplete() for " + getMonitor().getTaskCount() + " tasks");
        }

        // Go ahead and notify the user if a user session has been provided
        if (user != null) {
            final Set<NetworkTask> failures = getMonitor().getTasksFailed();
            // Failures are always reported, even when onlyNotifyOnFailures is set.
            if (failures.size() > 0) {
                // DownloadComplete is already a translatable string so lets just return that.
                user.notifyUserOfError(4901, translateResults(failures, false));
            } else if (getMonitor().getTaskCount() > 0 && !onlyNotifyOnFailures) { // No failures, so lets just show successes
                user.notifyUser(4901, translateResults(failures, true));
            }
        }
    }


    /**
     * For each task, summaryOnly appends only the summary; otherwise it appends summary, a
     * newline, then the detail. Nothing separates one task's text from the next.
     */
    public String translateResults(final Set<NetworkTask> failures, boolean summaryOnly){
    	StringBuilder msg = new StringBuilder();
    	
    	for(NetworkTask failure : failures){
    		if (summaryOnly){
                msg.append(failure.getNetworkResults().displaySummaryResults());
    		}else{
    			msg.append(failure.getNetworkResults().displaySummaryResults())
    				.append("\n")
    				.append(failure.getNetworkResults().displayDetailResults());
    		}
    	}
		return msg.toString();
    }
}
