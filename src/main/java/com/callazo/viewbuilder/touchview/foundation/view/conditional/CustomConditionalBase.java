/*
 * Holds the state shared by user-defined conditionals: a comparator, and a second operand kept as
 * text together with its OperandType. The constructor always sets the type to UserDefined.
 * Subclasses add the first operand path and derive a path object from value2 when its type is
 * Path. Unknown JSON properties are ignored on read.
 */
package com.callazo.viewbuilder.touchview.foundation.view.conditional;

import com.callazo.viewbuilder.touchview.foundation.view.path.PathUser;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class CustomConditionalBase extends Conditional implements PathUser
{
    protected Comparator comparator;
    protected OperandType value2Type;
    protected String value2;

    // For Jackson
    @Deprecated
    public CustomConditionalBase() {
    }

    public CustomConditionalBase(ConditionalKey conditionalKey, Comparator comparator, OperandType value2Type, String value2) {
        super(conditionalKey, Type.UserDefined);
        this.comparator = comparator;
        this.value2Type = value2Type;
        this.value2 = value2;
    }

    public Comparator getComparator() {
        return comparator;
    }

    public void setComparator(Comparator comparator) {
        this.comparator = comparator;
    }

    public OperandType getValue2Type() {
        return value2Type;
    }

    public void setValue2Type(OperandType value2Type) {
        this.value2Type = value2Type;
    }

    public String getValue2() {
        return value2;
    }

    protected void setValue2(String value2) {
        this.value2 = value2;
    }

    /**
     * Copies the comparator, operand type and text but not the key; subclasses call this first so
     * value2Type is current before they rebuild paths.
     */
    void updateValues(CustomConditionalBase customConditional) {
        comparator = customConditional.getComparator();
        value2Type = customConditional.getValue2Type();
        value2 = customConditional.getValue2();
    }
}
