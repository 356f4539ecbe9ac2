package com.callazo.green.core.sched;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreScheduleNode;
import com.callazo.green.core.data.CoreTimeNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

/**
 * The value changes of one schedule over one day: a list of {@link Transition}s ordered by time
 * (minutes since midnight). A transition with a null value relinquishes (the schedules below, or
 * the category default, apply again). Entries are built from a schedule's transition nodes
 * (time nodes whose DEFINITION attribute points at the allowed value) or by laying several
 * schedules over one another for a date.
 */
public class DailyScheduleEntry
{
    private List<Transition> transitions = new ArrayList<Transition>();
    private ScheduleCategory category;
    private CJDateContent effectiveDate;

    private static final Comparator<Transition> BY_TIME = new Comparator<Transition>()
    {
        public int compare(Transition a, Transition b)
        {
            // Times are minutes of a day, so the subtraction cannot overflow.
            return a.getTime() - b.getTime();
        }
    };

    /**
     * The entry of the category alone (no schedule applies): its default value from midnight on;
     * without transitions when the category has no default value.
     */
    public DailyScheduleEntry(ScheduleCategory category)
    {
        this.category = category;
        try
        {
            CoreNode defaultValue = category.getDefaultValueNode();
            // The default starts at midnight; there is no earlier value.
            if (defaultValue != null)
                transitions.add(new Transition(0, defaultValue, null));
        }
        catch (CoreNotFoundException e)
        {
            // no default value: no transition
        }
    }

    /**
     * An entry from transition nodes (time nodes; DEFINITION -> value node, absent = relinquish).
     * Nodes that are not time nodes are skipped.
     */
    public DailyScheduleEntry(List transitionNodes)
    {
        // A null list gives an empty entry; applySchedules builds its result this way.
        if (transitionNodes == null)
            return;
        for (Iterator it = transitionNodes.iterator(); it.hasNext();)
        {
            Object o = it.next();
            // Transitions are copied, so this entry does not share them with the list.
            if (o instanceof Transition)
            {
                transitions.add(new Transition((Transition)o));
                continue;
            }
            if (!(o instanceof CoreTimeNode))
                continue;
            CoreTimeNode timeNode = (CoreTimeNode)o;
            CJTimeContent tc;
            try
            {
                tc = timeNode.getValue();
            }
            catch (CJDataValueException e)
            {
                // a transition without a valid time is left out
                continue;
            }
            if (tc == null)
                continue;
            CoreNode value = null;
            String def = timeNode.getAttribute(CoreNode.DEFINITION);
            // No DEFINITION, an empty one, or one that does not resolve all give a null value, a
            // relinquish.
            if (def != null && def.length() > 0)
            {
                try
                {
                    value = timeNode.getCoreNodeAttribute(CoreNode.DEFINITION);
                }
                catch (CoreNotFoundException e)
                {
                    value = null;
                }
            }
            transitions.add(new Transition(tc, value));
        }
        // The sort is stable, so transitions at equal times keep their list order, and the later
        // one is the one in effect.
        Collections.sort(transitions, BY_TIME);
    }

    /**
     * Lays the schedules over one another for the date: each schedule of the list (lowest
     * priority first) overrides the ones before it wherever it has a value; where none has one,
     * the default value applies.
     *
     * @param schedules    schedule nodes that apply to the date, lowest priority first
     * @param defaultValue the category's default value node
     */
    public static DailyScheduleEntry applySchedules(List schedules, CoreNode defaultValue, CJDateContent date)
    {
        List<DailyScheduleEntry> layers = new ArrayList<DailyScheduleEntry>();
        for (Iterator it = schedules.iterator(); it.hasNext();)
            layers.add(new DailyScheduleEntry(((CoreScheduleNode)it.next()).getTransitionNodes()));

        TreeSet<Integer> times = new TreeSet<Integer>();
        // Minute 0 is always a change point, so the result starts at midnight even when no
        // schedule has a transition there.
        times.add(0);
        for (DailyScheduleEntry layer : layers)
            for (Transition t : layer.transitions)
                times.add(t.getTime());

        // The cast picks the list constructor, since a bare null would also match the category
        // one.
        DailyScheduleEntry result = new DailyScheduleEntry((List)null);
        result.effectiveDate = date;
        CoreNode prev = null;
        for (Integer time : times)
        {
            CoreNode value = defaultValue;
            // Highest priority first; the first layer with a value at this time wins. Relinquished
            // layers fall through.
            for (int i = layers.size() - 1; i >= 0; i--)
            {
                CoreNode v = layers.get(i).getValueAt(time);
                if (v != null)
                {
                    value = v;
                    break;
                }
            }
            // Only a different node object starts a transition. Times where the winning value does
            // not change add nothing; the first time always does.
            if (result.transitions.isEmpty() || value != prev)
                result.transitions.add(new Transition(time, value, prev));
            prev = value;
        }
        return result;
    }

