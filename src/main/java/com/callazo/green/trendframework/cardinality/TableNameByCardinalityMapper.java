/*
 * Builds data-series table names by appending the cardinality calculator's id for a trend to the
 * table definition's name. When the calculator throws CardinalityGenerationException, the failure
 * is logged and id "0" is used, so that case yields a table name instead of an exception.
 */
package com.callazo.green.trendframework.cardinality;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.database.DatabaseDefinition;
import com.callazo.green.trendframework.retrieval.impl.TidImpl;

public class TableNameByCardinalityMapper
{
    private final static CJTrace trace = new CJTrace(TableNameByCardinalityMapper.class);
    final CardinalityCalculator cardinalityCalculator;
    final DatabaseDefinition.TableDefinition dataSeriesTD;

    public TableNameByCardinalityMapper(CardinalityCalculator cardinalityCalculator,  DatabaseDefinition.TableDefinition dataSeriesTD)
    {
        this.cardinalityCalculator = cardinalityCalculator;
        this.dataSeriesTD = dataSeriesTD;
    }

    public String getDataSeriesTableName(int tid)
    {
        return getDataSeriesTableName(getDataSeriesTableId(tid));
    }

    public String getDataSeriesTableName(String cardinalityId)
    {
        // The id is appended directly with no separator; for example, name "series" and id "2"
        // give "series2".
        return dataSeriesTD.getName() + cardinalityId;
    }

    public String getDataSeriesTableId(int tid)
    {
        String tableId;
        try {
            tableId = cardinalityCalculator.calculateCardinalityValue(new TidImpl(tid));
        } catch (CardinalityGenerationException e) {
            // Falls back to the "0" table so callers still get a usable name.
            tableId = "0";
            trace.error("Failed to determine a destination table for trend ID="+tid+". Using 0");
        }

        return tableId;
    }
}
