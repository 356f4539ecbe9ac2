/*
 * Variant of the not-connected state that reports DENIED but inherits every transition decision
 * unchanged.
 */
package com.callazo.green.fieldassistant.rnetlistener;

public class RnetDeniedState extends RnetNotConnectedState implements RnetState
{
	public RnetDeniedState(RnetListener listener)
    {
    	super(listener);
    }
	
	@Override
    public States toState()
    {
        return States.DENIED;
    }
}
