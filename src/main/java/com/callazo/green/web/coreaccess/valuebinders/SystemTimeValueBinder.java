/*
 * Binds four UI expressions (system date, system time, time zone and time zone group) to the host
 * clock, caching what getValue reads in fields so that setValue can edit them in place. setValue
 * only records edits and raises flags. commit later turns the cached date, time and zone into one
 * Calendar, writes audit details and hands the Calendar to CJSystem, so getValue must run before
 * setValue for the date and time keys. validate refuses any change while NetworkStatus reports
 * activity, and hasChanged polls getValue against the association's last value.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJSystem;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.LinuxTimeZoneData;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.common.TimeZoneHelper;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.download.impl.NetworkStatus;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.SingleValuedAssociation;
import com.callazo.green.web.coreaccess.ValidationDetails;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

import java.util.Calendar;
import java.util.TimeZone;

public class SystemTimeValueBinder extends ValueBinder implements NoCoreNodeValueBinder, Committer {
    private static final CJTrace trace = new CJTrace(SystemTimeValueBinder.class);
    public static final String KEY_SYSTEMDATE = "systemdate";
    public static final String KEY_SYSTEMTIME = "systemtime";
    public static final String KEY_TIMEZONE = "timezone";
    public static final String KEY_TIMEZONEGROUP = "group";

    private TimeZoneHelper timeZoneHelper;  //timezone data access helper class

    private CJDateContent currDate;
    private CJTimeContent currTime;
    private LinuxTimeZoneData currZone; //an object wrapper around java.util.TimeZone

    /**
     * Session of the user editing the values; used for locale lookups in validate and for the
     * audit log in commit.
     */
    private WebBrowserSession loc; // this is really a session

    /**
     * Set by every accepted setValue, including the group key, which changes nothing else; commit
     * returns at once while it is false.
     */
    private boolean needsCommit = false;
    private boolean dateTimeChanged = false;  //note that either or both date/time may change for the same action
    /**
     * Raised only by a time zone edit; commit applies currZone only when this is set and currZone
     * is non-null.
     */
    private boolean timeZoneChanged = false;

    public SystemTimeValueBinder(UserSession us) {
        // The given UserSession is cast here, so a session of any other type fails with
        // ClassCastException at construction.
        loc = (WebBrowserSession) us;
        // Built once with the operator's locale and used in this class only to map a zone ID to
        // its group key.
        timeZoneHelper = new TimeZoneHelper(us.getOperator().getUserLocale());

    }

    public TimeZoneHelper getTimeZoneHelper() {
        return this.timeZoneHelper;
    }

    public String getValue(Association assoc) throws CoreExpressionException {
        SingleValuedAssociation sva = (SingleValuedAssociation) assoc;
        if (KEY_SYSTEMDATE.equalsIgnoreCase(sva.getExpression())) {
            // The date is captured on the first read and the same object is returned on later
            // reads, so the shown date does not advance while this binder lives; setValue parses
            // into this object.
            if (currDate == null)
                currDate = CJDateContent.fromCalendar(Calendar.getInstance());
            return currDate.toString();
        } else if (KEY_SYSTEMTIME.equalsIgnoreCase(sva.getExpression())) {
            if (currTime == null)
                currTime = CJTimeContent.fromCalendar(Calendar.getInstance());
            return currTime.toString();

        } else if (KEY_TIMEZONE.equalsIgnoreCase(sva.getExpression())) {
            // On a host that is not Unix-based, currZone is never filled from the system here, so
            // the key reads null unless setValue assigned a zone.
            if (CJProduct.isOsUnixBased() && currZone == null) { //windows does not use timezone
                TimeZone systemTz = TimeZone.getDefault();  //find the system timezone
                currZone = LinuxTimeZoneData.getTimeZoneData(systemTz.getID()); //set this to our preferred object

            }
            // Also null when no LinuxTimeZoneData matched the default zone ID.
            return (currZone == null) ? null : currZone.getTimeZone().getID();
        } else if (KEY_TIMEZONEGROUP.equalsIgnoreCase(sva.getExpression())) { //key used to group the timezone choices
            if (CJProduct.isOsUnixBased()) { //windows does not use timezone
                if (currZone == null) {
                    TimeZone systemTz = TimeZone.getDefault();  //find the system timezone
                    currZone = LinuxTimeZoneData.getTimeZoneData(systemTz.getID()); //set this to our preferred object
                }
                // Falls through to the empty string when the host is not Unix-based or no zone
                // data matches the default zone ID.
                if(currZone != null)
                    return timeZoneHelper.findTimezoneGroupKey(currZone.getTimeZone().getID());
            }
            return "";
        } else
            throw new CoreExpressionException("invalid expression for time data");
    }

    public void setValue(Association assoc, String value) throws CJException {
        SingleValuedAssociation sva = (SingleValuedAssociation) assoc;
        if (KEY_SYSTEMDATE.equalsIgnoreCase(sva.getExpression())) {
            // Parses into the cached object, so the key must have been read first; a parse failure
            // propagates before any flag is raised.
            currDate.parse(value);
            dateTimeChanged = true;
        } else if (KEY_SYSTEMTIME.equalsIgnoreCase(sva.getExpression())) {
            currTime.parse(value);
            dateTimeChanged = true;
        } else if (KEY_TIMEZONE.equalsIgnoreCase(sva.getExpression())) {
            if (trace.verbose)
                trace.info("Setting timezone for old = " + currZone + " and new = " + value);
            // The zone is only looked up here; it reaches the system at commit.
            currZone = LinuxTimeZoneData.getTimeZoneData(value);
            timeZoneChanged = true;
        } else if (KEY_TIMEZONEGROUP.equalsIgnoreCase(sva.getExpression())) {
            //do nothing here; the group is only used to filter the timezone choices
        } else {
            throw new CoreExpressionException("invalid expression for time data");
        }
        // Reached for every recognised key, so a group-only edit still makes the next commit run.
        needsCommit = true;
    }

    //we should never be setting the value of system time if any device downloads are in progress
    @Override
    public ValidationDetails validate(Association assoc, String value) {
        // Blocks all four keys, whatever the value, while NetworkStatus reports any activity; the
        // refusal text is looked up in the operator's locale.
        NetworkStatus ns = new NetworkStatus();
        if (ns.isAnythingBusy()) {
            PropertyResource staticText = new PropertyResource(loc.getOperator().getUserLocale(), "StaticText");
            return new ValidationDetails(staticText.lookup("System_Changes_in_Progress_try_later"), false);
        }

        // Otherwise the base class rules decide.
        return super.validate(assoc, value);
    }

    public void setupAssociation(Association assoc) {
        SingleValuedAssociation sva = (SingleValuedAssociation) assoc;
        if (KEY_SYSTEMDATE.equalsIgnoreCase(sva.getExpression())) {
            sva.setValueType((short) 10);
        } else if (KEY_SYSTEMTIME.equalsIgnoreCase(sva.getExpression())) {
            sva.setValueType((short) 11);
        } else if (KEY_TIMEZONE.equalsIgnoreCase(sva.getExpression())) {
            sva.setValueType((short) 8);
        } else if (KEY_TIMEZONEGROUP.equalsIgnoreCase(sva.getExpression())) {  //region used to filter the values available for the time zone selection
            sva.setValueType((short) 8);
        }
        // Every association is made writable, including unrecognised expressions, which are left
        // without a value type.
        sva.setWritable();
    }

    @Override
    public boolean hasChanged(Association assoc, boolean pollForUpdates) {
        if (pollForUpdates) {
            SingleValuedAssociation sva = (SingleValuedAssociation) assoc;
            // Polling the zone on a host that is not Unix-based never reports a change; other keys
            // still poll.
            if (!CJProduct.isOsUnixBased() && sva.getExpression().equalsIgnoreCase(KEY_TIMEZONE))
                return false; //windows should not be able to update timezone data
            try {
                String value = getValue(assoc);
                // A null value counts as changed on every poll; an unknown expression lands in the
                // catch and reports no change.
                if (value == null || !value.equals(sva.getLastValue()))
                    return true;
            } catch (CoreExpressionException e) {
                return false;
            }
        }
        return false;
    }

    public void commit(Association association) {
        // The flag is cleared before any work, so a commit that throws is not repeated by the next
        // commit unless new values are set.
        if (!needsCommit)
            return;
        else
            needsCommit = false;

        CoreDataSession cds = loc.getBinder().getCoreDataSession();
        AuditLog auditlog = cds.getAuditLog();

        // With a date or time edit, the calendar starts from the cached date and takes hour,
        // minute and second from the cached time, e.g. a cached time of 14:30:05 gives that date
        // at 14:30:05; without one it starts from the current instant.
        Calendar cal = dateTimeChanged ? currDate.toCalendar() : Calendar.getInstance();
        if (dateTimeChanged) {
            cal.set(Calendar.HOUR_OF_DAY, currTime.hour);
            cal.set(Calendar.MINUTE, currTime.minute);
            cal.set(Calendar.SECOND, currTime.second);
        }
        if (dateTimeChanged) {
            auditlog.addDetail("Date/Time was changed to " + cal.getTime());
            dateTimeChanged = false;
        }

        // The old ID logged is whatever zone the calendar carried before this step.
        if (currZone != null && timeZoneChanged) {
            String oldTimeZoneID = cal.getTimeZone().getID();
            cal.setTimeZone(currZone.getTimeZone());  //sets the value of both tzid and the offset
            auditlog.addDetail("TimeZone was changed from " + oldTimeZoneID + " to " + currZone.getTimeZone().getID());
            timeZoneChanged = false;
        }
        if (trace.verbose)
            trace.info("committing time change - " + cal.toString());

        // Any exception from CJSystem is wrapped as CJRuntimeException, and the audit log is then
        // not flushed.
        try {
            CJSystem.setDateAndTimeOnSystemExit(cal);
            if (trace.verbose)
                trace.info("resetting timeout on all user sessions");
        } catch (Exception e) {
            throw new CJRuntimeException("could not adjust system date and time", e);
        }

        // Audit details added above are written only after the system call returned normally.
        auditlog.flush();
    }
}
