/*
 * Reached on local access denial; it reuses the not-connected polling, so a later tick can leave
 * it, and it differs only in reporting DISABLED.
 */
package com.callazo.green.fieldassistant.rnetlistener;

import com.callazo.green.common.CJTrace;

public class RnetDisabledState extends RnetNotConnectedState implements RnetState
{
    private final static CJTrace trace = new CJTrace(RnetDisabledState.class);

    public RnetDisabledState(RnetListener listener)
    {
        super(listener);
    }

    @Override
    public States toState()
    {
        return States.DISABLED;
    }
}
