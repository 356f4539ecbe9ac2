/*
 * Holds the criteria that decide when an alarm action runs: which alarm transition, a delay time
 * and kind, an optional schedule group, and a schedule state. Instances come from four sources: a
 * notification node's child values, the node at /defs/core/exec_criteria read through a
 * short-lived data session, a fixed fallback, or parsing a string produced by toDbString. Integer
 * codes become enum constants through each enum's lookup method, while the string form stores enum
 * names, so the two representations use different keys. Fields are set only during construction or
 * parsing and are read through getters.
 */
package com.callazo.green.core.repactions;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

import java.util.StringTokenizer;

/**
 * An object to help encapsulate and resolve alarm action run conditions.
 */
@SuppressWarnings({"UnusedDeclaration"})
public class RunCondition
{
    // Marker written in place of a null schedule group; fromDbString turns it back into a null
    // group with dbid -1.
    private static final String NULL = "NULL";

    public enum AlarmType
    {
        ALWAYS,
        ON_ALARM,
        ON_RETURN_TO_NORMAL;

        /**
         * Maps stored codes 0, 1 and 2 in declaration order; any other code throws
         * IllegalStateException, which escapes the public constructor.
         */
        static AlarmType getAlarmType(int type)
        {
            switch (type)
            {
                case 0:
                    return ALWAYS;
                case 1:
                    return ON_ALARM;
                case 2:
                    return ON_RETURN_TO_NORMAL;
            }
            throw new IllegalStateException("Illegal Alarm Type: " + type);
        }
    }

    public enum DelayType
    {
        NOT_RETURNED_TO_NORMAL,
        NOT_ACKNOWLEDGED;

        static DelayType getDelayType(int type)
        {
            switch (type)
            {
                case 0:
                    return NOT_RETURNED_TO_NORMAL;
                case 1:
                    return NOT_ACKNOWLEDGED;
            }
            throw new IllegalStateException("Illegal Delay Type: " + type);
        }
    }

    public enum ScheduleState
    {
        OCCUPIED,
        UNOCCUPIED;

        /**
         * Codes do not follow declaration order: 0 is UNOCCUPIED and 1 is OCCUPIED, so ordinal()
         * cannot stand in for this lookup.
         */
        static ScheduleState getScheduleState(int type)
        {
            switch (type)
            {
                case 0:
                    return UNOCCUPIED;
                case 1:
                    return OCCUPIED;
            }
            throw new IllegalStateException("Illegal Schedule State: " + type);
        }
    }

    private AlarmType alarmType;
    private int delayTime;
    private DelayType delayType;
    private String scheduleGroup;
    // -1 means no schedule group; the private constructor keeps this default while the enum fields
    // and scheduleGroup stay null until parsed.
    private long scheduleGroupDbid = -1;
    private ScheduleState scheduleState;

    private RunCondition()
    {
    }

    // Each enum code is checked here, so an out-of-range aType, dType or sState throws before the
    // object exists; sGroup and sGroupDbid are stored unchecked.
    public RunCondition(int aType, int dTime, int dType, String sGroup, long sGroupDbid, int sState)
    {
        alarmType = AlarmType.getAlarmType(aType);
        delayTime = dTime;
        delayType = DelayType.getDelayType(dType);
        scheduleGroup = sGroup;
        scheduleGroupDbid = sGroupDbid; 
        scheduleState = ScheduleState.getScheduleState(sState);
    }

    /**
     * Returns the run condition for this notification node assuming it is an AlarmActionNotification node.
     *
     * @param notificationNode the notification node.
     * @return the run condition for this alarm action notification node.
     */
    public static RunCondition createAlarmActionRunCondition(CoreNode notificationNode)
    {
        try
        {
            int aType = notificationNode.getChild("alarm_type").getIntAttribute(CoreNode.VALUE);
            int dTime = notificationNode.getChild("delay_time").getIntAttribute(CoreNode.VALUE);
            int dType = notificationNode.getChild("delay_type").getIntAttribute(CoreNode.VALUE);

            // The schedule group is optional: without a TARGET attribute its name stays null and
            // its dbid -1. The other four children must exist, since a missing one raises
            // CoreNotFoundException.
            CoreNode scheduleGroup = notificationNode.getChild("schedule_group");
            CoreNode sGroup = null;
            if (scheduleGroup.hasAttribute(CoreNode.TARGET))
                sGroup = scheduleGroup.getCoreNodeAttribute(CoreNode .TARGET);
            String sGroupName = sGroup != null ? sGroup.getPath() : null;
            long sGroupDbid = sGroup != null ? sGroup.getDbid() : -1;
            
            int sState = notificationNode.getChild("schedule_state").getIntAttribute(CoreNode.VALUE);

            return new RunCondition(aType, dTime, dType, sGroupName, sGroupDbid, sState);
        } catch (CoreNotFoundException e)
        {
            // A missing child is reported as IllegalArgumentException naming the node's display
            // path, without chaining the caught exception.
            throw new IllegalArgumentException("Unexpected data structure for the notification node (" +
                                               notificationNode.getDisplayPath() + ")");
        }
    }

