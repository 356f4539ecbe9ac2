/*
 * Response statuses; any value other than GOOD makes a SyntheticTrendSample special.
 */
package com.callazo.green.trendframework;

public enum TrendResponseStatus
{
    NULL,
    GOOD,
    DEAD,
    GATEWAY_DOWN,
    UNKNOWN_VALUE,
    COMMUNICATIONS_DOWN
}
