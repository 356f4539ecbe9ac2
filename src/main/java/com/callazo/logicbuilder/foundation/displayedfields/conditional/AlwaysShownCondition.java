/*
 * Stateless condition whose isShown returns true for any payload, including null; the private
 * constructor makes ALWAYS_SHOWN_CONDITION the only instance.
 */
package com.callazo.logicbuilder.foundation.displayedfields.conditional;

/**
 * a singleton condition that is always shown
 */
public class AlwaysShownCondition implements ConditionallyShownInfo
{
    public static final AlwaysShownCondition ALWAYS_SHOWN_CONDITION = new AlwaysShownCondition();

    private AlwaysShownCondition() {}

    @Override
    public boolean isShown(ConditionalPayload conditionalPayload)
    {
        return true;
    }

    @Override
    public ConditionallyShownInfo copy()
    {
        // Copying returns the same instance, since there is no state to duplicate.
        return ALWAYS_SHOWN_CONDITION;
    }
}
