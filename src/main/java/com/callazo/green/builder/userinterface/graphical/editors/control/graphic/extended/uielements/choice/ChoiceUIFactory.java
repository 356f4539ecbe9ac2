/*
 * Makes display wrappers either from a configured Choice or from a bare value. A configured choice
 * shows text looked up through the add-on when its text is marked as a resource key, and otherwise
 * shows the text unchanged.
 */
package com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.uielements.choice;

import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.uielements.BuildUIHelper;

public class ChoiceUIFactory
{
    public ChoiceUI createFromChoice(Choice choice, BuildUIHelper buildUIHelper)
    {
        String text = getText(choice, buildUIHelper);
        return new ChoiceUI(choice, text);
    }

    private String getText(Choice choice, BuildUIHelper buildUIHelper)
    {
        if (choice.isDisplayNameResourceKey())
            return buildUIHelper.lookupTextFromAddOn(choice.getDisplayTextOrResourceKey());
        return choice.getDisplayTextOrResourceKey();
    }

    public ChoiceUI createFromValue(String value)
    {
        // The value serves as both the choice's value and its display text, so "x" produces an
        // entry that is shown as "x".
        return new ChoiceUI(new Choice(value), value);
    }
}
