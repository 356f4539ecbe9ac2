package com.callazo.green.builder.foundation.entities.controls.graphic.extended.properties;

import org.jetbrains.annotations.NotNull;

/**
 * A table property of a control: its description and the definitions of its columns, which are
 * described like the properties of a control.
 */
public class PropertyTableDefinition {
    @NotNull
    private final String description;
    @NotNull
    private final ControlPropertiesDefinition columnDefinitions;

    /**
     * Both values are stored as given. Their annotations state the contract but no check is made
     * here.
     */
    public PropertyTableDefinition(@NotNull String description, @NotNull ControlPropertiesDefinition columnDefinitions) {
        this.description = description;
        this.columnDefinitions = columnDefinitions;
    }

    @NotNull
    public String getDescription() {
        return description;
    }

    @NotNull
    public ControlPropertiesDefinition getColumnDefinitions() {
        return columnDefinitions;
    }
}
