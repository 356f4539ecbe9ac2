package com.callazo.green.core.event;

import com.callazo.green.core.data.CoreDataSession;

/**
 * Event adapter for alarms propagated from another server (record type 7). As for system events,
 * there is no local alarm source: the name, text and criticality come from the record; the alarm
 * cannot be configured here.
 */
public class PropServEventAdapter extends SystemEventAdapter
{
    protected PropServEventAdapter(CoreDataSession session, CoreEventRecord record)
    {
        super(session, record);
    }

    /**
     * Only the template differs from a system event; the name, text and criticality are read as
     * SystemEventAdapter reads them.
     */
    @Override
    protected String getDefaultTemplate()
    {
        return "propserv";
    }

    /**
     * The same refusal as SystemEventAdapter, with a message naming PropServ events.
     */
    @Override
    public void setAlarmEnabled(boolean val)
    {
        throw new UnsupportedOperationException("Cannot enable/disable PropServ events");
    }

    @Override
    public void setReturnEnabled(boolean val)
    {
        throw new UnsupportedOperationException("Cannot enable/disable returns of PropServ events");
    }
}
