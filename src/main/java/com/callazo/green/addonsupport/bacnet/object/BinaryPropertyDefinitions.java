/*
 * Publishes typed PropertyDefinition constants for the properties of a BACnet binary object,
 * replacing the deprecated BinaryObjectDefinition. Most fields alias instances owned by
 * CommonPropertyDefinitions, IntrinsicAlarmPropertyDefinitions or CommandedPropertyDefinitions, so
 * a property read through this class or through its source class is the same object. Only the
 * binary-specific ones (presentValue, deviceType, polarity, the active and inactive texts, and the
 * state-count, active-time and minimum on/off fields) are built here with createDefinition.
 * Initializing this class triggers initialization of those three source classes, and every
 * array-valued property is exposed as an ArrayPropertyDefinition.
 */
package com.callazo.green.addonsupport.bacnet.object;

import com.callazo.green.addonsupport.bacnet.data.BACnetBinaryPV;
import com.callazo.green.addonsupport.bacnet.data.BACnetBitString;
import com.callazo.green.addonsupport.bacnet.data.BACnetBoolean;
import com.callazo.green.addonsupport.bacnet.data.BACnetDateTime;
import com.callazo.green.addonsupport.bacnet.data.BACnetEventState;
import com.callazo.green.addonsupport.bacnet.data.BACnetNotifyType;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectPropertyReference;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectType;
import com.callazo.green.addonsupport.bacnet.data.BACnetPolarity;
import com.callazo.green.addonsupport.bacnet.data.BACnetPropertyIdentifier;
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

import static com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes.binaryPV;
import static com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes.createDefinition;
import static com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes.dateTime;
import static com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes.string;
import static com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes.unsigned;

/**
 * A class defining the names of the standard BACnet Binary object types and the standard
 * properties associated with those types. Use static references to these objects in order to
 * get simpler code that is easier to understand. For example:
 * <pre> {@code
 *         BACnetBinaryPV presentValue1 = valueMap.getValue(BinaryPropertyDefinitions.presentValue);
 * }</pre>
 *
 * @see BACnetObjectDefinition
 */
@SuppressWarnings("unused")
public final class BinaryPropertyDefinitions
{
    /**
     * Private and empty so the class cannot be instantiated; only its static constants are used.
     */
    private BinaryPropertyDefinitions()
    {
    }

    /**
     * Holds the same reference as CommonPropertyDefinitions.objectType, so == between the two is
     * true and any change to that source constant is seen here too.
     */
    @NotNull
    public static final PropertyDefinition<BACnetObjectType> objectType = CommonPropertyDefinitions.objectType;

    @NotNull
    public static final PropertyDefinition<BACnetObjectIdentifier> objectIdentifier = CommonPropertyDefinitions.objectIdentifier;

    @NotNull
    public static final PropertyDefinition<BACnetString> objectName = CommonPropertyDefinitions.objectName;

    /**
     * Not shared with another definitions class; values read through it are typed as
     * BACnetBinaryPV.
     */
    @NotNull
    public static final PropertyDefinition<BACnetBinaryPV> presentValue =
            createDefinition(binaryPV, BACnetPropertyIdentifiers.presentValue);

    @NotNull
    public static final PropertyDefinition<BACnetString> description = CommonPropertyDefinitions.description;

    @NotNull
    public static final PropertyDefinition<BACnetString> deviceType =
            createDefinition(string, BACnetPropertyIdentifiers.deviceType);

    @NotNull
    public static final PropertyDefinition<BACnetStatusFlags> statusFlags = CommonPropertyDefinitions.statusFlags;

    /**
     * Taken from IntrinsicAlarmPropertyDefinitions rather than CommonPropertyDefinitions, as are
     * the event and alarm fields from timeDelay through timeDelayNormal.
     */
    @NotNull
    public static final PropertyDefinition<BACnetEventState> eventState = IntrinsicAlarmPropertyDefinitions.eventState;

    @NotNull
    public static final PropertyDefinition<BACnetReliability> reliability = CommonPropertyDefinitions.reliability;

    @NotNull
    public static final PropertyDefinition<BACnetBoolean> outOfService = CommonPropertyDefinitions.outOfService;

    /**
     * The type is qualified as BACnetPropertyTypes.polarity because an unqualified polarity here
     * would name this field inside its own initializer, which the compiler rejects.
     */
    @NotNull
    public static final PropertyDefinition<BACnetPolarity> polarity =
            createDefinition(BACnetPropertyTypes.polarity, BACnetPropertyIdentifiers.polarity);

