/*
 * Holds one generated trend value for an equipment id, together with the response status it was
 * produced under, always filed under the fixed color trend path. A GOOD status makes it an
 * ordinary sample. Any other status marks it special, and getSpecialTrendRecordType then
 * translates that status into a SpecialTrendRecordType.
 */
package com.callazo.green.trendframework;

import com.callazo.green.common.RefName;

public class SyntheticTrendSample
{
    private long equipmentDbid;
    private String relativePath;
    private TrendResponseStatus responseStatus;
    private String value;
    private String trendLogPath;
    private static final String COLOR_TREND = RefName.DB_TRENDS + "/" +  RefName.COLORTREND;

    private SyntheticTrendSample()
    {
    }

    public SyntheticTrendSample(long eqDbid, TrendResponseStatus responseStatus, String value)
    {
        this.equipmentDbid = eqDbid;
        this.responseStatus = responseStatus;
        this.value = value;
        this.relativePath = COLOR_TREND;
    }

    public long getEquipmentDbid()
    {
        return equipmentDbid;
    }

    public String getRelativePath()
    {
        return relativePath;
    }

    public String getValue()
    {
        return value;
    }

    public boolean isSpecialTrendRecordType()
    {
        // Every status other than GOOD counts as special here, NULL included.
        return responseStatus != TrendResponseStatus.GOOD;
    }

    /**
     * Call isSpecialTrendRecordType first. GOOD and NULL both end in IllegalStateException because
     * neither has a mapping below.
     */
    public SpecialTrendRecordType getSpecialTrendRecordType()
    {
        if (isSpecialTrendRecordType())
        {
            if (responseStatus == TrendResponseStatus.DEAD)
            {
                return SpecialTrendRecordType.DEAD;
            }
            if (responseStatus == TrendResponseStatus.GATEWAY_DOWN)
            {
                return SpecialTrendRecordType.GATEWAY_DOWN;
            }
            if (responseStatus == TrendResponseStatus.UNKNOWN_VALUE)
            {
                return SpecialTrendRecordType.UNKNOWN_VALUE;
            }
            if (responseStatus == TrendResponseStatus.COMMUNICATIONS_DOWN)
            {
                return SpecialTrendRecordType.COMMUNICATIONS_DOWN;
            }
        }
        throw new IllegalStateException("This method can only be used when response status denotes special trend like DEAD, GATEWAY_DOWN and UNKNOWN_VALUE");
    }
}
