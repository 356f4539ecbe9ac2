/*
 * Declares the schedule object type and its property definitions as public static constants.
 * Almost every definition is built in this class with createDefinition or createArrayDefinition,
 * from a value type in BACnetPropertyTypes and an identifier in BACnetPropertyIdentifiers. Only
 * the type and the three identity properties are read from BACnetObjectTypes and
 * BACnetObjectDefinition. SchedulePropertyDefinitions declares the same set of field names. There,
 * the array fields are typed ArrayPropertyDefinition, and notifyType and propertyList carry
 * narrower value types, so several fields of the two classes differ in generic type.
 */
package com.callazo.green.addonsupport.bacnet.object;

import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.addonsupport.bacnet.data.BACnetArray;
import com.callazo.green.addonsupport.bacnet.data.BACnetBitString;
import com.callazo.green.addonsupport.bacnet.data.BACnetBoolean;
import com.callazo.green.addonsupport.bacnet.data.BACnetDailySchedule;
import com.callazo.green.addonsupport.bacnet.data.BACnetDateRange;
import com.callazo.green.addonsupport.bacnet.data.BACnetDeviceObjectPropertyReference;
import com.callazo.green.addonsupport.bacnet.data.BACnetEnumerated;
import com.callazo.green.addonsupport.bacnet.data.BACnetEventState;
import com.callazo.green.addonsupport.bacnet.data.BACnetList;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectType;
import com.callazo.green.addonsupport.bacnet.data.BACnetReliability;
import com.callazo.green.addonsupport.bacnet.data.BACnetSpecialEvent;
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
import static com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes.createArrayDefinition;
import static com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes.createDefinition;
import static com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes.dailySchedule;
import static com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes.dateRange;
import static com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes.deviceObjectPropertyReference;
import static com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes.enumerated;
import static com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes.listOf;
import static com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes.specialEvent;
import static com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes.string;
import static com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes.timeStamp;
import static com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes.unsigned;

/**
 * forRemoval = true makes javac warn about removal at every use. The same field names exist in
 * SchedulePropertyDefinitions, so most callers change only the class name. Code that depends on
 * the generic types of notifyType, propertyList or the array fields needs more than that.
 */
@Deprecated(since = "1.10", forRemoval = true)
public final class ScheduleDefinition {
    /**
     * Private, and nothing here calls it, so the class is reached only through its static fields.
     */
    private ScheduleDefinition() {}

    /**
     * Same instance as SchedulePropertyDefinitions.type, since both read
     * BACnetObjectTypes.schedule.
     */
    public static final @NotNull ObjectType type = BACnetObjectTypes.schedule;

