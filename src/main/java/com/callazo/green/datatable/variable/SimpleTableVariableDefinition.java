/*
 * Holds a variable definition as five values fixed at construction and returns them through the
 * interface getters, with no validation and no setters.
 */
package com.callazo.green.datatable.variable;

public class SimpleTableVariableDefinition implements TableVariableDefinition {
    private String displayName;
    private String referenceName;
    private VariableType variableType;
    private boolean editable;
    /**
     * Kept as raw text; unlike TableVariable, it is never converted to the declared type here.
     */
    private String value;

    /**
     * Any argument may be null; nothing is checked.
     */
    public SimpleTableVariableDefinition(String displayName, String referenceName, VariableType variableType, boolean editable, String value) {
        this.displayName = displayName;
        this.referenceName = referenceName;
        this.variableType = variableType;
        this.editable = editable;
        this.value = value;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String getReferenceName() {
        return referenceName;
    }

    @Override
    public VariableType getType() {
        return variableType;
    }

    @Override
    public boolean isEditable() {
        return editable;
    }

    @Override
    public String getValue() {
        return value;
    }
}
