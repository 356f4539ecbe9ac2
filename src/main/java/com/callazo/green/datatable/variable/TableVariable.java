/*
 * Represents a named, typed variable. Its value can be set either as a ready object, checked
 * against the declared type, or as text parsed through VariableValueConverter. The converter also
 * renders the value back to text for editing.
 */
package com.callazo.green.datatable.variable;

import com.callazo.green.datatable.util.ValueConversionException;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class TableVariable {
    private String referenceName;
    private VariableType type;
    private Object value;
    private boolean editable;
    private String displayName;

    public TableVariable(String referenceName, VariableType type) {
        this(referenceName, referenceName, type, false);
    }

    public TableVariable(String referenceName, String displayName, VariableType type, boolean editable) {
        // Reference names are lowercased, so "StartDate" and "startdate" give the same name. A
        // null name throws NullPointerException.
        this.referenceName = referenceName.toLowerCase();
        this.displayName = displayName;
        this.type = type;
        this.editable = editable;
    }

    public boolean isEditable() {
        return editable;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEditValue() {
        if (value == null)
            return null;
        return VariableValueConverter.convertValueToString(value, type);
    }

    public String getReferenceName() {
        return referenceName;
    }

    public VariableType getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }

    /**
     * Rejects objects whose class does not suit the type, for example a String for a Number
     * variable. Object variables accept any value.
     */
    public void setValue(Object value) {
        if (!VariableValueConverter.isValidType(value, type))
            throw new IllegalArgumentException("Value type '" + value.getClass().getSimpleName() + "' incompatible with variable type '" + type + "'");

        this.value = value;
    }

    public void setValueAsString(String value) throws ValueConversionException {
        this.value = VariableValueConverter.convertValue(value, type);

    }

    @Override
    public int hashCode() {
        // Both methods reflect over every field, value included, so two variables are equal only
        // when their current values are equal too.
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public boolean equals(Object that) {
        return EqualsBuilder.reflectionEquals(this, that);
    }
}
