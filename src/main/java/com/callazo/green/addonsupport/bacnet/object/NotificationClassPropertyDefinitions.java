/*
 * Gathers, as public static constants, the property definitions for a notification class object,
 * each pairing a value type with a BACnet property identifier. All but two fields alias instances
 * held in CommonPropertyDefinitions or IntrinsicAlarmPropertyDefinitions, so a reference
 * comparison against, say, statusFlags here matches the object those classes hold. Only
 * ackRequired and recipientList are built in this class. Reading any field first runs this class's
 * static initializer, which reads fields of both shared holders and so initializes them too.
 */
package com.callazo.green.addonsupport.bacnet.object;

import com.callazo.green.addonsupport.bacnet.data.BACnetBitString;
import com.callazo.green.addonsupport.bacnet.data.BACnetBoolean;
import com.callazo.green.addonsupport.bacnet.data.BACnetDestination;
import com.callazo.green.addonsupport.bacnet.data.BACnetEventState;
import com.callazo.green.addonsupport.bacnet.data.BACnetEventTransitionBits;
import com.callazo.green.addonsupport.bacnet.data.BACnetList;
import com.callazo.green.addonsupport.bacnet.data.BACnetNotifyType;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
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

import static com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes.createDefinition;
import static com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes.destination;
import static com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes.eventTransitionBits;
import static com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes.listOf;

public final class NotificationClassPropertyDefinitions {
    /**
     * Private, and nothing here calls it, so the class is reached only through its static fields.
     */
    private NotificationClassPropertyDefinitions() { }

    public static final @NotNull PropertyDefinition<BACnetObjectType> objectType = CommonPropertyDefinitions.objectType;
    public static final @NotNull PropertyDefinition<BACnetObjectIdentifier> objectIdentifier = CommonPropertyDefinitions.objectIdentifier;
    public static final @NotNull PropertyDefinition<BACnetString> objectName = CommonPropertyDefinitions.objectName;
    public static final @NotNull PropertyDefinition<BACnetString> description = CommonPropertyDefinitions.description;
    /**
     * Read from IntrinsicAlarmPropertyDefinitions, not CommonPropertyDefinitions, so it is the
     * same instance SchedulePropertyDefinitions.notificationClass exposes.
     */
    public static final @NotNull PropertyDefinition<BACnetUnsigned> notificationClass = IntrinsicAlarmPropertyDefinitions.notificationClass;
    /**
     * An array definition whose elements are BACnetUnsigned values, shared with
     * CommonPropertyDefinitions.
     */
    public static final @NotNull ArrayPropertyDefinition<BACnetUnsigned> priority = CommonPropertyDefinitions.priority;
    /**
     * Built here. The eventTransitionBits type gives the value as BACnetEventTransitionBits, not
     * the plain BACnetBitString that eventEnable and ackedTransitions below use.
     */
    public static final @NotNull PropertyDefinition<BACnetEventTransitionBits> ackRequired = createDefinition(eventTransitionBits, BACnetPropertyIdentifiers.ackRequired);
    /**
     * listOf wraps the destination type before createDefinition, so the value is a BACnetList of
     * BACnetDestination entries. Unlike the array properties in this class, it is declared as a
     * plain PropertyDefinition.
     */
    public static final @NotNull PropertyDefinition<BACnetList<BACnetDestination>> recipientList = createDefinition(listOf(destination), BACnetPropertyIdentifiers.recipientList);
    public static final @NotNull ArrayPropertyDefinition<BACnetPropertyIdentifier> propertyList = CommonPropertyDefinitions.propertyList;
    public static final @NotNull PropertyDefinition<BACnetStatusFlags> statusFlags = CommonPropertyDefinitions.statusFlags;
    public static final @NotNull PropertyDefinition<BACnetEventState> eventState = IntrinsicAlarmPropertyDefinitions.eventState;
    public static final @NotNull PropertyDefinition<BACnetReliability> reliability = CommonPropertyDefinitions.reliability;
    /**
     * This field and the six after it alias IntrinsicAlarmPropertyDefinitions, the same instances
     * SchedulePropertyDefinitions exposes under the same names.
     */
    public static final @NotNull PropertyDefinition<BACnetBoolean> eventDetectionEnable = IntrinsicAlarmPropertyDefinitions.eventDetectionEnable;
    public static final @NotNull PropertyDefinition<BACnetBitString> eventEnable = IntrinsicAlarmPropertyDefinitions.eventEnable;
    public static final @NotNull PropertyDefinition<BACnetBitString> ackedTransitions = IntrinsicAlarmPropertyDefinitions.ackedTransitions;
    public static final @NotNull PropertyDefinition<BACnetNotifyType> notifyType = IntrinsicAlarmPropertyDefinitions.notifyType;
    public static final @NotNull ArrayPropertyDefinition<BACnetTimeStamp> eventTimeStamps = IntrinsicAlarmPropertyDefinitions.eventTimeStamps;
    public static final @NotNull ArrayPropertyDefinition<BACnetString> eventMessageTexts = IntrinsicAlarmPropertyDefinitions.eventMessageTexts;
    public static final @NotNull ArrayPropertyDefinition<BACnetString> eventMessageTextsConfig = IntrinsicAlarmPropertyDefinitions.eventMessageTextsConfig;
    /**
     * The last three fields come back to CommonPropertyDefinitions.
     */
    public static final @NotNull PropertyDefinition<BACnetBoolean> reliabilityEvaluationInhibit = CommonPropertyDefinitions.reliabilityEvaluationInhibit;
    public static final @NotNull PropertyDefinition<BACnetString> profileName = CommonPropertyDefinitions.profileName;
    public static final @NotNull PropertyDefinition<BACnetString> profileLocation = CommonPropertyDefinitions.profileLocation;
}
