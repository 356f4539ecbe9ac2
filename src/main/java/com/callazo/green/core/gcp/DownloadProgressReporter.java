/*
 * Adds download callbacks to ProgressReporter: a start message, named operations tagged with a
 * network stage, the current stage, and task added or completed notices from which the remaining
 * tasks can be queried.
 */
package com.callazo.green.core.gcp;

import com.callazo.green.core.download.Task;
import com.callazo.green.core.download.api.NetworkStage;
import com.callazo.green.core.download.api.TaskSet;
import com.callazo.green.core.field.ProgressReporter;

public interface DownloadProgressReporter extends ProgressReporter
{
    void downloadStart(String message);
    void beginOperation(String operationName, NetworkStage stage);

    void setStage(NetworkStage stage);
    NetworkStage getStage();

    void taskComplete(Task... task);
    void taskAdded(Task... task);
    TaskSet getTasksRemaining();

}
