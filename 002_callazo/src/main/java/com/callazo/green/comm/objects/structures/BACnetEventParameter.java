/*
 * Builds a BACnetChoice whose alternatives hold the parameters of each event algorithm, and
 * evaluates a monitored value against the selected alternative. The constructor fills the choice
 * tree once. Callers then pick an alternative with setEventType, fill it through the getters,
 * setListOfValues or setTimeDelay, and call evaluate to get the next event state. Only the
 * change-of-state and out-of-range alternatives are evaluated from their parameters; the other
 * event types give a fixed result. The getters and the event type index the alternatives by array
 * position, which differs from their context tags after position 5.
 */
package com.callazo.green.comm.objects.structures;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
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
import com.callazo.green.commbase.api.CommException;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * This structure is defined to hold information about the event or algorithmic change-of-state conditions of an object
 * that is to be monitored.
 */
public class BACnetEventParameter extends BACnetChoice {
    /**
     * Both constructors call initialize, so every instance owns its own tree of alternatives and
     * sub-items.
     */
    public BACnetEventParameter() {
        super();
        initialize();
    }
    /**
     * Same as the default constructor, except that the choice itself gets the given context tag
     * and writable flag.
     */
    public BACnetEventParameter(int context, boolean writable){
        super(context,writable);
        initialize();
    }

