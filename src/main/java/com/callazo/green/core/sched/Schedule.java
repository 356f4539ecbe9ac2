package com.callazo.green.core.sched;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreScheduleNode;
import com.callazo.green.core.data.CoreTimeNode;
import com.callazo.green.core.data.NodeType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>Schedule is the abstract base class for schedules.  A schedule has a
 * category, a priority, an optional description and a list of named
 * transitions.
 * </p>
 * <p>A named transition is a time at which the value of the schedule changes
 * to one of the allowed values of the schedule's category.
 * </p>
 *
 * The first step in creating a schedule is to use the <code>getScheduleTemplate</code>
 * to get the correct sub-class of Schedule for the schedule type.  Then call the
 * <code>set*</code> and <code>add*</code> methods to configure the optional properties
 * (for example, a date range for a date range schedule).  Additionally, a note can be
 * set using <code>setDescription()</code>.  The note is a comment which documents the
 * purpose of the schedule.  Finally, use one or more calls to <code>addTransition()</code>
 * to configure the named transitions.
 *
 * Use the same process as above to change a schedule by calling <code>getSchedule</code>
 * to create a schedule from an existing snode.
 *
 * You can use <code>createParameterMap()</code> to serialize the schedule settings
 * into a map of strings.
  */
public abstract class Schedule {
	public static class Transition {
		CJTimeContent time;
		String name;
		public Transition(CJTimeContent time, String name) {
			this.time=time;
			this.name=name;
		}
	}

	String category;
	int priority;
	String description=null;
	List<Transition> transitions = new ArrayList<Transition>();

    /**
     * Return an appropriate subclass to instantiate new Schedule object of the type specified by the node type.
     * A new Schedule of the specified type will be created.  It will not have any transition specified.
     *
     * @param nodeType  the node type of the schedule as defined in {@link com.callazo.green.core.data.NodeType}.
     * @param category  a string specifying the schedule category
     * @param priority  an int specified the schedule priority
     * @return          an appropriate subclass of Schedule
     */
	public static Schedule getScheduleTemplate(short nodeType, String category, int priority) {
		switch (nodeType) {
			case 50: return new ScheduleContinuous(category, priority);
			case 24: return new ScheduleDateList(category, priority);
			case 21: return new ScheduleDate(category, priority);
			case 22: return new ScheduleDateRange(category, priority);
			case 51: return new ScheduleDatedWeekly(category, priority);
			case 20: return new ScheduleWeekly(category, priority);
			case 25: return new ScheduleWildcard(category, priority);
			case 23: return new ScheduleCalendar(category, priority);
          	default : throw new IllegalArgumentException(NodeType.toString(nodeType)+" is not a valid type for a schedule");
		}
	}

    /**
     * Return an appropriate subclass to instantiate an existing Schedule object.
     * Type-specific scheduling details will be copied and the returned object will have
     * any transitions that exist on the specified schedule.
     *
     * @param snode  the schedule node providing the schedule details
     * @return       an appropriate subclass of Schedule, populated from the snode
     */
	public static Schedule getSchedule(CoreScheduleNode snode) throws CJException {
		switch (snode.getNodeType()) {
			case 50: return new ScheduleContinuous(snode);
			case 24: return new ScheduleDateList(snode);
			case 21: return new ScheduleDate(snode);
			case 22: return new ScheduleDateRange(snode);
			case 51: return new ScheduleDatedWeekly(snode);
			case 20: return new ScheduleWeekly(snode);
			case 25: return new ScheduleWildcard(snode);
			case 23: return new ScheduleCalendar(snode);
			default : throw new IllegalArgumentException(NodeType.toString(snode.getNodeType())+" is not a valid type for a schedule");
		}
	}

	/**
	 * A null category is rejected because applyScheduleSettings looks the category up by name.
	 */
	Schedule(String category, int priority) {
		if (category==null)
			throw new IllegalArgumentException("Schedules must have a category, it can't be null");
		this.category=category;
		this.priority=priority;
	}

