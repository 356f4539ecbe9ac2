/*
 * Defines the BACnet device object as static constants: one object type, plus one typed property
 * definition for each device property. Each definition is built once, at class load, by pairing a
 * value type from BACnetPropertyTypes with an identifier from BACnetPropertyIdentifiers. Single
 * values come from createDefinition, indexed arrays from createArrayDefinition, and collections
 * from createDefinition over listOf(element). Each field's generic parameter fixes which BACnet
 * data class a caller gets back when using that definition, so changing a value type here changes
 * the compile-time type seen by every user of the field.
 */
package com.callazo.green.addonsupport.bacnet.api.object;

import com.callazo.green.addonsupport.bacnet.data.BACnetAddressBinding;
import com.callazo.green.addonsupport.bacnet.data.BACnetBitString;
import com.callazo.green.addonsupport.bacnet.data.BACnetBoolean;
import com.callazo.green.addonsupport.bacnet.data.BACnetDate;
import com.callazo.green.addonsupport.bacnet.data.BACnetEnumerated;
import com.callazo.green.addonsupport.bacnet.data.BACnetEventState;
import com.callazo.green.addonsupport.bacnet.data.BACnetEventTransitionBits;
import com.callazo.green.addonsupport.bacnet.data.BACnetInteger;
import com.callazo.green.addonsupport.bacnet.data.BACnetList;
import com.callazo.green.addonsupport.bacnet.data.BACnetNotifyType;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectType;
import com.callazo.green.addonsupport.bacnet.data.BACnetRecipient;
import com.callazo.green.addonsupport.bacnet.data.BACnetReliability;
import com.callazo.green.addonsupport.bacnet.data.BACnetStatusFlags;
import com.callazo.green.addonsupport.bacnet.data.BACnetString;
import com.callazo.green.addonsupport.bacnet.data.BACnetTime;
import com.callazo.green.addonsupport.bacnet.data.BACnetTimeStamp;
import com.callazo.green.addonsupport.bacnet.data.BACnetUnsigned;
import com.callazo.green.addonsupport.bacnet.object.BACnetObjectTypes;
import com.callazo.green.addonsupport.bacnet.property.ArrayPropertyDefinition;
import com.callazo.green.addonsupport.bacnet.property.BACnetPropertyIdentifiers;
import com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes;
import com.callazo.green.addonsupport.bacnet.property.PropertyDefinition;

import org.jetbrains.annotations.NotNull;

import static com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes.addressBinding;
import static com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes.createArrayDefinition;
import static com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes.createDefinition;
import static com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes.date;
import static com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes.listOf;
import static com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes.recipient;
import static com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes.time;

/**
 * Constant holder only: it is final and has a private constructor, so it cannot be subclassed or
 * instantiated, and its members are reached statically.
 */
public final class DeviceObjectDefinition {
    /**
     * Private because the class has no instance state; blocking construction keeps the static
     * fields as the only way to use it.
     */
    private DeviceObjectDefinition() { }

    /**
     * The device object type, made by wrapping the BACnetObjectTypes.device constant in the
     * BACnetObjectType data class, so it is a typed value rather than the bare constant.
     */
    @NotNull
    public static final BACnetObjectType type = new BACnetObjectType(BACnetObjectTypes.device);

