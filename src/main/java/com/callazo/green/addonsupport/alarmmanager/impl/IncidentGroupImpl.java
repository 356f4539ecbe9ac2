/*
 * Groups an incident's alarms in a fixed order. The first alarm is the start alarm. Once the start
 * alarm reports a return to normal, the last alarm is the return-to-normal alarm. Return-to-normal
 * state and closed time come from the start alarm, while closed means every alarm is closed.
 * Closing checks operator privileges through the shared AlarmContext, then forces the start alarm
 * and acknowledges alarms one by one.
 */
package com.callazo.green.addonsupport.alarmmanager.impl;

import com.callazo.green.addonsupport.access.value.WritePrivilegeException;
import com.callazo.green.addonsupport.alarmmanager.Alarm;
import com.callazo.green.addonsupport.alarmmanager.IncidentGroup;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class IncidentGroupImpl implements IncidentGroup
{
    private final AlarmContext context;
    private final List<Alarm> alarms;

    public IncidentGroupImpl(AlarmContext context, Alarm[] alarms)
    {
        this.context = context;
        // Arrays.asList keeps the array's order and size, so index 0 and the last index carry
        // meaning. An empty array makes getStartAlarm throw IndexOutOfBoundsException.
        this.alarms = Arrays.asList(alarms);
    }

    @Override
    @NotNull
    public List<Alarm> getAlarms()
    {
        return alarms;
    }

    @NotNull
    public Alarm getStartAlarm()
    {
        return alarms.get(0);
    }

    @NotNull
    public List<Alarm> getSubsequentAlarms()
    {
        // With four alarms after return to normal, the range is 1 to 3, which yields the two
        // middle alarms. A single alarm gives the empty range 1 to 1 either way.
        int startIndex = 1;
        int endIndex = alarms.size();
        if(isReturnedToNormal() && alarms.size() > 1)
        {
            endIndex--;
        }
        return alarms.subList(startIndex, endIndex);
    }

    @NotNull
    public Alarm getReturnToNormalAlarm() throws IllegalStateException
    {
        if(!isReturnedToNormal())
        {
            throw new IllegalStateException("Incident has not returned to normal");
        }
        return alarms.get(alarms.size() - 1);
    }

    @Override
    public boolean isConfiguredToReturnToNormal()
    {
        return getStartAlarm().isConfiguredToReturnToNormal();
    }

    @Override
    public boolean isReturnedToNormal()
    {
        return getStartAlarm().isReturnedToNormal();
    }

    @Override
    public boolean isClosed()
    {
        for(Alarm a : alarms)
            if (!a.isClosed())
                return false;
        return true;
    }

    @Override
    @NotNull
    public Date getClosedTime() throws IllegalStateException
    {
        return ((AlarmImpl)getStartAlarm()).getIncidentClosedTime();
    }

    public boolean canClose()
    {
        if(isClosed())
            return false;

        Alarm startAlarm = getStartAlarm();
        boolean hasAckPerm = context.operatorHasPrivilegeToAckAlarms(startAlarm.isConfiguredAsCritical());
        boolean hasForcePerm = context.operatorHasPrivilegeToForceToNormalAlarms(startAlarm.isConfiguredAsCritical());
        boolean needsReturn = startAlarm.isConfiguredToReturnToNormal() && !startAlarm.isReturnedToNormal();
        // For an open group, acknowledge privilege is needed in every case, and force privilege
        // only while the start alarm still has to return to normal. For example, a start alarm
        // configured to return but not yet returned needs both.
        return hasAckPerm && (hasForcePerm || !needsReturn);
    }

    public void doClose()
    {
        List<Alarm> ackAlarms = alarms;

        Alarm start = getStartAlarm();
        if(start.canForceToNormal())
        {
            try
            {
                start.doForceToNormal();
                // The group is re-read from the start alarm after forcing, so the acknowledge pass
                // covers the alarms it reports at that point rather than the list held here.
                ackAlarms = start.getIncidentGroup().getAlarms();
            }
            catch (WritePrivilegeException ignored)
            {
            }
        }

        // A privilege failure on one alarm is swallowed so the remaining alarms are still tried.
        for(Alarm a : ackAlarms)
        {
            try
            {
                if (a.canAcknowledge())
                    a.doAcknowledge();
            }
            catch(WritePrivilegeException ignored)
            {
            }
        }
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder("IncidentGroupImpl{");
        sb.append("alarm ids=");
        for(Alarm alarm : alarms)
            sb.append(((AlarmImpl) alarm).getAlarmId());
        sb.append('}');
        return sb.toString();
    }
}
