/*
 * Maps an integer trend id to a table-suffix string, driven by a descriptor written as count,
 * 1:count, 1:* or N:*. Each calculation re-parses the descriptor into the tableCount and tidCount
 * fields before reading them, so those fields only hold meaningful values after a validation. With
 * one table, ids fall into consecutive blocks of tidCount, or all map to "0" when the count is *.
 * With several tables, ids are spread by remainder. assertCardinalityDescriptor runs the same
 * validation but returns false instead of throwing.
 */
package com.callazo.green.trendframework.cardinality;

import com.callazo.green.core.trend.MetaDataObjectBean;
import com.callazo.green.core.trend.TrendMetaDataObject;
import com.callazo.green.trendframework.retrieval.api.Tid;

import org.jetbrains.annotations.NotNull;

public class NumericDistributionCardinalityCalculator  implements CardinalityCalculator
{
    final String cardinalityDescriptor;
    /**
     * Set only by validation; Integer.MAX_VALUE in tidCount stands for the "*" specifier.
     */
    int tableCount;
    int tidCount;

    public NumericDistributionCardinalityCalculator(@NotNull String cardinalityDescriptor)
    {
        this.cardinalityDescriptor =cardinalityDescriptor;
    }

    @Override
    public String calculateCardinalityValue(MetaDataObjectBean tidMetaData) throws CardinalityGenerationException
    {
        // Validation runs on every call because it is what fills tableCount and tidCount.
        validateCardinalityDescriptor(cardinalityDescriptor);
        int tid = tidMetaData.getTID();

        if (tableCount == 1)
        {
           // For example, descriptor "100" and tid 250 give 250/100 = "2", while "1:*" sends every
           // tid to "0".
           if (tidCount == Integer.MAX_VALUE)
                return "0";
            else
                return ""+tid/(tidCount);
        }

        // For example, descriptor "4:*" and tid 10 give 10 % 4 = "2".
        return ""+(tid % tableCount);
    }

    @Override
    public String calculateCardinalityValue(Tid tid) throws CardinalityGenerationException {
         // Wraps the tid's int value in a TrendMetaDataObject so both overloads share one
         // computation.
         return calculateCardinalityValue(new TrendMetaDataObject(tid.getIntTid().intValue()));
    }

    @Override
    public String getCardinalityDescriptor() {
        return cardinalityDescriptor;
    }

    @Override
    public boolean assertCardinalityDescriptor() {

        try
        {
            validateCardinalityDescriptor(cardinalityDescriptor);
            return true;
        }
        catch(CardinalityGenerationException e)
        {
            return false;
        }
    }

    private void validateCardinalityDescriptor(String cardinalityDescriptor) throws CardinalityGenerationException
    {
        // String.split drops trailing empty strings, so "5:" yields one part and acts like "5",
        // and only inputs made entirely of colons give zero parts; an empty descriptor yields one
        // empty part, which fails parseInt.
        String [] parts = cardinalityDescriptor.split(":");
        if ((parts.length == 0) || (parts.length > 2))
            throw new CardinalityGenerationException("Descriptor must of of the form: " +
                    "number | 1:number | 1:* | number>1:*");


        // A single part fixes the table count at 1, and a lone "*" makes every id map to "0".
        if (parts.length == 1) {
            try {
                tidCount = parseTidCount(parts[0]);
                tableCount = 1;
            }
            catch (NumberFormatException ex)
            {
                throw new CardinalityGenerationException("Descriptor must of of the form: " +
                        "number | 1:number | 1:* | number>1:*");
            }
        }
        else
        {
            try
            {
                tableCount = Integer.parseInt(parts[0]);
                tidCount = parseTidCount( parts[1]);
            }
            catch (NumberFormatException ex)
            {
                throw new CardinalityGenerationException("Descriptor must of of the form: " +
                        "number | 1:number | 1:* | number>1:*");
            }

            // Several tables require "*" as the tid count, so "3:5" is rejected while "3:*"
            // passes.
            if ((tableCount > 1) && (tidCount != Integer.MAX_VALUE))
            {
                throw new CardinalityGenerationException("When specifying a table limit cardinality, " +
                        "the format must be: "
                        +"number>1:*");
            }
        }

        // This rejects zero or negative counts such as "0" or "1:-2", which keeps the division in
        // the one-table path away from zero.
        if (tidCount < 1)
            throw new CardinalityGenerationException("The tid count must be greater than 0");
    }

    private int parseTidCount(String tidSpecifier) throws NumberFormatException
    {
        int locTidCount = 0;
        // Any other text goes to parseInt, and its NumberFormatException is turned into a
        // CardinalityGenerationException by the validator.
        if (tidSpecifier.equals("*"))
            locTidCount = Integer.MAX_VALUE;
        else
            locTidCount = Integer.parseInt(tidSpecifier);
        return locTidCount;
    }
}
