package com.callazo.logicbuilder.foundation.choice;

import java.util.List;

/**
 *Implement this interface to categorize choices. This allows user of a property component to have 
 * more flexible UI form when popping up a choice dialog. 
 */
public interface ChoiceCategory {


    /**
     * Returns only this category's direct choices, not those of sub-categories.
     */
    public List<Choice> getChoices();

    public List<ChoiceCategory> getSubChoiceCategories();

    public String getResourceKey();


    /**
     * Appends the choice and does not check for duplicates.
     */
    public void addChoice(Choice choice);


    /**
     * Returns a choice that matches the specified value.  This will return
     * {@code null} if no matching choice is found.
     *
     * @param choiceValue a choice value
     * @return a matching choice
     */
    public Choice getChoice(String choiceValue);

    public boolean removeChoice(Choice choice);

    public void addChoiceCategory(ChoiceCategory choiceCategory);
}
