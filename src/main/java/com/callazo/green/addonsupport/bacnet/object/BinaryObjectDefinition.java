/*
 * Publishes, as static final constants, typed PropertyDefinition handles for the properties of a
 * BACnet binary object, kept for callers that have not moved to BinaryPropertyDefinitions. Six
 * constants (objectType, objectIdentifier, objectName, description, propertyList, profileName)
 * reuse the instances held by BACnetObjectDefinition, so initializing this class also initializes
 * that one. The rest are built at class initialization by createDefinition for single values or
 * createArrayDefinition for array values, each pairing a value type from BACnetPropertyTypes with
 * an identifier from BACnetPropertyIdentifiers. The class has no instances and no non-final
 * fields, and each field's generic parameter fixes the value type a caller gets back, as in the
 * class comment's valueMap example.
 */
package com.callazo.green.addonsupport.bacnet.object;

import com.callazo.green.addonsupport.bacnet.data.BACnetArray;
import com.callazo.green.addonsupport.bacnet.data.BACnetBinaryPV;
import com.callazo.green.addonsupport.bacnet.data.BACnetBitString;
import com.callazo.green.addonsupport.bacnet.data.BACnetBoolean;
import com.callazo.green.addonsupport.bacnet.data.BACnetDateTime;
import com.callazo.green.addonsupport.bacnet.data.BACnetEventState;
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
import com.callazo.green.addonsupport.bacnet.property.BACnetPropertyIdentifiers;
import com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes;
import com.callazo.green.addonsupport.bacnet.property.PropertyDefinition;

import org.jetbrains.annotations.NotNull;

import static com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes.binaryPV;
import static com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes.bitString;
import static com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes.bool;
import static com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes.createArrayDefinition;
import static com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes.createDefinition;
import static com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes.dateTime;
import static com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes.objectPropertyReference;
import static com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes.string;
import static com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes.timeStamp;
import static com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes.unsigned;

/**
 * A class defining the names of the standard BACnet Binary object types and the standard
 * properties associated with those types. Use static references to these objects in order to
 * get simpler code that is easier to understand. For example:
 * <pre> {@code
 *         BACnetBinaryPV presentValue1 = valueMap.getValue(BinaryObjectDefinition.presentValue);
 * }</pre>
 *
 * @see BinaryPropertyDefinitions
 * @deprecated Use {@link BinaryPropertyDefinitions} instead.
 * This class is scheduled for removal.
 */
@SuppressWarnings("unused")
@Deprecated(since = "1.10", forRemoval = true)
public final class BinaryObjectDefinition
{
    /**
     * Private and empty so the class cannot be instantiated; it only serves as a namespace for the
     * constants below.
     */
    private BinaryObjectDefinition()
    {
    }

    /**
     * Aliases the instance held by BACnetObjectDefinition rather than building a new one, so
     * BinaryObjectDefinition.objectType == BACnetObjectDefinition.objectType is true by reference.
     */
    @NotNull
    public static final PropertyDefinition<BACnetObjectType> objectType = BACnetObjectDefinition.objectType;

    @NotNull
    public static final PropertyDefinition<BACnetObjectIdentifier> objectIdentifier = BACnetObjectDefinition.objectIdentifier;

    @NotNull
    public static final PropertyDefinition<BACnetString> objectName = BACnetObjectDefinition.objectName;

    /**
     * Built from binaryPV, so values read through this definition come back typed as
     * BACnetBinaryPV, as in presentValue1 of the class comment; relinquishDefault and alarmValue
     * below use the same value type with other identifiers.
     */
    @NotNull
    public static final PropertyDefinition<BACnetBinaryPV> presentValue =
            createDefinition(binaryPV, BACnetPropertyIdentifiers.presentValue);

    @NotNull
    public static final PropertyDefinition<BACnetString> description = BACnetObjectDefinition.description;

    @NotNull
    public static final PropertyDefinition<BACnetString> deviceType =
            createDefinition(string, BACnetPropertyIdentifiers.deviceType);

