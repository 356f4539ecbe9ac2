/*
 * Keeps the display wrappers for a fixed list of choices and finds or adds entries by value or by
 * display text. initialize rebuilds the working list with one ChoiceUI per original choice, made
 * through the factory. Lookups search only this working list, so calls made before initialize find
 * nothing and create a new choice for each value. The working list is passed in and changed in
 * place, so anyone else holding that list sees every change.
 */
package com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.uielements.choice;

import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.uielements.BuildUIHelper;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class ChoiceContainer
{
    @NotNull private List<Choice>               originalChoices;
    @NotNull private ChoiceUIFactory            choiceUIFactory;
    @NotNull private List<ChoiceUI>             workingChoices;

    public ChoiceContainer(@NotNull List<Choice> originalChoices,
                           @NotNull ChoiceUIFactory choiceUIFactory,
                           @NotNull List<ChoiceUI> workingChoices)
    {
        this.originalChoices = originalChoices;
        this.choiceUIFactory = choiceUIFactory;
        this.workingChoices = workingChoices;
    }

    public void initialize(BuildUIHelper buildUIHelper)
    {
        // Clearing first means that a second initialize also discards choices that
        // createMissingChoice added earlier.
        workingChoices.clear();
        workingChoices.addAll(convertToChoiceUiObjects(buildUIHelper));
    }

    private List<ChoiceUI> convertToChoiceUiObjects(BuildUIHelper buildUIHelper)
    {
        return originalChoices.stream()
                              .map(choice -> choiceUIFactory.createFromChoice(choice, buildUIHelper))
                              .collect(Collectors.toList());
    }

    public ChoiceUI findChoiceByValue(String soughtValue)
    {
        // Returns the first choice whose value matches, so with duplicate values the earliest
        // entry wins; returns null if none match.
        return workingChoices.stream()
                             .filter(choiceUI -> choiceUI.hasValue(soughtValue))
                             .findFirst()
                             .orElse(null);
    }

    public ChoiceUI findChoiceByToString(String toString)
    {
        // Compares with Objects.equals, so a null argument matches a choice whose display text is
        // null.
        return workingChoices.stream()
                             .filter(choiceUI -> Objects.equals(toString, choiceUI.toString()))
                             .findFirst()
                             .orElse(null);
    }

    @NotNull
    public ChoiceUI getChoiceCreateIfNeeded(String soughtValue)
    {
        // Match by value first, then by display text; if neither matches, add a new choice for the value.
        ChoiceUI matchingChoice = findChoiceByValue(soughtValue);
        // For example, with a choice of value "1" shown as "One", a lookup of "One" fails on
        // value, succeeds on display text and returns that choice, while a lookup of "2" matches
        // neither and creates a new choice.
        if (matchingChoice == null)
        {
            matchingChoice = findChoiceByToString(soughtValue);
            if (matchingChoice == null)
                matchingChoice = createMissingChoice(soughtValue);
        }

        return matchingChoice;
    }

    @NotNull
    private ChoiceUI createMissingChoice(String currentValue)
    {
        ChoiceUI choice = choiceUIFactory.createFromValue(currentValue);
        // Appending makes the new choice visible to getChoices and lets later lookups of the same
        // value find it instead of adding a duplicate.
        workingChoices.add(choice);
        return choice;
    }

    @NotNull
    public ChoiceUI[] getChoices()
    {
        // Returns a new array, so changing the array does not change the working list.
        return workingChoices.toArray(new ChoiceUI[workingChoices.size()]);
    }
}
