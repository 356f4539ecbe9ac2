package com.callazo.green.core.sched;

import com.callazo.green.comm.cmnet.protocol.CMnetBuffer;
import com.callazo.green.comm.cmnet.service.CMnetFileContainer;
import com.callazo.green.comm.cmnet.service.CMnetServiceRequest;
import com.callazo.green.commbase.api.TuningParameter;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJException;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.data.CmnetAddressInfo;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreScheduleNode;
import com.callazo.green.serviceframework.Service;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Schedule resolver for CMnet equipment. A CMnet module keeps a week of occupied periods (see
 * CMnetSchedBlock): the schedules are laid over one another for each of the seven days from today
 * on, and the periods in which the value is occupied become the block that is written to the
 * module's program (request 103).
 */
public class CMnetResolver implements Resolver
{
    /**
     * @return the schedule block (byte[], see CMnetSchedBlock) of the seven days from today
     */
    public Object resolveScheduleData(CoreNode targetNode, List orderedSchedules, ScheduleCategory cat) throws ScheduleException
    {
        // The default value fills every minute no schedule covers. Without it there is nothing to
        // resolve, so its absence fails the whole resolution rather than writing an empty week.
        CoreNode defaultValue;
        try
        {
            defaultValue = cat.getDefaultValueNode();
        }
        catch (CoreNotFoundException e)
        {
            throw new ScheduleException("No default value for " + cat + " to resolve the schedules of " + targetNode, e);
        }
        List<int[]> periods = new ArrayList<int[]>();
        // Starts at the current date and time; only the date matters for appliesToDate and
        // fromCalendar.
        Calendar day = Calendar.getInstance();
        // The day advances after each pass, so the seven passes cover today and the six days after
        // it.
        for (int i = 0; i < 7; i++, day.add(Calendar.DAY_OF_MONTH, 1))
        {
            List<CoreScheduleNode> today = new ArrayList<CoreScheduleNode>();
            for (Object schedule : orderedSchedules)
            {
                if (((CoreScheduleNode) schedule).appliesToDate(day))
                    today.add((CoreScheduleNode) schedule);
            }
            // The result always has a transition at minute 0, so every minute of the day has a
            // value.
            DailyScheduleEntry entry = DailyScheduleEntry.applySchedules(today, defaultValue, CJDateContent.fromCalendar(day));
            // Monday is bit 0 ... Sunday bit 6
            int dayBit = 1 << ((day.get(Calendar.DAY_OF_WEEK) + 5) % 7);
            // -1 means no occupied period is open. A run of different occupied values stays one
            // period.
            int start = -1;
            for (Transition t : entry.getTransitions())
            {
                boolean occupied = isOccupied(t.getValue());
                if (occupied && start < 0)
                    start = t.getTime();
                else if (!occupied && start >= 0)
                {
                    addPeriod(periods, dayBit, start, t.getTime());
                    start = -1;
                }
            }
            // Occupied until the day ends: the period closes at 1440 (exclusive end). A period
            // running past midnight becomes two periods on consecutive days.
            if (start >= 0)
                addPeriod(periods, dayBit, start, 24 * 60);
        }
        return CMnetSchedBlock.encodeSchedules(periods);
    }

    /**
     * A period of the same times on another day is the same period with one more day.
     */
    private static void addPeriod(List<int[]> periods, int dayBit, int start, int end)
    {
        for (int[] p : periods)
        {
            // Periods with equal start and end are merged across days. For example, 480-1020 on
            // Monday and on Tuesday becomes one period with days 0b11.
            if (p[1] == start && p[2] == end)
            {
                p[0] |= dayBit;
                return;
            }
        }
        // Periods keep the order in which their times were first seen.
        periods.add(new int[]{dayBit, start, end});
    }

    /**
     * Any value but none, false or 0 is occupied.
     */
    private static boolean isOccupied(CoreNode value)
    {
        if (value == null)
            return false;
        String s = value.getValueString();
        // Only null, empty, "false" (any case) and exactly "0" count as unoccupied.
        return s != null && !s.isEmpty() && !s.equalsIgnoreCase("false") && !s.equals("0");
    }

    /**
     * Writes the block to the program of the node's module (request 103) and waits for it.
     */
    public void applyResolvedSchedule(Connection conn, CoreNode node, Object sched) throws CJException
    {
        // Only a byte[] from resolveScheduleData is accepted here; any other type throws
        // ClassCastException.
        byte[] block = (byte[]) sched;
        CmnetAddressInfo addr = new CmnetAddressInfo();
        // The site, gateway, module and program read below come from addr after this call.
        node.getSGMP(addr);
        Service service = conn.getClientService();
        // Checked before the request is built, so nothing is sent when the connection is not
        // running.
        if (service == null)
            throw new ScheduleException("Connection " + conn.getName() + " is not running; schedules of " + node + " not written");
        CMnetFileContainer container = new CMnetFileContainer(addr.site, addr.gateway, addr.module, addr.program, 0, block.length);
        container.setBuffer(new CMnetBuffer(block));
        service.doSyncRequest(new CMnetServiceRequest(CMnetServiceRequest.TYPE_DOWNLOAD_SCHEDULES, 20, container, null),
                conn.getTuningParameter(TuningParameter.DOSYNC));
    }
}