    private void initialize() {
        // The getters and the event type use the order of these alternatives. Tags 6 and 12 are
        // skipped and the last two sequences reuse tag 18, so position and tag differ after
        // position 5: position 6 has tag 7, position 11 has tag 13, and positions 16, 18 and 19
        // all have tag 18. Most sequences start with an unsigned at tag 0, which findTimeDelay
        // reads as the time delay. List and array items are given a factory that builds a new
        // element object on each call.
        setChoices(
                //0
                new BACnetSequence(0,false,new Encodable[]{
                        new BACnetUnsigned(0,true),
                        new BACnetBitStr(1,true),
                        new BACnetList<>(2,true,BACnetBitStr::new)
                }),
                //1
                new BACnetSequence(1,false,new Encodable[]{
                        new BACnetUnsigned(0,true),
                        new BACnetList<>(1,true, BACnetPropertyStates::new),
                }),
                //2
                new BACnetSequence(2,false,new Encodable[]{
                        new BACnetUnsigned(0,true),
                        new BACnetChoice(1,true,new Encodable[]{
                                new BACnetBitStr(0,false),
                                new BACnetReal(1,false)
                        })
                }),
                //3
                new BACnetSequence(3,false,new Encodable[]{
                        new BACnetUnsigned(0,true),
                        new BACnetDeviceObjectPropertyReference(1,true)
                }),
                //4
                new BACnetSequence(4,false,new Encodable[]{
                        new BACnetUnsigned(0,true),
                        new BACnetDeviceObjectPropertyReference(1,true),
                        new BACnetReal(2,true),
                        new BACnetReal(3,true),
                        new BACnetReal(4,true)
                }),
                //5
                new BACnetSequence(5,false,new Encodable[]{
                        new BACnetUnsigned(0,true),
                        new BACnetReal(1,true),
                        new BACnetReal(2,true),
                        new BACnetReal(3,true)
                }),
                //6 is not used
                //7
                new BACnetSequence(7,false,new Encodable[]{
                        new BACnetUnsigned(0,true),
                        new BACnetUnsigned(1,true)
                }),
                //8
                new BACnetSequence(8,false,new Encodable[]{
                        new BACnetUnsigned(0,true),
                        new BACnetList<>(1,true, BACnetEnum::new),
                        new BACnetList<>(2,true, BACnetEnum::new),
                        new BACnetDeviceObjectPropertyReference(3,true)
                }),
                //9
                new BACnetSequence(9,false,new Encodable[]{
                        new BACnetUnsigned(0,true),
                        new BACnetUnsigned(1,true),
                        new BACnetList<>(2,true, () -> new BACnetChoice(new Encodable[]{
                                new BACnetNull(0, false),
                                new BACnetReal(1,false),
                                new BACnetUnsigned(2,false),
                                new BACnetBoolean(3,false),
                                new BACnetInt(4,false),
                                new BACnetDouble(5,false),
                                new BACnetOctStr(6,false),
                                new BACnetCharStr(7,false),
                                new BACnetBitStr(8,false),
                                new BACnetEnum(9,false),
                                new BACnetDate(10,false),
                                new BACnetTime(11,false),
                                new BACnetObjId(12,false),
                                new BACnetDeviceObjectPropertyReference(13,false)
                        }))
                }),
                //10
                new BACnetSequence(10,false,new Encodable[]{
                       new BACnetUnsigned(0,true),
                       new BACnetUnsigned(1,true)
                }),
                //11
                new BACnetSequence(11,false,new Encodable[]{
                        new BACnetUnsigned(0,true),
                        new BACnetUnsigned(1,true),
                        new BACnetUnsigned(2,true)
                }),
                //12 is not used
                //13
                new BACnetSequence(13,false,new Encodable[]{
                        new BACnetArray(0,true,1, BACnetEnum::new),
                        new BACnetDeviceObjectPropertyReference(1,true)
                }),
                //14
                new BACnetSequence(14,false,new Encodable[]{
                        new BACnetUnsigned(0,true),
                        new BACnetDouble(1,true),
                        new BACnetDouble(2,true),
                        new BACnetDouble(3,true)
                }),
                //15
                new BACnetSequence(15,false,new Encodable[]{
                        new BACnetUnsigned(0,true),
                        new BACnetInt(1,true),
                        new BACnetInt(2,true),
                        new BACnetUnsigned(3,true)
                }),
                //16
                new BACnetSequence(16,false,new Encodable[]{
                        new BACnetUnsigned(0,true),
                        new BACnetUnsigned(1,true),
                        new BACnetUnsigned(2,true),
                        new BACnetUnsigned(3,true)
                }),
                //17
                new BACnetSequence(17,false,new Encodable[]{
                        new BACnetUnsigned(0,true),
                        new BACnetArray(1,true,1, BACnetCharStr::new),
                }),
                //18
                new BACnetSequence(18,false,new Encodable[]{
                        new BACnetUnsigned(0,true),
                        new BACnetBoolSet(1,true,4)
                }),
                //19
                new BACnetNull(19,false),
                // 20, encoded with context 18
                new BACnetSequence(18,false,new Encodable[]{
                        new BACnetUnsigned(0,true)
                }),
                // 21, encoded with context 18
                new BACnetSequence(18,false,new Encodable[]{
                        new BACnetUnsigned(0,true),
                        new BACnetArray(1,true,1, BACnetEnum::new),
                        new BACnetDeviceObjectPropertyReference(2,true)
                })
        );
    }

    /**
     * Uses the current choice number as an ordinal into EventTypeValues, the same mapping that
     * setEventType and getEventType use. A choice number past the end of the enum makes the array
     * lookup throw.
     */
    public EventStateValues evaluate(Encodable value, EventStateValues currentState){
        // TODO: currently only change-of-state and out of range is implemented
        EventTypeValues choice = EventTypeValues.values()[getCurrentChoice()];
        switch (choice){
            case CHANGE_OF_STATE:
                return handleChangeOfState(value);
            case OUT_OF_RANGE:
                // Here value must be a BACnetReal; any other Encodable makes the cast throw
                // ClassCastException.
                return handleOutOfRange((BACnetReal)value, currentState);
            // Command failure is not evaluated and always reports NORMAL, while every event type
            // without a case reports FAULT.
            case COMMAND_FAILURE:
                return EventStateValues.NORMAL;
            default:
                return EventStateValues.FAULT;
        }
    }

