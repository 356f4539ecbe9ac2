/*
 * Holds an ordered list of choices plus nested categories and searches the whole tree for a value;
 * the choices list is protected so a subclass can substitute its own list.
 */
package com.callazo.logicbuilder.foundation.choice;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Default implementation of a choice category holding choices and nested sub-categories.
 */
public class ChoiceCategoryInstance implements ChoiceCategory {
    protected List<Choice> choices = new ArrayList<Choice>();
    private List<ChoiceCategory> subChoiceCategories = new ArrayList<ChoiceCategory>();
    private String resourceKey;

    public ChoiceCategoryInstance(String resourceKey) {
        this.resourceKey = resourceKey;
    }


    /**
     * Returns the live list, so adding or removing through it changes this category.
     */
    public List<Choice> getChoices() {
        return choices;
    }

    @Override public List<ChoiceCategory> getSubChoiceCategories() {
        return subChoiceCategories;
    }

    public String getResourceKey() {
        return resourceKey;
    }


    public void addChoice(Choice choice) {
        choices.add(choice);
    }

    public Choice getChoice(String value) {
        Iterator<Choice> iterator = choices.iterator();
        while (iterator.hasNext()) {
            Choice choice = iterator.next();
            // Matching ignores case and checks own choices first, then each sub-category
            // depth-first in insertion order; e.g. looking up "red" finds a choice valued "Red",
            // and a null value matches nothing.
            if (choice.getValue().equalsIgnoreCase(value))
                return choice;
        }
        for (ChoiceCategory choiceCategory : subChoiceCategories) {
            final Choice choice = choiceCategory.getChoice(value);
            if (choice != null)
                return choice;
        }
        return null;
    }

    @Override public boolean removeChoice(Choice choice) {
        // Removes only from this category's own list, never from sub-categories.
        return choices.remove(choice);
    }


    public void addChoiceCategory(ChoiceCategory choiceCategory) {
        subChoiceCategories.add(choiceCategory);
    }

    public boolean hasNoChoices() {
        // A category holding only empty sub-categories still counts as non-empty.
        return choices.isEmpty() && subChoiceCategories.isEmpty();
    }

    @Override
    public String toString() {
        return resourceKey;
    }
}
