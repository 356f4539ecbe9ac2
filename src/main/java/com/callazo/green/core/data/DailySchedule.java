package com.callazo.green.core.data;

/**
 * A schedule that applies on chosen days of the week (weekly, dated weekly). The days are bits
 * 1 (Monday) to 7 (Sunday) of a bit string; bit 0 is not a day.
 */
public interface DailySchedule
{
    /**
     * The day is 1 (Monday) to 7 (Sunday), as CoreScheduleNode.dayIndex gives it.
     */
    boolean isDayRepresented(int day);
    void setDayRepresented(int day, boolean represented);
    String getBitString();
    void setBitString(String bits);
}
