/*
 * Sorts UIState names by descending importance: importances 5 and 2 give 2 - 5 = -3, so the more
 * important comes first; unknown names make valueOf throw.
 */
package com.callazo.green.web.discovery.bacnet;

import java.util.Comparator;

public class DeviceStatusComparator implements Comparator<String>
{
    @Override
    public int compare(String statusStr1, String statusStr2)
    {
        UIState status1 = UIState.valueOf(statusStr1);
        UIState status2 = UIState.valueOf(statusStr2);

        return status2.getImportance() - status1.getImportance();
    }
}
