/*
 * Produces choice builders that append to a list of choices supplied by the caller.
 */
package com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended;

import com.callazo.green.addonsupport.viewbuilder.control.editor.ChoiceBuilder;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.uielements.choice.Choice;

import java.util.List;

public class ChoiceBuilderFactory {

    public ChoiceBuilderFactory() {
    }

    /**
     * The list is handed over, not copied, so each choice added through the returned builder lands
     * in this same list.
     */
    public ChoiceBuilder create(List<Choice> choices) {
        return new StandardChoiceBuilder(choices);
    }
}
