/*
 * Read-only view of a microblock node, which MappedBacnetObject builds lazily from its target,
 * covering classification flags, point settings returned as strings, lock state, identifiers and
 * related nodes. Most methods declare no checked exceptions; the sensor or actuator type and
 * polarity may throw CoreNotFoundException, and the lock times may throw any Exception.
 */
package com.callazo.green.core.data;

import java.util.Date;

public interface MicroblockAdapter {
    /**
     * Boxed Boolean results, unlike the primitive ones, allow null, and each implementation
     * decides what null means.
     */
    Boolean isPoint();
    Boolean isPhysicalPoint();
    Boolean isNetworkPoint();
    Boolean isBacnetPoint();
    boolean isEnabledPoint();
    boolean isIntegrationPoint();
    Boolean isTotalizer();
    boolean isBacnet();
    boolean isCMnet();
    boolean isAlarmEnabled();
    boolean isNetworkVisible();
    boolean isInput();
    boolean isOutput();
    boolean isParameter();
    boolean isStatus();
    String getMicroblockType();
    CoreNode getNode();
    CoreNode getAlarmStatusNode();
    CoreNode getUnitsNode();
    String getExpander();
    String getUnits();
    String getOffset();
    String getGain();
    String getSensorActuatorType() throws CoreNotFoundException;
    String getMinimum();
    String getMaximum();
    String getResolution();
    String getPolarity() throws CoreNotFoundException;
    String getLockType();
    Date getLockStartTime() throws Exception;
    Date getLockExpirationTime() throws Exception;
    Boolean getLocked();
    String getLockedValue();
    CoreNode getIONode();
    String getIOType();
    String getChannel();
    String getReferenceName();
    String getDisplayName();
    String getSysLangDisplayName();
    CoreNode getValueNode();
    Short getValueNodeType();
    Short getValueDataType();
    String getType();
    String getObjectId();
    String getDeviceId();
    String getObjectName();
    boolean hasNestedAdapters();
    String getCovIncrement();
}
