/*
 * Wraps one read-only event record as an alarm. State questions are answered straight from the
 * record's flags, while privileges, lookups and request dispatch are delegated to a shared
 * AlarmContext. The can* checks combine record flags with the operator's privilege for the
 * record's critical flag. Each do* action re-checks that privilege, rejects the system operator,
 * and then sends a synchronous service request only if the matching can* check passes. Equality,
 * hashing and ordering rest only on the record ID, so two instances wrapping different snapshots
 * of the same record are equal.
 */
package com.callazo.green.addonsupport.alarmmanager.impl;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.MissingLocationException;
import com.callazo.green.addonsupport.access.MissingOperatorException;
import com.callazo.green.addonsupport.access.Operator;
import com.callazo.green.addonsupport.access.SystemRuntimeException;
import com.callazo.green.addonsupport.access.value.WritePrivilegeException;
import com.callazo.green.addonsupport.alarmmanager.Alarm;
import com.callazo.green.addonsupport.alarmmanager.AlarmCategories;
import com.callazo.green.addonsupport.alarmmanager.AlarmCategory;
import com.callazo.green.addonsupport.alarmmanager.AlarmTransitionState;
import com.callazo.green.addonsupport.alarmmanager.IncidentGroup;
import com.callazo.green.addonsupport.alarmmanager.UnknownAlarmCategoryException;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.core.database.DatabaseException;
import com.callazo.green.core.event.CoreEventRecordUnmodifiable;
import com.callazo.green.core.event.EventRequestContainer;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

public class AlarmImpl implements Alarm
{
    /**
     * Supplies operator privileges, location and operator lookups, category resolution and
     * synchronous request dispatch; the same context is handed on to incident groups built from
     * this alarm.
     */
    private final AlarmContext context;
    /**
     * Snapshot taken when this object was built; it is never replaced, so every getter reports the
     * state at load time, and AlarmManagerImpl.refresh is the way to see newer data.
     */
    private final CoreEventRecordUnmodifiable record;

    public AlarmImpl(CoreEventRecordUnmodifiable record, AlarmContext context)
    {
        this.context = context;
        this.record = record;
    }

    public long getAlarmId()
    {
        return record.getRecordID();
    }

    @Override
    public boolean canAcknowledge()
    {
        // The checks run cheapest first: acknowledgement is offered only when the record requires
        // it and it is still pending, and the privilege (critical or non-critical) is consulted
        // last.
        if (!isConfiguredToBeAcknowledged())
            return false;

        if (isAcknowledged())
            return false;

        return context.operatorHasPrivilegeToAckAlarms(isCritical());
    }

    @Override
    public boolean canForceToNormal()
    {
        // Any one of the three record states rules the action out before the privilege is checked.
        if (!isConfiguredToReturnToNormal())
            return false;

        if (isForcedToNormal())
            return false;

        if (isReturnedToNormal())
            return false;

        return context.operatorHasPrivilegeToForceToNormalAlarms(isCritical());
    }

    /**
     * Unlike the other can* checks, deletion depends only on privilege, not on any record state.
     */
    public boolean canDelete()
    {
        return context.operatorHasPrivilegeToDeleteAlarms(isCritical());
    }

    @Override
    public void doAcknowledge() throws WritePrivilegeException
    {
        // A missing privilege is an exception, but an alarm that is already acknowledged or never
        // needed it makes this call return silently without sending anything.
        if (!context.operatorHasPrivilegeToAckAlarms(isCritical()))
            throw new WritePrivilegeException("Operator doesn't have sufficient privileges to acknowledge an alarm");

        if (context.operatorIsSystemOperator())
            throw new UnsupportedOperationException("Cannot acknowledge an alarm when using the system operator");

        // canAcknowledge repeats the privilege check and adds the record-state checks, so the
        // request goes out only while an acknowledgement is still pending.
        if (canAcknowledge())
        {
            CJServiceRequest request = createEventServiceRequest(103);
            context.doSyncRequest(request);
        }
    }

    @Override
    public void doForceToNormal() throws WritePrivilegeException
    {
        if (!context.operatorHasPrivilegeToForceToNormalAlarms(isCritical()))
            throw new WritePrivilegeException("Operator doesn't have sufficient privileges to force an alarm to normal");

        if (context.operatorIsSystemOperator())
            throw new UnsupportedOperationException("Cannot force an alarm to normal when using the system operator");

        // Same pattern as doAcknowledge: nothing is sent if the alarm is already forced or
        // returned to normal, or is not expected to return.
        if (canForceToNormal())
        {
            CJServiceRequest request = createEventServiceRequest(105);
            context.doSyncRequest(request);
        }
    }

