/*
 * Tracks download progress for one device as a count of operations, each optionally split into
 * steps, and turns it into a percentage, a stage and a detail line. downloadStart resets the
 * counters, addOperations and setTotalSteps grow the totals, and beginOperation, updateSteps,
 * operationComplete and setStage each end in updateProgress. That call formats the current state,
 * writes it to the download log file when a product property asks for it, and stores it on the
 * attached request. taskComplete and taskAdded keep the request's remaining tasks in step with the
 * queue manager.
 */
package com.callazo.green.core.download;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.FileLogger;
import com.callazo.green.core.download.api.NetworkStage;
import com.callazo.green.core.download.api.TaskSet;
import com.callazo.green.core.gcp.DownloadProgressReporter;

import java.io.IOException;
import java.text.DecimalFormat;

public class NetworkProgress implements DownloadProgressReporter {
    /**
     * Trailing zeros are dropped, so 37.5 prints as "37.5" and 40.0 as "40".
     */
    private final DecimalFormat df = new DecimalFormat("###.##");
    protected String deviceName = "";
    protected int totalOperations = 0;
    protected int completedOperations;
    protected String currentOperation = "";
    protected int currentTotalSteps = 0;
    protected int currentStepsComplete = 0;
    private NetworkStage stage;
    NetworkServiceRequest request;
    DownloadQueueManager queueManager;

    public NetworkProgress(NetworkServiceRequest request, DownloadQueueManager queueManager) {
        this.request = request;
        this.queueManager = queueManager;
    }

    /**
     * Takes the shared queue manager so that task changes are also pushed to the queue.
     */
    public NetworkProgress(NetworkServiceRequest request) {
        this.request = request;
        queueManager = DownloadQueueManager.getInstance();
    }

    /**
     * With no request, progress is only computed and optionally logged, because notifyListeners
     * skips the request update when request is null.
     */
    public NetworkProgress() {
        this(null);
    }

    @Override
    public void downloadStart(String device) {
        deviceName = device;
        // Every counter is cleared so a reused reporter starts the next device from zero; no
        // progress notification is sent here.
        completedOperations = 0;
        currentOperation = "";
        currentTotalSteps = 0;
        currentStepsComplete = 0;
        totalOperations = 0;
    }

    @Override
    public void beginOperation(String operation) {
        beginOperationInit(operation);
        updateProgress("opBegin");
    }

    private void beginOperationInit(String operation) {
        // The device name is substituted at this point, so downloadStart must run before
        // beginOperation for the name to appear in the text.
        currentOperation = formatOperationString(operation);
        currentTotalSteps = 0;
        currentStepsComplete = 0;
    }

    @Override
    public void beginOperation(String operation, NetworkStage stage) {
        beginOperationInit(operation);
        // The stage is stored before updateProgress so the opBegin notification already carries
        // it.
        this.stage = stage;
        updateProgress("opBegin");
    }

    @Override
    public void addOperations(int operations) {
        // The total is added to rather than replaced, so operations can be announced in several
        // batches.
        totalOperations += operations;
    }

    private void operationCompleteInit() {
        // Step counts are cleared so the fraction reflects whole operations only until the next
        // setTotalSteps.
        completedOperations++;
        currentTotalSteps = 0;
        currentStepsComplete = 0;
        updateProgress("OpComplete");
    }

    @Override
    public void operationComplete() {
        operationCompleteInit();
    }

    @Override
    public void setTotalSteps(int totalSteps) {
        // Adds to the current step total, so several calls within one operation sum up; nothing is
        // reported until updateSteps.
        currentTotalSteps += totalSteps;
    }

    @Override
    public void updateSteps(int updateCount) {
        currentStepsComplete += updateCount;
        updateProgress("UpdateSteps");
    }

    protected void updateProgress(
            @SuppressWarnings("UnusedDeclaration") String progressAction) {
        notifyListeners(progressAction);
    }

    private String formatOperationString(String operation) {
        // Only the first occurrence of each placeholder is replaced, e.g. "Download{$FOR_DEV}" for
        // device AHU1 becomes Download for "AHU1".
        return operation.replaceFirst("\\{\\$FOR_DEV\\}", " for \"" + deviceName + "\"").replaceFirst("\\{\\$DEV\\}",
                " \"" + deviceName + "\"");
    }

    public double getFractionCompleted() {
        // Reports 0 until addOperations has been called, which also avoids a division by zero.
        if (totalOperations == 0) return 0.0;
        double fractionCompleted = (double) completedOperations / totalOperations;
        if (currentTotalSteps != 0) {
            double stepFractionCompleted = (double) currentStepsComplete / currentTotalSteps;
            // Step progress counts as a share of one operation, e.g. 2 of 4 operations plus 3 of 6
            // steps gives 0.5 + 0.5/4 = 0.625.
            fractionCompleted += stepFractionCompleted / totalOperations;
        }
        return fractionCompleted;
    }

    @Override
    public void setStage(NetworkStage stage) {
        this.stage = stage;
        updateProgress("StageTransition");
    }

    @Override
    public NetworkStage getStage() {
        return stage;
    }

    @Override
    public void taskComplete(Task... tasksDone) {
        request.setRemainingTaskToDo(tasksDone);
        if (queueManager != null)
            queueManager.updateRemainingTaskToDo(request.getId(), false, tasksDone);
    }

    @Override
    public void taskAdded(Task... tasksAdded) {
        request.addRemainingTaskToDo(tasksAdded);
        if (queueManager != null)
            queueManager.addToRemainingTaskToDo(request.getId(), false, tasksAdded);
    }

    @Override
    public TaskSet getTasksRemaining() {
        return request.getRemainingTaskToDo();
    }

    // this method is called by "updateProgress"
    private void notifyListeners(@SuppressWarnings("UnusedDeclaration") String progressAction) {

        // Scaled to 0–100; the later int cast truncates, so 62.5 is stored as 62.
        double fractionCompleted = getFractionCompleted() * 100;
        String percent = "Percent complete " + df.format(fractionCompleted) + "%";
        String stageDetails = "OpNum:[operations="
                + completedOperations + "/" + totalOperations + " action=" + progressAction
                + " steps=" + currentStepsComplete + "/" + currentTotalSteps + "] " + currentOperation + ".   " + percent;

        // The property defaults to false, so file logging stays off unless it is enabled.
        if (CJProduct.getBooleanProperty("download.showprogress", false)) {
            logMessagesForDeveloperReview(String.valueOf(stage), "Device: " + deviceName + ": " + stageDetails);
        }

        if (request != null) {
            request.setPercent((int) fractionCompleted);
            request.setStage(stage);
            request.setStageDetails(stageDetails);
            // update() runs only after percent, stage and details are all set; the stage is null
            // if no stage was ever given.
            request.update();
        }
    }

    /**
     * Shared by all instances and opened lazily on the first logged message.
     */
    private static FileLogger fileLogger = null;

    private void logMessagesForDeveloperReview(String stage, String text) {
        try {
            if (fileLogger == null)
                fileLogger = FileLogger.getLogger(FileLogger.DOWNLOAD);
            fileLogger.print(stage + ":" + text + "\n");
        } catch (IOException e) {
            // If the logger cannot be opened or written, the text goes to stderr and progress
            // carries on; a failed open leaves fileLogger null, so it is retried on the next
            // message.
            System.err.println("\nSYSTEM WARNING - Cannot log developer download messages:" + e.getMessage() + "\n");
            System.err.println(text);
        }
    }
}
