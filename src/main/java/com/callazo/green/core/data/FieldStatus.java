/*
 * Defines a fixed set of field status constants, each pairing a numeric code with a text label
 * through NumericConstant, and sorts them by reference identity into readable and communicating
 * states.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.NumericConstant;

public class FieldStatus extends NumericConstant {
    /**
     * Private so only the constants below exist; the parameters are handed to the superclass in
     * reverse order, label first, then code.
     */
    private FieldStatus(int intVal, String status) {
        super( status, intVal);
    }
    public static final FieldStatus GOOD = new FieldStatus( 4010, "good");
    public static final FieldStatus CONNECTION_GOOD = new FieldStatus(4011, "connection good");
    public static final FieldStatus CONNECTION_FAILED = new FieldStatus(4017, "connection failed");
    public static final FieldStatus COMMUNICATION_DISABLED = new FieldStatus(4003, "communication disabled");
    public static final FieldStatus NO_CONNECT_CONNECTION = new FieldStatus(4004, "no connect connection");
    public static final FieldStatus CONNECTION_STOPPED = new FieldStatus(4005, "connection stopped");
    public static final FieldStatus UNKNOWN = new FieldStatus(4009, "error in status");
    public static final FieldStatus DEVICE_DISABLED = new FieldStatus(4016, "device disabled");
    public static final FieldStatus PARAMETER_MISMATCH = new FieldStatus(4008, "parameter mismatch");
    public static final FieldStatus DEV_FIELD_WRITE_DISABLED = new FieldStatus(4007, "device field write disabled");
    public static final FieldStatus EQU_FIELD_WRITE_DISABLED = new FieldStatus(4012, "equipment field write disabled");
    public static final FieldStatus EQU_FIELD_OFFLINE = new FieldStatus(4009, "module offline");
    public static final FieldStatus FIELD_READ_DISABLED = new FieldStatus(4006, "field read disabled");
    public static final FieldStatus FIELD_SCHED_DOWNLOAD = new FieldStatus(4014, "schedule download");

    /**
     * Declared after the constants because static fields initialize in textual order; placed
     * earlier, its elements would all be null.
     */
    private static final FieldStatus[] enums = { GOOD, COMMUNICATION_DISABLED, NO_CONNECT_CONNECTION, CONNECTION_STOPPED,
            UNKNOWN, CONNECTION_GOOD, PARAMETER_MISMATCH, DEV_FIELD_WRITE_DISABLED, EQU_FIELD_WRITE_DISABLED,
            FIELD_READ_DISABLED, FIELD_SCHED_DOWNLOAD, DEVICE_DISABLED, CONNECTION_FAILED};

    /**
     * Every readable status is also communicating, since none of these five appears in the
     * excluded set checked by isCommunicating.
     */
    public boolean isReadable() {
        return this==GOOD || this==PARAMETER_MISMATCH || this==DEV_FIELD_WRITE_DISABLED
                || this==EQU_FIELD_WRITE_DISABLED || this==FIELD_SCHED_DOWNLOAD;
    }

    /**
     * Because comparison is by reference, EQU_FIELD_OFFLINE counts as communicating even though it
     * shares code 4009 with UNKNOWN.
     */
    public boolean isCommunicating() {
        return this != NO_CONNECT_CONNECTION && this != COMMUNICATION_DISABLED
                && this != CONNECTION_STOPPED && this != UNKNOWN;
    }
}
