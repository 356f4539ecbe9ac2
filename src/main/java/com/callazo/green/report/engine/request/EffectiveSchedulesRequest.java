/*
 * Reports, for each equipment node found under a location, the daily schedule in effect in each
 * schedule category on each requested date. During init the date list is filled from the where
 * clause. Equality tests on datetime fields add single dates, a Before/After pair adds every day
 * of that span, and an empty result falls back to today. doOutput then walks the tree from the
 * location. For each qualifying equipment node, category and date it resolves the schedules and
 * keeps the entry only if it has transitions. Each kept entry is output wrapped with its equipment
 * so the field getters can read both.
 */
package com.callazo.green.report.engine.request;

import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreScheduleNode;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.sched.BACnetResolver;
import com.callazo.green.core.sched.CMnetResolver;
import com.callazo.green.core.sched.DailyScheduleEntry;
import com.callazo.green.core.sched.ResolutionPoint;
import com.callazo.green.core.sched.Resolver;
import com.callazo.green.core.sched.ScheduleCategory;
import com.callazo.green.core.sched.ScheduleResolutionManager;
import com.callazo.green.core.sched.ScheduleUtility;
import com.callazo.green.core.sched.Transition;
import com.callazo.green.report.engine.Context;
import com.callazo.green.report.engine.EvaluationCost;
import com.callazo.green.report.engine.Field;
import com.callazo.green.report.engine.I18NField;
import com.callazo.green.report.engine.MalformedQueryException;
import com.callazo.green.report.engine.Predicate;
import com.callazo.green.report.engine.Request;
import com.callazo.green.report.engine.predicate.After;
import com.callazo.green.report.engine.predicate.Before;
import com.callazo.green.report.engine.predicate.FieldEquals;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public class EffectiveSchedulesRequest extends Request
{
    /**
     * Dates to resolve, held as CJDateContent; filled once by populateDates during init and
     * afterwards only read by the walker.
     */
    private List dates = new ArrayList();
    /**
     * Bounds taken from Before and After predicates; findRange builds a range only when both are
     * set.
     */
    private Date beforeDate = null;
    private Date afterDate = null;

    public EffectiveSchedulesRequest() {
        createField("schedule-category", I18N_STRING, EvaluationCost.LOW);
        createField("effective-date", DATETIME, EvaluationCost.LOW);
        createField("equipment-definition", STRING, EvaluationCost.MEDIUM);
        // The transitions field is backed by a sub-request built on this request, and it is the
        // one field added to outputItems here.
        Field transitionsField = createField("transitions", new EffectiveTransitionsSubRequest(this));
        outputItems.add(transitionsField);

        createField("ccn-schedule-number", STRING, EvaluationCost.LOW);
        createField("ccn-schedule-override-group", STRING, EvaluationCost.LOW);
        createField("ccn-schedule-override-minutes", STRING, EvaluationCost.LOW);
    }

    @Override
    protected void init(Element elem) throws MalformedQueryException {
        // The superclass parses the where clause first, because populateDates visits its
        // predicates.
        super.init(elem);
        populateDates();
    }

    private void populateDates() {
        where.accept(new Predicate.Visitor() {
            public void visit(Predicate pred) {
                if (pred instanceof FieldEquals) {
                    FieldEquals fieldEquals = (FieldEquals)pred;
                    if (fieldEquals.getFieldDataType().equals("datetime")) {
                        String sDate = fieldEquals.getValue();
                        CJDateContent date = formatStringToDate(sDate);
                        dates.add(date);
                    }
                } else if (pred instanceof Before) {
                   Before before = (Before) pred;
                   beforeDate = before.getDate();
                } else if (pred instanceof After) {
                   After after = (After) pred;
                   afterDate = after.getDate();
                }
            }
        });
        // Range days are appended after any equality dates, and no duplicates are removed.
        findRange();  // populates dates
        // So every report resolves at least one date, including queries with no date predicate or
        // with only one bound.
        if (dates.isEmpty()) { // Use today's date
            Calendar cal = Calendar.getInstance();
            CJDateContent today = CJDateContent.fromCalendar(cal);
            dates.add(today);
        }
    }

    /**
     * Adds one date per day from afterDate through beforeDate inclusive, stepping by calendar day.
     * Each step keeps afterDate's time of day, so with after at 09:00 on day 1 and before at 08:00
     * on day 3 only days 1 and 2 are added, since day 3 at 09:00 is past the bound. If afterDate
     * is later than beforeDate nothing is added.
     */
    private void findRange()
    {
        if (beforeDate == null || afterDate == null)
            return;
        Calendar cal = Calendar.getInstance();
        cal.setTime(afterDate);
        Date testDate = afterDate;
        while (testDate.before(beforeDate) || testDate.equals(beforeDate))
        {
            CJDateContent myDate = CJDateContent.fromCalendar(cal);
            dates.add(myDate);
            cal.add(Calendar.DATE, 1);
            testDate = cal.getTime();
        }
    }   

    public void doOutput(Context context, CoreNode location, Object targetObject) throws Exception
    {
        CoreDataSession session = location.getSession();
        // All schedule categories are loaded once per output call and shared by every equipment
        // node the walker visits.
        List allCats = ScheduleCategory.getAllCategoryObjects(session);
        EquipmentFinder myFinder = new EquipmentFinder(context, allCats, session);
        myFinder.start(location);
    }

    /**
     * Pairs a resolved day's schedule with the equipment it was resolved for; every getter below
     * receives this wrapper as its target object.
     */
    protected static class EqSchedWrapper
    {
            DailyScheduleEntry sched;
            CoreNode eq;

            public EqSchedWrapper(DailyScheduleEntry sched, CoreNode eq)
            {
                this.sched = sched;
                this.eq = eq;
            }

            public DailyScheduleEntry getSched() { return sched; }
            public CoreNode getEq() { return eq; }
      }

    /**
     * Walks from the start location, sending qualifying equipment to processEquipment and
     * descending into the sorted children of other nodes; it reads the outer request's dates list.
     */
    private class EquipmentFinder extends TreeWalker
    {
        private Context context;
        private List allCats;
        private CoreDataSession mySession;

        public EquipmentFinder(Context context, List allCategories, CoreDataSession session)
        {
            super(true);
            this.context = context;
            allCats = allCategories;
            mySession = session;
        }

        protected void process(CoreNode node) throws Exception
        {
            // Progress is reported once per visited node, before the category test.
            context.reportProgress();
            // Nodes in category 8192 are handled as equipment and their children are not walked;
            // other nodes descend into their sorted category 2 children.
            if (node.isInCategory(8192))
                processEquipment((CoreEquipmentNode) node,context);
            else
                walkChildrenList(CoreNode.sort(node.getChildrenByCategory(2)));
        }

        private void processEquipment(CoreEquipmentNode eq, Context context) throws Exception
        {
            // Unattached, phantom and discovered equipment is skipped entirely.
            if (!eq.isAttached()) return;
            if (eq.isPhantom() || eq.isDiscovered()) return;
            Iterator catIt = allCats.iterator();
            while (catIt.hasNext())
            {
                ScheduleCategory cat = (ScheduleCategory)catIt.next();
                // Categories with no schedulable nodes on this equipment are skipped before any
                // resolution work.
                if (ScheduleUtility.SchedCatCache.hasSchedulableNodes(eq,cat.getReferenceName()))
                {
                    Iterator dateIt = dates.iterator();
                    while (dateIt.hasNext())
                    {
                        CJDateContent dc = (CJDateContent)dateIt.next();
                        DailyScheduleEntry effSched = findDailyScheduleForEq(cat, mySession, eq, dc);
                        // An entry is output only when it has transitions; with two categories and
                        // three dates, one equipment node can yield up to six rows.
                        if (!effSched.getTransitions().isEmpty())
                            testAndOutput(context, "effective-schedule", eq, new EqSchedWrapper(effSched, eq));
                    }
                }
            }
        }
    }

    /**
     * Resolves one equipment's effective daily schedule for one category and date. With no
     * applicable schedules it falls back to the relinquish default of the first schedulable node
     * on BACnet-protocol equipment, or else to a bare category entry. Otherwise it drops schedules
     * that do not apply to the date and merges the rest in priority order over the category's
     * default value node.
     */
    private static DailyScheduleEntry findDailyScheduleForEq(ScheduleCategory cat, CoreDataSession session, CoreEquipmentNode eq, CJDateContent dc)
		throws CoreNotFoundException
	{
    		Resolver resolver;
	    	if (eq.getNodeType() == 207) // BACnet equipment
			    resolver = new BACnetResolver();
    		else
	    		resolver = new CMnetResolver();

		    ScheduleResolutionManager srm = new ScheduleResolutionManager(session, resolver, cat);
    		ResolutionPoint rp = srm.getResolutionPoint(eq);
	    	List schedules = rp.applicableSchedules;

    		DailyScheduleEntry effSched = null;
	    	if (schedules.size() == 0)
		    {
			    // No applicable schedules: fall back to the schedule microblock's relinquish default
			    if (eq.isInCategory(NodeType.PROTOCOL_BACNET))
    			{
				    List schedNodeList = eq.getSchedulableNodes(cat.getKeyOrReferenceName());
    				if (schedNodeList.size() > 0)
	    			{
		    			CoreNode schedMb = (CoreNode) schedNodeList.get(0);
			    		effSched = setEmptyEffectiveSched(cat, schedMb);
				    }
    			}
	    		// Reached when the equipment is not BACnet protocol, has no schedulable node, or
	    		// setEmptyEffectiveSched found no matching value.
	    		if (effSched == null)
		    		effSched = new DailyScheduleEntry(cat);
    		}
	    	else
		    {
			    // Sorting by the priority attribute happens before filtering, so applySchedules
			    // receives the remaining schedules in priority order.
			    List sortedSchedules = CoreNode.sortByAttribute(schedules, CoreNode.PRIORITY);
		
			    Iterator it = sortedSchedules.iterator();  // Check for date range
			    while (it.hasNext())
                {
                    CoreScheduleNode sched = (CoreScheduleNode)it.next();
                    // A schedule that does not apply to the requested day is removed through the
                    // iterator of the sorted list.
                    if (!sched.appliesToDate(dc.toCalendar()))
                        it.remove();
                }

			    // If every schedule was filtered out, the result is a bare category entry; unlike
			    // the no-schedule case, there is no relinquish fallback.
			    if (sortedSchedules.size() == 0)
				    effSched = new DailyScheduleEntry(cat);
			    else
			    {
				    CoreNode defaultValue = cat.getDefaultValueNode();
				    effSched = DailyScheduleEntry.applySchedules(sortedSchedules, defaultValue, dc);
			    }
		    }
		    return effSched;
	    }

    /**
     * Builds a one-transition schedule at time 0 holding the allowed value that matches the
     * microblock's relinquish default. Returns null when nothing matches or the nodes cannot be
     * read, and the caller then uses the category's entry (its default value).
     */
    private static DailyScheduleEntry setEmptyEffectiveSched(ScheduleCategory cat, CoreNode schedMb)
	{
        try {
		    String defVal = schedMb.getChild("schedule").getChild("relinquish_default").getValueString();
		    List allowedValues = cat.getAllowedValues();
            if (cat.getAllowedType() == 401) // boolean category: map 0/1 to false/true
                defVal = "0".equals(defVal) ? "false" : "true";
		    for (int i=0; i < allowedValues.size(); i++)
		    {
			    CoreNode valNode = (CoreNode)allowedValues.get(i);
			    // The match ignores case, so a default read as "ON" matches an allowed value "on";
			    // in boolean categories any default other than "0", including null, becomes
			    // "true".
			    if (valNode.getValueString().equalsIgnoreCase(defVal))
			    {
				    DailyScheduleEntry effSched = new DailyScheduleEntry(cat);
				    List transitions = new ArrayList(1);
				    transitions.add(new Transition(0, valNode, null));
				    effSched.setTransitions(transitions);
				    return effSched;
			    }
		    }
		    return null;
        } catch (CJException e) {
            return null;
        }
    }



    /**
     * Splits a year/month/day string on '/' and converts the one-based month to Calendar's
     * zero-based month, so "year/3/5" sets month 2, day 5. Fewer than three parts or a non-numeric
     * part throws, and the time of day stays at the current time.
     */
    private static CJDateContent formatStringToDate(String sDate)
    {
        String[] myArray = sDate.split("/");
        int year = Integer.parseInt(myArray[0]);
        int month = Integer.parseInt(myArray[1]) - 1;
        int day = Integer.parseInt(myArray[2]);
        Calendar cal = Calendar.getInstance();
        cal.set(year,month,day);
        return CJDateContent.fromCalendar(cal);
    }

    /**
     * Tells the base request which object type the field getters receive.
     */
    protected Class getTargetObjectClass()
    {
        return EqSchedWrapper.class;
    }

    /**
     * Null when the entry has no category; otherwise the value is the category's display name and
     * the test value its system-language display name.
     */
    public I18NField.Values getScheduleCategory(EqSchedWrapper schedWrap) throws Exception
    {
        ScheduleCategory cat = schedWrap.getSched().getScheduleCategory();
        if (cat == null) 
        	return null;
        I18NField.Values holder = new I18NField.Values();
        holder.value = cat.getDisplayName();
        holder.testValue = cat.getSysLangDisplayName();
        return holder;
    }

    public Date getEffectiveDate(EqSchedWrapper schedWrap)
    {
        CJDateContent dc = schedWrap.getSched().getEffectiveDate();
        // Null when the entry carries no effective date.
        if (dc == null) return null;
        return dc.toCalendar().getTime();
    }

    public String getEquipmentDefinition(EqSchedWrapper schedWrap)
    {
        try {
            CoreNode eqNode = schedWrap.getEq().findMyEquipment();
            String defFullPath = eqNode.getAttribute(CoreNode.DEFINITION);
            // Keeps only the text after the last '/', so a definition path "lib/x/ahu" gives
            // "ahu"; with no '/' the whole attribute is returned.
            return defFullPath.substring(defFullPath.lastIndexOf('/') + 1);
        } catch (CoreNotFoundException e) {
            // A missing equipment ancestor is logged and yields null for this field rather than
            // failing the row.
            CJProduct.logFault("Cant find definition for "+ schedWrap.getEq(), e);
            return null;
        }
    }

    public String getCcnScheduleNumber(EqSchedWrapper schedWrap) throws Exception
    {
        try {
            // A CJException while locating the microblock or reading the path yields an empty
            // string.
            return findCCNScheduleMicroblock(schedWrap.getEq()).evalToNode("schedulewrite/schedule_number").getValueString();
        } catch (CJException e) {
            return "";
        }
    }

    public String getCcnScheduleOverrideGroup(EqSchedWrapper schedWrap) throws Exception
    {
        try {
            CoreNode scheduleMicroblock = findCCNScheduleMicroblock(schedWrap.getEq());
            // The group number is reported only when the enable flag reads exactly "true";
            // otherwise the result is empty.
            if (!"true".equals(scheduleMicroblock.evalToNode("schedulewrite/group_override_enable").getValueString()))
                return "";
            return scheduleMicroblock.evalToNode("schedulewrite/group_override_number").getValueString();
        } catch (CJException e) {
            return "";
        }
    }

    public String getCcnScheduleOverrideMinutes(EqSchedWrapper schedWrap) throws Exception
    {
        try {
            CoreNode scheduleMicroblock = findCCNScheduleMicroblock(schedWrap.getEq());
            return scheduleMicroblock.evalToNode("override_time_remaining/timed_override_minutes").getValueString();
        } catch (CJException e) {
            return "";
        }
    }

    /**
     * Returns the first child of the CCN schedule microblock type that has a schedulewrite child,
     * which the three CCN getters read from; when no child qualifies it throws
     * CoreNotFoundException.
     */
    private CoreNode findCCNScheduleMicroblock(CoreNode equipment) throws CoreNotFoundException
    {
        final int CCN_SCHEDULE_MICROBLOCK_TYPE = 216;
        for (CoreNode candidate  : equipment.getChildrenByType((short)CCN_SCHEDULE_MICROBLOCK_TYPE))
            if (candidate.hasChild("schedulewrite")) return candidate;
        throw new CoreNotFoundException("Could not find CCN schedule write microblock under equipment");
    }
}
