package com.callazo.green.addonsupport.access.trend;

/**
 * The kind of a trend sample: a data value or one of the special records of the trend log.
 */
public enum TrendType {
    /**
     * DATA is the only kind that carries a measured value. Every other constant is a special trend
     * log record.
     */
    DATA,
    LOG_ENABLED,
    LOG_DISABLED,
    FAILURE,
    TIMESYNC,
    DATATYPE_MISMATCH,
    HISTORIAN_ENABLED,
    HISTORIAN_DISABLED,
    MANUAL_SAVE_START,
    MANUAL_SAVE_END,
    TREND_SOURCE_CHANGED,
    GATEWAY_DOWN,
    COMMUNICATIONS_DOWN,
    DEAD,
    UNKNOWN_VALUE
}
