/*
 * Numbers the months from 1 (January) to 12 (December). A number is looked up in a 13-slot array
 * that the static block fills, leaving slot 0 unused.
 */
package com.callazo.green.addonsupport.bacnet.data.datetime;

/** Enumeration of the months as defined in BACnet */
public enum Month
{
    JANUARY(1),
    FEBRUARY(2),
    MARCH(3),
    APRIL(4),
    MAY(5),
    JUNE(6),
    JULY(7),
    AUGUST(8),
    SEPTEMBER(9),
    OCTOBER(10),
    NOVEMBER(11),
    DECEMBER(12);

    private int num;
    private Month(int num)
    {
        this.num = num;
    }

    public int getNum()
    {
        return num;
    }

    public static Month getForNum(int num)
            throws IllegalArgumentException
    {
        // Rejecting 0 and 13 here keeps monthNumIndex[num] away from the empty slot 0 and
        // past-the-end indexes; for example, getForNum(12) gives DECEMBER.
        if (num < 1 || num > 12)
            throw new IllegalArgumentException(
                    "Invalid month \"" + num +
                            "\": only values between 1 and 12 (inclusive) are supported");
        return monthNumIndex[num];
    }

    private static final Month[] monthNumIndex = new Month[13];
    static
    {
        Month[] months = values();
        assert months.length == 12;
        int expectedIndex = 1;
        for (Month month : months)
        {
            assert month.num == expectedIndex++;
            monthNumIndex[month.num] = month;
        }
    }
}
