package com.callazo.green.core.sched;

import com.callazo.green.common.CJTimeContent;
import com.callazo.green.core.data.CoreNode;

/**
 * A Transition represents a Green Schedule points discrete transition of state.
 * It contains 3 pieces of information, the new and previous CoreNode state, and the hour|minute value
 * at which the transition occurs.
 * <p/>
 * The field time represents the schedule time in minutes, NOT ASN Time format
 * (Use timeToASN to obtain that).
 */
public class Transition {
    /**
     * Compared by reference in equals, not with CoreNode.equals.
     */
    private CoreNode value;
    private CoreNode prevValue;
    private int time;

    /**
     * Create a duplicate of another transition
     *
     * @param copy the Transition to copy
     */
    public Transition(Transition copy) {
        time = copy.time;
        value = copy.value;
        prevValue = copy.prevValue;
    }

    /**
     * Create a Transition at the given tc time, changing to the specified value.
     * Transition specifies no previous value
     *
     * @param tc time hr:min at which the transition occurs
     * @param value value to which the point transitions
     */
    public Transition(CJTimeContent tc, CoreNode value) {
        // Example: 7:30 becomes 7 * 60 + 30 = 450 minutes.
        this(tc.hour * 60 + tc.minute, value);
    }

    /**
     * Create a Transition at the given time (minutes since midnight), changing to the specified value.
     * Transition specifies no previous value
     */
    public Transition(int time, CoreNode value) {
        this.time = time;
        this.value = value;
        this.prevValue = null;
    }

    /** Create a Transition at the given time (minutes since midnight), changing
     * from the specified previous value to the new specified value.
     */
    public Transition(int time, CoreNode value, CoreNode prevValue) {
        this.time = time;
        this.value = value;
        this.prevValue = prevValue;
    }

    /**
     * The package can fill in the previous value after the transition is built.
     */
    final void setPrevValue(CoreNode prev) {
        this.prevValue = prev;
    }

    /**
     * Get the value to which the point transitions.
     *
     * @return the value to which the point transitions.
     */
    public final CoreNode getValue() {
        return value;
    }

    /**
     * Get the value of the point prior to the transition
     *
     * @return point value prior to this transitions
     */
    public final CoreNode getPrevValue() {
        return prevValue;
    }

    /**
     * Obtain the time in minutes when the transition takes place
     *
     * @return time in min when this transitions occurs
     */
    public final int getTime() {
        return time;
    }

    /**
     * Yields the standard ASN.1 CJTime format of the time in this transiton
     * <p/>
     * <PRE>
     *    Hour   CHARACTER STRING -- 1 unsigned byte
     *    Minute CHARACTER STRING -- 1 unsigned byte
     *    Second CHARACTER STRING -- 1 unsigned byte
     *    Hun    CHARACTER STRING -- 1 unsigned byte
     * </PRE>
     *
     * @return the ASN.1 CJTime representation of this transition's time.
     */
    public byte[] timeToASN() {
        byte[] ab = new byte[4];
        // Example: 450 minutes gives hour 7 and minute 30; seconds and hundredths are always zero.
        ab[0] = (byte) (time / 60);
        ab[1] = (byte) (time % 60);
        ab[2] = 0;
        ab[3] = 0;
        return ab;
    }

    /**
     * equals is overridden without hashCode, so equal transitions can still be different keys in
     * hash-based collections.
     */
    public boolean equals(Object o) {
        if (o instanceof Transition) {
            Transition t = (Transition) o;
            return value == t.value
                    && prevValue == t.prevValue
                    && time == t.time;
        }
        return false;
    }

}
