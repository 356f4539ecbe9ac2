/*
 * Gathers, as public static constants, the typed property definitions a caller uses to read or
 * write the properties of a trend-log object. Each definition pairs a BACnet value type from
 * BACnetPropertyTypes with an identifier from BACnetPropertyIdentifiers. The identity, naming and
 * property-list entries are not rebuilt here: they point at the same instances held by
 * BACnetObjectDefinition. All the other constants are built once during class initialisation
 * through createDefinition or createArrayDefinition, and none is reassigned afterwards. The class
 * is marked deprecated for removal, and TrendPropertyDefinitions declares constants under the same
 * names.
 */
package com.callazo.green.addonsupport.bacnet.object;

import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.addonsupport.bacnet.data.BACnetArray;
import com.callazo.green.addonsupport.bacnet.data.BACnetBitString;
import com.callazo.green.addonsupport.bacnet.data.BACnetBoolean;
import com.callazo.green.addonsupport.bacnet.data.BACnetClientCov;
import com.callazo.green.addonsupport.bacnet.data.BACnetDateTime;
import com.callazo.green.addonsupport.bacnet.data.BACnetDeviceObjectPropertyReference;
import com.callazo.green.addonsupport.bacnet.data.BACnetEnumerated;
import com.callazo.green.addonsupport.bacnet.data.BACnetEventState;
import com.callazo.green.addonsupport.bacnet.data.BACnetList;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectType;
import com.callazo.green.addonsupport.bacnet.data.BACnetPropertyIdentifier;
import com.callazo.green.addonsupport.bacnet.data.BACnetStatusFlags;
import com.callazo.green.addonsupport.bacnet.data.BACnetString;
import com.callazo.green.addonsupport.bacnet.data.BACnetTimeStamp;
import com.callazo.green.addonsupport.bacnet.data.BACnetUnsigned;
import com.callazo.green.addonsupport.bacnet.property.BACnetPropertyIdentifiers;
import com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes;
import com.callazo.green.addonsupport.bacnet.property.PropertyDefinition;

import org.jetbrains.annotations.NotNull;

import static com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes.anyPrimitive;
import static com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes.bitString;
import static com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes.bool;
import static com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes.clientCov;
import static com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes.createArrayDefinition;
import static com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes.createDefinition;
import static com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes.dateTime;
import static com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes.deviceObjectPropertyReference;
import static com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes.enumerated;
import static com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes.listOf;
import static com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes.string;
import static com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes.timeStamp;
import static com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes.unsigned;

/**
 * BACnet property definitions for Trend objects.
 */
@Deprecated(since = "1.10", forRemoval = true)
public final class TrendObjectDefinition {
    /**
     * The private constructor keeps the class a pure holder of constants, so callers reach every
     * definition statically and no instance is ever created.
     */
    private TrendObjectDefinition() { }

    /**
     * This is a reference to the very object in BACnetObjectDefinition.objectType, not a new
     * definition. The same holds for the three aliases that follow and for propertyList and
     * profileName, so a comparison with == against either class's constant succeeds.
     */
    @NotNull
    public static final PropertyDefinition<BACnetObjectType> objectType = BACnetObjectDefinition.objectType;

    @NotNull
    public static final PropertyDefinition<BACnetObjectIdentifier> objectIdentifier = BACnetObjectDefinition.objectIdentifier;

    @NotNull
    public static final PropertyDefinition<BACnetString> objectName = BACnetObjectDefinition.objectName;

    @NotNull
    public static final PropertyDefinition<BACnetString> description = BACnetObjectDefinition.description;

    /**
     * The constant is named enable but is built on the logEnable identifier. A request made
     * through it therefore addresses that property and carries a boolean value.
     */
    @NotNull
    public static final PropertyDefinition<BACnetBoolean> enable =
            createDefinition(bool, BACnetPropertyIdentifiers.logEnable);

    /**
     * startTime and stopTime share the dateTime value type; only the identifier each carries tells
     * them apart.
     */
    @NotNull
    public static final PropertyDefinition<BACnetDateTime> startTime =
            createDefinition(dateTime, BACnetPropertyIdentifiers.startTime);

    @NotNull
    public static final PropertyDefinition<BACnetDateTime> stopTime =
            createDefinition(dateTime, BACnetPropertyIdentifiers.stopTime);

    /**
     * The value is a device-object-property reference, so reading it yields a structured reference
     * rather than the logged value itself.
     */
    @NotNull
    public static final PropertyDefinition<BACnetDeviceObjectPropertyReference> logDeviceObjectProperty =
            createDefinition(deviceObjectPropertyReference, BACnetPropertyIdentifiers.logDeviceObjectProperty);

    /**
     * logInterval, covResubscriptionInterval, bufferSize, recordCount, totalRecordCount and
     * intervalOffset all reuse the single unsigned type. Only the identifier distinguishes them
     * when a value is encoded or decoded.
     */
    @NotNull
    public static final PropertyDefinition<BACnetUnsigned> logInterval =
            createDefinition(unsigned, BACnetPropertyIdentifiers.logInterval);

    @NotNull
    public static final PropertyDefinition<BACnetUnsigned> covResubscriptionInterval =
            createDefinition(unsigned, BACnetPropertyIdentifiers.covResubscriptionInterval);

