package com.callazo.green.fieldassistant.rnetlistener;

/**
 * One state of the Rnet listener; getNextState is called once per tick and may block.
 */
public interface RnetState
{
    /**
     * Values reported to callers for each state object.
     */
    enum States
    {
        NOT_CONNECTED,
        LOCATION_LOOKUP,
        CONNECTED,
        DISABLED,
        DENIED,
        UNSUPPORTED
    };

    /** @return the next rnet state, based on the current state
     */
    RnetState getNextState();

    /** @return the current state
     */
    States toState();
}
