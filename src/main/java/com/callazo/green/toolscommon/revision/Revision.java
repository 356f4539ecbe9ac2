package com.callazo.green.toolscommon.revision;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * One entry of the revision history of a saved file: when it was saved and by whom. A new
 * Revision is stamped with the current time and the name of the user running the tool.
 */
public class Revision
{
    private Calendar date;
    private String user;

    public Revision()
    {
        // The user is "" when the user.name property is unset.
        this(Calendar.getInstance(), System.getProperty("user.name", ""));
    }

    public Revision(Calendar date, String user)
    {
        this.date = date;
        this.user = user;
    }

    public Calendar getDate()
    {
        return date;
    }

    public void setDate(Calendar date)
    {
        this.date = date;
    }

    public String getUser()
    {
        return user;
    }

    public void setUser(String user)
    {
        this.user = user;
    }

    /**
     * @return the date and time of the revision and its user, as shown in the history lists
     */
    public String toString()
    {
        // Medium date with short time, in the default locale.
        String when = date == null ? "" : DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date.getTime());
        // Two spaces separate time and user. With no user only the time shows, and with neither
        // the result is "".
        return (user == null || user.isEmpty()) ? when : when + "  " + user;
    }
}
