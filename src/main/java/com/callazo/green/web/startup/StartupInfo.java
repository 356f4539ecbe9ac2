/*
 * Holds the settings gathered at startup as mostly string fields with getters and setters, and
 * turns the stored date, time, zone, language and format codes into display strings. The
 * constructor seeds day, month, year, hour, minute and second from the current clock as
 * zero-padded strings. getCalendar parses these back into a Calendar in a given zone, which
 * getFormattedDate and getFormattedTime then pass to the date and time formatters. Both formatting
 * methods return an empty string when any step throws, for example when a numeric field is still
 * empty.
 */
package com.callazo.green.web.startup;

import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.controller.proxy.PrebuildConfiguration;
import com.callazo.green.web.coreaccess.formatters.DateFormatter;
import com.callazo.green.web.coreaccess.formatters.TimeFormatter;

import java.util.Calendar;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;

public class StartupInfo
{
    public static final String ID = "STARTUP_INFO_OBJECT";

    private String userId = "";
    private String language = "";
    private String password = "";

    private String tzGroup = "";
    private String timeZone = "";
    private String timeFormat = "";

    private String dateFormat = "";

    private String ccnBaudRate = "";
    private String mstpBaudRate = "";
    private String rotaryAddress = "";
    private String machineName = "";
    private String systemName = "";

    //date
    private String day = "";
    private String month = "";
    private String year = "";
    //time
    private String hour = "";
    private String minute = "";
    private String second = "";

    private boolean licenseAcceptance;
    private boolean ccnTimeBroadcaster = false;
    private boolean useMetric = false;
    /**
     * Dotted address that getIntegratorAddressByte reads token by token; with this default it
     * returns "0" for each index from 0 through 3.
     */
    private String integratorAddress = "0.0.0.0";
    private boolean useLink = false;
    private PrebuildConfiguration prebuildConfig = PrebuildConfiguration.Internal_Open;

    public StartupInfo()
    {
        super();
        licenseAcceptance = false;
        java.util.GregorianCalendar cal = new java.util.GregorianCalendar();
        java.util.Date now = new java.util.Date();
        cal.setTime(now);
        day = formatZeros(String.valueOf(cal.get(java.util.Calendar.DAY_OF_MONTH)));
        // Calendar.MONTH counts from 0, so 1 is added here and getCalendar subtracts it again;
        // January is stored as "01".
        month = formatZeros(String.valueOf(cal.get(java.util.Calendar.MONTH) + 1));
        year = String.valueOf(cal.get(java.util.Calendar.YEAR));

        hour = formatZeros(String.valueOf(cal.get(java.util.Calendar.HOUR_OF_DAY)));
        minute = formatZeros(String.valueOf(cal.get(java.util.Calendar.MINUTE)));
        second = formatZeros(String.valueOf(cal.get(java.util.Calendar.SECOND)));

    }
    /**
     * Pads only one-character values, so "7" becomes "07" while "12" and "" are returned
     * unchanged.
     */
    private String formatZeros(String dateVal )
    {
        if( dateVal.length() == 1 )
            return "0" + dateVal;
        else
            return dateVal;
    }
    public String getUserId()
    {
        return userId;
    }

    public String getLanguage()
    {
        return language;
    }
    public String getPassword()
    {
        return password;
    }
    public String getTzGroup()
    {
        return tzGroup;
    }
    public String getTimeZone()
    {
        return timeZone;
    }
    public String getTimeFormat()
    {
        return timeFormat;
    }

    public String getCcnBaudRate()
    {
       return ccnBaudRate;
    }
    public String getMstpBaudRate()
    {
        return mstpBaudRate;
    }
    public String getRotaryAddress()
    {
        return rotaryAddress;
    }
    public String getMachineName()
    {
        return machineName;
    }
    public String getSystemName()
    {
        return systemName;
    }
    public boolean getCcnTimeBroadcast()
    {
        return ccnTimeBroadcaster;
    }

    public boolean getLicenseAcceptance()
    {
        return licenseAcceptance;
    }

    public void setUserId(String value)
    {
        userId = value;
    }

    public void setLanguage(String value)
    {
        language = value;
    }
    public void setPassword(String value)
    {
        password = value;
    }
    public void setTzGroup(String value)
    {
        tzGroup = value;
    }
    public void setTimeZone(String value)
    {
        timeZone = value;
    }
    public void setTimeFormat(String value)
    {
        timeFormat = value;
    }

    /**
     * Like the next two setters, this stores null as "" so the getter never returns null; the
     * other string setters store null as given.
     */
    public void setCcnBaudRate(String value)
    {
        if( value == null ) value = "";
        ccnBaudRate = value;
    }
    public void setMstpBaudRate(String value)
    {
        if( value == null ) value = "";
        mstpBaudRate = value;
    }
    public void setRotaryAddress(String value)
    {
        if( value == null ) value = "";
        rotaryAddress = value;
    }
    public void setMachineName(String value)
    {
        machineName = value;
    }
    public void setSystemName(String value)
    {
        systemName = value;
    }

    public void setCcnTimeBroadcast( boolean broadcast )
    {
        ccnTimeBroadcaster = broadcast;
    }

