package com.callazo.green.core.upgrade;

/**
 * Supplies the {@link RemainingTrendInformation} for the trend database.
 *
 */
public interface RemainingTrendInformationFactory
{
    /**
     * Gives the remaining trend information for the trend database.
     */
    RemainingTrendInformation getRemainingTrendInformation();
}
