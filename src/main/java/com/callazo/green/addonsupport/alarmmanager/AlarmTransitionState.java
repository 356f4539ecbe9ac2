package com.callazo.green.addonsupport.alarmmanager;

/**
 * Describes an alarm transition state. An alarm transition state describes
 * the state (or range of states) that were traversed to generate an alarm. The order of
 * the alarms is not fixed and can be trended as the underlying value's value changes.
 * However, the end-state of the alarm is the current state of the alarm transition.
 *
 */
public enum AlarmTransitionState
{
    /**
     * Describes a normal transition state.
     *
     * <p>When an alarm has a current transition state of normal, it typically does
     * not require acknowledgement or returning for normal. Of course, this is
     * configurable to allow for unusual cases. Normally, if the a normal transition
     * state occurs, it will be the "from" state.</p>
     */
    NORMAL,

    /**
     * Describes a fault transition state. A fault transition state means that the
     * source of the alarm has transitioned to a state where a value, to produced
     * by an expression, equipment, etc, has encountered a fault and therefore
     * cannot produce a valid state.
     *
     * <p>Faults are treated pretty much like an off-normal condition. The
     * underlying value encountered a fault. When the fault clears the value will
     * return to a valid state (typically the value before the fault).</p>
     */
    FAULT,

    /**
     * Describes an off normal transition state. An off normal alarm state means
     * the alarm condition was triggered in some way. This does not indicate
     * an difference in the kind of alarm.
     */
    OFF_NORMAL,

    /**
     * Describes a high-limit transition state. A high limit alarm state generally
     * indicates that the alarm has transition to some limit value and should be
     * distinguished from other offnormal transition types.
     */
    HIGH_LIMIT,

    /**
     * Describes a low-limit transition state. A low limit alarm state generally
     * indicates that the alarm has transition to some limit value and should be
     * distinguished from other offnormal transition types.
     */
    LOW_LIMIT;

    /**
     * Describes the set of transition states that are not considered normal.
     */
    public static final AlarmTransitionState[] NOT_NORMAL = {
            FAULT, OFF_NORMAL, HIGH_LIMIT, LOW_LIMIT
    };
}
