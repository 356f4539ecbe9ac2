/*
 * Maps each reject reason number to a display name and a numeric code, and turns a received reason
 * number into an ErrorCodes constant through getErrorCodes.
 */
package com.callazo.green.addonsupport.bacnet.api.service;

import com.callazo.green.addonsupport.bacnet.ErrorCodes;

public enum RejectReasons {
    /**
     * Reason numbers run from 0 to 10 without gaps; the third argument is what getErrorCodes hands
     * to ErrorCodes.get, while getErrorCode returns it unchanged.
     */
    other(0, "other", 69),
    bufferOverflow(1, "buffer overflow", 59),
    inconsistentParameters(2, "inconsistent_parameters", 60),
    invalidParameterDataType(3, "invalid_parameter_data_type", 61),
    invalidTag(4, "invalid_tag", 62),
    missingRequiredParameter(5, "missing_required_parameter", 63),
    parameterOutOfRange(6, "parameter_out_of_range", 64),
    tooManyArguments(7, "too_many_arguments", 65),
    undefinedEnumeration(8, "undefined_enumeration", 66),
    unrecognizedService(9, "unrecognized_service", 67),
    invalidDataEncoding(10, "invalid_data_encoding", 142);

    private final int id;
    private final String name;
    private final int errorCode;

    RejectReasons(int id, String strname, int errorCode) {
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
     * Checks every constant; an unmatched reason such as 11 or -1 falls back to ErrorCodes.other,
     * while a match replaces it with whatever ErrorCodes.get returns for that code.
     */
    public static ErrorCodes getErrorCodes(int reason) {
        ErrorCodes errorCode = ErrorCodes.other;
        for (RejectReasons value : RejectReasons.values()) {
            if (value.getId() == reason) {
                int ecode = value.getErrorCode();
                errorCode = ErrorCodes.get(ecode);
            }
        }
        return errorCode;
    }
}
