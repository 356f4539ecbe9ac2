/*
 * Each call to create gives the container its own new empty working list, while all containers
 * share the one ChoiceUIFactory.
 */
package com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.uielements.choice;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ChoiceContainerFactory
{
    @NotNull private ChoiceUIFactory choiceUIFactory;

    public ChoiceContainerFactory(@NotNull ChoiceUIFactory choiceUIFactory)
    {
        this.choiceUIFactory = choiceUIFactory;
    }

    public ChoiceContainer create(@NotNull List<Choice> choices)
    {
        return new ChoiceContainer(choices, choiceUIFactory, new ArrayList<>());
    }
}
