/*
 * Read-only description of a variable: its names, type, editability and initial text value.
 */
package com.callazo.green.datatable.variable;

public interface TableVariableDefinition {
    String getDisplayName();

    String getReferenceName();

    VariableType getType();

    boolean isEditable();

    String getValue();
}
