/*
 * Status observer that logs messages to the given trace at detail level. It holds a cancel flag
 * that setCanceled raises and operationHasBeenCanceled lowers again, and the flag is volatile so
 * it can be read across threads.
 */
package com.callazo.green.core.equipmentbuilder;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.salamander.equipmentbuilder.autogenerate.EquipmentBuilderStatusObserver;

public class TraceStatusObserver implements EquipmentBuilderStatusObserver
{
    protected volatile boolean hasCancelled = false;
    CJTrace trace;

    public TraceStatusObserver(CJTrace trace)
    {
        this.trace = trace;
    }

    public void setCanceled()
    {
        hasCancelled = true;
    }

    public void receiveStatus(String message)
    {
        if(trace.detail)
            trace.info(message);
    }

    public boolean hasCancelled()
    {
        return hasCancelled;
    }

    public void operationHasBeenCanceled()
    {
        hasCancelled = false;
    }
}
