package com.callazo.green.trendframework.cardinality;

import com.callazo.green.core.trend.MetaDataObjectBean;
import com.callazo.green.trendframework.retrieval.api.Tid;

/**
 * Maps a trend id to a cardinality string that picks its data series table.
 */
public interface CardinalityCalculator
{

    /**
     * @param metaDataObject - MetaDataObject (Interface: Core TrendSystem) (Mutable - TrendMetaDataObject, Immutable - Trend MetaDataObjectBean)
     * @return generated cardinality string based on metaDataObject - [must not be null] (Do not catch and handle exceptions - make them visible)
     */
    public String calculateCardinalityValue( MetaDataObjectBean metaDataObject) throws CardinalityGenerationException;

    /**
     * @param tid - Tid
     * @return generated cardinality string based on metaDataObject - [must not be null] (Do not catch and handle exceptions - make them visible)
     */
    public String calculateCardinalityValue( Tid tid) throws CardinalityGenerationException;


    /**
     * @return the String descriptor that was used to configure this CardinalityCalculator - [must not be null]
     */
    public String getCardinalityDescriptor();

    /**
     * @return true if the descriptor is valid, false otherwise - DO NOT THROW AN EXCEPTION
     */
    public boolean assertCardinalityDescriptor();
}
