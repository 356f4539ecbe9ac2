/*
 * Builds the BACnet Timer object model. The constructor passes the instance number and the TIMER
 * type to AbstractObject, sets the name and description, then registers the properties this class
 * adds. Each property is keyed by its numeric property identifier and backed by a fresh encodable
 * that holds its value. The getters look a property up by the same number and cast it to the type
 * registered for it, so a number and its type must stay in step between addAllProperties and the
 * getters. Encodables built with (-1, false) get context -1 and are read-only, while the
 * no-argument ones stay writable.
 */
package com.callazo.green.comm.objects.generated;

import com.callazo.green.comm.bacnet.protocol.BACnetObjectsSupported;
import com.callazo.green.comm.objects.AbstractObject;
import com.callazo.green.comm.objects.primitives.BACnetArray;
import com.callazo.green.comm.objects.primitives.BACnetBitStr;
import com.callazo.green.comm.objects.primitives.BACnetBoolSet;
import com.callazo.green.comm.objects.primitives.BACnetBoolean;
import com.callazo.green.comm.objects.primitives.BACnetCharStr;
import com.callazo.green.comm.objects.primitives.BACnetChoice;
import com.callazo.green.comm.objects.primitives.BACnetDouble;
import com.callazo.green.comm.objects.primitives.BACnetEnum;
import com.callazo.green.comm.objects.primitives.BACnetInt;
import com.callazo.green.comm.objects.primitives.BACnetList;
import com.callazo.green.comm.objects.primitives.BACnetNull;
import com.callazo.green.comm.objects.primitives.BACnetObjId;
import com.callazo.green.comm.objects.primitives.BACnetOctStr;
import com.callazo.green.comm.objects.primitives.BACnetReal;
import com.callazo.green.comm.objects.primitives.BACnetSequence;
import com.callazo.green.comm.objects.primitives.BACnetUnsigned;
import com.callazo.green.comm.objects.primitives.Encodable;
import com.callazo.green.comm.objects.structures.BACnetDate;
import com.callazo.green.comm.objects.structures.BACnetDateTime;
import com.callazo.green.comm.objects.structures.BACnetDeviceObjectPropertyReference;
import com.callazo.green.comm.objects.structures.BACnetStatusFlags;
import com.callazo.green.comm.objects.structures.BACnetTime;

public class TimerObject extends AbstractObject {
    public TimerObject(int instance) {
        super(instance, BACnetObjectsSupported.TIMER);
        // objectName and description are inherited fields and must already exist when the super
        // constructor returns; for instance 5 the name becomes "Timer5".
        objectName.setValue("Timer" + instance);
        description.setValue("Timer Object");
        addAllProperties();
    }

