package com.callazo.green.core.data;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJPrintWriterElement;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.common.NumericConstant;
import com.callazo.green.core.sched.Transition;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Base of the schedule nodes (weekly, date, date range, calendar, date list, wildcard,
 * continuous, dated weekly). A schedule belongs to a schedule category (its DEFINITION), has a
 * priority (the category level), and holds its transitions as time children (node type 411), each
 * pointing through DEFINITION at the category value it switches to. Subclasses keep the dates
 * the schedule applies to.
 */
public abstract class CoreScheduleNode extends WeakNode implements CJPrintWriterElement
{
    /** Node type of a transition time child. */
    public static final short TRANSITION_NODE_TYPE = 411;

    /**
     * The schedule types, by node type; index i is bit i of a category level's allowed types.
     */
    public static final NumericConstant[] ALL_TYPES = {
            new NumericConstant("Weekly", 20),
            new NumericConstant("Date", 21),
            new NumericConstant("DateRange", 22),
            new NumericConstant("Calendar", 23),
            new NumericConstant("DateList", 24),
            new NumericConstant("Wildcard", 25),
            new NumericConstant("Continuous", 50),
            new NumericConstant("DatedWeekly", 51)
    };

    /** Where new schedules of each type are cloned from, by ALL_TYPES index. */
    private static final String[] CLONE_SOURCES = {
            "weekly", "date", "range", "calendar", "list", "wildcard", "continuous", "datedweekly"
    };

    /** Reference names of time children that are not transitions. */
    static final java.util.Set<String> NON_TRANSITION_TIMES = new java.util.HashSet<String>(java.util.Arrays.asList("starttime", "endtime"));

    /** Parent of the clone sources of schedules. */
    public static final String CLONE_BASE = "/defs/core/scheduleclones/";

    public CoreScheduleNode(CoreDataSession session, DbNodeData data)
    {
        super(session, data);
    }

    /**
     * Reads the nodes that hold the schedule's dates; called before they are used.
     */
    public abstract void loadScheduleData();

    /**
     * @return 0 when the schedule still applies on or after the given date, 2 when it only
     *         applied before it (expired)
     */
    public abstract int checkExpired(Calendar expirationDate);

    /**
     * @return true when the schedule applies to the day of the calendar
     */
    public abstract boolean appliesToDate(Calendar cal);

    /**
     * Adds the type-specific description (dates) to an audit entry.
     */
    protected abstract void recordAuditTypeInfo(AuditLog auditLog);

    /**
     * @return the ALL_TYPES constant of a schedule node type, or null
     */
    public static NumericConstant getScheduleType(int nodeType)
    {
        for (NumericConstant type : ALL_TYPES)
        {
            // Node types outside the table give null.
            if (type.intValue() == nodeType)
                return type;
        }
        return null;
    }

    /**
     * Makes a new schedule of a type under a schedules node, cloned from the type's clone
     * source.
     *
     * @param schedules the schedules node of a location
     * @param nodeType  the schedule node type (20..25, 50, 51)
     * @param refName   the reference name, or null for a made-up one
     */
    public static CoreScheduleNode cloneSchedule(CoreNode schedules, int nodeType, String refName) throws CJException
    {
        String source = null;
        // The loop does not break; node types in ALL_TYPES are unique, so at most one source
        // matches.
        for (int i = 0; i < ALL_TYPES.length; i++)
        {
            if (ALL_TYPES[i].intValue() == nodeType)
                source = CLONE_BASE + CLONE_SOURCES[i];
        }
        if (source == null)
            throw new CJException("Node type " + nodeType + " is not a schedule type");
        CoreNode master = schedules.getSession().getExpectedNode(source);
        if (refName == null)
            refName = schedules.makeUniqueRefName(master.getReferenceName());
        // The cast assumes the clone source is a schedule node.
        return (CoreScheduleNode) master.clone(schedules, refName);
    }

    /**
     * @return the schedule category node (the DEFINITION of the schedule)
     */
    public CoreNode getCategoryNode() throws CoreNotFoundException
    {
        return getCoreNodeAttribute(DEFINITION);
    }

    public int getPriority()
    {
        // A schedule without a PRIORITY attribute has priority 0.
        return getIntAttribute(PRIORITY, 0);
    }

    /**
     * @return the transition time nodes (CoreTimeNode), earliest first
     */
    public List<CoreNode> getTransitionNodes()
    {
        return getTransitionNodes(this);
    }

    static List<CoreNode> getTransitionNodes(CoreNode parent)
    {
        List<CoreNode> result = new ArrayList<CoreNode>();
        for (CoreNode child : parent.getChildren())
        {
            // the start and end times of a continuous schedule are not transitions
            if (child instanceof CoreTimeNode && !NON_TRANSITION_TIMES.contains(child.getReferenceName()))
                result.add(child);
        }
        // Order is by time value, not by the sort attribute.
        Collections.sort(result, TIME_ORDER);
        return result;
    }

