package com.callazo.green.common.foundation.pmt.snvt;

/**
 * The standard network variable types a protocol mapping can use, plus Select for "none chosen".
 * <p>
 * A type is stored by its number. The standard numbering is not part of this tree, so the number
 * is the type's position in this list (Select is 0); files keep and read back the same numbers.
 */
public enum SnvtType
{
    Select,
    SNVT_amp,
    SNVT_angle_count_inc_f,
    SNVT_count_inc,
    SNVT_enthalpy,
    SNVT_flow,
    SNVT_flow_f,
    SNVT_freq_f,
    SNVT_lev_percent,
    SNVT_power,
    SNVT_power_kilo,
    SNVT_ppm,
    SNVT_press_p,
    SNVT_pwr_fact,
    SNVT_rpm,
    SNVT_switch("Value", "State"),
    SNVT_temp_p,
    SNVT_volt,
    SNVT_volt_kilo;

    private final String[] elementNames;

    private SnvtType()
    {
        this("Value");
    }

    private SnvtType(String... elementNames)
    {
        this.elementNames = elementNames;
    }

    public int getNumber()
    {
        return ordinal();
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
        return elementNames[index];
    }

    /**
     * @return the type with the number; Select for an unknown number
     */
    public static SnvtType getSnvtType(int number)
    {
        SnvtType[] types = values();
        return number >= 0 && number < types.length ? types[number] : Select;
    }
}
