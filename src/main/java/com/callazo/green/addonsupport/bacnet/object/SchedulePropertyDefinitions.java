/*
 * Declares the schedule object type and its property definitions as public static constants.
 * Identity, status and profile properties alias CommonPropertyDefinitions, and event-reporting
 * properties alias IntrinsicAlarmPropertyDefinitions, so they are the very instances other holders
 * such as NotificationClassPropertyDefinitions expose. The eight remaining properties are built
 * here with createDefinition or createArrayDefinition: the schedule-specific ones and
 * reliabilityEvaluationInhibit. Reading any field runs the static initializer, which initializes
 * both shared holders first.
 */
package com.callazo.green.addonsupport.bacnet.object;

import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.addonsupport.bacnet.data.BACnetBitString;
import com.callazo.green.addonsupport.bacnet.data.BACnetBoolean;
import com.callazo.green.addonsupport.bacnet.data.BACnetDailySchedule;
import com.callazo.green.addonsupport.bacnet.data.BACnetDateRange;
import com.callazo.green.addonsupport.bacnet.data.BACnetDeviceObjectPropertyReference;
import com.callazo.green.addonsupport.bacnet.data.BACnetEventState;
import com.callazo.green.addonsupport.bacnet.data.BACnetList;
import com.callazo.green.addonsupport.bacnet.data.BACnetNotifyType;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectType;
import com.callazo.green.addonsupport.bacnet.data.BACnetPropertyIdentifier;
import com.callazo.green.addonsupport.bacnet.data.BACnetReliability;
import com.callazo.green.addonsupport.bacnet.data.BACnetSpecialEvent;
import com.callazo.green.addonsupport.bacnet.data.BACnetStatusFlags;
import com.callazo.green.addonsupport.bacnet.data.BACnetString;
import com.callazo.green.addonsupport.bacnet.data.BACnetTimeStamp;
import com.callazo.green.addonsupport.bacnet.data.BACnetUnsigned;
import com.callazo.green.addonsupport.bacnet.property.ArrayPropertyDefinition;
import com.callazo.green.addonsupport.bacnet.property.BACnetPropertyIdentifiers;
import com.callazo.green.addonsupport.bacnet.property.PropertyDefinition;

import org.jetbrains.annotations.NotNull;

import static com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes.anyPrimitive;
import static com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes.bool;
import static com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes.createArrayDefinition;
import static com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes.createDefinition;
import static com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes.dailySchedule;
import static com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes.dateRange;
import static com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes.deviceObjectPropertyReference;
import static com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes.listOf;
import static com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes.specialEvent;
import static com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes.unsigned;

public final class SchedulePropertyDefinitions {
    /**
     * Private, and nothing here calls it, so the class is reached only through its static fields.
     */
    private SchedulePropertyDefinitions() {}

    /**
     * Same instance as ScheduleDefinition.type, since both read BACnetObjectTypes.schedule.
     */
    public static final @NotNull ObjectType type = BACnetObjectTypes.schedule;

