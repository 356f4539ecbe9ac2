/*
 * Keeps an in-memory list of HistoryEntry records in the order they are added. Entries added
 * without an explicit user take the name last given to setUserName, which starts as Guest. The
 * enabled flag is only stored and read here, and adding entries does not check it.
 */
package com.callazo.salamander.foundation.project;

import java.util.List;
import java.util.Vector;

public class History
{
    private String userName = "Guest";
    private List<HistoryEntry> entries = new Vector<HistoryEntry>();
    private boolean enabled = false;

    public History()
    {
    }

    /**
     * Uses the history's current user name, so a later setUserName call affects only entries added
     * after it.
     */
    public void addEntry(String sourcePage, String messageReference, List<String> paramList)
    {
        HistoryEntry entry = new HistoryEntry(userName, sourcePage, messageReference, paramList);
        entries.add(entry);
    }

    public void addEntry(String userName, String sourcePage, String messageReference, List<String> paramList)
    {
        HistoryEntry entry = new HistoryEntry(userName, sourcePage, messageReference, paramList);
        entries.add(entry);
    }

    /**
     * Keeps the given epoch milliseconds as the entry date instead of the current time.
     */
    public void addEntry(long dateAsEpoch, String userName, String sourcePage, String messageReference, List<String> paramList)
    {
        HistoryEntry entry = new HistoryEntry(dateAsEpoch, userName, sourcePage, messageReference, paramList);
        entries.add(entry);
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean enable)
    {
        enabled = enable;
    }

    /**
     * Returns the backing list itself, so changes made through it change this history.
     */
    public List getEntries()
    {
        return entries;
    }

    public int getTotalEntries()
    {
        return entries.size();
    }

    /**
     * Both indices are inclusive. A start outside 0..size-1 falls back to 0, and a stop below -1
     * or at or past size falls back to the last index. A stop of exactly -1 is kept, which gives
     * an empty result. Example: with 5 entries, (-1, 10) returns all five and (3, 1) returns none.
     */
    public List getEntries(int startIndex, int stopIndex)
    {
        List result = new Vector();
        int size = entries.size();

        if(size > 0)
        {
            if(startIndex <= -1 || startIndex >= size)
                startIndex = 0;

            if(stopIndex < -1 || stopIndex >= size)
                stopIndex = size - 1;

            for(int i = startIndex; i <= stopIndex; i++)
                result.add(entries.get(i));
        }

        return result;
    }

    public void setUserName(String userName)
    {
        this.userName = userName;
    }

    public void clear()
    {
        entries.clear();
    }
}
