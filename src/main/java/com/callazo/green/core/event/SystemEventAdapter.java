package com.callazo.green.core.event;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;

/**
 * Event adapter for system events of the server itself (record type 6), such as errors
 * raised by the server. There is no alarm source point: the name, text and criticality come from
 * the record; the event cannot be configured.
 */
public class SystemEventAdapter extends EventAdapter
{
    protected SystemEventAdapter(CoreDataSession session, CoreEventRecord record)
    {
        super(session, record);
    }

    @Override
    protected String getDefaultTemplate()
    {
        return "system";
    }

    @Override
    public String getSourceName()
    {
        // A source node wins when there is one. Otherwise the record's path is used, or the
        // record's short text when the path is null, empty or only whitespace.
        if (alarmSource != null)
            return alarmSource.getDisplayName();
        if (eventRecord == null)
            return null;
        String path = eventRecord.getSourcePath();
        return path == null || path.trim().length() == 0 ? eventRecord.getShortText() : path;
    }

    /** The record carries no encoded event values. */
    @Override
    public CoreNode getEventValuesNode(CoreEventRecord record)
    {
        return null;
    }

    @Override
    public String getDesignerAlarmNotes()
    {
        return "$FIELD_MESSAGE$";
    }

    @Override
    public String getDesignerReturnNotes()
    {
        return "$FIELD_MESSAGE$";
    }

    @Override
    public boolean isAlarmEnabled()
    {
        return true;
    }

    @Override
    public boolean isReturnEnabled()
    {
        // Without a record, a return is taken as expected; with one, the record decides.
        return eventRecord == null || eventRecord.getReturnExpected();
    }

    @Override
    public boolean isCritical()
    {
        // Without a record, the event is not critical.
        return eventRecord != null && eventRecord.getCritical();
    }

    @Override
    public boolean isAlarmEnabledConfigurable()
    {
        return false;
    }

    @Override
    public void setAlarmEnabled(boolean val)
    {
        throw new UnsupportedOperationException("Cannot enable/disable System events");
    }

    @Override
    public boolean isReturnEnabledConfigurable()
    {
        return false;
    }

    @Override
    public void setReturnEnabled(boolean val)
    {
        throw new UnsupportedOperationException("Cannot enable/disable returns of System events");
    }

    @Override
    public boolean isCriticalConfigurable()
    {
        return false;
    }

    /**
     * Criticality cannot be set: nothing changes and false is returned.
     */
    @Override
    public boolean setCritical(boolean val)
    {
        return false;
    }
}
