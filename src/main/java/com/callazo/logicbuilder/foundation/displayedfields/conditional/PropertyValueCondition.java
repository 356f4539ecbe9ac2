/*
 * Condition that shows a field only when the property at conditionalExpression currently
 * evaluates, as text, to exactly conditionalValue. The lookup runs through the Evaluator and value
 * set in the ConditionalPayload on every isShown call, so nothing is cached. Equality, hashing and
 * toString are built by reflection over the two fields.
 */
package com.callazo.logicbuilder.foundation.displayedfields.conditional;

import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.shape.Evaluator;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * Conditional is shown if another DisplayedField has a given choice.
 * so if conditional field = x, displayed when field value is y
 */
public class PropertyValueCondition implements ConditionallyShownInfo
{
    private Path conditionalExpression; // path of the property that must be checked
    private String conditionalValue;

    public PropertyValueCondition(Path conditionalExpression, String conditionalValue)
    {
        this.conditionalExpression = conditionalExpression;
        this.conditionalValue = conditionalValue;
    }

    public Path getConditionalExpression()
    {
        return conditionalExpression;
    }

    public void setConditionalExpression(Path conditionalExpression)
    {
        this.conditionalExpression = conditionalExpression;
    }

    public String getConditionalValue()
    {
        return conditionalValue;
    }

    public void setConditionalValue(String conditionalValue)
    {
        this.conditionalValue = conditionalValue;
    }

    @Override
    public boolean isShown(ConditionalPayload conditionalPayload)
    {
        Evaluator evaluator = conditionalPayload.getEvaluator();
        ValueSetIdentifier valueSetIdentifier = conditionalPayload.getValueSetIdentifier();

        // The comparison is exact and case-sensitive: with conditionalValue "On", an evaluated
        // "On" shows the field, while "on" or a null result hides it. conditionalValue itself must
        // not be null, since equals is called on it.
        String value = evaluator.evaluateTextValue(conditionalExpression, valueSetIdentifier);
        return conditionalValue.equals(value);
    }

    @Override
    public ConditionallyShownInfo copy()
    {
        // The new condition shares the same Path object rather than a copy of it.
        return new PropertyValueCondition(conditionalExpression, conditionalValue);
    }

    public boolean equals(Object that)
    {
        return EqualsBuilder.reflectionEquals(this, that);
    }

    public int hashCode()
    {
        // The hash follows the mutable fields, so changing them through the setters while the
        // object sits in a hash-based collection leaves it under the wrong hash.
        return HashCodeBuilder.reflectionHashCode(this);
    }

    public String toString()
    {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SIMPLE_STYLE);
    }
}