    /**
     * The three identity definitions are read from BACnetObjectDefinition. Every property from
     * presentValue on is built in this class.
     */
    public static final @NotNull PropertyDefinition<BACnetObjectIdentifier> objectIdentifier = BACnetObjectDefinition.objectIdentifier;
    public static final @NotNull PropertyDefinition<BACnetString> objectName = BACnetObjectDefinition.objectName;
    public static final @NotNull PropertyDefinition<BACnetObjectType> objectType = BACnetObjectDefinition.objectType;
    /**
     * anyPrimitive fixes no single datatype, so the value is a BACnetAny. scheduleDefault below is
     * declared the same way, so the default and the present value share one value type.
     */
    public static final @NotNull PropertyDefinition<BACnetAny> presentValue = createDefinition(anyPrimitive, BACnetPropertyIdentifiers.presentValue);
    public static final @NotNull PropertyDefinition<BACnetString> description = createDefinition(string, BACnetPropertyIdentifiers.description);
    public static final @NotNull PropertyDefinition<BACnetDateRange> effectivePeriod = createDefinition(dateRange, BACnetPropertyIdentifiers.effectivePeriod);
    /**
     * createArrayDefinition takes the element type, dailySchedule here, so the value is a
     * BACnetArray of BACnetDailySchedule. The field is typed as plain PropertyDefinition, so
     * callers see only that interface. SchedulePropertyDefinitions.weeklySchedule keeps the
     * ArrayPropertyDefinition type for the same call.
     */
    public static final @NotNull PropertyDefinition<BACnetArray<BACnetDailySchedule>> weeklySchedule = createArrayDefinition(dailySchedule, BACnetPropertyIdentifiers.weeklySchedule);
    /**
     * Same pattern as weeklySchedule, with BACnetSpecialEvent elements.
     */
    public static final @NotNull PropertyDefinition<BACnetArray<BACnetSpecialEvent>> exceptionSchedule = createArrayDefinition(specialEvent, BACnetPropertyIdentifiers.exceptionSchedule);
    public static final @NotNull PropertyDefinition<BACnetAny> scheduleDefault = createDefinition(anyPrimitive, BACnetPropertyIdentifiers.scheduleDefault);
    /**
     * A list rather than an array: listOf wraps the element type, and then plain createDefinition
     * is called.
     */
    public static final @NotNull PropertyDefinition<BACnetList<BACnetDeviceObjectPropertyReference>> listOfObjectPropertyReferences = createDefinition(listOf(deviceObjectPropertyReference), BACnetPropertyIdentifiers.listOfObjectPropertyReferences);
    public static final @NotNull PropertyDefinition<BACnetUnsigned> priorityForWriting = createDefinition(unsigned, BACnetPropertyIdentifiers.priorityForWriting);
    /**
     * Qualified with BACnetPropertyTypes because the field being declared has the same simple
     * name. An unqualified statusFlags would refer to the field in its own initializer and would
     * not compile. The same holds for reliability and eventState.
     */
    public static final @NotNull PropertyDefinition<BACnetStatusFlags> statusFlags = createDefinition(BACnetPropertyTypes.statusFlags, BACnetPropertyIdentifiers.statusFlags);
    public static final @NotNull PropertyDefinition<BACnetReliability> reliability = createDefinition(BACnetPropertyTypes.reliability, BACnetPropertyIdentifiers.reliability);
    public static final @NotNull PropertyDefinition<BACnetBoolean> outOfService = createDefinition(bool, BACnetPropertyIdentifiers.outOfService);
    public static final @NotNull PropertyDefinition<BACnetString> profileName = createDefinition(string, BACnetPropertyIdentifiers.profileName);
    /**
     * Elements are plain BACnetEnumerated, whereas SchedulePropertyDefinitions.propertyList has
     * BACnetPropertyIdentifier elements.
     */
    public static final @NotNull PropertyDefinition<BACnetArray<BACnetEnumerated>> propertyList = createArrayDefinition(enumerated, BACnetPropertyIdentifiers.propertyList);
    public static final @NotNull PropertyDefinition<BACnetUnsigned> notificationClass = createDefinition(unsigned, BACnetPropertyIdentifiers.notificationClass);
    public static final @NotNull PropertyDefinition<BACnetEventState> eventState = createDefinition(BACnetPropertyTypes.eventState, BACnetPropertyIdentifiers.eventState);
    public static final @NotNull PropertyDefinition<BACnetBoolean> eventDetectionEnable = createDefinition(bool, BACnetPropertyIdentifiers.eventDetectionEnable);
    public static final @NotNull PropertyDefinition<BACnetBitString> eventEnable = createDefinition(bitString, BACnetPropertyIdentifiers.eventEnable);
    public static final @NotNull PropertyDefinition<BACnetBitString> ackedTransitions = createDefinition(bitString, BACnetPropertyIdentifiers.ackedTransitions);
    /**
     * The value is plain BACnetEnumerated, not BACnetNotifyType as in SchedulePropertyDefinitions,
     * so a caller reads the notify type as a bare enumerated value.
     */
    public static final @NotNull PropertyDefinition<BACnetEnumerated> notifyType = createDefinition(enumerated, BACnetPropertyIdentifiers.notifyType);
    /**
     * The timestamp and message-text arrays follow the createArrayDefinition pattern of
     * weeklySchedule and are typed as plain PropertyDefinition in the same way.
     */
    public static final @NotNull PropertyDefinition<BACnetArray<BACnetTimeStamp>> eventTimeStamps = createArrayDefinition(timeStamp, BACnetPropertyIdentifiers.eventTimeStamps);
    public static final @NotNull PropertyDefinition<BACnetArray<BACnetString>> eventMessageTexts = createArrayDefinition(string, BACnetPropertyIdentifiers.eventMessageTexts);
    public static final @NotNull PropertyDefinition<BACnetArray<BACnetString>> eventMessageTextsConfig = createArrayDefinition(string, BACnetPropertyIdentifiers.eventMessageTextsConfig);
    public static final @NotNull PropertyDefinition<BACnetBoolean> reliabilityEvaluationInhibit = createDefinition(bool, BACnetPropertyIdentifiers.reliabilityEvaluationInhibit);
    public static final @NotNull PropertyDefinition<BACnetString> profileLocation = createDefinition(string, BACnetPropertyIdentifiers.profileLocation);
}
