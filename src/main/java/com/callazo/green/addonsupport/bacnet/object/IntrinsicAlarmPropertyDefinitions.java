/*
 * Builds the property definitions used for intrinsic alarm and event reporting, exposed as static
 * constants on a class that cannot be instantiated. Every entry is created during class
 * initialisation by passing a value type from BACnetPropertyTypes and an identifier from
 * BACnetPropertyIdentifiers to createDefinition. The three list-valued entries go to
 * createArrayDefinition instead. The group covers alarm and feedback values, numeric limits and
 * deadband, delays, notification settings, enable and inhibit switches, and the event state with
 * its timestamps and message texts.
 */
package com.callazo.green.addonsupport.bacnet.object;

import com.callazo.green.addonsupport.bacnet.data.BACnetBinaryPV;
import com.callazo.green.addonsupport.bacnet.data.BACnetBitString;
import com.callazo.green.addonsupport.bacnet.data.BACnetBoolean;
import com.callazo.green.addonsupport.bacnet.data.BACnetEventState;
import com.callazo.green.addonsupport.bacnet.data.BACnetNotifyType;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectPropertyReference;
import com.callazo.green.addonsupport.bacnet.data.BACnetReal;
import com.callazo.green.addonsupport.bacnet.data.BACnetString;
import com.callazo.green.addonsupport.bacnet.data.BACnetTimeStamp;
import com.callazo.green.addonsupport.bacnet.data.BACnetUnsigned;
import com.callazo.green.addonsupport.bacnet.property.ArrayPropertyDefinition;
import com.callazo.green.addonsupport.bacnet.property.BACnetPropertyIdentifiers;
import com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes;
import com.callazo.green.addonsupport.bacnet.property.PropertyDefinition;

import org.jetbrains.annotations.NotNull;

public final class IntrinsicAlarmPropertyDefinitions
{
    private IntrinsicAlarmPropertyDefinitions()
    {
    }

    /**
     * alarmValue and feedbackValue both use the binary present-value type. They are separate
     * definitions only because their identifiers differ.
     */
    @NotNull
    public static final PropertyDefinition<BACnetBinaryPV> alarmValue = BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.binaryPV, BACnetPropertyIdentifiers.alarmValue);
    @NotNull
    public static final PropertyDefinition<BACnetBinaryPV> feedbackValue = BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.binaryPV, BACnetPropertyIdentifiers.feedbackValue);
    /**
     * timeDelay, notificationClass and timeDelayNormal are all typed as plain unsigned values.
     */
    @NotNull
    public static final PropertyDefinition<BACnetUnsigned> timeDelay = BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.unsigned, BACnetPropertyIdentifiers.timeDelay);
    @NotNull
    public static final PropertyDefinition<BACnetUnsigned> notificationClass = BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.unsigned, BACnetPropertyIdentifiers.notificationClass);
    /**
     * eventEnable, ackedTransitions and limitEnable share the bit-string type, so each one holds a
     * set of individual bits rather than a single flag.
     */
    @NotNull
    public static final PropertyDefinition<BACnetBitString> eventEnable = BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.bitString, BACnetPropertyIdentifiers.eventEnable);
    @NotNull
    public static final PropertyDefinition<BACnetBitString> ackedTransitions = BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.bitString, BACnetPropertyIdentifiers.ackedTransitions);
    @NotNull
    public static final PropertyDefinition<BACnetNotifyType> notifyType = BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.notifyType, BACnetPropertyIdentifiers.notifyType);
    /**
     * This is an array definition whose elements are timestamps. createArrayDefinition receives
     * the element type, not an array type.
     */
    @NotNull
    public static final ArrayPropertyDefinition<BACnetTimeStamp> eventTimeStamps = BACnetPropertyTypes.createArrayDefinition(BACnetPropertyTypes.timeStamp, BACnetPropertyIdentifiers.eventTimeStamps);
    /**
     * eventMessageTexts and eventMessageTextsConfig have the same string element type. Swapping
     * their identifier arguments would still compile, so only the identifier keeps them apart.
     */
    @NotNull
    public static final ArrayPropertyDefinition<BACnetString> eventMessageTexts = BACnetPropertyTypes.createArrayDefinition(BACnetPropertyTypes.string, BACnetPropertyIdentifiers.eventMessageTexts);
    @NotNull
    public static final ArrayPropertyDefinition<BACnetString> eventMessageTextsConfig = BACnetPropertyTypes.createArrayDefinition(BACnetPropertyTypes.string, BACnetPropertyIdentifiers.eventMessageTextsConfig);
    @NotNull
    public static final PropertyDefinition<BACnetBoolean> eventDetectionEnable = BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.bool, BACnetPropertyIdentifiers.eventDetectionEnable);
    /**
     * This is the only entry typed as an object-property reference, and it is built from the
     * eventAlgorithmInhibitRef identifier. eventAlgorithmInhibit below is a separate boolean
     * definition.
     */
    @NotNull
    public static final PropertyDefinition<BACnetObjectPropertyReference> eventAlgorithmInihibitRef = BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.objectPropertyReference, BACnetPropertyIdentifiers.eventAlgorithmInhibitRef);
    @NotNull
    public static final PropertyDefinition<BACnetBoolean> eventAlgorithmInhibit = BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.bool, BACnetPropertyIdentifiers.eventAlgorithmInhibit);
    @NotNull
    public static final PropertyDefinition<BACnetUnsigned> timeDelayNormal = BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.unsigned, BACnetPropertyIdentifiers.timeDelayNormal);
    /**
     * eventState uses its own event-state type, unlike units in CommonPropertyDefinitions, which
     * is a generic enumerated value.
     */
    @NotNull
    public static final PropertyDefinition<BACnetEventState> eventState = BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.eventState, BACnetPropertyIdentifiers.eventState);
    /**
     * highLimit, lowLimit and deadband are real values. limitEnable, at the end, is a bit string
     * rather than a boolean.
     */
    @NotNull
    public static final PropertyDefinition<BACnetReal> highLimit = BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.real, BACnetPropertyIdentifiers.highLimit);
    @NotNull
    public static final PropertyDefinition<BACnetReal> lowLimit = BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.real, BACnetPropertyIdentifiers.lowLimit);
    @NotNull
    public static final PropertyDefinition<BACnetReal> deadband = BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.real, BACnetPropertyIdentifiers.deadband);
    @NotNull
    public static final PropertyDefinition<BACnetBitString> limitEnable = BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.bitString, BACnetPropertyIdentifiers.limitEnable);
}
