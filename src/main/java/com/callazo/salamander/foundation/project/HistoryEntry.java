/*
 * Records one history event: when it happened, who caused it, the page it came from, and a message
 * key with its parameters. getMessage and getSourcePage(resource) look their keys up in a
 * LanguageResource on the first successful call and cache the text. Later calls ignore the
 * resource passed in, and later changes to the source page or parameters are not reflected.
 */
package com.callazo.salamander.foundation.project;

import com.callazo.salamander.api.utility.StringUtility;
import com.callazo.salamander.common.LanguageResource;

import java.text.MessageFormat;
import java.util.Calendar;
import java.util.List;

public class HistoryEntry
{
    private long dateAsEpoch;
    private String userName;
    private String sourcePage;
    private String messageReference;
    private List paramList;

    private String completeSourcePage = null;
    private String completeMessage = null;

    /**
     * Stamps the entry with the current system time in epoch milliseconds.
     */
    public HistoryEntry(String userName, String sourcePage, String messageReference, List paramList)
    {
        Calendar date = Calendar.getInstance();
        dateAsEpoch = date.getTimeInMillis();
        
        this.userName = userName;
        this.sourcePage = sourcePage;
        this.messageReference = messageReference;
        this.paramList = paramList;
    }

    public HistoryEntry(long dateAsEpoch, String userName, String sourcePage, String messageReference, List paramList)
    {
        // Runs the timestamping constructor first, then replaces its time with the given one.
        this(userName, sourcePage, messageReference, paramList);
        this.dateAsEpoch = dateAsEpoch;
    }

    public String getDate()
    {
        // Formats as month/day/two-digit year with a 12-hour clock and an AM/PM marker.
        return StringUtility.formatDate(dateAsEpoch, "MM/dd/yy h:mm:ss a");
    }

    public long getDateAsEpoch()
    {
        return dateAsEpoch;
    }

    public String getUserName()
    {
        // A null or empty name is replaced by Guest and stored, so the entry keeps that value
        // afterwards.
        if(userName == null || userName.length() == 0)
            userName = "Guest";
        return userName;
    }

    public void setUserName(String userName)
    {
        this.userName = userName;
    }

    public List getParamList()
    {
        return paramList;
    }

    public void setParamList(List paramList) {
        this.paramList = paramList;
    }

    public String getMessage(LanguageResource resource)
    {
        // When the key has no localized text, nothing is cached and null is returned, so the
        // lookup is tried again on the next call.
        if(completeMessage == null)
        {
            String locale = resource.getLocaleString(messageReference);

            if(locale != null)
            {
                if(paramList != null)
                {
                    // The localized text is treated as a MessageFormat pattern whose placeholders
                    // are filled from paramList in order. For example, the pattern "Added {0}"
                    // with the list ["AHU-1"] gives "Added AHU-1".
                    MessageFormat format = new MessageFormat(locale);
                    Object[] param = paramList.toArray();

                    completeMessage = format.format(param);
                }
                else
                    completeMessage = locale;
            }
        }

        return completeMessage;
    }

    public String getMessageReference() {
        return messageReference;
    }
    
    public String getSourcePage()
    {
        return sourcePage;
    }

    public String getSourcePage(LanguageResource resource)
    {
        if(completeSourcePage == null)
        {
            // A null or empty source page is not looked up; it becomes five HTML
            // non-breaking-space entities. A non-empty page that has no localized text yields null
            // and is looked up again next time.
            if(sourcePage == null || sourcePage.length() == 0)
                completeSourcePage = "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;";
            else
                completeSourcePage = resource.getLocaleString(sourcePage);
        }

        return completeSourcePage;
    }

    public void setSourcePage(String sourcePage)
    {
        this.sourcePage = sourcePage;
    }
}
