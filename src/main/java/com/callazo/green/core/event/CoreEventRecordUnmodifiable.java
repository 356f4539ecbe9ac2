/*
 * Gives a read-only view of a CoreEventRecord that exposes only getters, each forwarding to the
 * wrapped record. Dates and the levels array are returned as copies, so callers cannot change the
 * record through them. The record itself is not copied, so later changes to it show through the
 * view. isSame compares two views field by field without touching comments or data.
 */
package com.callazo.green.core.event;

import com.callazo.green.core.data.CoreDataSession;

import java.util.Arrays;
import java.util.Date;

public class CoreEventRecordUnmodifiable
{
    /**
     * Held by reference; the wrapper has no way to alter it.
     */
    private final CoreEventRecord delegate;

    /**
     * A null delegate is accepted here but makes the first getter throw NullPointerException.
     */
    public CoreEventRecordUnmodifiable(CoreEventRecord delegate)
    {
        this.delegate = delegate;
    }

    public long getRecordID()
    {
        return delegate.getRecordID();
    }

    public int getRecordType()
    {
        return delegate.getRecordType();
    }

    public long getEquipmentDbid()
    {
        return delegate.getEquipmentDbid();
    }

    public String getSourcePath()
    {
        return delegate.getSourcePath();
    }

    public int getDevice()
    {
        return delegate.getDevice();
    }

    public int getObject()
    {
        return delegate.getObject();
    }

    public long getIncidentStartRecordID()
    {
        return delegate.getIncidentStartRecordID();
    }

    public long getIncidentEndRecordID()
    {
        return delegate.getIncidentEndRecordID();
    }

    public String getShortText()
    {
        return delegate.getShortText();
    }

    public String getLongText()
    {
        return delegate.getLongText();
    }

    public String getComments()
    {
        return delegate.getComments();
    }

    public int getFromState()
    {
        return delegate.getFromState();
    }

    public int getToState()
    {
        return delegate.getToState();
    }

    public boolean getCritical()
    {
        return delegate.getCritical();
    }

    /**
     * Returns a clone, so changing the returned Date leaves the record unchanged; null stays null.
     */
    public Date getGenerationTime()
    {
        return cloneDate(delegate.getGenerationTime());
    }

    public long getGenerationOperatorDbid()
    {
        return delegate.getGenerationOperatorDbid();
    }

    public Date getReceiptTime()
    {
        return cloneDate(delegate.getReceiptTime());
    }

    public boolean getReturnExpected()
    {
        return delegate.getReturnExpected();
    }

    public boolean getReturnPending()
    {
        return delegate.getReturnPending();
    }

    public Date getReturnTime()
    {
        return cloneDate(delegate.getReturnTime());
    }

    public boolean getAckRequired()
    {
        return delegate.getAckRequired();
    }

    public boolean getAckPending()
    {
        return delegate.getAckPending();
    }

    public Date getAckTime()
    {
        return cloneDate(delegate.getAckTime());
    }

    public long getAckOperatorDbid()
    {
        return delegate.getAckOperatorDbid();
    }

    public String getCategory()
    {
        return delegate.getCategory();
    }

    public String getTemplate()
    {
        return delegate.getTemplate();
    }

    public boolean getIncidentClosed()
    {
        return delegate.getIncidentClosed();
    }

    public Date getIncidentClosedTime()
    {
        return cloneDate(delegate.getIncidentClosedTime());
    }

    public int getToDoSort()
    {
        return delegate.getToDoSort();
    }

    /**
     * Unlike the Date and array getters, this returns the delegate's object itself, shared with
     * the caller.
     */
    public Object getData()
    {
        return delegate.getData();
    }

    public int getPriority()
    {
        return delegate.getPriority();
    }

    public boolean getClosed()
    {
        return delegate.getClosed();
    }

    public String getTemplateDisplayName(CoreDataSession session)
    {
        return delegate.getTemplateDisplayName(session);
    }

    public String getCategoryDisplayName(CoreDataSession session)
    {
        return delegate.getCategoryDisplayName(session);
    }

