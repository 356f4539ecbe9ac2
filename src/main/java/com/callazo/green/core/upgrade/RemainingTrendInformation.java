package com.callazo.green.core.upgrade;

/**
 * Provides information about the data in trend database after an upgrade
 *
 */
public interface RemainingTrendInformation
{
    /**
     * 500,000,000 samples, the count from which a trend database is classed as large.
     */
    long LARGE_TREND_SAMPLES = 500000000L;

    /**
     * @return the version of the database that will be converted to
     */
    float getVersionNumber();

    /**
     * @return true if the database can be converted directly to {@link #getVersionNumber()},
     *   false, if the data must be exported/imported to/from the converted database
     *   as part of the conversion.
     */
    boolean isConvertibleDatabase();

    /**
     * @return an estimate of the number of remaining samples to be stored after the
     *  rollup operation is complete
     */
    long getRemainingSamples();

}
