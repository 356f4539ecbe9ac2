/*
 * Gathers the typed property definitions of a trend-log object as public static constants,
 * together with the object type value built from trendLog. Common identity, status and profile
 * properties are taken from CommonPropertyDefinitions, and most alarm properties from
 * IntrinsicAlarmPropertyDefinitions, as the same instances, so a single definition object serves
 * every class that aliases it. Only the trend-specific properties are created here with
 * createDefinition, each pairing a value type with a BACnetPropertyIdentifiers entry. Array-valued
 * properties are declared as ArrayPropertyDefinition, and reliability and notifyType carry the
 * dedicated BACnetReliability and BACnetNotifyType types.
 */
package com.callazo.green.addonsupport.bacnet.object;

import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.addonsupport.bacnet.data.BACnetBitString;
import com.callazo.green.addonsupport.bacnet.data.BACnetBoolean;
import com.callazo.green.addonsupport.bacnet.data.BACnetClientCov;
import com.callazo.green.addonsupport.bacnet.data.BACnetDateTime;
import com.callazo.green.addonsupport.bacnet.data.BACnetDeviceObjectPropertyReference;
import com.callazo.green.addonsupport.bacnet.data.BACnetEnumerated;
import com.callazo.green.addonsupport.bacnet.data.BACnetEventState;
import com.callazo.green.addonsupport.bacnet.data.BACnetList;
import com.callazo.green.addonsupport.bacnet.data.BACnetNotifyType;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectPropertyReference;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectType;
import com.callazo.green.addonsupport.bacnet.data.BACnetPropertyIdentifier;
import com.callazo.green.addonsupport.bacnet.data.BACnetReliability;
import com.callazo.green.addonsupport.bacnet.data.BACnetStatusFlags;
import com.callazo.green.addonsupport.bacnet.data.BACnetString;
import com.callazo.green.addonsupport.bacnet.data.BACnetTimeStamp;
import com.callazo.green.addonsupport.bacnet.data.BACnetUnsigned;
import com.callazo.green.addonsupport.bacnet.property.ArrayPropertyDefinition;
import com.callazo.green.addonsupport.bacnet.property.BACnetPropertyIdentifiers;
import com.callazo.green.addonsupport.bacnet.property.PropertyDefinition;

import org.jetbrains.annotations.NotNull;

import static com.callazo.green.addonsupport.bacnet.object.BACnetObjectTypes.trendLog;
import static com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes.anyPrimitive;
import static com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes.bool;
import static com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes.clientCov;
import static com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes.createDefinition;
import static com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes.dateTime;
import static com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes.deviceObjectPropertyReference;
import static com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes.enumerated;
import static com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes.listOf;
import static com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes.unsigned;

/**
 * BACnet property definitions for Trend objects.
 */
public final class TrendPropertyDefinitions {
    /**
     * The private constructor leaves the class as a static holder only; it is never instantiated.
     */
    private TrendPropertyDefinitions() { }

    /**
     * The object type for a trend object.
     */
    @NotNull
    public static final BACnetObjectType type = new BACnetObjectType(trendLog);

    /**
     * These four constants are the same objects as the matching CommonPropertyDefinitions fields,
     * so reference comparisons against either class hold.
     */
    @NotNull
    public static final PropertyDefinition<BACnetObjectType> objectType = CommonPropertyDefinitions.objectType;

    @NotNull
    public static final PropertyDefinition<BACnetObjectIdentifier> objectIdentifier = CommonPropertyDefinitions.objectIdentifier;

    @NotNull
    public static final PropertyDefinition<BACnetString> objectName = CommonPropertyDefinitions.objectName;

    @NotNull
    public static final PropertyDefinition<BACnetString> description = CommonPropertyDefinitions.description;

    /**
     * The constant is named enable but carries the logEnable identifier with a boolean value.
     */
    @NotNull
    public static final PropertyDefinition<BACnetBoolean> enable =
            createDefinition(bool, BACnetPropertyIdentifiers.logEnable);

    @NotNull
    public static final PropertyDefinition<BACnetDateTime> startTime =
            createDefinition(dateTime, BACnetPropertyIdentifiers.startTime);

