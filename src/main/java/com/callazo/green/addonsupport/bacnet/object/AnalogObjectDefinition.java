/*
 * Holds typed property definitions for the analog object type as static constants, each pairing a
 * BACnet data type with a property identifier. Properties shared by all objects (type, identifier,
 * name, description, property list, profile name) reuse the instances from BACnetObjectDefinition,
 * so they are the same objects, not copies; the rest are built through BACnetPropertyTypes. Array
 * properties are built in two ways, createArrayDefinition with an element type, or
 * createDefinition with arrayOf, and both give a definition typed as a BACnetArray. With only a
 * private constructor, the class is never instantiated and serves just these constants.
 */
package com.callazo.green.addonsupport.bacnet.object;

import com.callazo.green.addonsupport.bacnet.data.BACnetArray;
import com.callazo.green.addonsupport.bacnet.data.BACnetBitString;
import com.callazo.green.addonsupport.bacnet.data.BACnetBoolean;
import com.callazo.green.addonsupport.bacnet.data.BACnetEnumerated;
import com.callazo.green.addonsupport.bacnet.data.BACnetEventState;
import com.callazo.green.addonsupport.bacnet.data.BACnetNotifyType;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectPropertyReference;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectType;
import com.callazo.green.addonsupport.bacnet.data.BACnetPropertyIdentifier;
import com.callazo.green.addonsupport.bacnet.data.BACnetReal;
import com.callazo.green.addonsupport.bacnet.data.BACnetReliability;
import com.callazo.green.addonsupport.bacnet.data.BACnetStatusFlags;
import com.callazo.green.addonsupport.bacnet.data.BACnetString;
import com.callazo.green.addonsupport.bacnet.data.BACnetTimeStamp;
import com.callazo.green.addonsupport.bacnet.data.BACnetUnsigned;
import com.callazo.green.addonsupport.bacnet.property.BACnetPropertyIdentifiers;
import com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes;
import com.callazo.green.addonsupport.bacnet.property.PropertyDefinition;

import org.jetbrains.annotations.NotNull;

/**
 * Definition of the analog object type.
 *<p>
 * Supported properties:
 *<ul>
 *     <li>{@link #objectType}</li>
 *     <li>{@link #objectIdentifier}</li>
 *     <li>{@link #objectName}</li>
 *     <li>{@link #presentValue}</li>
 *     <li>{@link #description}</li>
 *     <li>{@link #deviceType}</li>
 *     <li>{@link #statusFlags}</li>
 *     <li>{@link #eventState}</li>
 *     <li>{@link #reliability}</li>
 *     <li>{@link #outOfService}</li>
 *     <li>{@link #updateInterval}</li>
 *     <li>{@link #units}</li>
 *     <li>{@link #priorityArray}</li>
 *     <li>{@link #relinquishDefault}</li>
 *     <li>{@link #covIncrement}</li>
 *     <li>{@link #timeDelay}</li>
 *     <li>{@link #notificationClass}</li>
 *     <li>{@link #highLimit}</li>
 *     <li>{@link #lowLimit}</li>
 *     <li>{@link #deadband}</li>
 *     <li>{@link #limitEnable}</li>
 *     <li>{@link #eventEnable}</li>
 *     <li>{@link #ackedTransitions}</li>
 *     <li>{@link #notifyType}</li>
 *     <li>{@link #eventTimeStamps}</li>
 *     <li>{@link #eventMessageTexts}</li>
 *     <li>{@link #eventMessageTextsConfig}</li>
 *     <li>{@link #eventDetectionEnable}</li>
 *     <li>{@link #eventAlgorithmInihibitRef}</li>
 *     <li>{@link #eventAlgorithmInhibit}</li>
 *     <li>{@link #timeDelayNormal}</li>
 *     <li>{@link #reliabilityEvaluationInhibit}</li>
 *     <li>{@link #minPresValue}</li>
 *     <li>{@link #maxPresValue}</li>
 *     <li>{@link #resolution}</li>
 *     <li>{@link #propertyList}</li>
 *     <li>{@link #faultHighLimit}</li>
 *     <li>{@link #faultLowLimit}</li>
 *     <li>{@link #lastCommandTime}</li>
 *     <li>{@link #commandTimeArray}</li>
 *     <li>{@link #profileName}</li>
 *     <li>{@link #profileLocation}</li>
 *</ul>
 */
@SuppressWarnings("unused")
@Deprecated(since="1.10", forRemoval = true)
public final class AnalogObjectDefinition {

    /**
     * Private constructor for static utility class
     */
    private AnalogObjectDefinition() {
    }

