package com.callazo.green.core.gcp;

import com.callazo.green.core.download.api.NetworkFailureDetail;
import com.callazo.green.core.download.api.NetworkStage;

/**
 * <p>This exception overrides the <b>BACnetDownloadException</b> to provide a layer for
 * the Gen5 specific downloads. </p>
 */
public class Gen5Exception extends BACnetDownloadException {
    /**
     * This support class takes in the download stage that failed, the detail on why, and utilizes
     * the parent exception.
     * @param stage - What stage the failure occurred in
     * @param detail - What the failure represented
     */
    public Gen5Exception(NetworkStage stage, NetworkFailureDetail detail) {
        // Each constructor only forwards to the BACnetDownloadException constructor with the same
        // arguments, so stage and detail handling lives there.
        super(stage, detail);
    }
    /**
     * This support class takes in the download stage that failed, the detail on why
     * and a throwable cause for the exception to utilize the parent exception.
     * @param stage - What stage the failure occurred in
     * @param detail - What the failure represented
     * @param cause - A Throwable cause of this exception
     */
    public Gen5Exception(NetworkStage stage, NetworkFailureDetail detail, Throwable cause) {
        // The cause is kept for chaining, so the underlying failure stays reachable when this is
        // caught as a download failure.
        super(stage, detail, cause);
    }
    /**
     * This support class takes in the download stage that failed, the detail on why, and a single
     * detailed parameter string to utilize the parent exception.
     * @param stage - What stage the failure occurred in
     * @param detail - What the failure represented
     * @param detailParam - A string representing a detailed error for the exception
     */
    public Gen5Exception(NetworkStage stage, NetworkFailureDetail detail, String detailParam) {
        // A single parameter goes to the one-string parent constructor, not a one-element array,
        // so the parent decides how that differs from the array form.
        super(stage, detail, detailParam);
    }
    /**
     * This support class takes in the download stage that failed, the detail on why, and a string of detailed
     * parameters to utilize the parent exception.
     * @param stage - What stage the failure occurred in
     * @param detail - What the failure represented
     * @param detailParams - Strings representing detailed errors for the exception
     */
    public Gen5Exception(NetworkStage stage, NetworkFailureDetail detail, String[] detailParams) {
        // The array is handed to the parent as given, so any later change to it by the caller is
        // not guarded against here.
        super(stage, detail, detailParams);
    }
    /**
     * This support class takes in the download stage that failed, the detail on why, a throwable
     * cause, and a single detailed parameter string to utilize the parent exception.
     * @param stage - What stage the failure occurred in
     * @param detail - What the failure represented
     * @param detailParam - A string representing a detailed error for the exception
     * @param cause - A Throwable cause of this exception
     */
    public Gen5Exception(NetworkStage stage, NetworkFailureDetail detail, String detailParam, Throwable cause) {
        // This is the only overload that takes both a detail string and a cause, and the argument
        // order is string then throwable, the same as the parent.
        super(stage, detail, detailParam, cause);
    }
}
