package com.callazo.green.common.foundation.pmt.snvt;

/**
 * The standard network variable types a protocol mapping can use, plus Select for "none chosen".
 * <p>
 * A type is stored by its number: the standard SNVT number (the public list of standard network
 * variable types), Select being 0. SNVT_angle_count_inc_f has no standard number; it keeps 0x7FFF
 * so that files still tell it apart from the standard types.
 */
public enum SnvtType
{
    /**
     * Numbers must stay unique, because getSnvtType returns the first constant with a number.
     */
    Select(0),
    SNVT_amp(1),
    SNVT_angle_count_inc_f(0x7FFF),
    SNVT_count_inc(9),
    SNVT_enthalpy(153),
    SNVT_flow(15),
    SNVT_flow_f(53),
    SNVT_freq_f(75),
    SNVT_lev_percent(81),
    SNVT_power(27),
    SNVT_power_kilo(28),
    SNVT_ppm(29),
    SNVT_press_p(113),
    SNVT_pwr_fact(98),
    SNVT_rpm(102),
    SNVT_switch(95, "Value", "State"),
    SNVT_temp_p(105),
    SNVT_volt(44),
    SNVT_volt_kilo(46);

    private final int number;
    private final String[] elementNames;

    private SnvtType(int number)
    {
        // A type given only its number has one field, "Value".
        this(number, "Value");
    }

    private SnvtType(int number, String... elementNames)
    {
        this.number = number;
        this.elementNames = elementNames;
    }

    public int getNumber()
    {
        return number;
    }

    /**
     * @return the number of fields (elements) of the type
     */
    public int getElementCount()
    {
        return elementNames.length;
    }

    String getElementName(int index)
    {
        // The index must be from 0 to getElementCount() - 1.
        return elementNames[index];
    }

    /**
     * @return the type with the number; Select for an unknown number
     */
    public static SnvtType getSnvtType(int number)
    {
        for (SnvtType type : values())
        {
            if (type.number == number)
                return type;
        }
        // An unknown number reads as Select, so it cannot be told apart from none chosen.
        return Select;
    }
}