    /**
     * The type is qualified as BACnetPropertyTypes.statusFlags because the field being declared
     * has the same simple name, and an unqualified statusFlags in its own initializer would be a
     * self-reference the compiler rejects; eventState, reliability and notifyType are qualified
     * for the same reason.
     */
    @NotNull
    public static final PropertyDefinition<BACnetStatusFlags> statusFlags =
            createDefinition(BACnetPropertyTypes.statusFlags, BACnetPropertyIdentifiers.statusFlags);

    @NotNull
    public static final PropertyDefinition<BACnetEventState> eventState =
            createDefinition(BACnetPropertyTypes.eventState, BACnetPropertyIdentifiers.eventState);

    @NotNull
    public static final PropertyDefinition<BACnetReliability> reliability =
            createDefinition(BACnetPropertyTypes.reliability, BACnetPropertyIdentifiers.reliability);

    @NotNull
    public static final PropertyDefinition<BACnetBoolean> outOfService =
            createDefinition(bool, BACnetPropertyIdentifiers.outOfService);

    /**
     * Uses createArrayDefinition, so the value is a BACnetArray whose elements are BACnetBinaryPV;
     * the field is declared as plain PropertyDefinition here, while
     * BinaryPropertyDefinitions.priorityArray is an ArrayPropertyDefinition.
     */
    @NotNull
    public static final PropertyDefinition<BACnetArray<BACnetBinaryPV>> priorityArray =
            createArrayDefinition(binaryPV, BACnetPropertyIdentifiers.priorityArray);

    @NotNull
    public static final PropertyDefinition<BACnetString> inactiveText =
            createDefinition(string, BACnetPropertyIdentifiers.inactiveText);

    @NotNull
    public static final PropertyDefinition<BACnetString> activeText =
            createDefinition(string, BACnetPropertyIdentifiers.activeText);

    /**
     * changeOfStateTime, timeOfStateCountReset and timeOfActiveTimeReset all use the dateTime
     * type, while the count, elapsed-time and minimum-time fields around them use unsigned.
     */
    @NotNull
    public static final PropertyDefinition<BACnetDateTime> changeOfStateTime =
            createDefinition(dateTime, BACnetPropertyIdentifiers.changeOfStateTime);

    @NotNull
    public static final PropertyDefinition<BACnetUnsigned> changeOfStateCount =
            createDefinition(unsigned, BACnetPropertyIdentifiers.changeOfStateCount);

    @NotNull
    public static final PropertyDefinition<BACnetDateTime> timeOfStateCountReset =
            createDefinition(dateTime, BACnetPropertyIdentifiers.timeOfStateCountReset);

    @NotNull
    public static final PropertyDefinition<BACnetUnsigned> elapsedActiveTime =
            createDefinition(unsigned, BACnetPropertyIdentifiers.elapsedActiveTime);

    @NotNull
    public static final PropertyDefinition<BACnetDateTime> timeOfActiveTimeReset =
            createDefinition(dateTime, BACnetPropertyIdentifiers.timeOfActiveTimeReset);

    @NotNull
    public static final PropertyDefinition<BACnetUnsigned> minimumOffTime =
            createDefinition(unsigned, BACnetPropertyIdentifiers.minimumOffTime);

    @NotNull
    public static final PropertyDefinition<BACnetUnsigned> minimumOnTime =
            createDefinition(unsigned, BACnetPropertyIdentifiers.minimumOnTime);

    @NotNull
    public static final PropertyDefinition<BACnetBinaryPV> relinquishDefault =
            createDefinition(binaryPV, BACnetPropertyIdentifiers.relinquishDefault);

    @NotNull
    public static final PropertyDefinition<BACnetUnsigned> timeDelay =
            createDefinition(unsigned, BACnetPropertyIdentifiers.timeDelay);

    @NotNull
    public static final PropertyDefinition<BACnetUnsigned> notificationClass =
            createDefinition(unsigned, BACnetPropertyIdentifiers.notificationClass);

    /**
     * Shares the binaryPV type with presentValue, so both read back as BACnetBinaryPV.
     */
    @NotNull
    public static final PropertyDefinition<BACnetBinaryPV> alarmValue =
            createDefinition(binaryPV, BACnetPropertyIdentifiers.alarmValue);

    @NotNull
    public static final PropertyDefinition<BACnetBitString> eventEnable =
            createDefinition(bitString, BACnetPropertyIdentifiers.eventEnable);

