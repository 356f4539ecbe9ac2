package com.callazo.green.trendframework.integrity;

import com.callazo.green.core.trend.MetaDataObjectBean;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What an integrity check found: per trend the descriptions of its mismatches, and the last
 * progress message given to observers.
 */
public class TrendIntegrityCheckResult
{
    /**
     * Trends stay in the order of their first mismatch.
     */
    private final Map<MetaDataObjectBean, List<String>> result = new LinkedHashMap<MetaDataObjectBean, List<String>>();
    private String lastMessage;

    public void addMismatch(MetaDataObjectBean mdob, String description)
    {
        List<String> list = result.get(mdob);
        // A list is made only for the first mismatch of a trend, so no trend has an empty list.
        if (list == null)
        {
            list = new ArrayList<String>();
            result.put(mdob, list);
        }
        list.add(description);
    }

    /**
     * @return the mismatches by trend (only trends with mismatches are in it)
     */
    public Map<MetaDataObjectBean, List<String>> getResult()
    {
        // This is the live map: changes made by the caller change the result.
        return result;
    }

    public boolean hasMismatchedSamples()
    {
        // True only after at least one addMismatch.
        return !result.isEmpty();
    }

    public String getLastMessage()
    {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage)
    {
        this.lastMessage = lastMessage;
    }
}
