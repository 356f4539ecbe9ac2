package com.callazo.green.web.wizards.clipping;

import com.callazo.green.web.ajax.payload.dom.MessagePayloadableInterface;

/**
 * Progress of a clipping import sent to the browser: the status ("importing", "finished",
 * "error"), the completed and total step counts and the elapsed time.
 *
 * @see ClippingUploadStatus
 */
public class ClippingImportStatus implements MessagePayloadableInterface {
    /**
     * Nothing ties completedSteps to totalSteps. Both start at 0, and completedSteps may be set
     * above totalSteps.
     */
    private int completedSteps;
    private int totalSteps;
    /**
     * Null until setStatus is called.
     */
    private String status;
    private long elapsedTime;

    public int getCompletedSteps() {
        return completedSteps;
    }

    public void setCompletedSteps(int completedSteps) {
        this.completedSteps = completedSteps;
    }

    public int getTotalSteps() {
        return totalSteps;
    }

    public void setTotalSteps(int totalSteps) {
        this.totalSteps = totalSteps;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public long getElapsedTime() {
        return elapsedTime;
    }

    public void setElapsedTime(long elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    /**
     * The type id is fixed; setMessageTypeId ignores its argument.
     */
    public String getMessageTypeId() {
        return "clippingImportStatus";
    }

    /**
     * The body is empty, so getMessageTypeId stays "clippingImportStatus" whatever is passed.
     */
    public void setMessageTypeId(String messageTypeId) {
    }
}