    public static final @NotNull PropertyDefinition<BACnetObjectIdentifier> objectIdentifier = CommonPropertyDefinitions.objectIdentifier;
    public static final @NotNull PropertyDefinition<BACnetString> objectName = CommonPropertyDefinitions.objectName;
    public static final @NotNull PropertyDefinition<BACnetObjectType> objectType = CommonPropertyDefinitions.objectType;
    /**
     * anyPrimitive fixes no single datatype, so the value is a BACnetAny, the same type
     * scheduleDefault below uses.
     */
    public static final @NotNull PropertyDefinition<BACnetAny> presentValue = createDefinition(anyPrimitive, BACnetPropertyIdentifiers.presentValue);
    public static final @NotNull PropertyDefinition<BACnetString> description = CommonPropertyDefinitions.description;
    /**
     * Built here from the dateRange type, so the value is a BACnetDateRange.
     */
    public static final @NotNull PropertyDefinition<BACnetDateRange> effectivePeriod = createDefinition(dateRange, BACnetPropertyIdentifiers.effectivePeriod);
    /**
     * The createArrayDefinition result is kept as ArrayPropertyDefinition, so callers get the
     * array definition type with BACnetDailySchedule elements. ScheduleDefinition.weeklySchedule
     * is typed as plain PropertyDefinition instead.
     */
    public static final @NotNull ArrayPropertyDefinition<BACnetDailySchedule> weeklySchedule = createArrayDefinition(dailySchedule, BACnetPropertyIdentifiers.weeklySchedule);
    /**
     * Same pattern as weeklySchedule, with BACnetSpecialEvent elements.
     */
    public static final @NotNull ArrayPropertyDefinition<BACnetSpecialEvent> exceptionSchedule = createArrayDefinition(specialEvent, BACnetPropertyIdentifiers.exceptionSchedule);
    public static final @NotNull PropertyDefinition<BACnetAny> scheduleDefault = createDefinition(anyPrimitive, BACnetPropertyIdentifiers.scheduleDefault);
    /**
     * A list rather than an array: listOf wraps the element type, and then plain createDefinition
     * is called, so the value is a BACnetList of references.
     */
    public static final @NotNull PropertyDefinition<BACnetList<BACnetDeviceObjectPropertyReference>> listOfObjectPropertyReferences = createDefinition(listOf(deviceObjectPropertyReference), BACnetPropertyIdentifiers.listOfObjectPropertyReferences);
    /**
     * Built here from the unsigned type, so the value is a BACnetUnsigned.
     */
    public static final @NotNull PropertyDefinition<BACnetUnsigned> priorityForWriting = createDefinition(unsigned, BACnetPropertyIdentifiers.priorityForWriting);
    public static final @NotNull PropertyDefinition<BACnetStatusFlags> statusFlags = CommonPropertyDefinitions.statusFlags;
    public static final @NotNull PropertyDefinition<BACnetReliability> reliability = CommonPropertyDefinitions.reliability;
    public static final @NotNull PropertyDefinition<BACnetBoolean> outOfService = CommonPropertyDefinitions.outOfService;
    public static final @NotNull PropertyDefinition<BACnetString> profileName = CommonPropertyDefinitions.profileName;
    /**
     * Shared array definition whose elements are BACnetPropertyIdentifier, narrower than the
     * BACnetEnumerated elements in ScheduleDefinition.
     */
    public static final @NotNull ArrayPropertyDefinition<BACnetPropertyIdentifier> propertyList = CommonPropertyDefinitions.propertyList;
    /**
     * This field and the eight after it alias IntrinsicAlarmPropertyDefinitions. They are the same
     * instances NotificationClassPropertyDefinitions exposes under the same names.
     */
    public static final @NotNull PropertyDefinition<BACnetUnsigned> notificationClass = IntrinsicAlarmPropertyDefinitions.notificationClass;
    public static final @NotNull PropertyDefinition<BACnetEventState> eventState = IntrinsicAlarmPropertyDefinitions.eventState;
    public static final @NotNull PropertyDefinition<BACnetBoolean> eventDetectionEnable = IntrinsicAlarmPropertyDefinitions.eventDetectionEnable;
    public static final @NotNull PropertyDefinition<BACnetBitString> eventEnable = IntrinsicAlarmPropertyDefinitions.eventEnable;
    public static final @NotNull PropertyDefinition<BACnetBitString> ackedTransitions = IntrinsicAlarmPropertyDefinitions.ackedTransitions;
    /**
     * Typed BACnetNotifyType, unlike the plain BACnetEnumerated in ScheduleDefinition.notifyType.
     */
    public static final @NotNull PropertyDefinition<BACnetNotifyType> notifyType = IntrinsicAlarmPropertyDefinitions.notifyType;
    public static final @NotNull ArrayPropertyDefinition<BACnetTimeStamp> eventTimeStamps = IntrinsicAlarmPropertyDefinitions.eventTimeStamps;
    public static final @NotNull ArrayPropertyDefinition<BACnetString> eventMessageTexts = IntrinsicAlarmPropertyDefinitions.eventMessageTexts;
    public static final @NotNull ArrayPropertyDefinition<BACnetString> eventMessageTextsConfig = IntrinsicAlarmPropertyDefinitions.eventMessageTextsConfig;
    /**
     * Built by its own createDefinition call from bool and the identifier.
     * NotificationClassPropertyDefinitions instead reads this property from
     * CommonPropertyDefinitions. So whether the two fields hold the same instance depends on
     * createDefinition.
     */
    public static final @NotNull PropertyDefinition<BACnetBoolean> reliabilityEvaluationInhibit = createDefinition(bool, BACnetPropertyIdentifiers.reliabilityEvaluationInhibit);
    /**
     * Aliases the common definition, like profileName.
     */
    public static final @NotNull PropertyDefinition<BACnetString> profileLocation = CommonPropertyDefinitions.profileLocation;
}
