/*
 * Specializes DownloadTaskException for BACnet downloads without adding any state. Every
 * constructor passes its arguments unchanged to the matching superclass constructor, so the
 * failure type or detail code, the network stage, the message parameters and the cause are all
 * handled there.
 */
package com.callazo.green.core.gcp;

import com.callazo.green.core.download.DownloadTaskException;
import com.callazo.green.core.download.api.NetworkFailureDetail;
import com.callazo.green.core.download.api.NetworkFailureType;
import com.callazo.green.core.download.api.NetworkStage;

public class BACnetDownloadException extends DownloadTaskException {
    /**
     * This is the only form that takes a failure type instead of a NetworkFailureDetail.
     */
    public BACnetDownloadException(NetworkFailureType failureType, NetworkStage stage, Throwable cause) {
        super(failureType, stage, cause);
    }

    public BACnetDownloadException(NetworkStage stage, NetworkFailureDetail detail) {
        super(stage, detail);
    }

    public BACnetDownloadException(NetworkStage stage, NetworkFailureDetail detail, Throwable cause) {
        super(stage, detail, cause);
    }

    public BACnetDownloadException(NetworkStage stage, NetworkFailureDetail detail, String detailParam) {
        super(stage, detail, detailParam);
    }

    public BACnetDownloadException(NetworkStage stage, NetworkFailureDetail detail, String[] detailParams) {
        super(stage, detail, detailParams);
    }

    public BACnetDownloadException(NetworkStage stage, NetworkFailureDetail detail, String detailParam, Throwable cause) {
        super(stage, detail, detailParam, cause);
    }

    /**
     * This one is protected, so code outside this package and its subclasses can pass several
     * detail parameters only without a cause.
     */
    protected BACnetDownloadException(NetworkStage stage, NetworkFailureDetail detail, String[] detailParams, Throwable cause) {
        super(stage, detail, detailParams, cause);
    }

}