	Schedule(CoreScheduleNode snode)  throws CJException {
        category = snode.getCategoryNode().getReferenceName();
		priority = snode.getIntAttribute(CoreNode.PRIORITY);
		description = snode.getDisplayName();
		List<? extends CoreNode> transitionNodes = snode.getTransitionNodes();
        // A transition whose definition attribute can't be read is still kept, with a null name,
        // so the transition count and times survive.
        for (CoreNode n : transitionNodes) {
            CoreTimeNode transitionNode = (CoreTimeNode) n;
            Transition transition = null;
            try {
                transition = new Transition(transitionNode.getValue(), transitionNode.getCoreNodeAttribute(CoreNode.DEFINITION).getReferenceName());
            } catch (CJException e) {
                transition = new Transition(transitionNode.getValue(), null);
            }
            addTransition(transition);
        }
	}

    public abstract int getType();

	public String getCategory() {
		return category;
	}

    public int getPriority() {
		return priority;
	}

    public String getDescription() {
		return description;
	}

    /**
     * A description is an optional note documenting the purpose of the schedule.
     * @param description The description to set.
     */
	public void setDescription(String description) {
		this.description = description;
	}

	public void addTransition(Schedule.Transition transition) {
		transitions.add(transition);
	}

    /**
     * Get a list of the {@link com.callazo.green.core.sched.Schedule.Transition} objects defining the named
     * transitions for this schedule.
     * @return a List of all the transitions in this schedule.
     */
    public List<Schedule.Transition> getTransitions() {
		return transitions;
	}

	protected CJDateContent getDateValue(String val) throws CJDataValueException {
		if (val!=null && val.length()>0)
			return new CJDateContent().parse(val);
		else
			return null;
	}
	protected CJTimeContent getTimeValue(String val) throws CJDataValueException {
		if (val!=null && val.length()>0)
			return new CJTimeContent().parse(val);
		else
			return null;
	}

    /**
     * Apply the schedule category and priority settings to the specified Schedule snode.
     * The node can't contain any transition nodes.
     *
     * @param snode  the schedule node this method will configure
     * @throws CJException  if the snode contains any transition nodes
     */
	public void applyScheduleSettings(CoreScheduleNode snode) throws CJException {
        if (snode.getTransitionNodes().size()>0)
            throw new CJException("Can't change schedule settings once the schedule has transitions defined");

        CoreNode catRoot = ScheduleCategory.getScheduleCategoryBase(snode.getSession());
		CoreNode cat = catRoot.getChild(getCategory());
		snode.setCoreNodeAttribute(CoreNode.DEFINITION, cat);

		snode.setIntAttribute(CoreNode.PRIORITY, getPriority());
		// Sort order 999 is always written, overwriting any previous sort value.
		snode.setSort(999);
	}

    /**
     * Apply all schedule details (such as type specific schedule settings and transitions) to the snode.
     * If this schedule has transitions, they replace the existing ones on the snode in the order specified.
     * @param snode  the schedule node to apply the details to
     * @throws CJException   if the details can't be applied
     */
	public void applyScheduleDetails(CoreScheduleNode snode) throws CJException {
		if (getDescription()!=null)
			snode.setDisplayName(getDescription());
		if (getTransitions().size()>0)
		{
			ScheduleCategory cat = new ScheduleCategory(snode.getCoreNodeAttribute(CoreNode.DEFINITION));
			snode.clearTransitionNodes();
            for (Transition transition : getTransitions()) {
                String val = transition.name;
                CJTimeContent tc = transition.time;
                CoreNode valueNode = cat.getAllowedValueRefNode(val);
                snode.insertTransitionNode(valueNode, tc);
            }
		}
	}

    /**
     * Create a map of all of the settings for this schedule.  The "type" entry
     * is the value of {@link com.callazo.green.core.sched.Schedule#getType()}.
     * Transitions are stored as entries s0, s1, s2... in the form name,time.
     * @return a Map containing all of the schedule settings
     */
	public Map<String, String> createParameterMap() {
		HashMap<String, String> hash = new HashMap<String, String>();
        hash.put("type", String.valueOf(getType()));
		hash.put("level", String.valueOf(getPriority()));
		hash.put("cat", getCategory());
		if (getDescription()!=null)
			hash.put("desc", getDescription());
		else
			hash.put("desc", getDescription());
		int counter=0;
		for (Transition transition : transitions) {
            // For example, two transitions give s0 and s1. A null time throws NullPointerException
            // here.
            hash.put("s"+counter, transition.name + ","+transition.time.toString());
            counter++;
		}
		return hash;
	}
}
