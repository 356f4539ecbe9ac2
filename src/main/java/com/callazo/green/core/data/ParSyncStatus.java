/*
 * Declares five constants with no fields or behavior of their own.
 */
package com.callazo.green.core.data;

public enum ParSyncStatus {
    GOOD,
    VERSION_MISMATCH,
    GFB_MISMATCH,
    UNKNOWN,
    COMM_FAILED

}
