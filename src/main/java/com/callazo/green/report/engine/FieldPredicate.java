package com.callazo.green.report.engine;

/**
 * Predicate on the value of one field of the request.
 */
public abstract class FieldPredicate extends Predicate
{
    protected Field field;

    public Field getField()
    {
        return field;
    }

    /**
     * @return the data type of the field ("string", "datetime", ...), or null without a field
     */
    public String getFieldDataType()
    {
        return field == null ? null : field.getDataType();
    }

    public EvaluationCost getCost()
    {
        // No field, or a field without a cost, counts as FREE, so such a predicate is tested at
        // any cost.
        return field == null || field.getCost() == null ? EvaluationCost.FREE : field.getCost();
    }
}
