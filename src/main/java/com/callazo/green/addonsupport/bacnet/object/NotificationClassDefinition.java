package com.callazo.green.addonsupport.bacnet.object;

import com.callazo.green.addonsupport.bacnet.data.BACnetArray;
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
import com.callazo.green.addonsupport.bacnet.property.BACnetPropertyIdentifiers;
import com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes;
import com.callazo.green.addonsupport.bacnet.property.PropertyDefinition;

import org.jetbrains.annotations.NotNull;

import static com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes.*;

/**
 * @deprecated since v1.10.
 */
@Deprecated(since="1.10", forRemoval = true)
@SuppressWarnings("DeprecatedIsStillUsed")
public final class NotificationClassDefinition {
    /**
     * Prevent object from being instantiated
     */
    private NotificationClassDefinition() { }

    /**
     * Property definition for the BACnet property <b>Object_Type</b>
     */
    @NotNull public final static PropertyDefinition<BACnetObjectType>      objectType = BACnetObjectDefinition.objectType;    
    
    /**
     * Property definition for the BACnet property <b>Object_Identifier</b>
     */
    @NotNull public final static PropertyDefinition<BACnetObjectIdentifier> objectIdentifier = BACnetObjectDefinition.objectIdentifier;
    
    /**
     * Property definition for the BACnet property <b>Object_Name</b>
     */
    @NotNull public final static PropertyDefinition<BACnetString>          objectName = BACnetObjectDefinition.objectName;
    
    /**
     * Property definition for the BACnet property <b>Description</b>
     */
    @NotNull public final static PropertyDefinition<BACnetString>          description = BACnetObjectDefinition.description;
    
    /**
     * Property definition for the BACnet property <b>Notification_Class</b>
     */
    @NotNull public final static PropertyDefinition<BACnetUnsigned>        notificationClass         = createDefinition(unsigned,      BACnetPropertyIdentifiers.notificationClass);
    
    /**
     * Property definition for the BACnet property <b>Priority</b>
     */
    @NotNull public final static PropertyDefinition<BACnetArray<BACnetUnsigned>>  priority             = createArrayDefinition(unsigned,  BACnetPropertyIdentifiers.priority);
    
    /**
     * Property definition for the BACnet property <b>Ack_Required</b>
     */
    @NotNull public final static PropertyDefinition<BACnetEventTransitionBits>    ackRequired         = createDefinition(eventTransitionBits,  BACnetPropertyIdentifiers.ackRequired);
    
    /**
     * Property definition for the BACnet property <b>Recipient_List</b>
     */
    @NotNull public final static PropertyDefinition<BACnetList<BACnetDestination>>   recipientList = createDefinition(listOf(destination), BACnetPropertyIdentifiers.recipientList);
    
    /**
     * Property definition for the BACnet property <b>Property_List</b>
     */
    @NotNull public final static PropertyDefinition<BACnetArray<BACnetPropertyIdentifier>> propertyList = BACnetObjectDefinition.propertyList;
    
    /**
     * Property definition for the BACnet property <b>Status_Flags</b>
     */
    @NotNull public final static PropertyDefinition<BACnetStatusFlags>             statusFlags               = createDefinition(BACnetPropertyTypes.statusFlags, BACnetPropertyIdentifiers.statusFlags);
    
    /**
     * Property definition for the BACnet property <b>Event_State</b>
     */
    @NotNull public final static PropertyDefinition<BACnetEventState>              eventState                = createDefinition(BACnetPropertyTypes.eventState, BACnetPropertyIdentifiers.eventState);
    
    /**
     * Property definition for the BACnet property <b>Reliability</b>
     */
    @NotNull public final static PropertyDefinition<BACnetReliability>             reliability               = createDefinition(BACnetPropertyTypes.reliability, BACnetPropertyIdentifiers.reliability);

    /**
     * Property definition for the BACnet property <b>Event_Detection_Enable</b>
     */
    @NotNull public final static PropertyDefinition<BACnetBoolean>                 eventDetectionEnable      = createDefinition(bool,       BACnetPropertyIdentifiers.eventDetectionEnable);
    
    /**
     * Property definition for the BACnet property <b>Event_Enable</b>
     */
    @NotNull public final static PropertyDefinition<BACnetBitString>               eventEnable               = createDefinition(bitString,  BACnetPropertyIdentifiers.eventEnable);
    
    /**
     * Property definition for the BACnet property <b>Acked_Transitions</b>
     */
    @NotNull public final static PropertyDefinition<BACnetBitString>               ackedTransitions          = createDefinition(bitString,  BACnetPropertyIdentifiers.ackedTransitions);
    
    /**
     * Property definition for the BACnet property <b>Notify_Type</b>
     */
    @NotNull public final static PropertyDefinition<BACnetNotifyType>              notifyType                = createDefinition(BACnetPropertyTypes.notifyType,  BACnetPropertyIdentifiers.notifyType);
    
    /**
     * Property definition for the BACnet property <b>Event_Time_Stamps</b>
     */
    @NotNull public final static PropertyDefinition<BACnetArray<BACnetTimeStamp>>  eventTimeStamps            = createArrayDefinition(timeStamp, BACnetPropertyIdentifiers.eventTimeStamps);

    /**
     * Property definition for the BACnet property <b>Event_Message_Texts</b>
     */
    @NotNull public final static PropertyDefinition<BACnetArray<BACnetString>>  eventMessageTexts           = createArrayDefinition(string,    BACnetPropertyIdentifiers.eventMessageTexts);

    /**
     * Property definition for the BACnet property <b>Event_Message_Texts_Config</b>
     */
    @NotNull public final static PropertyDefinition<BACnetArray<BACnetString>>  eventMessageTextsConfig      = createArrayDefinition(string,    BACnetPropertyIdentifiers.eventMessageTextsConfig);

    /**
     * Property definition for the BACnet property <b>Reliability_Evaluation_Inhibit</b>
     */
    @NotNull public final static PropertyDefinition<BACnetBoolean>                 reliabilityEvaluationInhibit = createDefinition(bool, BACnetPropertyIdentifiers.reliabilityEvaluationInhibit);
    
    /**
     * Property definition for the BACnet property <b>Profile_Name</b>
     */
    @NotNull public final static PropertyDefinition<BACnetString>          profileName = BACnetObjectDefinition.profileName;
    
    /**
     * Property definition for the BACnet property <b>Profile_Location</b>
     */
    @NotNull public final static PropertyDefinition<BACnetString>                  profileLocation        = createDefinition(string, BACnetPropertyIdentifiers.profileLocation);
}
