/*
 * Holds one alarm entry: an identifier, its description text and a flag for whether the horn is
 * used, with getters, setters and a copy method.
 */
package com.callazo.green.builder.foundation.view.bacview;

public class BacviewAlarm
{
    private String alarmID;
    private String description;
    private boolean useHorn;

    public BacviewAlarm(String alarmID, String description, boolean useHorn)
    {
        this.alarmID = alarmID;
        this.description = description;
        this.useHorn = useHorn;
    }

    public String getAlarmID()      {   return alarmID;         }
    public void setAlarmID(String alarmID) { this.alarmID = alarmID; }

    public String getDescription() {    return description;  }
    public void setDescription(String description) {    this.description = description;   }

    public boolean getUseHorn()  {   return useHorn;         }
    public void setUseHorn(boolean useHorn)  {   this.useHorn = useHorn;           }

    /**
     * Field-by-field copy. The new object refers to the same immutable Strings, and later setter
     * calls on either object do not affect the other.
     */
    public BacviewAlarm copy()
    {   return new BacviewAlarm(this.alarmID, this.description, this.useHorn);   }
}
