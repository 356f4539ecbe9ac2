/*
 * Builds a BACnetChoice of eight alternatives, a NULL followed by seven sequences, each tagged
 * with its own array position, and exposes each alternative through a getter. The class holds
 * structure only: encoding, decoding and the current selection come from BACnetChoice, and callers
 * fill the selected alternative through the getter for its position. Unlike the event parameter
 * choice, tags and positions match here, so getChoices()[n] is the alternative tagged n.
 */
package com.callazo.green.comm.objects.structures;

import com.callazo.green.comm.objects.primitives.BACnetArray;
import com.callazo.green.comm.objects.primitives.BACnetBitStr;
import com.callazo.green.comm.objects.primitives.BACnetBoolean;
import com.callazo.green.comm.objects.primitives.BACnetCharStr;
import com.callazo.green.comm.objects.primitives.BACnetChoice;
import com.callazo.green.comm.objects.primitives.BACnetDouble;
import com.callazo.green.comm.objects.primitives.BACnetEnum;
import com.callazo.green.comm.objects.primitives.BACnetInt;
import com.callazo.green.comm.objects.primitives.BACnetNull;
import com.callazo.green.comm.objects.primitives.BACnetObjId;
import com.callazo.green.comm.objects.primitives.BACnetOctStr;
import com.callazo.green.comm.objects.primitives.BACnetReal;
import com.callazo.green.comm.objects.primitives.BACnetSequence;
import com.callazo.green.comm.objects.primitives.BACnetUnsigned;
import com.callazo.green.comm.objects.primitives.Encodable;

public class BACnetFaultParameter extends BACnetChoice {
    /**
     * Both constructors build the alternatives, so each instance owns a separate tree of
     * sub-items.
     */
    public BACnetFaultParameter() {
        super();
        initialize();
    }
    public BACnetFaultParameter(int context, boolean writable){
        super(context,writable);
        initialize();
    }

    private void initialize() {
        // Most inner items are built without the context and writable arguments that the outer
        // sequences get. Position 2 holds two unsigned items and an array whose factory builds a
        // fresh 14-way choice for each element. Position 6 holds two independent numeric choices
        // of real, unsigned, double or integer, so its two items can hold different types.
        setChoices(
                //0
                new BACnetNull(0, false),
                //1
                new BACnetSequence(1, false, new Encodable[]{
                        new BACnetArray(1, BACnetCharStr::new)
                }),
                //2
                new BACnetSequence(2, false, new Encodable[]{
                        new BACnetUnsigned(),
                        new BACnetUnsigned(),
                        new BACnetArray(1, () -> new BACnetChoice(new Encodable[]{
                                new BACnetNull(0, false),
                                new BACnetReal(1, false),
                                new BACnetUnsigned(2, false),
                                new BACnetBoolean(3, false),
                                new BACnetInt(4, false),
                                new BACnetDouble(5, false),
                                new BACnetOctStr(6, false),
                                new BACnetCharStr(7, false),
                                new BACnetBitStr(8, false),
                                new BACnetEnum(9, false),
                                new BACnetDate(10, false),
                                new BACnetTime(11, false),
                                new BACnetObjId(12, false),
                                new BACnetDeviceObjectPropertyReference(13, false)

                        }))
                }),
                //3
                new BACnetSequence(3, false, new Encodable[]{
                        new BACnetArray(1, BACnetEnum::new),
                        new BACnetDeviceObjectPropertyReference()
                }),
                //4
                new BACnetSequence(4, false, new Encodable[]{
                        new BACnetArray(1, BACnetPropertyStates::new)
                }),
                //5
                new BACnetSequence(5, false, new Encodable[]{
                        new BACnetDeviceObjectPropertyReference()
                }),
                //6
                new BACnetSequence(6, false, new Encodable[]{
                        new BACnetChoice(new Encodable[]{
                                new BACnetReal(0, false),
                                new BACnetUnsigned(1, false),
                                new BACnetDouble(2, false),
                                new BACnetInt(3, false),
                        }),
                        new BACnetChoice(new Encodable[]{
                                new BACnetReal(0, false),
                                new BACnetUnsigned(1, false),
                                new BACnetDouble(2, false),
                                new BACnetInt(3, false),
                        })
                }),
                //7
                new BACnetSequence(7, false, new Encodable[]{
                        new BACnetDeviceObjectPropertyReference()
                })
        );
    }

    //region Getters for inner variables
    public BACnetNull getNone(){
        // Position 0 is the only NULL alternative; every other getter casts to BACnetSequence.
        return (BACnetNull)getChoices()[0];
    }

    public BACnetSequence getFaultCharacterstring(){
        return (BACnetSequence)getChoices()[1];
    }

    public BACnetSequence getFaultExtended(){
        return (BACnetSequence)getChoices()[2];
    }

    public BACnetSequence getFaultLifeSafety(){
        return (BACnetSequence)getChoices()[3];
    }

    public BACnetSequence getFaultState(){
        return (BACnetSequence)getChoices()[4];
    }

    public BACnetSequence getFaultStatusFlags(){
        return (BACnetSequence)getChoices()[5];
    }

    /**
     * Items 0 and 1 of this sequence are two separate BACnetChoice objects with the same four
     * alternatives at the same tags, so setting one leaves the other unchanged.
     */
    public BACnetSequence getFaultOutOfRange(){
        return (BACnetSequence)getChoices()[6];
    }

    public BACnetSequence getFaultListed(){
        return (BACnetSequence)getChoices()[7];
    }

    //endregion
}
