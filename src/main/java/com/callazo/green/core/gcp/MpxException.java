/*
 * Reports a failed MPX device operation by the network stage and failure detail, optionally with
 * text parameters and a cause. Every constructor passes its arguments unchanged to
 * BACnetDownloadException.
 */
package com.callazo.green.core.gcp;

import com.callazo.green.core.download.api.NetworkFailureDetail;
import com.callazo.green.core.download.api.NetworkStage;

/**
 * An exception for problems encountered during communication with an MPX device.
 */
public class MpxException extends BACnetDownloadException {

    public MpxException(NetworkStage stage, NetworkFailureDetail detail) {
        super(stage, detail);
    }

    public MpxException(NetworkStage stage, NetworkFailureDetail detail, Throwable cause) {
        super(stage, detail, cause);
    }

    public MpxException(NetworkStage stage, NetworkFailureDetail detail, String detailParam) {
        super(stage, detail, detailParam);
    }

    /**
     * Takes several detail parameters as an array, where the single-string form takes only one.
     */
    public MpxException(NetworkStage stage, NetworkFailureDetail detail, String[] detailParams) {
        super(stage, detail, detailParams);
    }

    public MpxException(NetworkStage stage, NetworkFailureDetail detail, String detailParam, Throwable cause) {
        super(stage, detail, detailParam, cause);
    }

}
