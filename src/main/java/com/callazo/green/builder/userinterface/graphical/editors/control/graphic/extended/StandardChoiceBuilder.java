/*
 * Implements the add-on choice builder by appending Choice entries to a list it was given; each
 * add method returns this, so calls can be chained.
 */
package com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended;

import com.callazo.green.addonsupport.viewbuilder.control.editor.ChoiceBuilder;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.uielements.choice.Choice;

import java.util.List;

public class StandardChoiceBuilder implements ChoiceBuilder {

    /**
     * This is the caller's list, changed in place.
     */
    private List<Choice> choices;

    public StandardChoiceBuilder(List<Choice> choices) {
        this.choices = choices;
    }

    private void addChoice(String value, String displayTextOrResourceKey, boolean isDisplayNameResourceKey) {
        Choice choice = new Choice(value, displayTextOrResourceKey, isDisplayNameResourceKey);
        choices.add(choice);
    }

    @Override
    public ChoiceBuilder addSimpleChoice(String value) {
        // The value doubles as its own display text.
        addChoice(value, value, false);
        return this;
    }

    public ChoiceBuilder addNamedChoice(String value, String displayName) {
        addChoice(value, displayName, false);
        return this;
    }

    public ChoiceBuilder addInternationalizedNamedChoice(String value, String resourceKey) {
        // The flag marks the second argument as a resource key to resolve, not literal text.
        addChoice(value, resourceKey, true);
        return this;
    }
}
