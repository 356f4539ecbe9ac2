package com.callazo.green.web.schedules;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreScheduleNode;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.sched.DailyScheduleEntry;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * This data class stores the entries for a specific date.
*/
public class ScheduleDate {
	private GregorianCalendar date;
	private String name;
    List entries = new ArrayList();

    private static final CJTrace trace = new CJTrace(ScheduleDate.class);

    public ScheduleDate(GregorianCalendar date, List schedules, CoreDataSession cs, CoreNode defaultValue,
                        String ignoreValue, String defaultName, String resultName)
        throws CoreExpressionException
{
    int                 j;
    int                 size = schedules.size();
    CoreScheduleNode    sn = null;
    CJDateContent		dc;

	// Copies only the year, month and day, so the caller's calendar can keep being advanced
	// without affecting this date.
	this.date = new GregorianCalendar(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DATE));

	// nothing to show without schedules or a default value
	if((size == 0) && (defaultValue == null))
		return;

    // Uses the caller's calendar at construction time; it must not be advanced before this point.
    dc = CJDateContent.fromCalendar(date);

    if (size == 0)
        {
        try
            {
            ScheduleEntry   entry;

            // set the default name/value and generate the lines
            entry = new ScheduleEntry();
            entry.initialize(defaultName, null, cs, defaultValue, null,  dc);
            entries.add(entry);
            }
        catch (CJDataValueException ex)
            {
            trace.error("Cannot load line: " + ex);
            }
        }
    else {
        // create a schedule entry for each schedule on this date
        for (j = 0; j < size; j++)
            {

            sn = (CoreScheduleNode)schedules.get(j);

            // create a schedule entry for this line
            try
                {
                // The first, highest-priority schedule is built with no ignore value; later
                // schedules pass ignoreValue.
                if (j == 0)
                    {
                    ScheduleEntry   entry;

                    // set the default name/value and generate the lines
                    entry = new ScheduleEntry();
                    entry.initialize(defaultName, sn, cs, defaultValue, null,  dc);
                    entries.add(entry);
                    }
                else
                    {
                    ScheduleEntry   entry;

                    // create a schedule entry for this line
                    entry = new ScheduleEntry();
                    entry.initialize(defaultName, sn, cs, defaultValue, ignoreValue, dc);
                    entries.add(entry);
                    }
                }
            catch (CJDataValueException ex)
                {
                trace.error("Cannot load line: " + ex);
                }
            }
        }

