package com.callazo.green.comm.ccn;

/**
 * The engineering units of a CCN point, found by the units code a device reports. Each entry has
 * a display-name key for US and for metric units, and the number of extra decimal digits the
 * metric value needs.
 * <p>
 * The device's table of units codes is product data that the source tree does not contain; only
 * "no units" (code 0) is known. {@link #findUnits} refuses any other code.
 */
public enum CcnUnits
{
    NONE(0, "ccn.units.none", "ccn.units.none", 0);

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
        for (CcnUnits units : values())
        {
            if (units.code == code)
                return units;
        }
        throw new CcnException("Unknown CCN units code " + code);
    }
}
