/*
 * A mutable holder for a table variable's names, type, editable flag and raw value. Every field is
 * null or false until its setter runs, and nothing here checks that the value text fits the type
 * or that any field has been set.
 */
package com.callazo.green.datatable.variable;

/**
 * A table variable definition filled in field by field (e.g. while a table is decoded).
 * The value is kept as raw text.
 */
public class TableVariableDefinitionImpl implements TableVariableDefinition {
    private String displayName;
    private String referenceName;
    private VariableType type;
    private boolean editable;
    /**
     * The value stays the text it was given; no conversion according to the type happens in this
     * class.
     */
    private String value;

    @Override
    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public String getReferenceName() {
        return referenceName;
    }

    public void setReferenceName(String referenceName) {
        this.referenceName = referenceName;
    }

    @Override
    public VariableType getType() {
        return type;
    }

    public void setType(VariableType type) {
        this.type = type;
    }

    @Override
    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    @Override
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
