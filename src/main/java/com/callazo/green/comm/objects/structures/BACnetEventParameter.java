/*
 * Models an event parameter as a choice among alternatives, one per event type, each mostly a
 * sequence whose item 0 is an unsigned time delay and whose other items hold type-specific
 * settings. The constructors fill in the alternatives. Callers then pick a type with setEventType,
 * configure values through the setters and typed getters, and call evaluate or evaluateFault to
 * turn a monitored value into an event state. Change-of-state and out-of-range evaluation read
 * their settings from the alternatives, while the two fault-value lists are separate fields that
 * are never encoded. Encoding and decoding come from the base choice and touch only the selected
 * alternative.
 */
package com.callazo.green.comm.objects.structures;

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
import com.callazo.green.common.CJTrace;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class BACnetEventParameter extends BACnetChoice{
    private static final CJTrace trace = new CJTrace(BACnetEventParameter.class);

    public BACnetEventParameter(){
        // super() reaches the base varargs constructor with an empty array, so there are no
        // alternatives and getCurrent returns null until initialize runs.
        super();
        initialize();
    }

    public BACnetEventParameter(int context, boolean writable){
        super(context, writable);
        initialize();
    }

    /**
     * Runs once per instance, so each parameter owns fresh alternative objects and setters on one
     * parameter cannot change another's settings.
     */
    private void initialize(){
        // Lookup by getCurrent uses the context given to each entry, while the getters below index
        // this array by position. The two agree only up to position 5, since context 7 sits at
        // position 6, so any new entry must be placed with both in mind. Every entry whose context
        // passes isTimeDelayed keeps a BACnetUnsigned at item 0, which findTimeDelay casts without
        // checking. The BUFFER_READY list builds a new inner choice for each element because each
        // choice instance remembers its own selected alternative.
        setChoices(
                // ChANGE_OF_BITSTRING (0)
                new BACnetSequence(0, false,
                        new BACnetUnsigned(0, true),
                        new BACnetBitStr(1, true),
                        new BACnetList<>(2, true, BACnetBitStr::new)
                ),
                // CHANGE_OF_STATE (1)
                new BACnetSequence(1, false,
                        new BACnetUnsigned(0, true),
                        new BACnetList<>(1, true, BACnetPropertyStates::new)
                ),
                // CHANGE_OF_VALUE (2)
                new BACnetSequence(2, false,
                        new BACnetUnsigned(0, true),
                        new BACnetChoice(1, true,
                                new BACnetBitStr(0, false),
                                new BACnetReal(1, false)
                        )
                ),
                // COMMAND_FAILURE (3)
                new BACnetSequence(3, false,
                        new BACnetUnsigned(0, true),
                        new BACnetDeviceObjectPropertyReference(1, true)
                ),
                // FLOATING_LIMIT (4)
                new BACnetSequence(4, false,
                        new BACnetUnsigned(0, true),
                        new BACnetDeviceObjectPropertyReference(1, true),
                        new BACnetReal(2, true),
                        new BACnetReal(3, true),
                        new BACnetReal(4, true)
                ),
                // OUT_OF_RANGE (5)
                new BACnetSequence(5, false,
                        new BACnetUnsigned(0, true),
                        new BACnetReal(1, true),
                        new BACnetReal(2, true),
                        new BACnetReal(3, true)
                ),
                // CHANGE_OF_LIFE_SAFETY (7)
                new BACnetSequence(7, false,
                        new BACnetUnsigned(0, true),
                        new BACnetUnsigned(1, true)
                ),
                // CHANGE_OF_EXTENDED (8)
                new BACnetSequence(8, false,
                        new BACnetUnsigned(0, true),
                        new BACnetList<>(1, true, BACnetEnum::new),
                        new BACnetList<>(2, true, BACnetEnum::new),
                        new BACnetDeviceObjectPropertyReference(3, true)
                ),
                // BUFFER_READY (9)
                new BACnetSequence(9, false,
                        new BACnetUnsigned(0, true),
                        new BACnetUnsigned(1, true),
                        new BACnetList<>(2, true, () -> new BACnetChoice(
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
                        ))
                ),
                // UNSIGNED_RANGE (10)
                new BACnetSequence(10, false,
                        new BACnetUnsigned(0, true),
                        new BACnetUnsigned(1, true)
                ),
                // ACCESS_EVENT (11)
                new BACnetSequence(11, false,
                        new BACnetUnsigned(0, true),
                        new BACnetUnsigned(1, true),
                        new BACnetUnsigned(2, true)
                ),
                // DOUBLE_OUT_OF_RANGE (12)
                new BACnetSequence(13, false,
                        new BACnetArray<>(0, true, 1, BACnetEnum::new),
                        new BACnetDeviceObjectPropertyReference(1, true)
                ),
                // SIGNED_OUT_OF_RANGE (13)
                new BACnetSequence(14, false,
                        new BACnetUnsigned(0, true),
                        new BACnetDouble(1, true),
                        new BACnetDouble(2, true),
                        new BACnetDouble(3, true)
                ),
                // UNSIGNED_OUT_OF_RANGE (14)
                new BACnetSequence(15, false,
                        new BACnetUnsigned(0, true),
                        new BACnetInt(1, true),
                        new BACnetInt(2, true),
                        new BACnetUnsigned(3, true)
                ),
                // CHANGE_OF_CHARACTERSTRING (15)
                new BACnetSequence(16, false,
                        new BACnetUnsigned(0, true),
                        new BACnetUnsigned(1, true),
                        new BACnetUnsigned(2, true),
                        new BACnetUnsigned(3, true)
                ),
                // CHANGE_OF_STATUS_FLAGS (16)
                new BACnetSequence(17, false,
                        new BACnetUnsigned(0, true),
                        new BACnetArray<>(1, true, 1, BACnetCharStr::new)
                ),
                // CHANGE_OF_RELIABILITY (17)
                new BACnetSequence(18, false,
                        new BACnetUnsigned(0, true),
                        new BACnetBoolSet(1, true, 4)
                ),
                // NONE (18)
                new BACnetNull(19, false),
                // CHANGE_OF_DISCRETE_VALUE (18)
                new BACnetSequence(18, false,
                        new BACnetUnsigned(0, true)
                ),
                // CHANGE_OF_TIMER (18)
                new BACnetSequence(18, false,
                        new BACnetUnsigned(0, true),
                        new BACnetArray<>(1, true, 1, BACnetEnum::new),
                        new BACnetDeviceObjectPropertyReference(2, true)
                )
        );
    }

    /**
     * Maps the current choice number straight to an EventTypeValues ordinal, so the stored number
     * must be an ordinal as written by setEventType; the initial -1 throws
     * ArrayIndexOutOfBoundsException. Only change of state and out of range compare the value, and
     * out of range requires a BACnetReal. Command failure is left to evaluateFault and yields
     * NORMAL here, and every other type yields FAULT.
     */
    public EventStateValues evaluate(Encodable value, EventStateValues currentState){
        EventTypeValues choice = EventTypeValues.values()[getCurrentChoice()];
        switch (choice){
            case CHANGE_OF_STATE:
                return handleChangeOfState(value);
            case OUT_OF_RANGE:
                return handleOutOfRange((BACnetReal)value, currentState);
            case COMMAND_FAILURE:
                //Handled by evaluateFault.
                return EventStateValues.NORMAL;
        }
        //#TODO Implement all event types.
        return EventStateValues.FAULT;
    }

    /**
     * Checks the unsigned fault list first, then the enum list, and any match gives FAULT. The
     * value is cast to a list's element type only when that list is non-empty, so an empty list
     * accepts any value. With no match, a current FAULT clears to NORMAL, and any other state,
     * such as OFFNORMAL, passes through unchanged.
     */
    public EventStateValues evaluateFault(Encodable value, EventStateValues currentState ){
        for (BACnetUnsigned state: unsignedFaultStateList){
            if (isInUnsignedFault(state,value)){
                return EventStateValues.FAULT;
            }
        }

        for (BACnetEnum state: enumFaultStateList){
            if (isInEnumFault(state,value)){
                return EventStateValues.FAULT;
            }
        }

        // a value no longer in fault returns to normal
        return currentState == EventStateValues.FAULT ? EventStateValues.NORMAL : currentState;
    }

    /**
     * The fault values live outside the choice alternatives, so encodeProperty and decodeProperty
     * never write or read them. The setters below replace their contents in place.
     */
    List<BACnetUnsigned> unsignedFaultStateList = new ArrayList<BACnetUnsigned>();
    List<BACnetEnum>     enumFaultStateList     = new ArrayList<BACnetEnum>();

    @NotNull
    private EventStateValues handleChangeOfState(Encodable value){
        BACnetSequence changeOfState = getChangeOfState();
        BACnetList<BACnetPropertyStates> stateList = (BACnetList<BACnetPropertyStates>) changeOfState.getItem(1);
        for(BACnetPropertyStates state: stateList.getItems()){
            if (isInAlarm(state,value)) {
                return EventStateValues.OFFNORMAL;
            }
        }
        return EventStateValues.NORMAL;
    }

    private boolean isInUnsignedFault(BACnetUnsigned state,Encodable value){
        return state.getValue() == ((BACnetUnsigned) value).getValue();
    }

    private boolean isInEnumFault(BACnetEnum state,Encodable value){
        return state.getValue() == ((BACnetEnum) value).getValue();
    }


    /**
     * The comparison follows the context of the alarm entry's selected alternative: 0 compares
     * booleans, 11 and 63 compare unsigned values, 41 compares signed integers, and any other
     * context compares enumerations via getBinaryValue. Each case casts the monitored value to
     * that type, so a value of another type throws ClassCastException.
     */
    private boolean isInAlarm(BACnetPropertyStates state, Encodable value){
        Encodable checkedValue = state.getCurrent();
        int choice = checkedValue.getContext();
        BACnetPropertyStates valueAsPropertyState = new BACnetPropertyStates();
        valueAsPropertyState.setCurrentChoice(choice);
        boolean inAlarm = false;
        switch (choice) {
            case 0:
                BACnetBoolean currentValue = (BACnetBoolean)value;
                BACnetBoolean alarmValue = state.getBooleanValue();
                inAlarm = currentValue.getValue() == alarmValue.getValue();
                break;
            case 11:
            case 63:
                BACnetUnsigned unsignedValue  = (BACnetUnsigned) value;
                BACnetUnsigned unsignedAlarm  = state.getUnsignedValue();
                inAlarm = unsignedValue.getValue() == unsignedAlarm.getValue();
                break;
            case 41:
                BACnetInt intValue  = (BACnetInt) value;
                BACnetInt intAlarm  = state.getIntegerValue();
                inAlarm = intValue.getValue() == intAlarm.getValue();
                break;

            default:
                BACnetEnum enumValue = (BACnetEnum)value;
                BACnetEnum enumAlarm = state.getBinaryValue();
                inAlarm = enumValue.getValue() == enumAlarm.getValue();
        }
        return inAlarm;
    }

    /**
     * The limits are read again from the out-of-range alternative on every call, and the deadband
     * only narrows the band for returning to NORMAL. With low 10, high 90 and deadband 2, a value
     * of 5 gives LOW_LIMIT, 95 gives HIGH_LIMIT and 50 gives NORMAL. A value of 11, or exactly 10,
     * keeps currentState, so a value just back inside a limit stays in its alarm state.
     */
    private EventStateValues handleOutOfRange(BACnetReal value, EventStateValues currentState){
        float fval = value.getValue();

        if (fval < getLowLimit()) return EventStateValues.LOW_LIMIT;
        if (fval > getHighLimit()) return EventStateValues.HIGH_LIMIT;
        if (fval > getLowLimit() + getDeadband() && fval < getHighLimit() - getDeadband()) return EventStateValues.NORMAL;

        return currentState;
    }

    /**
     * Contexts 7, 9, 10, 13 and 19 count as having no time delay. Every other alternative is
     * treated as a sequence with the delay at item 0.
     */
    private boolean isTimeDelayed(int choiceNum){
        return choiceNum != 7 && choiceNum != 9 && choiceNum != 10 && choiceNum != 13 && choiceNum != 19;
    }

    private BACnetUnsigned findTimeDelay(Encodable param){
        if (isTimeDelayed(param.getContext())){
            // The cast to BACnetSequence would throw for a non-sequence alternative, which is why
            // context 19, the BACnetNull entry, is excluded by isTimeDelayed.
            return (BACnetUnsigned)((BACnetSequence)param).getItem(0);
        }
        return null;
    }

    /**
     * Returns 0 when the selected alternative has no delay slot. The lookup goes through
     * getCurrent, so a choice with no matching context reads the first alternative's delay.
     */
    public int getTimeDelay(){
        BACnetUnsigned timeDelay = findTimeDelay(getCurrent());
        if (timeDelay != null){
            return timeDelay.getValue();
        }

        return 0;
    }

    /**
     * Writes the delay into every alternative that has one, not only the selected one, so the
     * value survives a later setEventType.
     */
    public void setTimeDelay(int timedelay){
        for (Encodable choice : getChoices()){
            BACnetUnsigned timeDelay = findTimeDelay(choice);
            if (timeDelay != null){
                timeDelay.setValue(timedelay);
            }
        }
    }

    /**
     * Stores the enum ordinal as the choice number. getCurrent then looks for the alternative
     * whose context equals that number and falls back to the first alternative when none does.
     */
    public void setEventType(EventTypeValues type){
        setCurrentChoice(type.ordinal());
    }

    /**
     * Inverse of setEventType; it throws ArrayIndexOutOfBoundsException while no type is set (-1).
     */
    public EventTypeValues getEventType(){
        return EventTypeValues.values()[getCurrentChoice()];
    }

    /**
     * Replaces the change-of-state alarm list whatever type is selected, so the list can be
     * configured before setEventType.
     */
    public void setListOfValues(List<BACnetPropertyStates> values) {
        BACnetList<BACnetPropertyStates> stateList = (BACnetList<BACnetPropertyStates>) getChangeOfState().getItem(1);
        stateList.setItems(values);
    }

    /**
     * The entries are copied into the existing list, so later structural changes to the caller's
     * list do not affect the stored fault states.
     */
    public void setUnsignedFaultListOfValues(List<BACnetUnsigned> values) {
        unsignedFaultStateList.clear();
        unsignedFaultStateList.addAll(values);
    }

    public void setEnumFaultListOfValues(List<BACnetEnum> values) {
        enumFaultStateList.clear();
        enumFaultStateList.addAll(values);
    }

    /**
     * Low limit, high limit and deadband are items 1, 2 and 3 of the out-of-range alternative;
     * item 0 is its time delay.
     */
    public float getLowLimit() {
        return ((BACnetReal) (getOutOfRange().getItem(1))).getValue();
    }

    public float getHighLimit() {
        return ((BACnetReal) (getOutOfRange().getItem(2))).getValue();
    }

    public float getDeadband() {
        return ((BACnetReal) (getOutOfRange().getItem(3))).getValue();
    }

    /**
     * These getters index the alternatives array by position, not by context, so each returns
     * whatever initialize placed at that position.
     */
    public BACnetSequence getChangeOfBitstring() {
        return (BACnetSequence) getChoices()[0];
    }

    public BACnetSequence getChangeOfState() {
        return (BACnetSequence) getChoices()[1];
    }

    public BACnetSequence getChangeOfValue() {
        return (BACnetSequence) getChoices()[2];
    }

    public BACnetSequence getCommandFailure() {
        return (BACnetSequence) getChoices()[3];
    }

    public BACnetSequence getFloatingLimit() {
        return (BACnetSequence) getChoices()[4];
    }

    public BACnetSequence getOutOfRange() {
        return (BACnetSequence) getChoices()[5];
    }

    public BACnetSequence getOldBufferReady() {
        return (BACnetSequence) getChoices()[6];
    }

    public BACnetSequence getChangeOfLifeSafety() {
        return (BACnetSequence) getChoices()[7];
    }

    public BACnetSequence getExtended() {
        return (BACnetSequence) getChoices()[8];
    }

    public BACnetSequence getBufferReady() {
        return (BACnetSequence) getChoices()[9];
    }

    public BACnetSequence getUnsignedRange() {
        return (BACnetSequence) getChoices()[10];
    }

    public BACnetSequence getAccessEvent() {
        return (BACnetSequence) getChoices()[11];
    }

    public BACnetSequence getDoubleOutOfRange() {
        return (BACnetSequence) getChoices()[12];
    }

    public BACnetSequence getSignedOutOfRange() {
        return (BACnetSequence) getChoices()[13];
    }

    public BACnetSequence getUnsignedOutOfRange() {
        return (BACnetSequence) getChoices()[14];
    }

    public BACnetSequence getChangeOfCharstring() {
        return (BACnetSequence) getChoices()[15];
    }

    public BACnetSequence getChangeOfStatusFlags() {
        return (BACnetSequence) getChoices()[16];
    }

    /**
     * Position 17 holds the only alternative that is not a sequence, hence the BACnetNull return
     * type.
     */
    public BACnetNull getNone() {
        return (BACnetNull) getChoices()[17];
    }

    /**
     * Positions 18 and 19 carry context 18, the same as position 16. Context lookup in getCurrent
     * therefore stops at position 16, and these two are reached only by position.
     */
    public BACnetSequence getChangeOfDiscreteValue() {
        return (BACnetSequence) getChoices()[18];
    }

    public BACnetSequence getChangeOfTimer() {
        return (BACnetSequence) getChoices()[19];
    }


}
