/*
 * Hands out one ListenerManager per add-on name from a static map shared by all factory instances,
 * so one add-on's listeners share one worker thread and one event registration.
 */
package com.callazo.green.addonsupport.alarmmanager.impl;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class ListenerManagerFactory
{
    private static final ConcurrentMap<String,ListenerManager> managerMap = new ConcurrentHashMap<String, ListenerManager>();

    public ListenerManager getListenerManager(AlarmContext context)
    {
        String addOnName = context.getAddonName();
        if(addOnName == null)
            addOnName = "<undefined>";

        ListenerManager manager = managerMap.get(addOnName);
        if(manager == null)
        {
            ListenerManager newManager = new ListenerManager(context);
            // If two threads race, putIfAbsent keeps the first stored manager and the other new
            // one is discarded. A null add-on name shares the "<undefined>" entry.
            manager = managerMap.putIfAbsent(addOnName, newManager);
            if(manager == null)
                manager = newManager;
        }
        return manager;
    }
}