    /**
     * @return the value in effect at the time (minutes since midnight), null when relinquished or
     *         before the first transition
     */
    public CoreNode getValueAt(int time)
    {
        Transition t = getTransitionForTime(time);
        return t == null ? null : t.getValue();
    }

    /**
     * @return the last transition at or before the time, or null
     */
    public Transition getTransitionForTime(CJTimeContent tc)
    {
        // For example, 07:30 is minute 450.
        return getTransitionForTime(tc.hour * 60 + tc.minute);
    }

    public Transition getTransitionForTime(int time)
    {
        Transition found = null;
        for (Transition t : transitions)
        {
            // Relies on the time order. At equal times, the last transition wins.
            if (t.getTime() > time)
                break;
            found = t;
        }
        return found;
    }

    /**
     * Fills relinquished periods (and the time before the first transition) with the value.
     */
    public void replaceNulls(CoreNode defaultValue)
    {
        List<Transition> result = new ArrayList<Transition>();
        CoreNode prev = null;
        // Before the first transition, the default applies.
        if (transitions.isEmpty() || transitions.get(0).getTime() > 0)
        {
            result.add(new Transition(0, defaultValue, null));
            prev = defaultValue;
        }
        for (Transition t : transitions)
        {
            CoreNode value = t.getValue() == null ? defaultValue : t.getValue();
            // Runs of the same value node, for example a relinquish followed by the default,
            // collapse into one transition.
            if (!result.isEmpty() && value == prev)
                continue;
            result.add(new Transition(t.getTime(), value, prev));
            prev = value;
        }
        transitions = result;
    }

    /**
     * Combines another entry of the same day into this one. With byMax, the larger of the two
     * values is in effect at any time (true above false, numbers by size); otherwise the other
     * entry's value wins wherever it has one.
     */
    public void mergeSchedule(DailyScheduleEntry other, boolean byMax)
    {
        TreeSet<Integer> times = new TreeSet<Integer>();
        for (Transition t : transitions)
            times.add(t.getTime());
        for (Transition t : other.transitions)
            times.add(t.getTime());

        List<Transition> result = new ArrayList<Transition>();
        CoreNode prev = null;
        for (Integer time : times)
        {
            CoreNode mine = getValueAt(time);
            CoreNode theirs = other.getValueAt(time);
            CoreNode value;
            if (theirs == null)
                value = mine;
            else if (mine == null || !byMax)
                value = theirs;
            else
                value = compareValues(theirs, mine) > 0 ? theirs : mine;
            if (result.isEmpty() || value != prev)
                result.add(new Transition(time, value, prev));
            prev = value;
        }
        transitions = result;
    }

    private static int compareValues(CoreNode a, CoreNode b)
    {
        return Double.compare(numeric(a.getValueString()), numeric(b.getValueString()));
    }

    private static double numeric(String s)
    {
        // Null or unparsable values rank below every number, so any real value wins against them.
        if (s == null)
            return Double.NEGATIVE_INFINITY;
        s = s.trim();
        // Case-insensitive; "on" and "off" rank the same as true and false.
        if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("on"))
            return 1;
        if (s.equalsIgnoreCase("false") || s.equalsIgnoreCase("off"))
            return 0;
        try
        {
            return Double.parseDouble(s);
        }
        catch (NumberFormatException e)
        {
            return Double.NEGATIVE_INFINITY;
        }
    }

    public List<Transition> getTransitions()
    {
        // This is the entry's own list, not a copy; changes to it change the entry.
        return transitions;
    }

    public void setTransitions(List transitions)
    {
        // Copied and re-sorted, so the caller's list stays separate and the time order holds.
        this.transitions = new ArrayList<Transition>(transitions);
        Collections.sort(this.transitions, BY_TIME);
    }

    public ScheduleCategory getScheduleCategory()
    {
        return category;
    }

    public void setScheduleCategory(ScheduleCategory category)
    {
        this.category = category;
    }

    public CJDateContent getEffectiveDate()
    {
        return effectiveDate;
    }

    public void setEffectiveDate(CJDateContent effectiveDate)
    {
        this.effectiveDate = effectiveDate;
    }
}
