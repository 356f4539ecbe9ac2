package com.callazo.green.core.sched;

import com.callazo.green.common.CJException;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.data.CoreNode;

import java.util.List;

/**
 * Schedule resolver for CMnet equipment. Stand-in: the CMnet (legacy) schedule data format and
 * its write request are not known from this code, so resolving and writing are refused with a
 * ScheduleException instead of sending guessed data to a device.
 */
public class CMnetResolver implements Resolver
{
    public Object resolveScheduleData(CoreNode targetNode, List orderedSchedules, ScheduleCategory cat) throws ScheduleException
    {
        throw new ScheduleException("CMnet schedule resolution is not supported (" + targetNode + ")");
    }

    public void applyResolvedSchedule(Connection conn, CoreNode node, Object sched) throws CJException
    {
        throw new ScheduleException("Writing CMnet schedules is not supported (" + node + ")");
    }
}
