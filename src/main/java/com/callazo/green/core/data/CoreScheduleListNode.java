package com.callazo.green.core.data;

import com.callazo.green.common.CJDateContent;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Schedule that applies on each date of a list; the dates are the date children (node type 410)
 * of the schedule, in sort order.
 */
public class CoreScheduleListNode extends CoreScheduleNode
{
    /** Node type of a date child. */
    private static final short DATE_NODE_TYPE = 410;

    public CoreScheduleListNode(CoreDataSession session, DbNodeData data)
    {
        super(session, data);
    }

    /**
     * Nothing is cached here: getDates reads the children on every call, so there is nothing to
     * load and nothing to reset after setDates.
     */
    @Override
    public void loadScheduleData()
    {
        // the dates are read from the children each time
    }

    /**
     * @return the date nodes, in sort order
     */
    public List<CoreDateNode> getDates()
    {
        List<CoreDateNode> dates = new ArrayList<CoreDateNode>();
        for (CoreNode child : getSortedChildren())
        {
            // Only date children count, so transition time children are skipped and an index in
            // getNextDate counts date nodes only.
            if (child instanceof CoreDateNode)
                dates.add((CoreDateNode) child);
        }
        return dates;
    }

    /**
     * @return the date node at an index of the list, or null past its end
     */
    public CoreDateNode getNextDate(int index)
    {
        List<CoreDateNode> dates = getDates();
        // A negative index also gives null.
        return (index >= 0 && index < dates.size()) ? dates.get(index) : null;
    }

    /**
     * Replaces the dates of the list.
     */
    public void setDates(CJDateContent[] dates) throws CoreDatabaseException
    {
        // An empty array leaves no dates, after which checkExpired returns 0 and appliesToDate
        // returns false.
        for (CoreDateNode old : getDates())
            old.delete();
        int sort = 0;
        for (CJDateContent date : dates)
        {
            CoreDateNode node = (CoreDateNode) createChild(DATE_NODE_TYPE, makeUniqueRefName("date"));
            node.setValue(date);
            // Sort values start at 0 in array order, so getDates returns the dates in the order
            // they were given.
            node.setSort(sort++);
        }
    }

    /**
     * Expired (2) once every date is fully given and lies before the given day.
     */
    @Override
    public int checkExpired(Calendar expirationDate)
    {
        List<CoreDateNode> dates = getDates();
        // A list with no dates never expires.
        if (dates.isEmpty())
            return 0;
        for (CoreDateNode node : dates)
        {
            CJDateContent date = readDate(node);
            // One date that lacks a year, month or day, or that falls on or after the given day,
            // keeps the whole list alive. For example, dates on the 3rd and the 10th with the 5th
            // given return 0.
            if (date == null || date.year == 0 || date.month == 0 || date.day == 0 || !dayOf(date).before(dayOf(expirationDate)))
                return 0;
        }
        return 2;
    }

    @Override
    public boolean appliesToDate(Calendar cal)
    {
        for (CoreDateNode node : getDates())
        {
            CJDateContent date = readDate(node);
            if (date != null && date.matchesCalendar(cal))
                return true;
        }
        return false;
    }

    private String describeDates()
    {
        StringBuilder buf = new StringBuilder();
        for (CoreDateNode node : getDates())
        {
            if (buf.length() > 0)
                buf.append(", ");
            buf.append(node.getValueString());
        }
        return buf.toString();
    }

    @Override
    protected void recordAuditTypeInfo(AuditLog auditLog)
    {
        auditLog.addDetail("   Dates: " + describeDates());
    }

    @Override
    public String describeType()
    {
        return describeDates();
    }

    @Override
    public void outputJavaScriptDetail(PrintWriter out)
    {
        out.print("  dates:[");
        boolean first = true;
        for (CoreDateNode node : getDates())
        {
            out.print((first ? "'" : ", '") + node.getValueString() + "'");
            first = false;
        }
        out.println("], ");
        // The dates are written before the priority and transitions.
        super.outputJavaScriptDetail(out);
    }
}
