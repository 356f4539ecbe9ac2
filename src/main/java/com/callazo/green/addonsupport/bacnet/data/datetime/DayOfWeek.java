/*
 * Numbers the seven days with Monday as 1 and Sunday as 7. A number maps back to its constant
 * through an array that the static block fills once, when the enum class initializes.
 */
package com.callazo.green.addonsupport.bacnet.data.datetime;

/** Enumeration of the day-of-weeks as defined in BACnet */
public enum DayOfWeek
{
    /** Monday */
    MONDAY(1),
    /** Tuesday */
    TUESDAY(2),
    /** Wednesday */
    WEDNESDAY(3),
    /** Thursday */
    THURSDAY(4),
    /** Friday */
    FRIDAY(5),
    /** Saturday */
    SATURDAY(6),
    /** Sunday */
    SUNDAY(7);

    private int num;
    DayOfWeek(int num)
    {
        this.num = num;
    }

    public int getNum()
    {
        return num;
    }

    public static DayOfWeek getForNum(int num)
            throws IllegalArgumentException
    {
        if (num < 1 || num > 7)
            throw new IllegalArgumentException(
                    "Invalid day-of-week \"" + num +
                    "\": only values between 1 and 7 (inclusive) are supported");
        // The array index equals the day number, and slot 0 is never reached after the range
        // check; for example, getForNum(7) returns SUNDAY.
        return dowNumIndex[num];
    }

    private static final DayOfWeek[] dowNumIndex = new DayOfWeek[8];
    static
    {
        DayOfWeek[] dows = values();
        // These asserts check that the constants are declared in number order, but they run only
        // when assertions are enabled.
        assert dows.length == 7;
        int expectedIndex = 1;
        for (DayOfWeek day : dows)
        {
            assert day.num == expectedIndex++;
            dowNumIndex[day.num] = day;
        }
    }
}
