/*
 * Holds one alarm's ID, description and horn flag for BACview alarm rendering; after construction,
 * only the ID can be changed.
 */
package com.callazo.salamander.foundation.project;

import com.callazo.salamander.api.view.ViewRendererAPI;

public class BacviewAlarm implements ViewRendererAPI.GenericBacviewAlarm
{
    private String alarmID;
    private String description;
    private boolean useHorn;

    public BacviewAlarm(String newAlarmID, String newDescription, boolean useHorn)
    {
        alarmID = newAlarmID;
        description = newDescription;
        this.useHorn = useHorn;
    }
    
    public String getAlarmID()
    {
        return alarmID;
    }

    public void setAlarmID(String newAlarmID)
    {
        alarmID = newAlarmID;
    }

    @java.lang.Override
    public String getDescription()
    {
        return description;
    }

    /**
     * Returns the horn flag fixed at construction.
     */
    public boolean useHorn()
    {
        return useHorn;
    }
}
