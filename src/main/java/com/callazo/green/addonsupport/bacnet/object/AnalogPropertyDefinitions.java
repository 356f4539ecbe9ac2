/*
 * Collects, as static constants, the property definitions an Analog object exposes, so code that
 * reads or writes such an object can name each property through one field. Most fields hold the
 * very same instances already defined in CommonPropertyDefinitions,
 * IntrinsicAlarmPropertyDefinitions and CommandedPropertyDefinitions, because each field is
 * assigned the other class's reference. The rest are built here with
 * BACnetPropertyTypes.createDefinition, which pairs a value type with a property identifier.
 * Reading those other classes' statics means they are initialized, if they are not already, when
 * this class is first initialized.
 */
package com.callazo.green.addonsupport.bacnet.object;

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
import com.callazo.green.addonsupport.bacnet.property.ArrayPropertyDefinition;
import com.callazo.green.addonsupport.bacnet.property.BACnetPropertyIdentifiers;
import com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes;
import com.callazo.green.addonsupport.bacnet.property.PropertyDefinition;

import org.jetbrains.annotations.NotNull;

/**
 * Definitions of the BACnet Analog object properties.
 */
@SuppressWarnings("unused")
public final class AnalogPropertyDefinitions
{
    /**
     * Private so the class is never instantiated; it only holds the static definitions below.
     */
    private AnalogPropertyDefinitions() {}