    /**
     * Required properties go through addRequiredProperty and the three optional ones (356, 354 and
     * 355) through addOptionalProperty. Each call gets its own new encodable, so no two properties
     * share a value object.
     */
    public void addAllProperties() {
        // Property 111 here and 36 on the next line are built read-only with context -1, unlike
        // the writable no-argument encodables around them.
        addRequiredProperty(111, new BACnetStatusFlags( -1 , false));
        addRequiredProperty(36, new BACnetEnum( -1 , false));
        addRequiredProperty(103, new BACnetEnum());
        addRequiredProperty(81, new BACnetBoolean());
        addRequiredProperty(113, new BACnetUnsigned());
        addOptionalProperty(356, new BACnetUnsigned());
        addRequiredProperty(17, new BACnetUnsigned());  // NOTIFICATION_CLASS
        addRequiredProperty(35, new BACnetBoolSet( 3 ));
        addRequiredProperty(0, new BACnetBoolSet( -1 , false, 3 ));
        addRequiredProperty(72, new BACnetEnum());
        // Read-only array pre-filled with three entries. Each entry is a new BACnetChoice whose
        // alternatives are a time (context 0), an unsigned (context 1) and a date-time (context
        // 2). A new choice selects 0, so every entry starts out encoding as the time.
        addRequiredProperty(130,
            new BACnetArray<>( -1 , false, 3 , () -> new BACnetChoice( 
                    new Encodable[] { new BACnetTime(0, false),
                                      new BACnetUnsigned(1, false),
                                      new BACnetDateTime(2, false) }
                    ) 
                ) 
            );
        // Three empty, read-only character strings, one per slot; the next property is built the
        // same way.
        addRequiredProperty(351, new BACnetArray<>( -1 , false, 3 , () -> new BACnetCharStr() ));
        addRequiredProperty(352, new BACnetArray<>( -1 , false, 3 , () -> new BACnetCharStr() ));
        addRequiredProperty(353, new BACnetBoolean());
        addRequiredProperty(357, new BACnetBoolean());
        addRequiredProperty(398, new BACnetEnum());
        addRequiredProperty(397, new BACnetBoolean());
        addRequiredProperty(395, new BACnetEnum());
        addOptionalProperty(354, new BACnetBoolean());
        // Optional sequence whose members carry contexts 0, 1 and 2, in the order object
        // identifier, enumeration, unsigned.
        addOptionalProperty(355, new BACnetSequence(
                    new Encodable[] { new BACnetObjId(0, false),
                                      new BACnetEnum(1, false),
                                      new BACnetUnsigned(2, false) }
                ) 
            );
        addRequiredProperty(189, new BACnetDateTime());
        addRequiredProperty(270, new BACnetDateTime());
        addRequiredProperty(394, new BACnetUnsigned());
        addRequiredProperty(393, new BACnetUnsigned());
        addRequiredProperty(69, new BACnetUnsigned());
        addRequiredProperty(65, new BACnetUnsigned());
        addRequiredProperty(106, new BACnetUnsigned());
        // Writable array with seven entries made up front, since the two-argument constructor
        // keeps context -1 and writable true. Each entry is a choice over seventeen alternatives
        // keyed by contexts 0 to 16. Contexts 0 and 13 are both nulls and 7 and 14 are both
        // character strings, so the tag context alone decides which one is picked. An unknown
        // context falls back to the null at 0. The sequence at context 16 builds its six members
        // writable, with contexts 0 to 5.
        addRequiredProperty(396,
            new BACnetArray<>( 7 , 
                () -> new BACnetChoice( 
                    new Encodable[] { new BACnetNull(0, false),
                                      new BACnetBoolean(1, false),
                                      new BACnetUnsigned(2, false),
                                      new BACnetInt(3, false),
                                      new BACnetReal(4, false),
                                      new BACnetDouble(5, false),
                                      new BACnetOctStr(6, false),
                                      new BACnetCharStr(7, false),
                                      new BACnetBitStr(8, false),
                                      new BACnetEnum(9, false),
                                      new BACnetDate(10, false),
                                      new BACnetTime(11, false),
                                      new BACnetObjId(12, false),
                                      new BACnetNull(13, false),
                                      new BACnetCharStr(14, false),
                                      new BACnetDateTime(15, false),
                                      new BACnetSequence(16 , false,
                                              new Encodable[] { new BACnetEnum(0, true),
                                                                new BACnetReal(1, true),
                                                                new BACnetReal(2, true),
                                                                new BACnetReal(3, true),
                                                                new BACnetUnsigned(4, true),
                                                                new BACnetUnsigned(5, true) }
                                            )
                        }
                    ) 
                ) 
            );
        // Each list item comes from its supplier, so every element is a separate new instance.
        addRequiredProperty(54, new BACnetList<>(() -> new BACnetDeviceObjectPropertyReference(
                )));
        addRequiredProperty(88, new BACnetUnsigned());
        // Items are enumerations created with context -1.
        addRequiredProperty(7, new BACnetList<>(() -> new BACnetEnum(
                )));
    }