    static RunCondition createFallbackRunCondition()
    {
        // The codes trace to ALWAYS, delay 0, NOT_RETURNED_TO_NORMAL, no schedule group and
        // OCCUPIED (code 1).
        return new RunCondition(0, 0, 0, null, -1, 1);
    }

    public static RunCondition getDefaultRunCondition()
    {
        // The session lives only for this call and is closed in finally even when evaluation or
        // parsing fails; the null check covers an open() that threw.
        CoreDataSession tmpSession = null;
        try
        {
            tmpSession = CoreDataSession.open();
            CoreNode defaultExecCriteria = tmpSession.getRoot().evalToNode("/defs/core/exec_criteria");
            return createAlarmActionRunCondition(defaultExecCriteria);
        } catch (CJException e)
        {
            throw new CJRuntimeException("Unable to get alarm action default exec criteria node: ", e);
        } finally
        {
            if (tmpSession != null)
                tmpSession.close();
        }
    }

    public String toDbString()
    {
        char delimiter = '|';
        StringBuffer buff = new StringBuffer();
        buff.append("alarm_type=").append(alarmType);
        buff.append(delimiter);
        buff.append("delay_time=").append(delayTime);
        buff.append(delimiter);
        buff.append("delay_type=").append(delayType);
        buff.append(delimiter);
        // Enums are written by name and the group as path plus dbid. Example: ON_ALARM, delay 30
        // and a group at /a with dbid 7 give
        // "alarm_type=ON_ALARM|delay_time=30|...|schedule_group=/a,7|...".
        buff.append("schedule_group=").append(scheduleGroup == null ? NULL : (scheduleGroup + "," + scheduleGroupDbid));
        buff.append(delimiter);
        buff.append("schedule_state=").append(scheduleState);

        return buff.toString();
    }

    public static RunCondition fromDbString(String dbString)
    {
        RunCondition rc = new RunCondition();

        // A null string yields an object with null enums, a null group, delay 0 and dbid -1,
        // rather than an exception.
        if (null == dbString)
            return rc;

        StringTokenizer tokenizer = new StringTokenizer(dbString, "|");

        // parse the db string for various items we're interested in
        while (tokenizer.hasMoreTokens())
        {
            String nextTok = tokenizer.nextToken();
            // Each token is split at its first '='. Unknown names are ignored, and a repeated name
            // overwrites the earlier value.
            int index = nextTok.indexOf('=');
            String name = nextTok.substring(0, index);
            String value = nextTok.substring(index + 1);

            if (name.equals("alarm_type"))
            {
                // valueOf expects the enum name written by toDbString, not the integer code the
                // constructor takes; an unknown name throws IllegalArgumentException.
                rc.alarmType = AlarmType.valueOf(value);
            } else if (name.equals("delay_time"))
            {
                rc.delayTime = Integer.parseInt(value);
            } else if (name.equals("delay_type"))
            {
                rc.delayType = DelayType.valueOf(value);
            } else if (name.equals("schedule_group"))
            {
	        if (value.equals(NULL))
	        {
	            rc.scheduleGroup = null;
	            rc.scheduleGroupDbid = -1;
	        }
	        else
	        {
	            // With limit 2 only the first comma splits, so "/a,7" gives group "/a" and dbid 7;
	            // a value without a comma keeps dbid -1.
	            String[] parts = value.split(",", 2);
	            rc.scheduleGroup = parts[0];
	            rc.scheduleGroupDbid = parts.length > 1 ? Long.valueOf(parts[1]) : -1;
	        }	            
            } else if (name.equals("schedule_state"))
            {
                rc.scheduleState = ScheduleState.valueOf(value);
            }
        }

        return rc;
    }



    //
    // ======== getters ========
    //

    public AlarmType getAlarmType()
    {
        return alarmType;
    }

    public int getDelayTime()
    {
        return delayTime;
    }

    public DelayType getDelayType()
    {
        return delayType;
    }

    public String getScheduleGroup()
    {
        return scheduleGroup;
    }

    public long getScheduleGroupDbid()
    {
        return scheduleGroupDbid;
    }

    public ScheduleState getScheduleState()
    {
        return scheduleState;
    }
}
