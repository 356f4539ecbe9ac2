package com.callazo.green.report.engine;

/**
 * How expensive it is to get a field's value: FREE values are at hand, LOW ones come from the
 * database, MEDIUM and HIGH ones may need communication with modules. Predicates are evaluated in
 * this order, so a cheap failing test saves the expensive fetches.
 */
public enum EvaluationCost
{
    /**
     * Declaration order is the cost order, which isAbove relies on through compareTo, so do not
     * reorder the constants.
     */
    FREE, LOW, MEDIUM, HIGH;

    /**
     * @return true when this cost is above the given one; a null cost stands for "everything"
     */
    public boolean isAbove(EvaluationCost cost)
    {
        // With a null cost nothing is above it, so every field may be fetched.
        return cost != null && compareTo(cost) > 0;
    }
}