    @NotNull
    public static final PropertyDefinition<BACnetBitString> ackedTransitions =
            createDefinition(bitString, BACnetPropertyIdentifiers.ackedTransitions);

    @NotNull
    public static final PropertyDefinition<BACnetNotifyType> notifyType =
            createDefinition(BACnetPropertyTypes.notifyType, BACnetPropertyIdentifiers.notifyType);

    /**
     * An array of BACnetTimeStamp; eventMessageTexts and eventMessageTextsConfig below are arrays
     * of BACnetString built the same way.
     */
    @NotNull
    public static final PropertyDefinition<BACnetArray<BACnetTimeStamp>> eventTimeStamps =
            createArrayDefinition(timeStamp, BACnetPropertyIdentifiers.eventTimeStamps);

    @NotNull
    public static final PropertyDefinition<BACnetArray<BACnetString>> eventMessageTexts =
            createArrayDefinition(string, BACnetPropertyIdentifiers.eventMessageTexts);

    @NotNull
    public static final PropertyDefinition<BACnetArray<BACnetString>> eventMessageTextsConfig =
            createArrayDefinition(string, BACnetPropertyIdentifiers.eventMessageTextsConfig);

    @NotNull
    public static final PropertyDefinition<BACnetBoolean> eventDetectionEnable =
            createDefinition(bool, BACnetPropertyIdentifiers.eventDetectionEnable);

    /**
     * The field name is public API and is kept as written; BinaryPropertyDefinitions and
     * IntrinsicAlarmPropertyDefinitions expose the same name, while the identifier passed is
     * BACnetPropertyIdentifiers.eventAlgorithmInhibitRef.
     */
    @NotNull
    public static final PropertyDefinition<BACnetObjectPropertyReference> eventAlgorithmInihibitRef =
            createDefinition(objectPropertyReference, BACnetPropertyIdentifiers.eventAlgorithmInhibitRef);

    @NotNull
    public static final PropertyDefinition<BACnetBoolean> eventAlgorithmInhibit =
            createDefinition(bool, BACnetPropertyIdentifiers.eventAlgorithmInhibit);

    @NotNull
    public static final PropertyDefinition<BACnetUnsigned> timeDelayNormal =
            createDefinition(unsigned, BACnetPropertyIdentifiers.timeDelayNormal);

    @NotNull
    public static final PropertyDefinition<BACnetBoolean> reliabilityEvaluationInhibit =
            createDefinition(bool, BACnetPropertyIdentifiers.reliabilityEvaluationInhibit);

    /**
     * Aliases BACnetObjectDefinition.propertyList, an array whose elements are
     * BACnetPropertyIdentifier values.
     */
    @NotNull
    public static final PropertyDefinition<BACnetArray<BACnetPropertyIdentifier>> propertyList =
            BACnetObjectDefinition.propertyList;

    /**
     * BinaryPropertyDefinitions declares no interfaceValue field, so callers moving to that class
     * will not find this constant there; polarity, in turn, exists only in that class.
     */
    @NotNull
    public static final PropertyDefinition<BACnetBinaryPV> interfaceValue =
            createDefinition(binaryPV, BACnetPropertyIdentifiers.interfaceValue);

    /**
     * A single BACnetTimeStamp, whereas commandTimeArray below is an array of them.
     */
    @NotNull
    public static final PropertyDefinition<BACnetTimeStamp> lastCommandTime =
            createDefinition(timeStamp, BACnetPropertyIdentifiers.lastCommandTime);

    @NotNull
    public static final PropertyDefinition<BACnetArray<BACnetTimeStamp>> commandTimeArray =
            createArrayDefinition(timeStamp, BACnetPropertyIdentifiers.commandTimeArray);

    @NotNull
    public static final PropertyDefinition<BACnetString> profileName = BACnetObjectDefinition.profileName;

    /**
     * Built here with createDefinition, unlike profileName just above, which aliases
     * BACnetObjectDefinition; BinaryPropertyDefinitions takes both from CommonPropertyDefinitions.
     */
    @NotNull
    public static final PropertyDefinition<BACnetString> profileLocation =
            createDefinition(string, BACnetPropertyIdentifiers.profileLocation);
}
