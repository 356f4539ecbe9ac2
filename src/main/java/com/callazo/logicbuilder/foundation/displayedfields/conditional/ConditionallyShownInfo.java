package com.callazo.logicbuilder.foundation.displayedfields.conditional;

/**
 * This class is used for storing information for a conditionally shown displayed field.
 * A conditional displayed field is only visible depending on certain requirements.
 * The requirements are represented by classes that implement this interface.
 *
 * They can be:
 * If a property is set to a certain value
 * If a feature is supported
 * if equipment type is X
 */
public interface ConditionallyShownInfo
{
    /**
     * The payload supplies the evaluator, the value set and, optionally, the equipment
     * classification, so implementations read only what they need.
     */
    public boolean isShown(ConditionalPayload conditionalPayload);
    
    /**
     * Stateless implementations may return themselves; AlwaysShownCondition does.
     */
    public ConditionallyShownInfo copy();
}