    @NotNull
    private EventStateValues handleChangeOfState(Encodable value) {
        BACnetSequence changeOfState = getChangeOfState();
        @SuppressWarnings("unchecked")
        BACnetList<BACnetPropertyStates> stateList = (BACnetList<BACnetPropertyStates>) changeOfState.getItem(1);
        ASNBuffer buf = new ASNBuffer(10);
        try {
            // Values are compared by their encoded bytes, not by object equality, so the value and
            // a state's current alternative match only when they encode to identical byte arrays.
            value.encodeProperty(buf);
            byte[] valueBytes = buf.getData();

            // The first matching state ends the search with OFFNORMAL; an empty list never
            // matches, so the result is NORMAL.
            for (BACnetPropertyStates state : stateList.getItems()) {
                Encodable checkedValue = state.getCurrent();
                ASNBuffer buff2 = new ASNBuffer(10);
                checkedValue.encodeProperty(buff2);
                byte[] checkedBytes = buff2.getData();

                if (Arrays.equals(checkedBytes, valueBytes)) {
                    return EventStateValues.OFFNORMAL;
                }
            }
        } catch (CommException e) {
            // Ignore
        }

        return EventStateValues.NORMAL;
    }

    /**
     * A value below the low limit gives LOW_LIMIT and one above the high limit gives HIGH_LIMIT. A
     * value strictly inside the band, narrowed by the deadband on both sides, gives NORMAL;
     * anything in between keeps currentState. With low 10, high 50 and deadband 2: 9 gives
     * LOW_LIMIT, 11 keeps the current state, 30 gives NORMAL, 49 keeps the current state and 51
     * gives HIGH_LIMIT. Exactly 10 or 50 also keeps the current state.
     */
    private EventStateValues handleOutOfRange(BACnetReal value, EventStateValues currentState){
        float fval = value.getValue();
        if (fval < getLowLimit()) {
            return EventStateValues.LOW_LIMIT;
        } else if (fval > getHighLimit()) {
            return EventStateValues.HIGH_LIMIT;
        } else if ((fval > getLowLimit() + getDeadband()) &&
                (fval < getHighLimit() - getDeadband())) {
            return EventStateValues.NORMAL;
        }
        return currentState;
    }

    /**
     * Takes a context tag and returns false for the alternatives not read as having a time delay
     * at item 0. For tag 13 the first item is an array, and tag 19 is a NULL rather than a
     * sequence, so findTimeDelay must not cast these. Tags 7, 9 and 10 start with an unsigned but
     * are still excluded.
     */
    private boolean isTimeDelayed(int choiceNum){
        return !(choiceNum == 7 || choiceNum == 9 || choiceNum == 10 || choiceNum == 13 || choiceNum == 19);
    }

    /**
     * Works from the alternative's context tag, not its array position. For a time-delayed
     * alternative it returns item 0; otherwise it returns null.
     */
    private BACnetUnsigned findTimeDelay(Encodable param){
        if (isTimeDelayed(param.getContext())) {
            return (BACnetUnsigned) ((BACnetSequence) param).getItem(0);
        } else {
            return null;
        }
    }

    /**
     * Reads the delay of the currently selected alternative. It returns 0 when that alternative
     * has no delay field, so 0 cannot distinguish a missing field from a zero delay.
     */
    public int getTimeDelay(){
        BACnetUnsigned timeDelay = findTimeDelay(getCurrent());
        return (timeDelay != null) ? timeDelay.getValue() : 0;
    }

    /**
     * Writes the delay into every alternative that has one, not just the current choice, so the
     * value survives a later setEventType. All three tag-18 sequences receive it.
     */
    public void setTimeDelay(int timedelay) {
        for (Encodable choice : getChoices()) {
            BACnetUnsigned timeDelay = findTimeDelay(choice);
            if (timeDelay != null){
                timeDelay.setValue(timedelay);
            }
        }
    }

    /**
     * Selects the alternative whose number equals the enum's ordinal; its parameters are then
     * reached through the positional getters below.
     */
    public void setEventType(EventTypeValues type){
        setCurrentChoice(type.ordinal());
    }