    private static final Comparator<CoreNode> TIME_ORDER = (n1, n2) -> {
        // A time node with no value compares as an empty CJTimeContent. An unparsable value throws
        // CJRuntimeException out of the sort.
        CJTimeContent t1 = ((CoreTimeNode) n1).getValue(new CJTimeContent());
        CJTimeContent t2 = ((CoreTimeNode) n2).getValue(new CJTimeContent());
        // Integer.compare is used instead of subtraction so large values cannot overflow.
        return Integer.compare(t1.toJulian(0), t2.toJulian(0));
    };

    /**
     * Adds a transition to this schedule.
     *
     * @throws CoreNotFoundException when the schedule's transitions cannot be read
     */
    public CoreNode insertTransitionNode(CoreNode valueNode, CJTimeContent tc) throws CoreNotFoundException
    {
        return insertTransitionNodeIntoSchedule(this, valueNode, tc);
    }

    /**
     * Adds a transition (a time child switching to valueNode) under a schedule or a category's
     * default schedule. A transition already at that time is switched to the new value.
     */
    public static CoreNode insertTransitionNodeIntoSchedule(CoreNode parent, CoreNode valueNode, CJTimeContent tc)
    {
        CoreTimeNode node = null;
        // The loop does not break, so if several transitions share the time, the last one in time
        // order is reused. Transitions without a value never match.
        for (CoreNode existing : getTransitionNodes(parent))
        {
            CJTimeContent time = ((CoreTimeNode) existing).getValue(null);
            if (time != null && time.toJulian(0) == tc.toJulian(0))
                node = (CoreTimeNode) existing;
        }
        if (node == null)
        {
            node = (CoreTimeNode) parent.createChild(TRANSITION_NODE_TYPE, parent.makeUniqueRefName("time"));
            node.setValue(tc);
        }
        // A null valueNode clears DEFINITION, so the transition switches to no value and
        // transitionValue returns null.
        if (valueNode != null)
            node.setCoreNodeAttribute(DEFINITION, valueNode);
        else
            node.clearAttribute(DEFINITION);
        // keep the sort order in time order
        int sort = 0;
        // Sort values are renumbered after every insert. For example, transitions at 08:00 and
        // 17:00 plus a new one at 12:00 get sorts 0, 1 and 2 in time order.
        for (CoreNode transition : getTransitionNodes(parent))
            transition.setSort(sort++);
        return node;
    }

    public void clearTransitionNodes() throws CoreDatabaseException
    {
        // Only transitions are deleted; the starttime and endtime children of a continuous
        // schedule stay.
        for (CoreNode transition : getTransitionNodes())
            transition.delete();
    }

    /**
     * The transitions in effect on a day, earliest first; each knows the value it switches from.
     *
     * @param dc the day, or null for the schedule's transitions whatever the day
     */
    public List<Transition> getEffectiveTransitions(CJDateContent dc)
    {
        List<Transition> result = new ArrayList<Transition>();
        if (dc != null)
        {
            // The date children are loaded before appliesToDate, which reads them. A null dc skips
            // the day check.
            loadScheduleData();
            if (!appliesToDate(dayOf(dc)))
                return result;
        }
        // The first transition's previous value is null; it does not wrap around from the last
        // transition of the day.
        CoreNode prevValue = null;
        for (CoreNode node : getTransitionNodes())
        {
            CJTimeContent tc = ((CoreTimeNode) node).getValue(null);
            // Transitions without a time are skipped and do not change prevValue.
            if (tc == null)
                continue;
            CoreNode value = transitionValue(node);
            result.add(new Transition(tc.toJulian(0), value, prevValue));
            prevValue = value;
        }
        return result;
    }

    static CoreNode transitionValue(CoreNode transitionNode)
    {
        try
        {
            // Without a DEFINITION, or when its target is not found, the transition has no value
            // (null).
            return transitionNode.hasAttribute(DEFINITION) ? transitionNode.getCoreNodeAttribute(DEFINITION) : null;
        }
        catch (CoreNotFoundException e)
        {
            return null;
        }
    }

    /**
     * One band of a schedule's day: a value from a start time to a stop time.
     */
    public static class ScheduleDisplayBand
    {
        private final String state;
        private final String startTime;
        private final String stopTime;

        public ScheduleDisplayBand(String state, String startTime, String stopTime)
        {
            this.state = state;
            this.startTime = startTime;
            this.stopTime = stopTime;
        }

        public String getState()
        {
            return state;
        }

        /** @return the start time, or null for the start of the day */
        public String getStartTime()
        {
            return startTime;
        }

        /** @return the stop time, or null for the end of the day */
        public String getStopTime()
        {
            return stopTime;
        }
    }

    /**
     * @return the bands (ScheduleDisplayBand) of the schedule's day, one per transition
     */
    public List<ScheduleDisplayBand> getBands()
    {
        List<ScheduleDisplayBand> bands = new ArrayList<ScheduleDisplayBand>();
        List<CoreNode> transitions = getTransitionNodes();
        for (int i = 0; i < transitions.size(); i++)
        {
            CoreNode node = transitions.get(i);
            CoreNode value = transitionValue(node);
            // Each band runs from its transition to the next one; the last band has a null stop
            // (end of day).
            String next = (i + 1 < transitions.size()) ? transitions.get(i + 1).getValueString() : null;
            bands.add(new ScheduleDisplayBand(value == null ? "" : value.getDisplayName(), node.getValueString(), next));
        }
        return bands;
    }