    /**
     * Each getter fetches the encodable registered under its number and casts it; if a different
     * type is registered under that number, the cast throws ClassCastException.
     */
    public BACnetObjId getObjectIdentifier() {
        return (BACnetObjId)getEncodableProperty(75);
    }
    public BACnetCharStr getObjectName() {
        return (BACnetCharStr)getEncodableProperty(77);
    }
    public BACnetCharStr getDescription() {
        return (BACnetCharStr)getEncodableProperty(28);
    }
    public BACnetCharStr getProfileName() {
        return (BACnetCharStr)getEncodableProperty(168);
    }
    public BACnetCharStr getProfileLocation() {
        return (BACnetCharStr)getEncodableProperty(485);
    }
    public BACnetArray getPropertyList() {
        return (BACnetArray)getEncodableProperty(371);
    }
    public BACnetArray getTags() {
        return (BACnetArray)getEncodableProperty(486);
    }
    public BACnetStatusFlags getStatusFlags() {
        return (BACnetStatusFlags)getEncodableProperty(111);
    }
    public BACnetEnum getEventState() {
        return (BACnetEnum)getEncodableProperty(36);
    }
    public BACnetEnum getReliability() {
        return (BACnetEnum)getEncodableProperty(103);
    }
    public BACnetBoolean getOutOfService() {
        return (BACnetBoolean)getEncodableProperty(81);
    }
    public BACnetUnsigned getTimeDelay() {
        return (BACnetUnsigned)getEncodableProperty(113);
    }
    public BACnetUnsigned getTimeDelayNormal() {
        return (BACnetUnsigned)getEncodableProperty(356);
    }
    public BACnetUnsigned getNotificationClass() {
        return (BACnetUnsigned)getEncodableProperty(17);
    }
    public BACnetBoolSet getEventEnable() {
        return (BACnetBoolSet)getEncodableProperty(35);
    }
    public BACnetBoolSet getAckedTransitions() {
        return (BACnetBoolSet)getEncodableProperty(0);
    }
    public BACnetEnum getNotifyType() {
        return (BACnetEnum)getEncodableProperty(72);
    }
    /**
     * Returns a raw BACnetArray: the element type is not carried through, so callers cast the
     * items themselves.
     */
    public BACnetArray getEventTimeStamps() {
        return (BACnetArray)getEncodableProperty(130);
    }
    public BACnetArray getEventMessageTexts() {
        return (BACnetArray)getEncodableProperty(351);
    }
    public BACnetArray getEventMessageTextsConfig() {
        return (BACnetArray)getEncodableProperty(352);
    }
    public BACnetBoolean getEventDetectionEnable() {
        return (BACnetBoolean)getEncodableProperty(353);
    }
    public BACnetBoolean getReliabilityEvaluationInhibit() {
        return (BACnetBoolean)getEncodableProperty(357);
    }
    public BACnetEnum getTimerState() {
        return (BACnetEnum)getEncodableProperty(398);
    }
    public BACnetBoolean getTimerRunning() {
        return (BACnetBoolean)getEncodableProperty(397);
    }
    public BACnetEnum getLastStateChange() {
        return (BACnetEnum)getEncodableProperty(395);
    }
    public BACnetBoolean getEventAlgorithmInhibit() {
        return (BACnetBoolean)getEncodableProperty(354);
    }
    public BACnetSequence getEventAlgorithmInhibitRef() {
        return (BACnetSequence)getEncodableProperty(355);
    }
    public BACnetDateTime getUpdateTime() {
        return (BACnetDateTime)getEncodableProperty(189);
    }
    public BACnetDateTime getExpirationTime() {
        return (BACnetDateTime)getEncodableProperty(270);
    }
    public BACnetUnsigned getInitialTimeout() {
        return (BACnetUnsigned)getEncodableProperty(394);
    }
    public BACnetUnsigned getDefaultTimeout() {
        return (BACnetUnsigned)getEncodableProperty(393);
    }
    public BACnetUnsigned getMinPresValue() {
        return (BACnetUnsigned)getEncodableProperty(69);
    }
    public BACnetUnsigned getMaxPresValue() {
        return (BACnetUnsigned)getEncodableProperty(65);
    }
    public BACnetUnsigned getResolution() {
        return (BACnetUnsigned)getEncodableProperty(106);
    }
    /**
     * Entries of this array are choices: getCurrentChoice gives the context of the value each
     * entry holds, and getCurrent gives the value itself.
     */
    public BACnetArray getStateChangeValues() {
        return (BACnetArray)getEncodableProperty(396);
    }
    public BACnetList getListOfObjectPropertyReferences() {
        return (BACnetList)getEncodableProperty(54);
    }
    public BACnetUnsigned getPriorityForWriting() {
        return (BACnetUnsigned)getEncodableProperty(88);
    }
    public BACnetList getAlarmValues() {
        return (BACnetList)getEncodableProperty(7);
    }
}