    public EventTypeValues getEventType(){
        return  EventTypeValues.values()[getCurrentChoice()];
    }

    /**
     * Replaces the state list of the change-of-state alternative whatever the current choice is;
     * handleChangeOfState reads this list. The unchecked cast relies on item 1 being the
     * property-state list built in initialize.
     */
    public void setListOfValues(List<BACnetPropertyStates> values) {
        BACnetList<BACnetPropertyStates> stateList = (BACnetList<BACnetPropertyStates>) getChangeOfState().getItem(1);
        stateList.setItems(values);
    }

    /**
     * The low limit, high limit and deadband are items 1, 2 and 3 of the out-of-range sequence at
     * position 5, whose item 0 is the time delay. They are read from that sequence even when
     * another event type is selected.
     */
    public float getLowLimit(){
        return ((BACnetReal)getOutOfRange().getItem(1)).getValue();
    }

    public float getHighLimit(){
        return ((BACnetReal)getOutOfRange().getItem(2)).getValue();
    }

    public float getDeadband(){
        return ((BACnetReal)getOutOfRange().getItem(3)).getValue();
    }

    //region Getters for inner variables
    public BACnetSequence getChangeOfBitstring(){
        // Each getter casts the alternative at a fixed array position. Positions 0 to 5 equal
        // their tags, positions 6 to 10 hold tags 7 to 11, and positions 11 to 17 hold tags 13 to
        // 19. Positions 18 and 19 hold two more tag-18 sequences.
        return (BACnetSequence)getChoices()[0];
    }

    public BACnetSequence getChangeOfState(){
        return (BACnetSequence)getChoices()[1];
    }

    public BACnetSequence getChangeOfValue(){
        return (BACnetSequence)getChoices()[2];
    }

    public BACnetSequence getCommandFailure(){
        return (BACnetSequence)getChoices()[3];
    }

    public BACnetSequence getFloatingLimit(){
        return (BACnetSequence)getChoices()[4];
    }

    public BACnetSequence getOutOfRange(){
        return (BACnetSequence)getChoices()[5];
    }

    public BACnetSequence getOldBufferReady(){
        // Position 6 holds the sequence tagged 7, which has two unsigned items.
        return (BACnetSequence)getChoices()[6];
    }

    public BACnetSequence getChangeOfLifeSafety(){
        return (BACnetSequence)getChoices()[7];
    }

    public BACnetSequence getExtended(){
        return (BACnetSequence)getChoices()[8];
    }

    public BACnetSequence getBufferReady(){
        return (BACnetSequence)getChoices()[9];
    }

    public BACnetSequence getUnsignedRange(){
        return (BACnetSequence)getChoices()[10];
    }

    public BACnetSequence getAccessEvent(){
        return (BACnetSequence)getChoices()[11];
    }

    public BACnetSequence getDoubleOutOfRange(){
        return (BACnetSequence)getChoices()[12];
    }

    public BACnetSequence getSignedOutOfRange(){
        return (BACnetSequence)getChoices()[13];
    }

    public BACnetSequence getUnsignedOutOfRange(){
        return (BACnetSequence)getChoices()[14];
    }

    public BACnetSequence getChangeOfCharstring(){
        return (BACnetSequence)getChoices()[15];
    }

    public BACnetSequence getChangeOfStatusFlags(){
        return (BACnetSequence)getChoices()[16];
    }

    public BACnetNull getNone(){
        // Position 17 is the only alternative that is not a sequence: a NULL tagged 19.
        return (BACnetNull)getChoices()[17];
    }

    public BACnetSequence getChangeOfDiscreteValue(){
        // Positions 18 and 19 are the alternatives marked 20 and 21 in initialize, both encoded
        // with tag 18 like position 16.
        return (BACnetSequence)getChoices()[18];
    }

    public BACnetSequence getChangeOfTimer(){
        return (BACnetSequence)getChoices()[19];
    }

     //endregion

}
