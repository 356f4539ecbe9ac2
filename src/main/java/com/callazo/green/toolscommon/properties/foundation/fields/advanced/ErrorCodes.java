package com.callazo.green.toolscommon.properties.foundation.fields.advanced;

import com.callazo.green.toolscommon.properties.foundation.ErrorCode;

/**
 * Error codes of the advanced editor fields, for callers that react to one particular error.
 */
public enum ErrorCodes implements ErrorCode
{
    /** Two ports of a device were given the same label. */
    DuplicatePorts
}