    /**
     * Identity, name, type and description are shared with CommonPropertyDefinitions by reference,
     * so comparing one of these fields with its common counterpart using == gives true.
     */
    @NotNull public static final PropertyDefinition<BACnetObjectType>                   objectType               = CommonPropertyDefinitions.objectType;
    @NotNull public static final PropertyDefinition<BACnetObjectIdentifier>             objectIdentifier         = CommonPropertyDefinitions.objectIdentifier;
    @NotNull public static final PropertyDefinition<BACnetString>                        objectName               = CommonPropertyDefinitions.objectName;
    /**
     * Built here rather than shared: createDefinition joins the real value type with the
     * presentValue identifier, so the definition is typed as BACnetReal, matching the analog
     * priority array and relinquish default below.
     */
    @NotNull public static final PropertyDefinition<BACnetReal>                          presentValue             = BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.real,                BACnetPropertyIdentifiers.presentValue);
    @NotNull public static final PropertyDefinition<BACnetString>                        description              = CommonPropertyDefinitions.description;
    /**
     * Device type is built here as a string-valued definition, not taken from a shared class.
     */
    @NotNull public static final PropertyDefinition<BACnetString>                        deviceType               = BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.string,              BACnetPropertyIdentifiers.deviceType);
    @NotNull public static final PropertyDefinition<BACnetStatusFlags>                   statusFlags              = CommonPropertyDefinitions.statusFlags;
    /**
     * Event state and most of the alarm fields further down come from
     * IntrinsicAlarmPropertyDefinitions, so they are the same objects that class hands to any
     * other user.
     */
    @NotNull public static final PropertyDefinition<BACnetEventState>                    eventState               = IntrinsicAlarmPropertyDefinitions.eventState;
    @NotNull public static final PropertyDefinition<BACnetReliability>                   reliability              = CommonPropertyDefinitions.reliability;
    @NotNull public static final PropertyDefinition<BACnetBoolean>                       outOfService             = CommonPropertyDefinitions.outOfService;
    /**
     * Update interval is built here with the unsigned value type.
     */
    @NotNull public static final PropertyDefinition<BACnetUnsigned>                      updateInterval           = BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.unsigned,            BACnetPropertyIdentifiers.updateInterval);
    @NotNull public static final PropertyDefinition<BACnetEnumerated>                    units                    = CommonPropertyDefinitions.units;
    /**
     * Uses the analog-specific priority array from CommandedPropertyDefinitions, with BACnetReal
     * elements, and is declared as an ArrayPropertyDefinition rather than a plain
     * PropertyDefinition.
     */
    @NotNull public static final ArrayPropertyDefinition<BACnetReal>                     priorityArray            = CommandedPropertyDefinitions.priorityArrayAnalog;
    /**
     * Analog-specific relinquish default, typed as BACnetReal to match the priority array's
     * element type.
     */
    @NotNull public static final PropertyDefinition<BACnetReal>                          relinquishDefault        = CommandedPropertyDefinitions.relinquishDefaultAnalog;
    /**
     * COV increment is built here as a real-valued definition.
     */
    @NotNull public static final PropertyDefinition<BACnetReal>                          covIncrement             = BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.real,                BACnetPropertyIdentifiers.covIncrement);
    @NotNull public static final PropertyDefinition<BACnetUnsigned>                      timeDelay                = IntrinsicAlarmPropertyDefinitions.timeDelay;
    @NotNull public static final PropertyDefinition<BACnetUnsigned>                      notificationClass        = IntrinsicAlarmPropertyDefinitions.notificationClass;
    /**
     * High limit, low limit and deadband are real-valued alarm definitions shared from
     * IntrinsicAlarmPropertyDefinitions.
     */
    @NotNull public static final PropertyDefinition<BACnetReal>                          highLimit                = IntrinsicAlarmPropertyDefinitions.highLimit;
    @NotNull public static final PropertyDefinition<BACnetReal>                          lowLimit                 = IntrinsicAlarmPropertyDefinitions.lowLimit;
    @NotNull public static final PropertyDefinition<BACnetReal>                          deadband                 = IntrinsicAlarmPropertyDefinitions.deadband;
    /**
     * Limit enable, event enable and acked transitions are typed as bit strings and shared from
     * the alarm definitions.
     */
    @NotNull public static final PropertyDefinition<BACnetBitString>                     limitEnable              = IntrinsicAlarmPropertyDefinitions.limitEnable;
    @NotNull public static final PropertyDefinition<BACnetBitString>                     eventEnable              = IntrinsicAlarmPropertyDefinitions.eventEnable;
    @NotNull public static final PropertyDefinition<BACnetBitString>                     ackedTransitions         = IntrinsicAlarmPropertyDefinitions.ackedTransitions;
    @NotNull public static final PropertyDefinition<BACnetNotifyType>                    notifyType               = IntrinsicAlarmPropertyDefinitions.notifyType;
    /**
     * Event timestamps and both message-text fields are array definitions, declared as
     * ArrayPropertyDefinition with timestamp and string elements.
     */
    @NotNull public static final ArrayPropertyDefinition<BACnetTimeStamp>                eventTimeStamps          = IntrinsicAlarmPropertyDefinitions.eventTimeStamps;
    @NotNull public static final ArrayPropertyDefinition<BACnetString>                   eventMessageTexts        = IntrinsicAlarmPropertyDefinitions.eventMessageTexts;
    @NotNull public static final ArrayPropertyDefinition<BACnetString>                   eventMessageTextsConfig  = IntrinsicAlarmPropertyDefinitions.eventMessageTextsConfig;
    @NotNull public static final PropertyDefinition<BACnetBoolean>                       eventDetectionEnable     = IntrinsicAlarmPropertyDefinitions.eventDetectionEnable;
    @NotNull public static final PropertyDefinition<BACnetObjectPropertyReference>       eventAlgorithmInihibitRef= IntrinsicAlarmPropertyDefinitions.eventAlgorithmInihibitRef;
    @NotNull public static final PropertyDefinition<BACnetBoolean>                       eventAlgorithmInhibit    = IntrinsicAlarmPropertyDefinitions.eventAlgorithmInhibit;
    @NotNull public static final PropertyDefinition<BACnetUnsigned>                      timeDelayNormal          = IntrinsicAlarmPropertyDefinitions.timeDelayNormal;
    /**
     * Taken from CommonPropertyDefinitions, not from the alarm definitions around it, so it is the
     * same instance other object types get from the common set.
     */
    @NotNull public static final PropertyDefinition<BACnetBoolean>                       reliabilityEvaluationInhibit = CommonPropertyDefinitions.reliabilityEvaluationInhibit;
    /**
     * Minimum, maximum and resolution of the present value are each built here with the real value
     * type.
     */
    @NotNull public static final PropertyDefinition<BACnetReal>                          minPresValue             = BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.real,                BACnetPropertyIdentifiers.minPresValue);
    @NotNull public static final PropertyDefinition<BACnetReal>                          maxPresValue             = BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.real,                BACnetPropertyIdentifiers.maxPresValue);
    @NotNull public static final PropertyDefinition<BACnetReal>                          resolution               = BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.real,                BACnetPropertyIdentifiers.resolution);
    /**
     * Property list is an array of property identifiers, shared from CommonPropertyDefinitions.
     */
    @NotNull public static final ArrayPropertyDefinition<BACnetPropertyIdentifier>       propertyList             = CommonPropertyDefinitions.propertyList;
    /**
     * Fault high and low limits are built here as reals rather than shared with the alarm high and
     * low limits above.
     */
    @NotNull public static final PropertyDefinition<BACnetReal>                          faultHighLimit           = BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.real,                BACnetPropertyIdentifiers.faultHighLimit);
    @NotNull public static final PropertyDefinition<BACnetReal>                          faultLowLimit            = BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.real,                BACnetPropertyIdentifiers.faultLowLimit);
    /**
     * Last command time and the command time array come from CommandedPropertyDefinitions; the
     * second is an array of timestamps.
     */
    @NotNull public static final PropertyDefinition<BACnetTimeStamp>                     lastCommandTime          = CommandedPropertyDefinitions.lastCommandTime;
    @NotNull public static final ArrayPropertyDefinition<BACnetTimeStamp>                commandTimeArray         = CommandedPropertyDefinitions.commandTimeArray;

    /**
     * Profile name and location are shared from CommonPropertyDefinitions, kept apart from the
     * main list by a blank line.
     */
    @NotNull public static final PropertyDefinition<BACnetString>                        profileName              = CommonPropertyDefinitions.profileName;
    @NotNull public static final PropertyDefinition<BACnetString>                        profileLocation          = CommonPropertyDefinitions.profileLocation;
}
