package com.callazo.green.toolscommon.properties.foundation;

/**
 * Identifies which error an editor field reported, so callers can react to a particular one.
 * Implemented by the fields' own error code enums.
 */
public interface ErrorCode
{
}