    public void doDelete() throws WritePrivilegeException
    {
        if (!context.operatorHasPrivilegeToDeleteAlarms(isCritical()))
            throw new WritePrivilegeException("Operator doesn't have sufficient privileges to delete an alarm");

        if (context.operatorIsSystemOperator())
            throw new UnsupportedOperationException("Cannot delete an alarm when using the system operator");

        // canDelete only re-checks privilege, so once the guards above pass, the request is always
        // sent.
        if (canDelete())
        {
            CJServiceRequest request = createEventServiceRequest(104);
            context.doSyncRequest(request);
        }
    }

    /**
     * The target is identified by record ID alone, and the operator is read from the context at
     * call time, not when the alarm was loaded.
     */
    private CJServiceRequest createEventServiceRequest(int type)
    {
        EventRequestContainer container = new EventRequestContainer();
        container.setRecordID(getAlarmId());
        container.setOperator(context.getCurrentOperator());
        return new CJServiceRequest(type, 30, container, null);
    }

    private boolean isCritical()
    {
        return record.getCritical();
    }

    @NotNull
    public String getLookupString()
    {
        // LookupString encodes the record ID; AlarmManagerImpl.lookup decodes it with getId, so
        // the two must stay in step.
        return new LookupString().getString(getAlarmId());
    }

    @NotNull
    public Location getLocation() throws MissingLocationException
    {
        // Resolved on every call from the equipment dbid and source path; a location that no
        // longer exists raises MissingLocationException.
        return context.lookupLocation(record.getEquipmentDbid(), record.getSourcePath());
    }

    @Override
    @NotNull
    public IncidentGroup getIncidentGroup() throws SystemRuntimeException
    {
        try
        {
            // Queried from the database on every call, keyed by the incident's starting record ID;
            // the checked DatabaseException is rethrown as the unchecked SystemRuntimeException.
            Alarm[] alarms = context.selectRecordsInIncident(record.getIncidentStartRecordID());
            return new IncidentGroupImpl(context, alarms);
        }
        catch (DatabaseException e)
        {
            throw new SystemRuntimeException(e.getMessage(), e);
        }
    }

    @NotNull
    public String getShortText()
    {
        return record.getShortText();
    }

    @NotNull
    public String getLongText()
    {
        return record.getLongText();
    }

    @NotNull
    public AlarmCategory getCategory()
    {
        String categoryRefName = record.getCategory();

        try
        {
            return context.getCategory(categoryRefName);
        }
        catch (UnknownAlarmCategoryException e)
        {
            // An unknown category reference does not fail the call; a placeholder keeps the stored
            // reference name under the UNKNOWN category.
            return new MissingAlarmCategoryImpl(categoryRefName, AlarmCategories.UNKNOWN);
        }
    }

    @NotNull
    public AlarmTransitionState getTransitionFromState()
    {
        int s = record.getFromState();
        return safeLookupAlarmTransitionState(s);
    }

    /**
     * Maps a stored state code to the enum constant at that position, so reordering
     * AlarmTransitionState changes the meaning of stored codes. With four constants, code 2
     * returns choices[2], while -1 or 7 fall back to OFF_NORMAL. AlarmManagerImpl.countAlarmTypes
     * uses the same mapping.
     */
    static AlarmTransitionState safeLookupAlarmTransitionState(int s)
    {
        AlarmTransitionState[] choices = AlarmTransitionState.values();
        if (s >= 0 && s < choices.length)
            return choices[s];
        else
            return AlarmTransitionState.OFF_NORMAL;
    }

    @NotNull
    public AlarmTransitionState getTransitionToState()
    {
        int s = record.getToState();
        return safeLookupAlarmTransitionState(s);
    }

    public boolean isStateNormal()
    {
        // Compares the raw code with 0 instead of going through the lookup, so it tracks whichever
        // constant comes first in AlarmTransitionState, and an out-of-range code is not normal
        // here.
        return record.getToState() == 0;
    }

    @Override
    public boolean isConfiguredAsCritical()
    {
        return isCritical();
    }

    public boolean isConfiguredToBeAcknowledged()
    {
        return record.getAckRequired();
    }

    @Override
    public boolean isConfiguredToReturnToNormal()
    {
        return record.getReturnExpected();
    }