    //Properties
    @NotNull
    public static final PropertyDefinition<BACnetEnumerated> systemStatus =
            createDefinition(BACnetPropertyTypes.enumerated, BACnetPropertyIdentifiers.systemStatus);
    @NotNull
    public static final PropertyDefinition<BACnetString> vendorName =
            createDefinition(BACnetPropertyTypes.string, BACnetPropertyIdentifiers.vendorName);
    /**
     * Typed as an unsigned number, not a string, unlike vendorName above.
     */
    @NotNull
    public static final PropertyDefinition<BACnetUnsigned> vendorIdentifier =
            createDefinition(BACnetPropertyTypes.unsigned, BACnetPropertyIdentifiers.vendorIdentifier);
    @NotNull
    public static final PropertyDefinition<BACnetString> modelName =
            createDefinition(BACnetPropertyTypes.string, BACnetPropertyIdentifiers.modelName);
    @NotNull
    public static final PropertyDefinition<BACnetString> firmwareRevision =
            createDefinition(BACnetPropertyTypes.string, BACnetPropertyIdentifiers.firmwareRevision);
    @NotNull
    public static final PropertyDefinition<BACnetString> applicationSoftwareVersion =
            createDefinition(BACnetPropertyTypes.string, BACnetPropertyIdentifiers.applicationSoftwareVersion);
    /**
     * Version and revision are separate unsigned properties, each with its own identifier.
     */
    @NotNull
    public static final PropertyDefinition<BACnetUnsigned> protocolVersion =
            createDefinition(BACnetPropertyTypes.unsigned, BACnetPropertyIdentifiers.protocolVersion);
    @NotNull
    public static final PropertyDefinition<BACnetUnsigned> protocolRevision =
            createDefinition(BACnetPropertyTypes.unsigned, BACnetPropertyIdentifiers.protocolRevision);
    /**
     * The value is one bit string, one flag per position, rather than a list of entries; the field
     * name protocolServiceSupported is used as written, while its identifier is
     * protocolServicesSupported.
     */
    @NotNull
    public static final PropertyDefinition<BACnetBitString> protocolServiceSupported =
            createDefinition(BACnetPropertyTypes.bitString, BACnetPropertyIdentifiers.protocolServicesSupported);
    /**
     * Same bit-string shape as the services property, with a different identifier.
     */
    @NotNull
    public static final PropertyDefinition<BACnetBitString> protocolObjectTypesSupported =
            createDefinition(BACnetPropertyTypes.bitString, BACnetPropertyIdentifiers.protocolObjectTypesSupported);
    /**
     * Built with createArrayDefinition, so it is an ArrayPropertyDefinition typed on its element,
     * BACnetObjectIdentifier, rather than on a collection type; compare deviceAddressBinding,
     * where the generic parameter is the whole BACnetList.
     */
    @NotNull
    public static final ArrayPropertyDefinition<BACnetObjectIdentifier> objectList =
            createArrayDefinition(BACnetPropertyTypes.objectIdentifier, BACnetPropertyIdentifiers.objectList);
    @NotNull
    public static final PropertyDefinition<BACnetUnsigned> maxAPDULengthAccepted =
            createDefinition(BACnetPropertyTypes.unsigned, BACnetPropertyIdentifiers.maxApduLengthAccepted);
    /**
     * Uses the generic enumerated type, so the value is a plain enumerated value; properties such
     * as reliability and eventState instead get their own dedicated data classes.
     */
    @NotNull
    public static final PropertyDefinition<BACnetEnumerated> segmentationSupported =
            createDefinition(BACnetPropertyTypes.enumerated, BACnetPropertyIdentifiers.segmentationSupported);
    @NotNull
    public static final PropertyDefinition<BACnetUnsigned> apduTimeout =
            createDefinition(BACnetPropertyTypes.unsigned, BACnetPropertyIdentifiers.apduTimeout);
    @NotNull
    public static final PropertyDefinition<BACnetUnsigned> numberOfAPDURetries =
            createDefinition(BACnetPropertyTypes.unsigned, BACnetPropertyIdentifiers.numberOfApduRetries);
    /**
     * listOf(addressBinding) wraps the element type, so a value of this property is the full
     * BACnetList of bindings, not a single binding.
     */
    @NotNull
    public static final PropertyDefinition<BACnetList<BACnetAddressBinding>> deviceAddressBinding =
            createDefinition(listOf(addressBinding), BACnetPropertyIdentifiers.deviceAddressBinding);
    @NotNull
    public static final PropertyDefinition<BACnetUnsigned> databaseRevision =
            createDefinition(BACnetPropertyTypes.unsigned, BACnetPropertyIdentifiers.databaseRevision);
    @NotNull
    public static final PropertyDefinition<BACnetUnsigned> maxSegmentsAccepted =
            createDefinition(BACnetPropertyTypes.unsigned, BACnetPropertyIdentifiers.maxSegmentsAccepted);
    @NotNull
    public static final PropertyDefinition<BACnetUnsigned> apduSegmentTimeout =
            createDefinition(BACnetPropertyTypes.unsigned, BACnetPropertyIdentifiers.apduSegmentTimeout);
    @NotNull
    public static final PropertyDefinition<BACnetString> description =
            createDefinition(BACnetPropertyTypes.string, BACnetPropertyIdentifiers.description);
    @NotNull
    public static final PropertyDefinition<BACnetString> location =
            createDefinition(BACnetPropertyTypes.string, BACnetPropertyIdentifiers.location);
    /**
     * Indexed array of object identifiers, the same shape as objectList.
     */
    @NotNull
    public static final ArrayPropertyDefinition<BACnetObjectIdentifier> structuredObjectList =
            createArrayDefinition(BACnetPropertyTypes.objectIdentifier, BACnetPropertyIdentifiers.structuredObjectList);
    /**
     * date and time are the statically imported BACnetPropertyTypes members, the same as writing
     * the qualified names used elsewhere.
     */
    @NotNull
    public static final PropertyDefinition<BACnetDate> localDate =
            createDefinition(date, BACnetPropertyIdentifiers.localDate);
    @NotNull
    public static final PropertyDefinition<BACnetTime> localTime =
            createDefinition(time, BACnetPropertyIdentifiers.localTime);
    /**
     * The only property here typed as a signed integer, so it can hold negative values, unlike the
     * many unsigned ones.
     */
    @NotNull
    public static final PropertyDefinition<BACnetInteger> utcOffset =
            createDefinition(BACnetPropertyTypes.integer, BACnetPropertyIdentifiers.utcOffset);
    @NotNull
    public static final PropertyDefinition<BACnetBoolean> daylightSavingsStatus =
            createDefinition(BACnetPropertyTypes.bool, BACnetPropertyIdentifiers.daylightSavingsStatus);
    /**
     * One of the properties built as listOf(recipient); they share the element type and differ
     * only in identifier.
     */
    @NotNull
    public static final PropertyDefinition<BACnetList<BACnetRecipient>> timeSynchronizationRecipients =
            createDefinition(listOf(recipient), BACnetPropertyIdentifiers.timeSynchronizationRecipients);
    @NotNull
    public static final PropertyDefinition<BACnetUnsigned> maxMaster =
            createDefinition(BACnetPropertyTypes.unsigned, BACnetPropertyIdentifiers.maxMaster);
    @NotNull
    public static final PropertyDefinition<BACnetUnsigned> maxInfoFrames =
            createDefinition(BACnetPropertyTypes.unsigned, BACnetPropertyIdentifiers.maxInfoFrames);
    /**
     * Another indexed array of object identifiers, built like objectList.
     */
    @NotNull
    public static final ArrayPropertyDefinition<BACnetObjectIdentifier> configurationFiles =
            createArrayDefinition(BACnetPropertyTypes.objectIdentifier, BACnetPropertyIdentifiers.configurationFiles);
    /**
     * A single BACnetTimeStamp value, unlike eventTimeStamps, which is an array of them.
     */
    @NotNull
    public static final PropertyDefinition<BACnetTimeStamp> lastRestoreTime =
            createDefinition(BACnetPropertyTypes.timeStamp, BACnetPropertyIdentifiers.lastRestoreTime);
    @NotNull
    public static final PropertyDefinition<BACnetUnsigned> backupFailureTimeout =
            createDefinition(BACnetPropertyTypes.unsigned, BACnetPropertyIdentifiers.backupFailureTimeout);
    @NotNull
    public static final PropertyDefinition<BACnetUnsigned> backupPreparationTime =
            createDefinition(BACnetPropertyTypes.unsigned, BACnetPropertyIdentifiers.backupPreparationTime);
    /**
     * The field is spelled restorePeparationTime and maps to the identifier
     * restorePreparationTime, so search for both names when tracing its uses.
     */
    @NotNull
    public static final PropertyDefinition<BACnetUnsigned> restorePeparationTime =
            createDefinition(BACnetPropertyTypes.unsigned, BACnetPropertyIdentifiers.restorePreparationTime);
    @NotNull
    public static final PropertyDefinition<BACnetUnsigned> restoreCompletionTime =
            createDefinition(BACnetPropertyTypes.unsigned, BACnetPropertyIdentifiers.restoreCompletionTime);
    /**
     * Generic enumerated, like segmentationSupported, so the value has no dedicated enum class.
     */
    @NotNull
    public static final PropertyDefinition<BACnetEnumerated> backupAndRestoreState =
            createDefinition(BACnetPropertyTypes.enumerated, BACnetPropertyIdentifiers.backupAndRestoreState);
    @NotNull
    public static final PropertyDefinition<BACnetEnumerated> lastRestartReason =
            createDefinition(BACnetPropertyTypes.enumerated, BACnetPropertyIdentifiers.lastRestartReason);
    @NotNull
    public static final PropertyDefinition<BACnetTimeStamp> timeOfDeviceRestart =
            createDefinition(BACnetPropertyTypes.timeStamp, BACnetPropertyIdentifiers.timeOfDeviceRestart);
    /**
     * Recipient list built the same way as timeSynchronizationRecipients.
     */
    @NotNull
    public static final PropertyDefinition<BACnetList<BACnetRecipient>> restartNotificationRecipients =
            createDefinition(listOf(recipient), BACnetPropertyIdentifiers.restartNotificationRecipients);
    @NotNull
    public static final PropertyDefinition<BACnetList<BACnetRecipient>> utcTimeSynchronizationRecipients =
            createDefinition(listOf(recipient), BACnetPropertyIdentifiers.utcTimeSynchronizationRecipients);
    @NotNull
    public static final PropertyDefinition<BACnetUnsigned> timeSynchronizationInterval =
            createDefinition(BACnetPropertyTypes.unsigned, BACnetPropertyIdentifiers.timeSynchronizationInterval);
    @NotNull
    public static final PropertyDefinition<BACnetBoolean> alignIntervals =
            createDefinition(BACnetPropertyTypes.bool, BACnetPropertyIdentifiers.alignIntervals);
    @NotNull
    public static final PropertyDefinition<BACnetUnsigned> intervalOffset =
            createDefinition(BACnetPropertyTypes.unsigned, BACnetPropertyIdentifiers.intervalOffset);
    @NotNull
    public static final PropertyDefinition<BACnetString> serialNumber =
            createDefinition(BACnetPropertyTypes.string, BACnetPropertyIdentifiers.serialNumber);
    /**
     * Uses its own BACnetStatusFlags type rather than a plain bit string.
     */
    @NotNull
    public static final PropertyDefinition<BACnetStatusFlags> statusFlags =
            createDefinition(BACnetPropertyTypes.statusFlags, BACnetPropertyIdentifiers.statusFlags);
    @NotNull
    public static final PropertyDefinition<BACnetEventState> eventState =
            createDefinition(BACnetPropertyTypes.eventState, BACnetPropertyIdentifiers.eventState);
    /**
     * Uses the dedicated BACnetReliability type, so callers get a typed value instead of a generic
     * enumerated one.
     */
    @NotNull
    public static final PropertyDefinition<BACnetReliability> reliability =
            createDefinition(BACnetPropertyTypes.reliability, BACnetPropertyIdentifiers.reliability);
    @NotNull
    public static final PropertyDefinition<BACnetBoolean> eventDetectionEnable =
            createDefinition(BACnetPropertyTypes.bool, BACnetPropertyIdentifiers.eventDetectionEnable);
    @NotNull
    public static final PropertyDefinition<BACnetUnsigned> notificationClass =
            createDefinition(BACnetPropertyTypes.unsigned, BACnetPropertyIdentifiers.notificationClass);
    /**
     * eventEnable and ackedTransitions share the BACnetEventTransitionBits type and differ only in
     * identifier.
     */
    @NotNull
    public static final PropertyDefinition<BACnetEventTransitionBits> eventEnable =
            createDefinition(BACnetPropertyTypes.eventTransitionBits, BACnetPropertyIdentifiers.eventEnable);
    @NotNull
    public static final PropertyDefinition<BACnetEventTransitionBits> ackedTransitions =
            createDefinition(BACnetPropertyTypes.eventTransitionBits, BACnetPropertyIdentifiers.ackedTransitions);
    @NotNull
    public static final PropertyDefinition<BACnetNotifyType> notifyType =
            createDefinition(BACnetPropertyTypes.notifyType, BACnetPropertyIdentifiers.notifyType);
    /**
     * An indexed array of time stamps, built with createArrayDefinition; its element type matches
     * the single-value lastRestoreTime property.
     */
    @NotNull
    public static final ArrayPropertyDefinition<BACnetTimeStamp> eventTimeStamps =
            createArrayDefinition(BACnetPropertyTypes.timeStamp, BACnetPropertyIdentifiers.eventTimeStamps);
    /**
     * Two string arrays follow, this one and eventMessageTextsConfig, built the same way with
     * different identifiers.
     */
    @NotNull
    public static final ArrayPropertyDefinition<BACnetString> eventMessageTexts =
            createArrayDefinition(BACnetPropertyTypes.string, BACnetPropertyIdentifiers.eventMessageTexts);
    @NotNull
    public static final ArrayPropertyDefinition<BACnetString> eventMessageTextsConfig =
            createArrayDefinition(BACnetPropertyTypes.string, BACnetPropertyIdentifiers.eventMessageTextsConfig);
    @NotNull
    public static final PropertyDefinition<BACnetBoolean> reliabilityEvaluationInhibit =
            createDefinition(BACnetPropertyTypes.bool, BACnetPropertyIdentifiers.reliabilityEvaluationInhibit);
    /**
     * A plain single-string property, unlike the two string arrays above it.
     */
    @NotNull
    public static final PropertyDefinition<BACnetString> profileLocation =
            createDefinition(BACnetPropertyTypes.string, BACnetPropertyIdentifiers.profileLocation);
    @NotNull
    public static final PropertyDefinition<BACnetString> deployedProfileLocation =
            createDefinition(BACnetPropertyTypes.string, BACnetPropertyIdentifiers.deployedProfileLocation);
}