    public void setLicenseAcceptance( boolean accept )
    {
        licenseAcceptance = accept;
    }

    public String getDay()
    {
        return day;
    }

    public void setDay(String day)
    {
        this.day = day;
    }

    public String getMonth()
    {
        return month;
    }

    public void setMonth(String month)
    {
        this.month = month;
    }

    public String getYear()
    {
        return year;
    }

    public void setYear(String year)
    {
        this.year = year;
    }

    public String getHour()
    {
        return hour;
    }

    public void setHour(String hour)
    {
        this.hour = hour;
    }

    public String getMinute()
    {
        return minute;
    }

    public void setMinute(String minute)
    {
        this.minute = minute;
    }

    public String getSecond()
    {
        return second;
    }

    public void setSecond(String second)
    {
        this.second = second;
    }
    
    /**
     * True only for the exact code "1"; getFormattedTime applies the same test to the third
     * argument of setDisplayFormat.
     */
    public boolean showAMPM()
    {
    	return "1".equals(getTimeFormat());
    }

    public String getDateFormat()
    {
        return dateFormat;
    }

    public void setDateFormat(String dateFormat)
    {
        this.dateFormat = dateFormat;
    }

    public boolean isUseMetric()
    {
        return useMetric;
    }

    public void setUseMetric(boolean useMetric)
    {
        this.useMetric = useMetric;
    }

    public String getIntegratorAddress()
    {
        return integratorAddress;
    }

    public boolean isUseLink()
    {
        return useLink;
    }

    public void setUseLink(boolean useLink)
    {
        this.useLink = useLink;
    }

    public PrebuildConfiguration getPrebuildConfig()
    {
        return prebuildConfig;
    }

    public void setPrebuildConfig(PrebuildConfiguration prebuildConfig)
    {
        this.prebuildConfig = prebuildConfig;
    }

    public String getIntegratorAddressByte(int byteNumber)
    {
        int currentByteNumber = 0;
        String nextByte = "";
        StringTokenizer tokenizer = new StringTokenizer(integratorAddress, ".");
        while (tokenizer.hasMoreTokens())
        {
            nextByte = tokenizer.nextToken();
            if (currentByteNumber == byteNumber)
            {
                break;
            }
            ++currentByteNumber;
        }
        return nextByte;
    }

    public void setIntegratorAddress(String integratorAddress)
    {
        this.integratorAddress = integratorAddress;
    }
    /**
     * Calendar.getInstance starts at the current moment in tz, and only the six fields below are
     * overwritten, so milliseconds keep the current value. Integer.parseInt throws
     * NumberFormatException when a field is empty or not numeric, and both formatting methods
     * catch it.
     */
    public Calendar getCalendar(TimeZone tz)
    {
        Calendar curCal = Calendar.getInstance(tz);

        curCal.set(Calendar.YEAR, Integer.parseInt(getYear() ) );
        curCal.set(Calendar.MONTH, Integer.parseInt(getMonth()) -1 );
        curCal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(getDay()) );
        curCal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(getHour()) );
        curCal.set(Calendar.MINUTE, Integer.parseInt(getMinute()) );
        curCal.set(Calendar.SECOND, Integer.parseInt(getSecond()) );
        return curCal;
    }
    public String getFormattedDate()
    {
        try
        {
        	Locale defaultDefaultLocale = Locale.ENGLISH;
            // language starts as "", not null, so English is used only after setLanguage(null);
            // any other value is handed to LanguageManager.createLocaleFromString.
            Locale loc = getLanguage() == null ? defaultDefaultLocale : LanguageManager.createLocaleFromString(getLanguage());
        
            // Both format codes are parsed as integers, so while dateFormat or timeFormat still
            // holds the default "", this throws and the method returns "".
            DateFormatter df = new DateFormatter(loc, Integer.parseInt(getDateFormat()), Integer.parseInt(getTimeFormat()));
            // get a date content in local time
            CJDateContent timecontent = CJDateContent.fromCalendar( getCalendar(TimeZone.getTimeZone(getTimeZone() ) ) );
            return df.toDisplayString(timecontent);
        }
        catch (Exception e)
        {
            return "";
        }
    }
    public String getFormattedTime()
    {
        try
        {
        	Locale defaultDefaultLocale = Locale.ENGLISH;
            Locale loc = getLanguage() == null ? defaultDefaultLocale : LanguageManager.createLocaleFromString(getLanguage());
            // TimeZone.getTimeZone falls back to GMT for an ID it does not recognise, including
            // the default "", so a missing zone does not fail here; getFormattedDate makes the
            // same lookup.
            Calendar localCal = getCalendar( TimeZone.getTimeZone( getTimeZone() ) );

            TimeFormatter df = new TimeFormatter();
            // Unlike getFormattedDate, this method does not parse timeFormat as an integer, so an
            // empty timeFormat simply means the "1" test is false.
            df.setDisplayFormat(7, loc, "1".equals(getTimeFormat() ) );
            // get a time content in local time
            CJTimeContent timecontent = CJTimeContent.fromCalendar( localCal);
            return df.toDisplayString(timecontent);
        }
        catch (Exception e)
        {
            return "";
        }
    }

}
