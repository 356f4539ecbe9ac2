/*
 * Maps each abort reason number to a display name and a numeric code, and turns an incoming reason
 * number into the matching ErrorCodes constant through getErrorCodes.
 */
package com.callazo.green.addonsupport.bacnet.api.service;

import com.callazo.green.addonsupport.bacnet.ErrorCodes;

public enum AbortReasons {
    /**
     * Each constant holds its reason number, a name string and the number that getErrorCodes
     * passes to ErrorCodes.get; the reason numbers run from 0 to 11 with no gaps.
     */
    other(0, "other", 56),
    bufferOverflow(1, "buffer overflow", 51),
    invalidApduInThisState(2, "invalid_apdu_in_this_state", 52),
    preemptedByHigherPriorityTask(3, "preempted_by_higher_priority_task", 53),
    segmentationNotSupported(4, "segmentation_not_supported", 54),
    securityError(5, "security_error", 136),
    insufficientSecurity(6, "insufficient_security", 135),
    windowSizeOutOfRange(7, "window_size_out_of_range", 127),
    applicationExceededReplyTime(8, "application_exceeded_reply_time", 124),
    outOfResources(9, "out_of_resources", 125),
    tsmTimeout(10, "tsm_timeout", 126),
    apduTooLong(11, "apdu_too_long", 123);

    private final int id;
    private final String name;
    private final int errorCode;

    AbortReasons(int id, String strname, int errorCode) {
        this.id = id;
        this.name = strname;
        this.errorCode = errorCode;
    }

    public int getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Scans all constants without stopping at a match, and because the ids are unique at most one
     * assignment happens; a reason that is not found, say 42, keeps ErrorCodes.other.
     */
    public static ErrorCodes getErrorCodes(int reason) {
        ErrorCodes errorCode = ErrorCodes.other;
        for (AbortReasons value : AbortReasons.values()) {
            if (value.getId() == reason) {
                int ecode = value.getErrorCode();
                errorCode = ErrorCodes.get(ecode);
            }
        }
        return errorCode;
    }
}
