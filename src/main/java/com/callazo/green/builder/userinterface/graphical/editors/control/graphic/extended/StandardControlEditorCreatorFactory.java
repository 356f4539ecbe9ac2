/*
 * Makes StandardControlEditorCreator instances that share this factory's helper factory and choice
 * builder factory. It passes itself in, so each creator can make nested sub creators for titled
 * borders and tabs in the same way.
 */
package com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended;

import com.callazo.green.builder.foundation.entities.controls.graphic.extended.properties.ControlPropertiesDefinition;

import org.jetbrains.annotations.NotNull;

public class StandardControlEditorCreatorFactory
{
    @NotNull private StandardControlEditorCreatorHelperFactory standardControlEditorCreatorHelperFactory;
    @NotNull private ChoiceBuilderFactory choiceBuilderFactory;

    public StandardControlEditorCreatorFactory(@NotNull StandardControlEditorCreatorHelperFactory standardControlEditorCreatorHelperFactory,
                                               @NotNull ChoiceBuilderFactory choiceBuilderFactory)
    {
        this.standardControlEditorCreatorHelperFactory = standardControlEditorCreatorHelperFactory;
        this.choiceBuilderFactory = choiceBuilderFactory;
    }
    /**
     * Each call returns a new creator with its own empty description list, for the given
     * properties definition.
     */
    public StandardControlEditorCreator create(@NotNull ControlPropertiesDefinition controlPropertiesDefinition)
    {
        return new StandardControlEditorCreator(controlPropertiesDefinition,
                                                standardControlEditorCreatorHelperFactory,
                                                choiceBuilderFactory,
                                                this);
    }
}