    /**
     * Returns a fresh copy of the same length. The delegate must return a non-null array, since
     * levels.length is read.
     */
    public long[] getLevels()
    {
        long[] levels = delegate.getLevels();
        return Arrays.copyOf(levels, levels.length);
    }

    /**
     * Null-safe clone used by every Date getter.
     */
    private Date cloneDate(Date date)
    {
        return date == null ? null : (Date)date.clone();
    }

    @Override
    public String toString()
    {
        // The prefix separates the view's output from the delegate's own toString.
        return "CoreEventRecordUnmodifiable: " + delegate.toString();
    }

    /**
     * Compares two events and returns true if the compared fields are identical.
     */
    public boolean isSame(CoreEventRecordUnmodifiable other)
    {
        // Same reference short-cuts to true. A null other then throws at the first getter call.
        // Primitives are compared first, then dates, strings and levels, and the first difference
        // returns false.
        if (this == other) return true;
        if (delegate.getRecordID() != other.getRecordID()) return false;
        if (delegate.getRecordType() != other.getRecordType()) return false;
        if (delegate.getEquipmentDbid() != other.getEquipmentDbid()) return false;
        if (delegate.getDevice() != other.getDevice()) return false;
        if (delegate.getObject() != other.getObject()) return false;
        if (delegate.getIncidentStartRecordID() != other.getIncidentStartRecordID()) return false;
        if (delegate.getIncidentEndRecordID() != other.getIncidentEndRecordID()) return false;
        if (delegate.getFromState() != other.getFromState()) return false;
        if (delegate.getToState() != other.getToState()) return false;
        if (delegate.getCritical() != other.getCritical()) return false;
        // Copies from other's getters compare equal to the originals, because Date.equals compares
        // millisecond values.
        if (!isSameTime(delegate.getGenerationTime(),other.getGenerationTime())) return false;
        if (delegate.getGenerationOperatorDbid() != other.getGenerationOperatorDbid()) return false;
        if (!isSameTime(delegate.getReceiptTime(), other.getReceiptTime())) return false;
        if (delegate.getReturnExpected() != other.getReturnExpected()) return false;
        if (delegate.getReturnPending() != other.getReturnPending()) return false;
        if (!isSameTime(delegate.getReturnTime(), other.getReturnTime())) return false;
        if (delegate.getAckRequired() != other.getAckRequired()) return false;
        if (delegate.getAckPending() != other.getAckPending()) return false;
        if (!isSameTime(delegate.getAckTime(), other.getAckTime())) return false;
        if (delegate.getAckOperatorDbid() != other.getAckOperatorDbid()) return false;
        if (delegate.getIncidentClosed() != other.getIncidentClosed()) return false;
        if (!isSameTime(delegate.getIncidentClosedTime(), other.getIncidentClosedTime())) return false;
        if (delegate.getToDoSort() != other.getToDoSort()) return false;
        if (delegate.getPriority() != other.getPriority()) return false;
        if (delegate.getClosed() != other.getClosed()) return false;
        // equals is called on this record's strings, so they must be non-null, while a null on the
        // other side simply gives false.
        if (!delegate.getSourcePath().equals(other.getSourcePath())) return false;
        if (!delegate.getShortText().equals(other.getShortText())) return false;
        if (!delegate.getLongText().equals(other.getLongText())) return false;
        // Comparison is case-sensitive, so "alarm" and "Alarm" count as different categories.
        if (!delegate.getCategory().equals(other.getCategory())) return false;
        if (!delegate.getTemplate().equals(other.getTemplate())) return false;
        // Element-wise and order-sensitive: levels {1,2} and {2,1} are not the same.
        if (!Arrays.equals(delegate.getLevels(), other.getLevels())) return false;
        return true;
    }

    /**
     * Both null gives true, and exactly one null gives false. For example, (null, d) returns
     * false, and (d, null) returns false through equals(null).
     */
    private boolean isSameTime(Date first, Date second)
    {
        if (first == null) return second == null;
        return first.equals(second);
    }
}