    /**
     * The same instance as in BACnetObjectDefinition, so reference comparisons against either
     * constant agree.
     */
    @NotNull
    public static final PropertyDefinition<BACnetObjectType> objectType = BACnetObjectDefinition.objectType;
    /**
     * Also shared with BACnetObjectDefinition; the value is carried as a BACnetObjectIdentifier.
     */
    @NotNull
    public static final PropertyDefinition<BACnetObjectIdentifier> objectIdentifier = BACnetObjectDefinition.objectIdentifier;
    /**
     * Shared with BACnetObjectDefinition, typed as a BACnetString.
     */
    @NotNull
    public static final PropertyDefinition<BACnetString> objectName = BACnetObjectDefinition.objectName;
    /**
     * Built here rather than shared, so reads and writes through this definition carry a
     * BACnetReal.
     */
    @NotNull
    public static final PropertyDefinition<BACnetReal> presentValue = BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.real, BACnetPropertyIdentifiers.presentValue);
    /**
     * Shared with BACnetObjectDefinition like the name.
     */
    @NotNull
    public static final PropertyDefinition<BACnetString> description = BACnetObjectDefinition.description;
    /**
     * Built locally from the string type, unlike description which is shared.
     */
    @NotNull
    public static final PropertyDefinition<BACnetString> deviceType = BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.string, BACnetPropertyIdentifiers.deviceType);
    /**
     * Uses the dedicated statusFlags type, not the plain bitString type used by limitEnable and
     * eventEnable.
     */
    @NotNull
    public static final PropertyDefinition<BACnetStatusFlags> statusFlags = BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.statusFlags, BACnetPropertyIdentifiers.statusFlags);
    /**
     * Typed with the dedicated BACnetEventState class rather than a plain enumerated value.
     */
    @NotNull
    public static final PropertyDefinition<BACnetEventState> eventState = BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.eventState, BACnetPropertyIdentifiers.eventState);
    /**
     * Like eventState, carried by its own class rather than BACnetEnumerated.
     */
    @NotNull
    public static final PropertyDefinition<BACnetReliability> reliability = BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.reliability, BACnetPropertyIdentifiers.reliability);
    /**
     * One of four boolean properties here, with eventDetectionEnable, eventAlgorithmInhibit and
     * reliabilityEvaluationInhibit, all built from BACnetPropertyTypes.bool.
     */
    @NotNull
    public static final PropertyDefinition<BACnetBoolean> outOfService = BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.bool, BACnetPropertyIdentifiers.outOfService);
    /**
     * Unsigned, the same type as timeDelay, notificationClass and timeDelayNormal.
     */
    @NotNull
    public static final PropertyDefinition<BACnetUnsigned> updateInterval = BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.unsigned, BACnetPropertyIdentifiers.updateInterval);
    /**
     * Kept as a plain BACnetEnumerated, not a dedicated class as for eventState or reliability.
     */
    @NotNull
    public static final PropertyDefinition<BACnetEnumerated> units = BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.enumerated, BACnetPropertyIdentifiers.units);
    /**
     * An array of reals built by wrapping the real type with arrayOf inside createDefinition,
     * unlike eventTimeStamps which uses createArrayDefinition.
     */
    @NotNull
    public static final PropertyDefinition<BACnetArray<BACnetReal>> priorityArray = BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.arrayOf(BACnetPropertyTypes.real), BACnetPropertyIdentifiers.priorityArray);
    /**
     * A single real, the same type as each priorityArray entry.
     */
    @NotNull
    public static final PropertyDefinition<BACnetReal> relinquishDefault = BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.real, BACnetPropertyIdentifiers.relinquishDefault);
    /**
     * Real, matching the type of presentValue.
     */
    @NotNull
    public static final PropertyDefinition<BACnetReal> covIncrement = BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.real, BACnetPropertyIdentifiers.covIncrement);
    @NotNull
    public static final PropertyDefinition<BACnetUnsigned> timeDelay = BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.unsigned, BACnetPropertyIdentifiers.timeDelay);
    @NotNull
    public static final PropertyDefinition<BACnetUnsigned> notificationClass = BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.unsigned, BACnetPropertyIdentifiers.notificationClass);
    /**
     * highLimit, lowLimit and deadband below are all reals.
     */
    @NotNull
    public static final PropertyDefinition<BACnetReal> highLimit = BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.real, BACnetPropertyIdentifiers.highLimit);
    @NotNull
    public static final PropertyDefinition<BACnetReal> lowLimit = BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.real, BACnetPropertyIdentifiers.lowLimit);
    @NotNull
    public static final PropertyDefinition<BACnetReal> deadband = BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.real, BACnetPropertyIdentifiers.deadband);
    /**
     * limitEnable, eventEnable and ackedTransitions share the plain bitString type.
     */
    @NotNull
    public static final PropertyDefinition<BACnetBitString> limitEnable = BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.bitString, BACnetPropertyIdentifiers.limitEnable);
    @NotNull
    public static final PropertyDefinition<BACnetBitString> eventEnable = BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.bitString, BACnetPropertyIdentifiers.eventEnable);
    @NotNull
    public static final PropertyDefinition<BACnetBitString> ackedTransitions = BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.bitString, BACnetPropertyIdentifiers.ackedTransitions);
    /**
     * Carried by the dedicated BACnetNotifyType class.
     */
    @NotNull
    public static final PropertyDefinition<BACnetNotifyType> notifyType = BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.notifyType, BACnetPropertyIdentifiers.notifyType);
    /**
     * Built with createArrayDefinition from the timeStamp element type, yet typed the same as an
     * arrayOf definition.
     */
    @NotNull
    public static final PropertyDefinition<BACnetArray<BACnetTimeStamp>> eventTimeStamps = BACnetPropertyTypes.createArrayDefinition(BACnetPropertyTypes.timeStamp, BACnetPropertyIdentifiers.eventTimeStamps);
    /**
     * An array of strings; eventMessageTextsConfig below uses the same element type and
     * construction.
     */
    @NotNull
    public static final PropertyDefinition<BACnetArray<BACnetString>> eventMessageTexts = BACnetPropertyTypes.createArrayDefinition(BACnetPropertyTypes.string, BACnetPropertyIdentifiers.eventMessageTexts);
    @NotNull
    public static final PropertyDefinition<BACnetArray<BACnetString>> eventMessageTextsConfig = BACnetPropertyTypes.createArrayDefinition(BACnetPropertyTypes.string, BACnetPropertyIdentifiers.eventMessageTextsConfig);
    @NotNull
    public static final PropertyDefinition<BACnetBoolean> eventDetectionEnable = BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.bool, BACnetPropertyIdentifiers.eventDetectionEnable);
    /**
     * Carries a BACnetObjectPropertyReference and binds the identifier eventAlgorithmInhibitRef.
     */
    @NotNull
    public static final PropertyDefinition<BACnetObjectPropertyReference> eventAlgorithmInihibitRef = BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.objectPropertyReference, BACnetPropertyIdentifiers.eventAlgorithmInhibitRef);
    @NotNull
    public static final PropertyDefinition<BACnetBoolean> eventAlgorithmInhibit = BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.bool, BACnetPropertyIdentifiers.eventAlgorithmInhibit);
    /**
     * Unsigned, like timeDelay.
     */
    @NotNull
    public static final PropertyDefinition<BACnetUnsigned> timeDelayNormal = BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.unsigned, BACnetPropertyIdentifiers.timeDelayNormal);
    @NotNull
    public static final PropertyDefinition<BACnetBoolean> reliabilityEvaluationInhibit = BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.bool, BACnetPropertyIdentifiers.reliabilityEvaluationInhibit);
    /**
     * minPresValue, maxPresValue and resolution are all reals.
     */
    @NotNull
    public static final PropertyDefinition<BACnetReal> minPresValue = BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.real, BACnetPropertyIdentifiers.minPresValue);
    @NotNull
    public static final PropertyDefinition<BACnetReal> maxPresValue = BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.real, BACnetPropertyIdentifiers.maxPresValue);
    @NotNull
    public static final PropertyDefinition<BACnetReal> resolution = BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.real, BACnetPropertyIdentifiers.resolution);
    /**
     * Shared with BACnetObjectDefinition and typed as an array of property identifiers.
     */
    @NotNull
    public static final PropertyDefinition<BACnetArray<BACnetPropertyIdentifier>> propertyList = BACnetObjectDefinition.propertyList;
    /**
     * faultHighLimit and faultLowLimit are reals, like highLimit and lowLimit.
     */
    @NotNull
    public static final PropertyDefinition<BACnetReal> faultHighLimit = BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.real, BACnetPropertyIdentifiers.faultHighLimit);
    @NotNull
    public static final PropertyDefinition<BACnetReal> faultLowLimit = BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.real, BACnetPropertyIdentifiers.faultLowLimit);
    /**
     * A single timestamp, whereas commandTimeArray below holds an array of them.
     */
    @NotNull
    public static final PropertyDefinition<BACnetTimeStamp> lastCommandTime = BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.timeStamp, BACnetPropertyIdentifiers.lastCommandTime);
    /**
     * The command time array is an array of time stamps.
     */
    @NotNull
    public static final PropertyDefinition<BACnetArray<BACnetTimeStamp>> commandTimeArray = BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.arrayOf(BACnetPropertyTypes.timeStamp), BACnetPropertyIdentifiers.commandTimeArray);

    /**
     * Shared with BACnetObjectDefinition, while profileLocation below is built here.
     */
    @NotNull
    public static final PropertyDefinition<BACnetString> profileName = BACnetObjectDefinition.profileName;
    /**
     * Built locally from the string type.
     */
    @NotNull
    public static final PropertyDefinition<BACnetString> profileLocation = BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.string, BACnetPropertyIdentifiers.profileLocation);

}