        // calculate the schedule result
    try {
        // The result line is always appended last, after the per-schedule lines.
        if (size == 0) {
            ScheduleEntry   entry;

            // set the default name/value and generate the lines
            entry = new ScheduleEntry();
            entry.initialize(resultName, null, cs, defaultValue);
            entries.add(entry);
        }
        else {
            ScheduleEntry           entry;
            CJDateContent			dateContent;
            DailyScheduleEntry      resultant;

            dateContent = CJDateContent.fromCalendar(date);
            // Combines every applied schedule for this date. replaceNulls then fills any gaps with
            // the default value.
            resultant = DailyScheduleEntry.applySchedules(schedules, defaultValue, dateContent);

            resultant.replaceNulls(defaultValue);

            // create a schedule entry for this line
            entry = new ScheduleEntry();
            entry.initialize(resultName, resultant.getTransitions(), cs, defaultValue);
            entries.add(entry);
        }
    }
    catch(CJDataValueException e) {
        trace.error("Cannot load result line: ", e);
    }
    }



	public Calendar getDate() { return date; }
    public List getEntries() { return entries; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }

    /**
     * Gets the list of schedule dates to display. The resulting list will contain the desired schedules based on the
     * input information.
     *
     * @param    cs             the core data session object
     * @param	 pathList    the list of schedule node paths
     * @param	 startDateString the start date as four fields: day of week, day, month and year
     * @param	 daysString  the number of days, or null for the default
     * @param	 posString   the day position, or null for the default
     * @param	 defaultName the name of the default line
     * @param	 resultName  the name of the result line

     * @return a list of ScheduleDates
     *
     * @throws CoreExpressionException
     * @throws CJDataValueException
     */
    public static List getScheduleDates(CoreDataSession cs, ArrayList pathList, String startDateString, String daysString, String posString, String defaultName, String resultName)
            throws CoreExpressionException, CJDataValueException {
        int                 i;
        CoreScheduleNode   sn = null;
        CoreNode    cat, node, scheduleDefault, allowedValuesNode;
        ResultDateContext	dc;
        List                appliedSchedules, sortedSchedules, list;
        Iterator            iter;
        String              lowestAllowedValue;

        // get the date context information
        dc = getDateContext(startDateString, daysString, posString);

        // add a schedule for each day in the desired range
        // at the applicable priorities
        list = new ArrayList();

        if((pathList != null) && (pathList.size() != 0)) {
            scheduleDefault = null;
            allowedValuesNode = null;

            // The definition is read only from the first path, so every path is expected to share
            // one schedule definition.
            boolean needScheduleDefault = true;

            // for each day
            for (i = dc.startPosition; i < dc.endPosition; i++) {
                // get the list of schedules for the current day that need to be displayed
                appliedSchedules = new ArrayList();
                iter = pathList.iterator();

                while (iter.hasNext()) {
                    String currentPath = (String) iter.next();

                    // get schedule node for the specific path
                    node = cs.getRoot().evalToNode(currentPath);
                    sn = (CoreScheduleNode) node;

                    // get the default name and value if set
                    if (needScheduleDefault) {
                        needScheduleDefault = false;
                        try {
                            // get the schedule definition node
                            cat = sn.getCoreNodeAttribute(CoreNode.DEFINITION);

                            // get the allowed values and default value
                            allowedValuesNode = cat.getChild("allowedvalues");
                            scheduleDefault = cat.getChild("defaultvalue").getCoreNodeAttribute(CoreNode.TARGET);
                        } catch (CJException e) {
                            // nothing to report
                        }
                    }

                    // check to see if the current schedules applies to the current date
                    if (sn.appliesToDate(dc.startDate)) {
                        appliedSchedules.add(sn);
                    }
                }

                // Evaluated once per day, although allowedValuesNode does not change between days.
                lowestAllowedValue = findNodeWithLowestValue(allowedValuesNode);

                // sort the applied schedules by priority
                sortedSchedules = CoreNode.sortByAttribute(appliedSchedules, CoreNode.PRIORITY);

                // add the next schedule date to the list
                list.add(new ScheduleDate(dc.startDate, sortedSchedules, cs,
                        scheduleDefault, lowestAllowedValue, defaultName, resultName));

                // Advances the shared calendar by one day for the next iteration.
                dc.startDate.add(Calendar.DATE, 1);
            }
        }
        return list;
    }

    /**
     * Returns the ResultDateContext class based in the given input.
     *
     */
    private static ResultDateContext getDateContext(String startDateString, String daysString, String posString)
            throws CJDataValueException {
        ResultDateContext   dc;
        String              monTok, yearTok, nextTok;
        String[]            months;
        int                 day, month, year;

        dc = new ResultDateContext();

        month = 0;
        day = 0;
        monTok = null;
        yearTok = null;
        months = new String[] { "*", "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };

        // parse the date string
        StringTokenizer st = new StringTokenizer(startDateString);
        // Expects four whitespace-separated fields, for example "Mon 5 Mar 2004"; the first field
        // is discarded.
        if(st.countTokens() != 4) {
            throw new CJDataValueException("ScheduleResultServlet: invalid date content \"" + startDateString + "\", not 4 fields");
        }

        // skip the day of week
        nextTok = st.nextToken();
        nextTok = st.nextToken();
        monTok = st.nextToken();
        yearTok = st.nextToken();

        // get the day component
        if(nextTok.equals("*")) {
            throw new CJDataValueException("Invalid date content \"" + startDateString + "\": \"" + nextTok + "\" not valid");
        }
        day = Integer.parseInt(nextTok);

        // get the month component
        if(monTok.equals("*")) {
            throw new CJDataValueException("Invalid date content \"" + startDateString + "\": \"" + monTok + "\" not valid");
        }
        // Index 0 holds "*", so "Jan" maps to 1 and "Dec" to 12, which is why the calendar month
        // uses month - 1. The "*" entry is rejected above.
        month = findStringIgnoreCase(months, monTok);

        // get the year component
        if(yearTok.equals("*")) {
            throw new CJDataValueException("Invalid date content \"" + startDateString + "\": \"" + yearTok + "\" not valid");
        }
        year = Integer.parseInt(yearTok);

        dc.startDate = new GregorianCalendar(year, month - 1, day);

        // get the number of days
        if(daysString != null) {
            dc.numberOfDays = Integer.parseInt(daysString);
        }

        // get the day position
        if(posString != null) {
            dc.dayPosition = Integer.parseInt(posString);
        }

        // adjust the range according to the day position
        switch(dc.dayPosition) {
            case 0:         // start from the current date
                dc.endPosition = dc.numberOfDays;
                dc.currentPosition = 0;
                break;

            case 1:         // end with the current date
                dc.currentPosition = dc.numberOfDays - 1;
                dc.endPosition = dc.numberOfDays;

                // go back by the number of days less one
                dc.startDate.add(Calendar.DATE, -(dc.numberOfDays - 1));
                break;

            case 2:         // center on the current date
                dc.endPosition = dc.numberOfDays;
                // With 7 days the current date sits at index 3.
                dc.currentPosition = dc.numberOfDays / 2;
                dc.startDate.add(Calendar.DATE, -dc.currentPosition);
                break;

            case 3:         // use the current week
                dc.currentPosition = dc.startDate.get(Calendar.DAY_OF_WEEK);
                // Backs up to the first day of the week. With a Sunday week start, a Wednesday (4)
                // goes back 3 days. The end position keeps its default of 7.
                dc.startDate.add(Calendar.DATE, -((dc.currentPosition - dc.startDate.getFirstDayOfWeek() + 7) % 7));
                break;

            default:
                throw new CJDataValueException("ScheduleResultServlet: invalid date position \"" + dc.dayPosition + "\"");
        }

        return dc;
    }

    /**
     * Gets the schedule's node that has the lowest integer value.
     *
     * @param	allowedValuesNode the node holding the allowed values
     * @return	the lowest allowed value
     */
    private static String findNodeWithLowestValue(CoreNode allowedValuesNode) {
        try {
            // try to get child with FALSE type for default not allowed switches
            return allowedValuesNode.getChildByAttribute(CoreNode.VALUE, "false").getValueString();
        }
        catch(Exception ex) {
            // compare the values of each of the remaining children or allowed values
            List allowed = allowedValuesNode.getChildren();
            int mindex = 0;

            // Sorts the live child list in place. An empty list makes get(0) throw, and a
            // non-numeric value throws NumberFormatException.
            Collections.sort(allowed, new CompareNumericalNodes(CoreNode.VALUE));

            return ((CoreNode)allowed.get(mindex)).getValueString();
        }
    }

    /**
     * Helper class to numerically compare node values.
     *
     */
    private static class CompareNumericalNodes implements Comparator {

        NodeAttribute attribute;

        public CompareNumericalNodes(NodeAttribute attr) {
            this.attribute = attr;
        }

        /**
         * Compares by explicit branches rather than subtraction, so large values cannot overflow.
         */
        public int compare(Object o1, Object o2) {
            int t1 = Integer.parseInt(((CoreNode) o1).getAttribute(this.attribute));
            int t2 = Integer.parseInt(((CoreNode) o2).getAttribute(this.attribute));

            if(t1 > t2) {
                return 1;
            } else if(t1 < t2) {
                return -1;
            } else {
                return 0;
            }
        }
    }

    /**
     * Helper method to find a pointer to a string entry equal to s and ignoring case in the specified list.
     *
     * @param list The list to search
     * @param s The string to find
     * @return The 0-based offset into the list of the string
     * @exception CJDataValueException Thrown when a matching string can not be found.
     */
    private static int findStringIgnoreCase(String[] list, String s) throws CJDataValueException {
        for(int i = 0; i < list.length; i++) {
            if(s.equalsIgnoreCase(list[i])) {
                return i;
            }
        }

        throw new CJDataValueException("\"" + s + "\" not valid");
    }

    private static class ResultDateContext {
        public GregorianCalendar    startDate;
        public int                  numberOfDays;
        public int                  dayPosition;
        public int                  currentPosition;
        public int                  startPosition;
        public int                  endPosition;

        public ResultDateContext() {
            startDate = null;
            numberOfDays = 7;
            dayPosition = 3;
            currentPosition = 0;
            startPosition = 0;
            endPosition = 7;
        }
    }
}
