/*
 * Carries the progress of one file upload as plain values: total bytes, bytes processed so far, a
 * free-form status text and elapsed time, each with a getter and setter and no checks between
 * them. It implements the message payload interface so it can be sent as a message identified by a
 * fixed type id.
 */
package com.callazo.green.web.wizards.clipping;

import com.callazo.green.web.ajax.payload.dom.MessagePayloadableInterface;

/**
 * Simple object wrapper for representing status of a file upload.
 *
 * @see com.callazo.green.web.util.MonitoredDiskFileItemFactory
 */
public class ClippingUploadStatus implements MessagePayloadableInterface {
    public static final String CLIPPINGSESSIONID = "CLIPPINGSESSIONID";
    private long bytesTotal;

    private long bytesProcessed;
    private String currentStatus;
    private long elapsedTime;

    public long getBytesTotal() {
        return bytesTotal;
    }

    public void setBytesTotal(long bytesTotal) {
        this.bytesTotal = bytesTotal;
    }

    public long getBytesProcessed() {
        return bytesProcessed;
    }

    public void setBytesProcessed(long bytesProcessed) {
        this.bytesProcessed = bytesProcessed;
    }

    public String getCurrentStatus() {
        return currentStatus;
    }

    public void setCurrentStatus(String currentStatus) {
        this.currentStatus = currentStatus;
    }

    public long getElapsedTime() {
        return elapsedTime;
    }

    public void setElapsedTime(long elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    /**
     * The id is a constant, so every instance reports the same message type.
     */
    public String getMessageTypeId() {
        return "clippingUploadStatus";
    }

    /**
     * The argument is ignored, so the id returned above never changes.
     */
    public void setMessageTypeId(String messageTypeId) {
    }
}