    @NotNull
    public static final PropertyDefinition<BACnetDateTime> stopTime =
            createDefinition(dateTime, BACnetPropertyIdentifiers.stopTime);

    /**
     * This is one of the few structured definitions created here: its value decodes as a
     * BACnetDeviceObjectPropertyReference, not as the logged value.
     */
    @NotNull
    public static final PropertyDefinition<BACnetDeviceObjectPropertyReference> logDeviceObjectProperty =
            createDefinition(deviceObjectPropertyReference, BACnetPropertyIdentifiers.logDeviceObjectProperty);

    /**
     * logInterval, covResubscriptionInterval, bufferSize, recordCount, totalRecordCount and
     * intervalOffset share the unsigned type. Only the identifier tells them apart.
     */
    @NotNull
    public static final PropertyDefinition<BACnetUnsigned> logInterval =
            createDefinition(unsigned, BACnetPropertyIdentifiers.logInterval);

    @NotNull
    public static final PropertyDefinition<BACnetUnsigned> covResubscriptionInterval =
            createDefinition(unsigned, BACnetPropertyIdentifiers.covResubscriptionInterval);

    /**
     * Pairs the clientCov value type with the clientCovIncrement identifier under the constant
     * name clientCOVInterval.
     */
    @NotNull
    public static final PropertyDefinition<BACnetClientCov> clientCOVInterval =
            createDefinition(clientCov, BACnetPropertyIdentifiers.clientCovIncrement);

    @NotNull
    public static final PropertyDefinition<BACnetBoolean> stopWhenFull =
            createDefinition(bool, BACnetPropertyIdentifiers.stopWhenFull);

    @NotNull
    public static final PropertyDefinition<BACnetUnsigned> bufferSize =
            createDefinition(unsigned, BACnetPropertyIdentifiers.bufferSize);

    /**
     * The element type anyPrimitive is wrapped by listOf, so every buffer record decodes as a
     * BACnetAny whose concrete kind the caller must inspect.
     */
    @NotNull
    public static final PropertyDefinition<BACnetList<BACnetAny>> logBuffer =
            createDefinition(listOf(anyPrimitive), BACnetPropertyIdentifiers.logBuffer);

    @NotNull
    public static final PropertyDefinition<BACnetUnsigned> recordCount =
            createDefinition(unsigned, BACnetPropertyIdentifiers.recordCount);

    @NotNull
    public static final PropertyDefinition<BACnetUnsigned> totalRecordCount =
            createDefinition(unsigned, BACnetPropertyIdentifiers.totalRecordCount);

    /**
     * The logging type stays a raw BACnetEnumerated, whereas reliability and notifyType below use
     * dedicated types.
     */
    @NotNull
    public static final PropertyDefinition<BACnetEnumerated> loggingType =
            createDefinition(enumerated, BACnetPropertyIdentifiers.loggingType);

    @NotNull
    public static final PropertyDefinition<BACnetBoolean> alignIntervals =
            createDefinition(bool, BACnetPropertyIdentifiers.alignIntervals);

    @NotNull
    public static final PropertyDefinition<BACnetUnsigned> intervalOffset =
            createDefinition(unsigned, BACnetPropertyIdentifiers.intervalOffset);

    @NotNull
    public static final PropertyDefinition<BACnetBoolean> trigger =
            createDefinition(bool, BACnetPropertyIdentifiers.trigger);

    /**
     * Status flags and reliability come from CommonPropertyDefinitions. Reliability is therefore
     * typed BACnetReliability rather than a bare enumeration.
     */
    @NotNull
    public static final PropertyDefinition<BACnetStatusFlags> statusFlags = CommonPropertyDefinitions.statusFlags;

    @NotNull
    public static final PropertyDefinition<BACnetReliability> reliability = CommonPropertyDefinitions.reliability;

    @NotNull
    public static final PropertyDefinition<BACnetUnsigned> notificationThreshold =
            createDefinition(unsigned, BACnetPropertyIdentifiers.notificationThreshold);