    /**
     * Writes the schedule to an audit entry: type, priority, transitions, dates.
     */
    public void describeForAudit(AuditLog auditLog)
    {
        // The dates are loaded before recordAuditTypeInfo writes them.
        loadScheduleData();
        auditLog.addDetail("Schedule \"" + getDisplayName() + "\" (" + describeTypeName() + "), priority " + getPriority());
        for (CoreNode transition : getTransitionNodes())
        {
            CoreNode value = transitionValue(transition);
            auditLog.addDetail("   " + transition.getValueString() + " -> " + (value == null ? "" : value.getDisplayName()));
        }
        recordAuditTypeInfo(auditLog);
    }

    /**
     * @return a description of the dates the schedule applies to; the type name unless a
     *         subclass says more
     */
    public String describeType()
    {
        return describeTypeName();
    }

    private String describeTypeName()
    {
        NumericConstant type = getScheduleType(getNodeType());
        // Node types outside ALL_TYPES are named by NodeType.
        return type == null ? NodeType.toString(getNodeType()) : type.toString();
    }

    /**
     * Writes the schedule as a JavaScript object literal.
     */
    public void outputJavaScript(PrintWriter out)
    {
        loadScheduleData();
        out.println("{");
        out.println("  type:" + getNodeType() + ", ");
        out.println("  refname:'" + CJIO.js(getReferenceName()) + "', ");
        out.println("  name:'" + CJIO.js(getDisplayName()) + "', ");
        outputJavaScriptDetail(out);
        out.println("}");
    }

    /**
     * Writes the schedule as a JavaScript object literal (see outputJavaScript).
     */
    @Override
    public void outputElement(PrintWriter out)
    {
        outputJavaScript(out);
    }

    /**
     * Writes the priority and the transitions; subclasses write their dates first.
     */
    public void outputJavaScriptDetail(PrintWriter out)
    {
        out.println("  priority:" + getPriority() + ", ");
        out.print("  transitions:[");
        boolean first = true;
        for (CoreNode transition : getTransitionNodes())
        {
            CoreNode value = transitionValue(transition);
            // The first entry has no leading comma. Time and value reference name are escaped with
            // CJIO.js.
            out.print((first ? "" : ", ") + "{time:'" + CJIO.js(transition.getValueString()) + "', value:'"
                    + (value == null ? "" : CJIO.js(value.getReferenceName())) + "'}");
            first = false;
        }
        out.println("]");
    }

    /**
     * Two schedules might conflict when they have the same priority in the same category; which
     * days they apply to is not compared.
     */
    public boolean mightConflict(CoreScheduleNode other)
    {
        // A schedule never conflicts with itself, nor with one of another priority.
        if (other == this || getPriority() != other.getPriority())
            return false;
        try
        {
            // Two node objects for the same category match by dbid. A missing category means no
            // conflict.
            return getCategoryNode() == other.getCategoryNode()
                    || getCategoryNode().getDbid() == other.getCategoryNode().getDbid();
        }
        catch (CoreNotFoundException e)
        {
            return false;
        }
    }

    /**
     * Orders schedules by priority, then as other nodes (sort value).
     */
    @Override
    public int compareTo(CoreNode other)
    {
        if (!(other instanceof CoreScheduleNode))
            return super.compareTo(other);
        // A lower priority sorts first.
        int c = Integer.compare(getPriority(), ((CoreScheduleNode) other).getPriority());
        return c != 0 ? c : super.compareTo(other);
    }

    /**
     * @return the day of the week of a calendar as 1 (Monday) to 7 (Sunday)
     */
    static int dayIndex(Calendar cal)
    {
        // Calendar numbers Sunday as 1 and Saturday as 7. For example, Sunday gives (1+5)%7+1 = 7,
        // Monday (2+5)%7+1 = 1, and Saturday (7+5)%7+1 = 6.
        return (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
    }

    /**
     * @return the day of a calendar as a date without time, for comparing with date children
     */
    static Calendar dayOf(CJDateContent date)
    {
        // Clearing the time fields makes before and after compare whole days only.
        Calendar cal = date.toCalendar();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    static Calendar dayOf(Calendar cal)
    {
        // The clone leaves the caller's calendar unchanged.
        Calendar day = (Calendar) cal.clone();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day;
    }

    /**
     * Reads a date child of the schedule.
     */
    protected CJDateContent readDate(CoreDateNode node)
    {
        try
        {
            return node.getValue();
        }
        catch (CJDataValueException e)
        {
            // An unparsable stored date becomes an unchecked exception naming the node path.
            throw new CJRuntimeException("Invalid date in " + node.getFullPath() + ": " + e.getMessage());
        }
    }
}