    /**
     * Aliases the binary variant of the commanded priority array, so its elements are
     * BACnetBinaryPV; priorityArrayAnalog or priorityArrayUnsigned would type them as BACnetReal
     * or BACnetUnsigned instead.
     */
    @NotNull
    public static final ArrayPropertyDefinition<BACnetBinaryPV> priorityArray = CommandedPropertyDefinitions.priorityArrayBinary;

    /**
     * inactiveText and activeText are separate BACnetString properties built here rather than
     * aliased.
     */
    @NotNull
    public static final PropertyDefinition<BACnetString> inactiveText =
            createDefinition(string, BACnetPropertyIdentifiers.inactiveText);

    @NotNull
    public static final PropertyDefinition<BACnetString> activeText =
            createDefinition(string, BACnetPropertyIdentifiers.activeText);

    @NotNull
    public static final PropertyDefinition<BACnetDateTime> changeOfStateTime =
            createDefinition(dateTime, BACnetPropertyIdentifiers.changeOfStateTime);

    /**
     * changeOfStateCount goes with timeOfStateCountReset and elapsedActiveTime with
     * timeOfActiveTimeReset, each an unsigned value beside a dateTime reset time.
     */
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

    /**
     * Comes from the same binary pair in CommandedPropertyDefinitions as priorityArray, so the
     * default and the array entries both read back as BACnetBinaryPV.
     */
    @NotNull
    public static final PropertyDefinition<BACnetBinaryPV> relinquishDefault = CommandedPropertyDefinitions.relinquishDefaultBinary;

    @NotNull
    public static final PropertyDefinition<BACnetUnsigned> timeDelay = IntrinsicAlarmPropertyDefinitions.timeDelay;

    @NotNull
    public static final PropertyDefinition<BACnetUnsigned> notificationClass = IntrinsicAlarmPropertyDefinitions.notificationClass;

    @NotNull
    public static final PropertyDefinition<BACnetBinaryPV> alarmValue = IntrinsicAlarmPropertyDefinitions.alarmValue;

    @NotNull
    public static final PropertyDefinition<BACnetBitString> eventEnable = IntrinsicAlarmPropertyDefinitions.eventEnable;

    @NotNull
    public static final PropertyDefinition<BACnetBitString> ackedTransitions = IntrinsicAlarmPropertyDefinitions.ackedTransitions;

    @NotNull
    public static final PropertyDefinition<BACnetNotifyType> notifyType = IntrinsicAlarmPropertyDefinitions.notifyType;

    /**
     * Typed as ArrayPropertyDefinition, whereas BinaryObjectDefinition declared the matching
     * fields as PropertyDefinition of a BACnetArray; the same holds for the two message-text
     * arrays below.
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
     * The name is kept exactly as IntrinsicAlarmPropertyDefinitions and BinaryObjectDefinition
     * spell it, so callers migrating between the classes keep the same field name.
     */
    @NotNull
    public static final PropertyDefinition<BACnetObjectPropertyReference> eventAlgorithmInihibitRef = IntrinsicAlarmPropertyDefinitions.eventAlgorithmInihibitRef;

    @NotNull
    public static final PropertyDefinition<BACnetBoolean> eventAlgorithmInhibit = IntrinsicAlarmPropertyDefinitions.eventAlgorithmInhibit;

    @NotNull
    public static final PropertyDefinition<BACnetUnsigned> timeDelayNormal = IntrinsicAlarmPropertyDefinitions.timeDelayNormal;

    /**
     * Comes from CommonPropertyDefinitions, not the alarm set, although it sits among the event
     * fields.
     */
    @NotNull
    public static final PropertyDefinition<BACnetBoolean> reliabilityEvaluationInhibit = CommonPropertyDefinitions.reliabilityEvaluationInhibit;

    @NotNull
    public static final ArrayPropertyDefinition<BACnetPropertyIdentifier> propertyList = CommonPropertyDefinitions.propertyList;

    /**
     * lastCommandTime and commandTimeArray come from CommandedPropertyDefinitions, the same class
     * that supplies priorityArray and relinquishDefault.
     */
    @NotNull
    public static final PropertyDefinition<BACnetTimeStamp> lastCommandTime = CommandedPropertyDefinitions.lastCommandTime;

    @NotNull
    public static final ArrayPropertyDefinition<BACnetTimeStamp> commandTimeArray = CommandedPropertyDefinitions.commandTimeArray;

    @NotNull
    public static final PropertyDefinition<BACnetString> profileName = CommonPropertyDefinitions.profileName;

    /**
     * Aliased here, whereas BinaryObjectDefinition builds its own profileLocation with
     * createDefinition.
     */
    @NotNull
    public static final PropertyDefinition<BACnetString> profileLocation = CommonPropertyDefinitions.profileLocation;
}
