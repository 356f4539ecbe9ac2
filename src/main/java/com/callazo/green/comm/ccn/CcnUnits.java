package com.callazo.green.comm.ccn;

/**
 * The engineering units of a CCN point, found by the units code a device reports. Each entry has
 * a display-name key for US and for metric units, and the number of extra decimal digits the
 * metric value needs.
 * <p>
 * The codes are chosen (the tree does not show the devices' list): a device reports one of these
 * with each point definition.
 */
public enum CcnUnits
{
    /**
     * The numeric code is what devices report. Changing one breaks the lookup of points that use
     * it.
     */
    NONE(0, "ccn.units.none", "ccn.units.none", 0),
    /**
     * Temperatures get one extra decimal in metric, e.g. a point with precision 1 shows 2 decimals
     * in Celsius.
     */
    TEMPERATURE(1, "ccn.units.degrees_f", "ccn.units.degrees_c", 1),
    TEMPERATURE_DIFFERENCE(2, "ccn.units.delta_f", "ccn.units.delta_c", 1),
    PERCENT(3, "ccn.units.percent", "ccn.units.percent", 0),
    AIR_PRESSURE(4, "ccn.units.inches_water", "ccn.units.pascals", 0),
    PRESSURE(5, "ccn.units.psi", "ccn.units.kilopascals", 0),
    AIR_FLOW(6, "ccn.units.cfm", "ccn.units.liters_per_second", 0),
    HOURS(7, "ccn.units.hours", "ccn.units.hours", 0),
    MINUTES(8, "ccn.units.minutes", "ccn.units.minutes", 0),
    SECONDS(9, "ccn.units.seconds", "ccn.units.seconds", 0),
    VOLTS(10, "ccn.units.volts", "ccn.units.volts", 0),
    AMPERES(11, "ccn.units.amperes", "ccn.units.amperes", 0),
    RPM(12, "ccn.units.rpm", "ccn.units.rpm", 0);

    private final int code;
    private final String usKey;
    private final String metricKey;
    private final int decimalAdjust;

    CcnUnits(int code, String usKey, String metricKey, int decimalAdjust)
    {
        this.code = code;
        this.usKey = usKey;
        this.metricKey = metricKey;
        this.decimalAdjust = decimalAdjust;
    }

    public int getCode()
    {
        return code;
    }

    /**
     * Returns the key of the units' display name.
     * @param us true for the US name, false for the metric name
     */
    public String getDisplayNameKey(boolean us)
    {
        return us ? usKey : metricKey;
    }

    /** Returns the number of decimal digits added to a point's precision in metric units. */
    public int getDecimalAdjust()
    {
        return decimalAdjust;
    }

    /**
     * Returns the units with the given code.
     * @throws CcnException if the code is not known
     */
    public static CcnUnits findUnits(int code) throws CcnException
    {
        // This is a linear search over all units. An unknown code throws instead of falling back
        // to NONE, which is only code 0.
        for (CcnUnits units : values())
        {
            if (units.code == code)
                return units;
        }
        throw new CcnException("Unknown CCN units code " + code);
    }
}
