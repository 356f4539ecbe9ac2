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

    public EvaluationCost getCost()
    {
        return field == null || field.getCost() == null ? EvaluationCost.FREE : field.getCost();
    }
}
