/*
 * Numeric codes and ASN context tags shared by both sides of the transfer protocol. Request and
 * response bodies sit inside top-level container tags, with first-level tags for header fields and
 * higher tags for service details.
 */
package com.callazo.green.core.field.gen5.transfer;

public class TransferConstants {
    public static final int CURRENT_VERSION = 1;

    // Error codes
    public static final int UNKNOWN_SERVICE_ERROR = 101;
    public static final int BAD_SERVICE_VERSION_ERROR = 102;
    public static final int UNKNOWN_CONVERSATION_ERROR = 103;
    public static final int CONVERSATION_SERVICE_CHANGE_ERROR = 104;
    public static final int INTERNAL_ERROR = 105;

    // Result codes (in CONTEXT_RESULT_CODE)
    public static final int FAILURE_CODE = 0;
    public static final int SUCCESS_CODE = 1;
    /**
     * Also used as the service id of the status-poll request that asks whether a conversation has
     * finished.
     */
    public static final int STILL_WORKING_CODE = 2;
    public static final int MULTI_PART_RESPONSE_CODE = 3;

    // Top-level containers
    public static final int CONTEXT_REQUEST = 101;
    public static final int CONTEXT_RESPONSE = 102;
    public static final int CONTEXT_RESPONSE_BAD_MAJOR_VERSION = 103;

    // First level tags are for the request and response messages
    public static final int CONTEXT_VERSION = 10;
    public static final int CONTEXT_CONVERSATION = 11;
    // 12 is unused
    public static final int CONTEXT_SERVICE_ID = 13;
    public static final int CONTEXT_SERVICE_VERSION = 14;
    public static final int CONTEXT_RESULT_CODE = 15;
    public static final int CONTEXT_ERROR_CODE = 16;
    public static final int CONTEXT_TIMEOUT_HUNDREDS_OF_SECONDS = 17;
    /**
     * Written only when true; a request without this tag is treated as a normal request.
     */
    public static final int CONTEXT_LONG_REQUEST = 18;
    public static final int CONTEXT_REQUEST_VERSION = 19;

    // Second level tags are for specific details the service defines
    // 20 to 22 are unused

    public static final int CONTEXT_MULTI_PART_RESULT = 23;
    public static final int CONTEXT_MULTI_PART_NUMBER = 24;
    public static final int CONTEXT_MULTI_PART_TOTAL = 25;
    public static final int CONTEXT_MULTI_PART_COMPLETE = 26;
    public static final int CONTEXT_DATA_SIZE = 27;
}
