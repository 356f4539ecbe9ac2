/*
 * A named top-level choice category, registered by name in ChoiceLord, with an editable flag and
 * index-based access to its own choices.
 */
package com.callazo.logicbuilder.foundation.choice;

import java.util.Iterator;
import java.util.List;

public class Choices extends ChoiceCategoryInstance {
    //contains a list of choice objects
    private String name;
    private boolean isUserEditable = false;


    public Choices(String name, List<Choice> choices) {
        this(name, false);
        // Uses the caller's list itself as storage, so later changes through either reference are
        // shared.
        this.choices = choices;
    }

    public Choices(String name, boolean isUserEditable) {
        // No resource key; the name identifies the list instead.
        super(null);
        this.name = name;
        this.isUserEditable = isUserEditable;
    }

    public Iterator<Choice> iterator() {
        return choices.iterator();
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }


    public void removeAllChoices() {
        choices.clear();
    }

    public int size() {
        return choices.size();
    }

    public Choice getChoice(int index) {
        return choices.get(index);
    }

    public boolean choiceExists(Choice choice) {
        for (Choice nextChoice : choices) {
            // Compares values case-sensitively, unlike getChoice(String): Red and red differ here,
            // and sub-categories are not searched.
            if (nextChoice.getValue().equals(choice.getValue()))
                return true;
        }
        return false;
    }


    public boolean isUserEditable() {
        return isUserEditable;
    }
}
