package com.callazo.green.commbase;

/**
 * Receives events from a protocol stack layer (see NetLayer.notifyListeners). The meaning of the
 * type and of the argument is defined by the protocol, e.g. a router address for a network found.
 */
public interface StackListener
{
    /**
     * The interface fixes neither the type values nor the argument's class; implementations cast
     * according to type.
     */
    public void stackEvent(int type, Object argument);
}
