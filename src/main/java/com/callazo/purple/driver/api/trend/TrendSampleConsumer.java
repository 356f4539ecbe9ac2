/*
 * Receives decoded trend log records one call at a time, each with its sequence number and time:
 * binary and float values with status flags, doubles, time changes, log status, startup, shutdown,
 * enable, disable, failure and delete events, and records of unrecognised type as raw bytes.
 */
package com.callazo.purple.driver.api.trend;

public interface TrendSampleConsumer {
    void consumeBinary(int seqNum, boolean value, long time, int statusFlags);
    void consumeFloat(int seqNum, float value, long time, int statusFlags);
    void consumeDouble(int seqNum, double value, long time);
    void consumeTimeChange(int seqNum, long diff, long time);
    void consumeLogStatus(int seqNum, int logStatus, long time);
    void consumeSystemStartup(int seqNum, long time);
    void consumeSystemShutdown(int seqNum, long time);
    void consumeTrendEnable(int seqNum, long time);
    void consumeTrendDisable(int seqNum, long time);
    void consumeFailure(int seqNum, int errorClass, int errorCode, long time);
    void consumeTrendDelete(int seqNum, long time);
    void consumeUnknown(int seqNum, int type, byte[] data, long time);
}