    @NotNull
    public static final PropertyDefinition<BACnetUnsigned> recordsSinceNotification =
            createDefinition(unsigned, BACnetPropertyIdentifiers.recordsSinceNotification);

    @NotNull
    public static final PropertyDefinition<BACnetUnsigned> lastNotifyRecord =
            createDefinition(unsigned, BACnetPropertyIdentifiers.lastNotifyRecord);

    /**
     * From here on, the alarm properties are aliases of IntrinsicAlarmPropertyDefinitions, so
     * their value types are set there rather than in this class.
     */
    @NotNull
    public static final PropertyDefinition<BACnetEventState> eventState = IntrinsicAlarmPropertyDefinitions.eventState;

    @NotNull
    public static final PropertyDefinition<BACnetUnsigned> notificationClass = IntrinsicAlarmPropertyDefinitions.notificationClass;

    @NotNull
    public static final PropertyDefinition<BACnetBitString> eventEnable = IntrinsicAlarmPropertyDefinitions.eventEnable;

    @NotNull
    public static final PropertyDefinition<BACnetBitString> ackedTransitions = IntrinsicAlarmPropertyDefinitions.ackedTransitions;

    /**
     * notifyType decodes to the dedicated BACnetNotifyType instead of a generic enumeration.
     */
    @NotNull
    public static final PropertyDefinition<BACnetNotifyType> notifyType = IntrinsicAlarmPropertyDefinitions.notifyType;

    /**
     * The declared type ArrayPropertyDefinition makes it visible to callers that this property
     * holds an array of timestamps. The two message-text definitions below are declared the same
     * way for strings.
     */
    @NotNull
    public static final ArrayPropertyDefinition<BACnetTimeStamp> eventTimeStamps = IntrinsicAlarmPropertyDefinitions.eventTimeStamps;

    @NotNull
    public static final ArrayPropertyDefinition<BACnetString> eventMessageTexts = IntrinsicAlarmPropertyDefinitions.eventMessageTexts;

    @NotNull
    public static final ArrayPropertyDefinition<BACnetString> eventMessageTextsConfig = IntrinsicAlarmPropertyDefinitions.eventMessageTextsConfig;

    @NotNull
    public static final PropertyDefinition<BACnetBoolean> eventDetectionEnable = IntrinsicAlarmPropertyDefinitions.eventDetectionEnable;

    /**
     * This reference, typed BACnetObjectPropertyReference, sits next to the boolean
     * eventAlgorithmInhibit and points at another object's property rather than holding a flag.
     * The constant name is kept exactly as declared in IntrinsicAlarmPropertyDefinitions.
     */
    @NotNull
    public static final PropertyDefinition<BACnetObjectPropertyReference> eventAlgorithmInihibitRef = IntrinsicAlarmPropertyDefinitions.eventAlgorithmInihibitRef;

    @NotNull
    public static final PropertyDefinition<BACnetBoolean> eventAlgorithmInhibit = IntrinsicAlarmPropertyDefinitions.eventAlgorithmInhibit;

    /**
     * Unlike the surrounding alarm entries, reliabilityEvaluationInhibit is built locally with
     * createDefinition. It is thus a distinct instance from any other definition that carries the
     * same identifier.
     */
    @NotNull
    public static final PropertyDefinition<BACnetBoolean> reliabilityEvaluationInhibit =
            createDefinition(bool, BACnetPropertyIdentifiers.reliabilityEvaluationInhibit);

    /**
     * The property list is the shared CommonPropertyDefinitions instance, declared as an array of
     * property identifiers.
     */
    @NotNull
    public static final ArrayPropertyDefinition<BACnetPropertyIdentifier> propertyList = CommonPropertyDefinitions.propertyList;

    @NotNull
    public static final PropertyDefinition<BACnetString> profileName = CommonPropertyDefinitions.profileName;

    /**
     * Both profile properties are aliased from CommonPropertyDefinitions, so no profile definition
     * is created in this class.
     */
    @NotNull
    public static final PropertyDefinition<BACnetString> profileLocation = CommonPropertyDefinitions.profileLocation;
}