    @Override
    public boolean isClosed()
    {
        return record.getClosed();
    }

    public boolean isAcknowledged()
    {
        // True only when acknowledgement was required and is no longer pending; an alarm that
        // never required one reports false, so the acknowledgement getters below throw for it.
        return record.getAckRequired() && !record.getAckPending();
    }

    @Override
    public boolean isReturnedToNormal()
    {
        // As with acknowledgement, an alarm not expected to return is never reported as returned,
        // and getReturnToNormalTime throws for it.
        return record.getReturnExpected() && !record.getReturnPending();
    }

    public boolean isForcedToNormal()
    {
        // Inferred from a nonzero generation operator dbid, with 0 meaning no operator.
        return record.getGenerationOperatorDbid() != 0;
    }

    @NotNull
    public Operator getForcedToNormalOperator() throws IllegalStateException, MissingOperatorException
    {
        // The guard runs before any operator lookup, so a non-forced alarm never reaches the
        // context.
        if (!isForcedToNormal())
            throw new IllegalStateException("An alarm has not been forced to normal state");

        return context.constructOperatorObject(record.getGenerationOperatorDbid());
    }

    @NotNull
    public Date getGenerationTime()
    {
        return record.getGenerationTime();
    }

    @NotNull
    public Date getReceiptTime()
    {
        return record.getReceiptTime();
    }

    @NotNull
    public Date getReturnToNormalTime() throws IllegalStateException
    {
        if (!isReturnedToNormal())
            throw new IllegalStateException("This alarm has not returned to NORMAL");

        return record.getReturnTime();
    }

    @NotNull
    public Date getAcknowledgeTime() throws IllegalStateException
    {
        if (!isAcknowledged())
            throw new IllegalStateException("Alarm has not been acknowledged");

        return record.getAckTime();
    }

    @NotNull
    public Operator getAcknowledgingOperator() throws IllegalStateException, MissingOperatorException
    {
        if (!isAcknowledged())
            throw new IllegalStateException("An alarm has not been acknowledged by an operator");

        return context.constructOperatorObject(record.getAckOperatorDbid());
    }

    @NotNull
    public String getAcknowledgeComments()
    {
        // Returned whether or not the alarm has been acknowledged, unlike the other
        // acknowledgement getters.
        return record.getComments();
    }

    @NotNull
    public Date getIncidentClosedTime() throws IllegalStateException
    {
        // Checks the record's incident-closed flag, not this alarm's own closed flag.
        if (!record.getIncidentClosed())
            throw new IllegalStateException("The Incident Group is not closed for this Alarm");
        return record.getIncidentClosedTime();
    }

    public boolean isSame(CoreEventRecordUnmodifiable o)
    {
        return record.isSame(o);
    }

    @Override
    public String toString()
    {
        // Never throws from location resolution: a missing location prints its own description,
        // and any other exception prints "[error]".
        String locationText;
        try
        {
            locationText = getLocation().getDisplayPath();
        }
        catch (MissingLocationException e)
        {
            locationText = e.getMissingLocationDescription();
        }
        catch (Exception e)
        {
            locationText = "[error]";
        }

        return "AlarmImpl{" +
                "id=" + getAlarmId() +
                ", location=" + locationText +
                ", generationTime=" + record.getGenerationTime() +
                ", fromState=" + getTransitionFromState() +
                ", toState=" + getTransitionToState() +
                '}';
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        // getClass rather than instanceof, so a subclass instance is never equal to an AlarmImpl.
        if (o == null || getClass() != o.getClass()) return false;

        AlarmImpl alarm = (AlarmImpl) o;

        // Only the ID is compared, not record contents; AlarmManagerImpl.refresh uses isSame to
        // detect changed contents.
        return getAlarmId() == alarm.getAlarmId();
    }

    @Override
    public int hashCode()
    {
        // Boxing gives the same hash as Long.hashCode of the ID, which keeps it consistent with
        // equals.
        Long value = getAlarmId();
        return value.hashCode();
    }

    @Override
    public int compareTo(Alarm o)
    {
        long thisVal = getAlarmId();
        // The cast means comparing with any other Alarm implementation throws ClassCastException;
        // explicit comparison avoids the overflow a long subtraction cast to int would cause.
        long anotherVal = ((AlarmImpl)o).getAlarmId();
        return (thisVal<anotherVal ? -1 : (thisVal==anotherVal ? 0 : 1));
    }
}
