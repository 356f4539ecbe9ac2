package com.callazo.green.core.data;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.DateFormatter;
import com.callazo.green.common.PropertyResource;

import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Locale;

/**
 * Schedule entry that matches dates through a date mask plus an optional week-of-month; week 0
 * matches any week, 1-5 are the nth week, 6-9 count back from the month's end.
 */
public class CoreScheduleWildcardNode extends CoreScheduleNode
{
    // Instance variables

    private CoreDateNode date;
    private int week;

    // Object initialization

    public CoreScheduleWildcardNode(CoreDataSession session, DbNodeData nodeData)
    {
        super(session, nodeData);
    }

    public void loadScheduleData()
    {
        // Lazy load: the date child and week attribute are read once, then cached in these fields.
        if (date == null)
        {
            date = (CoreDateNode)getExpectedChild("date");
            week = date.getIntAttribute(WEEK, 0);
        }
    }

    /**
     * Returns 2 once the masked year (or year and month) lies before the given calendar, otherwise
     * 0; a zero year or month is a wildcard and never expires.
     */
    public int checkExpired(Calendar dt)
    {
        try {
            loadScheduleData();
            //date is mm/dd/yy, we want to check by mm/yy
            int year  = date.getValue().year;
            int month = date.getValue().month;

            //First, check our year against the param year.
            if (year==0 || year>dt.get(Calendar.YEAR))
            {
                return 0;
            }

            if (year<dt.get(Calendar.YEAR)) {
                return 2;
            }

            //Both YY's are equal - move on to the MM's
            //If we're general, don't bother
            if (month==0 || month>=dt.get(Calendar.MONTH)+1) {
                return 0;
            }

            return 2; //The year and the month are less.
        } catch (CJDataValueException ex) {
            // An unreadable date value is treated as not expired.
            return 0;
        }
    }

    public void setWildcard(CJDateContent value, int week)
    {
        loadScheduleData();
        if (value != null) { date.setValue(value); }
        // A negative week leaves the stored week unchanged, so the date can be set alone.
        if (week >= 0) {
            date.setIntAttribute(WEEK, week);
            this.week = week;
        }

    }

    public int getWeekOfMonth() {
        loadScheduleData();
        return week;
    }

    public CJDateContent getDate() {
        try
        {
            loadScheduleData();
            return date.getValue();
        }
        catch (CJDataValueException cve)
        {
            // An unreadable stored value yields an empty date instead of an error.
            return new CJDateContent(); // empty date
        }
    }

    // Generic implementation from superclass

    public boolean appliesToDate(Calendar cal)
    {
        try
        {
            loadScheduleData();
            return appliesToDate(cal, week, date.getValue());
        }
        catch (CJDataValueException cve)
        {
            return false;
        }
    }

    protected static boolean appliesToDate(Calendar cal, int week, CJDateContent cd)
    {
        // The week is checked before the other date fields; week 0 skips the week test.
        int calWeek = getCalWeek(cal, week);
        if (week != 0 && week != calWeek) {
            return false;
        }
        return cd.matchesCalendar(cal); // check other fields
    }

    //Really orders the week value according to
    //the numbers defined above
    private static int getCalWeek(Calendar cal, int week) {

        int DIM = cal.get(Calendar.DAY_OF_MONTH);
        // Rounds the day up to its week of month, e.g. day 8 gives (8+6)/7 = 2 and day 7 gives 1.
        int calWeek = (DIM+(DAYS_IN_WEEK-1)) / DAYS_IN_WEEK; //round up

        //Only check last-week stuff if the week value is those.
        if (week >= LAST_WEEK) {
            //ok, so 1st, 2nd-to-last, etc has what i'm looking for
            int wMult = (week-LAST_WEEK)+1;
            // For the last week (6) this is 7, for second-to-last (7) 14, and so on.
            int modDay = wMult * 7;

            //Now, do I match?  The last day shoud be in the last 7 dim
            int last = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
            // In a 31-day month with week 7 (second-to-last), modDay is 14, so days 18 through 24
            // match and the week value itself is returned.
            int lastAllowed = last-modDay + DAYS_IN_WEEK;
            int firstAllowed = last-modDay + 1;

            if (DIM>=firstAllowed && DIM<=lastAllowed) {
                //We're a match WITHIN THE LAST WEEK - the lastest week
                return week;
            }

            //no match.  ensure the earlier weeks are ok.
        }

        // Outside the counted-back window the plain week number is returned, which never equals a
        // week of 6 or more, so the entry does not apply.
        return calWeek;
    }
    
    protected void recordAuditTypeInfo(AuditLog auditLog)
    {
        auditLog.addDetail("   Type \"Wildcard\", date mask \"" + date.getValueString() + "\",  week \"" + (week == 0 ? "*" : Integer.toString(week)) + "\"");
    }

    public void outputJavaScriptDetail(PrintWriter out)
    { // has date, ls/dst flag
        out.println("  wildcard:'" + date.getValueString() + "', ");
        out.println("  week:'" + week + "', ");
        super.outputJavaScriptDetail(out);
    }

    public String describeType()
    {
        StringBuffer result = new StringBuffer(20);
        Locale locale = getSession().getOperator().getUserLocale();
        PropertyResource pr = new PropertyResource(locale, "core");

        String[] ordinalString = { "", // zeroeth
                pr.lookup("fst"), pr.lookup("snd"), pr.lookup("trd"),
                pr.lookup("fth"), pr.lookup("fith"), pr.lookup("last"),
                pr.lookup("second_to_last"), pr.lookup("third_to_last"),
                pr.lookup("fourth_to_last")
        };
        
        DateFormatter formatter = new DateFormatter(locale, getSession().getUserSession().getDateFormat(), getSession().getUserSession().getTimeFormat());
        formatter.setHasDayOfWeek(true);

        result.append(pr.lookup("Every") + " ");
        if (week > 0) {
            // Indexed by week, so the array order must follow the week numbering 1-9.
            result.append(ordinalString[week]);
            result.append(" ");
        }
        result.append(formatter.toDisplayString(getDate()));
        return result.toString();
    }


    private static final int DAYS_IN_WEEK = 7;
    private static final int LAST_WEEK = 6;
    private static final int SECOND_TO_LAST_WEEK = LAST_WEEK+1;
    private static final int THIRD_TO_LAST_WEEK = LAST_WEEK+2;
    private static final int FOURTH_TO_LAST_WEEK = LAST_WEEK+3;
}
