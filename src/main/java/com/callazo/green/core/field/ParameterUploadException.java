/*
 * Exception for a failed parameter upload that carries a Runnable cleanup task, stored as given
 * and possibly null, for the catcher to fetch and run.
 */
package com.callazo.green.core.field;

import com.callazo.green.core.data.TreeWalkerException;

public class ParameterUploadException extends TreeWalkerException {
    Runnable exceptionCleanupDownloadTask;

    public ParameterUploadException(String msg, Runnable exceptionCleanupDownloadTask) {
        super(msg);
        this.exceptionCleanupDownloadTask=exceptionCleanupDownloadTask;
    }


    public Runnable getExceptionCleanupDownloadTask() {
        return exceptionCleanupDownloadTask;
    }
}