    /**
     * The clientCov value type is bound here to the clientCovIncrement identifier, and callers
     * reach that pairing through the constant name clientCOVInterval.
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
     * listOf wraps anyPrimitive before createDefinition binds the result to logBuffer. Each record
     * in the list therefore decodes as a BACnetAny, and the caller has to examine the concrete
     * kind of every element.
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
     * The logging type is kept as a raw BACnetEnumerated, so callers receive the numeric
     * enumeration rather than a dedicated type.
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
     * The type is written as BACnetPropertyTypes.statusFlags because a bare statusFlags inside
     * this initializer would name the field being declared, and Java rejects that self-reference.
     * eventState below uses the same qualification for the same reason.
     */
    @NotNull
    public static final PropertyDefinition<BACnetStatusFlags> statusFlags =
            createDefinition(BACnetPropertyTypes.statusFlags, BACnetPropertyIdentifiers.statusFlags);

    /**
     * Reliability is typed as a plain BACnetEnumerated here. TrendPropertyDefinitions exposes the
     * same identifier through the dedicated BACnetReliability type.
     */
    @NotNull
    public static final PropertyDefinition<BACnetEnumerated> reliability =
            createDefinition(enumerated, BACnetPropertyIdentifiers.reliability);

    /**
     * notificationThreshold, recordsSinceNotification and lastNotifyRecord are all unsigned
     * counters that differ only in their identifiers.
     */
    @NotNull
    public static final PropertyDefinition<BACnetUnsigned> notificationThreshold =
            createDefinition(unsigned, BACnetPropertyIdentifiers.notificationThreshold);

    @NotNull
    public static final PropertyDefinition<BACnetUnsigned> recordsSinceNotification =
            createDefinition(unsigned, BACnetPropertyIdentifiers.recordsSinceNotification);

    @NotNull
    public static final PropertyDefinition<BACnetUnsigned> lastNotifyRecord =
            createDefinition(unsigned, BACnetPropertyIdentifiers.lastNotifyRecord);

    @NotNull
    public static final PropertyDefinition<BACnetEventState> eventState =
            createDefinition(BACnetPropertyTypes.eventState, BACnetPropertyIdentifiers.eventState);

    @NotNull
    public static final PropertyDefinition<BACnetUnsigned> notificationClass =
            createDefinition(unsigned, BACnetPropertyIdentifiers.notificationClass);

    /**
     * eventEnable and ackedTransitions share the bitString type, so each decodes to a
     * BACnetBitString whose bits the caller reads individually.
     */
    @NotNull
    public static final PropertyDefinition<BACnetBitString> eventEnable =
            createDefinition(bitString, BACnetPropertyIdentifiers.eventEnable);

    @NotNull
    public static final PropertyDefinition<BACnetBitString> ackedTransitions =
            createDefinition(bitString, BACnetPropertyIdentifiers.ackedTransitions);

    /**
     * As with reliability, notifyType is a raw enumerated value here rather than a dedicated type.
     */
    @NotNull
    public static final PropertyDefinition<BACnetEnumerated> notifyType =
            createDefinition(enumerated, BACnetPropertyIdentifiers.notifyType);

    /**
     * createArrayDefinition wraps the element type, so this definition's value is a BACnetArray of
     * timestamps. createDefinition, by contrast, uses the given type directly.
     */
    @NotNull
    public static final PropertyDefinition<BACnetArray<BACnetTimeStamp>> eventTimeStamps =
            createArrayDefinition(timeStamp, BACnetPropertyIdentifiers.eventTimeStamps);

    /**
     * eventMessageTexts and eventMessageTextsConfig both build a BACnetArray of strings and differ
     * only in their identifiers.
     */
    @NotNull
    public static final PropertyDefinition<BACnetArray<BACnetString>> eventMessageTexts =
            createArrayDefinition(string, BACnetPropertyIdentifiers.eventMessageTexts);

    @NotNull
    public static final PropertyDefinition<BACnetArray<BACnetString>> eventMessageTextsConfig =
            createArrayDefinition(string, BACnetPropertyIdentifiers.eventMessageTextsConfig);

    /**
     * eventDetectionEnable, eventAlgorithmInhibit and reliabilityEvaluationInhibit are all
     * booleans built locally with createDefinition.
     */
    @NotNull
    public static final PropertyDefinition<BACnetBoolean> eventDetectionEnable =
            createDefinition(bool, BACnetPropertyIdentifiers.eventDetectionEnable);

    @NotNull
    public static final PropertyDefinition<BACnetBoolean> eventAlgorithmInhibit =
            createDefinition(bool, BACnetPropertyIdentifiers.eventAlgorithmInhibit);

    @NotNull
    public static final PropertyDefinition<BACnetBoolean> reliabilityEvaluationInhibit =
            createDefinition(bool, BACnetPropertyIdentifiers.reliabilityEvaluationInhibit);

    /**
     * The property list is the shared BACnetObjectDefinition instance, typed as an array of
     * property identifiers.
     */
    @NotNull
    public static final PropertyDefinition<BACnetArray<BACnetPropertyIdentifier>> propertyList = BACnetObjectDefinition.propertyList;

    @NotNull
    public static final PropertyDefinition<BACnetString> profileName = BACnetObjectDefinition.profileName;

    /**
     * Unlike profileName just above, profileLocation is built locally from the string type. It is
     * therefore a separate instance from any other definition carrying the same identifier.
     */
    @NotNull
    public static final PropertyDefinition<BACnetString> profileLocation =
            createDefinition(string, BACnetPropertyIdentifiers.profileLocation);
}
