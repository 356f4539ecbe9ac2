/*
 * Builds an editable copy of the choice filters. For each filter ID that has a definition name and
 * a known choice list, every choice in that list is paired with whether the filter currently lets
 * it through, and the resulting lists are sorted by display text. Callers change visibility
 * through PossiblyFilteredChoice.setVisible, which marks the editor as changed. save copies every
 * flag back into the ChoicesFilterLord and notifies the ChoiceService observers, and
 * saveAndWriteToFile also writes the user filter file.
 */
package com.callazo.logicbuilder.foundation.services;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.choice.Choice;
import com.callazo.logicbuilder.foundation.choice.ChoiceLord;
import com.callazo.logicbuilder.foundation.choice.Choices;
import com.callazo.logicbuilder.foundation.choice.FilterReaderWriter;
import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.services.ChoicesFilterLord.Filter;
import com.callazo.logicbuilder.foundation.services.ChoicesFilterLord.FilterID;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public class ChoicesFilterEditor
{
    private ChoiceLord choiceLord;
    private ChoicesFilterLord choicesFilterLord;
    private ChoiceService choiceService;
    private Librarian librarian;
    private LanguageInfo applicationLanguageInfo;
    /**
     * One entry per filter that passed the checks in buildFilteredChoiceListInfo, sorted by
     * display text; restoreDefaults clears and rebuilds it.
     */
    private List<FilteredChoicesList> allFilteredChoicesList;
    /**
     * Set by any real visibility change and by restoreDefaults; save does nothing until this is
     * true.
     */
    private boolean changesMade = false;

    /**
     * Package-private, so ChoiceService.createChoicesFilterEditor is the way to get one. The lists
     * are built here from the live lord, so the editor reflects the filters as they stand when it
     * is created.
     */
    ChoicesFilterEditor(ChoiceLord choiceLord, ChoicesFilterLord choicesFilterLord, ChoiceService choiceService,
                        Librarian librarian, LanguageInfo applicationLanguageInfo)
    {
        this.choiceLord = choiceLord;
        this.choicesFilterLord = choicesFilterLord;
        this.choiceService = choiceService;
        this.librarian = librarian;
        this.applicationLanguageInfo = applicationLanguageInfo;
        buildFilteredChoiceListInfo(choicesFilterLord);
    }

    /**
     * Takes the lord as a parameter so that restoreDefaults can build from a temporary one.
     * Choices are always looked up in this editor's choiceLord by the filter's property name.
     * Filter IDs with an empty definition name, or whose property has no choice list, get no
     * entry.
     */
    private void buildFilteredChoiceListInfo(ChoicesFilterLord workingChoicesFilterLord)
    {
        allFilteredChoicesList = new ArrayList<FilteredChoicesList>();
        
        Iterator<FilterID> iterator = workingChoicesFilterLord.getFilterIDs();
        while(iterator.hasNext())
        {
            FilterID filterID = iterator.next();
            if("".equals(filterID.getDefinitionName()))
            {
                continue;
            }
            
            Filter filter = workingChoicesFilterLord.getFilter(filterID);
            Choices choices = choiceLord.getChoices(filterID.getPropertyName());
            if (choices != null) {
            	List<Choice> filteredList = new ArrayList<Choice>();
            	createFilteredList(filter, choices, filteredList);

            	allFilteredChoicesList.add(new FilteredChoicesList(filterID, createPossiblyFilteredChoices(choices, filteredList)));
            }
        }

        // Sorts on each list's cached toString, which is the definition's display text followed by
        // the property's, compared ignoring case.
        Collections.sort(allFilteredChoicesList, new Comparator<FilteredChoicesList>()
        {
            @Override
            public int compare(FilteredChoicesList fcl1, FilteredChoicesList fcl2)
            {
                String text1 = fcl1.toString();
                String text2 = fcl2.toString();

                return text1.compareToIgnoreCase(text2);
            }
        });
    }
    
    public List<FilteredChoicesList> getAllFilteredChoicesLists()
    {
        return allFilteredChoicesList;
    }

    /**
     * Returns false and leaves the lord and observers untouched when nothing changed. Otherwise it
     * pushes every flag into the lord before notifying, so observers see the saved state.
     */
    public boolean save() {
        if (! changesMade) {
            return false;
        }

        saveToChoiceFilterLord();
        choiceService.notifyChoicesOrChoiceFiltersChanged(choiceLord);

        return true;
    }

    /**
     * The file is written only when save reported a change, so an unchanged editor never rewrites
     * the user filters.
     */
    public void saveAndWriteToFile() {
        if (save()) {
            FilterReaderWriter.writeFilterFile(Foundation.USER_FILTERS, choiceLord, choicesFilterLord);
        }
    }
    
    /**
     * Writes the flag of every choice, changed or not, under each list's filter ID; after
     * restoreDefaults these IDs come from the defaults file.
     */
    private void saveToChoiceFilterLord()
    {
        Iterator<FilteredChoicesList> iterator = allFilteredChoicesList.iterator();
        while(iterator.hasNext())
        {
            FilteredChoicesList filteredChoicesList = iterator.next();
            Iterator<PossiblyFilteredChoice> possiblyFilteredChoicesIterator = filteredChoicesList.getPossiblyFilteredChoices().iterator();
            while(possiblyFilteredChoicesIterator.hasNext())
            {
                PossiblyFilteredChoice possiblyFilteredChoice = possiblyFilteredChoicesIterator.next();
                choicesFilterLord.setVisible(filteredChoicesList.filterID, possiblyFilteredChoice.getChoice(), possiblyFilteredChoice.isVisible);
            }
        }
    }
    
    /**
     * A choice is marked visible when filter.apply returned it. The result is sorted by each
     * choice's text in the application language, ignoring case.
     */
    private List<PossiblyFilteredChoice> createPossiblyFilteredChoices(Choices choices, List<Choice> filteredList)
    {
        List<PossiblyFilteredChoice> possiblyFilteredChoices = new ArrayList<PossiblyFilteredChoice>();
        
        Iterator<Choice> iterator = choices.iterator();
        while(iterator.hasNext())
        {
            Choice choice = iterator.next();
            possiblyFilteredChoices.add(new PossiblyFilteredChoice(choice, filteredList.contains(choice)));
        }
        
        Collections.sort(possiblyFilteredChoices, new Comparator<PossiblyFilteredChoice>()
        {
            @Override
            public int compare(PossiblyFilteredChoice pfc1, PossiblyFilteredChoice pfc2)
            {
                Choice choice1 = pfc1.getChoice();
                Choice choice2 = pfc2.getChoice();
                // Missing choices, keys or texts sort before present ones and compare equal to
                // each other.
                if (choice1 == null || choice2 == null) {
                    return Objects.equals(choice1, choice2) ? 0 : (choice1 == null ? -1 : 1);
                }
                
                String key1 = choice1.getResourceKey();
                String key2 = choice2.getResourceKey();
                if (key1 == null || key2 == null) {
                    return Objects.equals(key1, key2) ? 0 : (key1 == null ? -1 : 1);
                }
                
                // Texts are looked up during each comparison, so every pair compared costs two
                // language lookups.
                String text1 = applicationLanguageInfo.getText(key1);
                String text2 = applicationLanguageInfo.getText(key2);
                if (text1 == null || text2 == null) {
                    return Objects.equals(text1, text2) ? 0 : (text1 == null ? -1 : 1);
                }
                
                return text1.compareToIgnoreCase(text2);
            }
        });
        
        return possiblyFilteredChoices;
    }

    /**
     * Appends to the caller's list every choice that the filter's iterator yields from the full
     * choice collection.
     */
    private void createFilteredList(Filter filter, Choices choices, List<Choice> filteredList)
    {
        Iterator<Choice> choiceIter = filter.apply(choices.getChoices());
        while(choiceIter.hasNext()) {
            Choice choice = choiceIter.next();
            filteredList.add(choice);
        }
    }
    
    /**
     * One filter's choices together with a display label that is fixed when the list is
     * constructed.
     */
    public class FilteredChoicesList
    {
        private FilterID filterID;
        private List<PossiblyFilteredChoice> possiblyFilteredChoices;
        private String toString;
        
        public FilteredChoicesList(FilterID filterID, List<PossiblyFilteredChoice> possiblyFilteredChoices)
        {
            this.filterID = filterID;
            this.possiblyFilteredChoices = possiblyFilteredChoices;

            updateToString();
        }
        
        /**
         * Resolves the property label as follows. With no key it is the property name. A key with
         * no text gives, for key 'pk', 'pk[undefined]'. A key whose text is empty falls back to
         * the property name. The label is then prefixed by the definition's display text and ' -
         * ', or by an unknown-definition marker holding the definition name when the librarian has
         * no such definition.
         */
        private void updateToString() {
            String displayName = null;
            
            if (getDisplayNameKey() == null) {
                displayName = getPropertyName();
            }
            else {
                displayName = applicationLanguageInfo.getText(getDisplayNameKey());
                if (displayName == null) {
                    displayName = getDisplayNameKey() + "[undefined]";
                }
                else if ("".equals(displayName)) {
                    displayName = getPropertyName();
                }
            }
            
            Definition definition = librarian.getDefinition(filterID.getDefinitionName());
            if (definition != null) {
                String displayNameKey = definition.getDisplayNameResourceKey();
                String definitionName = applicationLanguageInfo.getText(displayNameKey);

                toString = definitionName + " - " + displayName;
            }
            else {
                toString = "[Unknown definition (" + filterID.getDefinitionName() + ")] - " + displayName;
            }
        }
        
        @Override
        public String toString()
        {
           return toString;
        }
        
        public String getDefinitionName()
        {
            return filterID.getDefinitionName();
        }
        
        public String getPropertyName()
        {
            return filterID.getPropertyName();
        }
        
        public List<PossiblyFilteredChoice> getPossiblyFilteredChoices()
        {
            return possiblyFilteredChoices;
        }
        
        public String getDisplayNameKey()
        {
            return filterID.getDisplayNameKey();
        }
        
        /**
         * Linear search that returns the first choice whose resource key equals the argument, or
         * null. The argument must not be null because equals is called on it.
         */
        public PossiblyFilteredChoice getPossiblyFilteredChoiceFromResourceKey(String resourceKey)
        {
            Iterator<PossiblyFilteredChoice> iterator = possiblyFilteredChoices.iterator();
            while (iterator.hasNext())
            {
                PossiblyFilteredChoice possiblyFilteredChoice = iterator.next();
                if(resourceKey.equals(possiblyFilteredChoice.getChoice().getResourceKey()))
                {
                    return possiblyFilteredChoice;
                }
            }
            
            return null;
        }
        
        /**
         * Same search as above, but matched against each choice's value instead of its resource
         * key.
         */
        public PossiblyFilteredChoice getPossiblyFilteredChoiceFromKey(String key)
        {
            Iterator<PossiblyFilteredChoice> iterator = possiblyFilteredChoices.iterator();
            while (iterator.hasNext())
            {
                PossiblyFilteredChoice possiblyFilteredChoice = iterator.next();
                if(key.equals(possiblyFilteredChoice.getChoice().getValue()))
                {
                    return possiblyFilteredChoice;
                }
            }
            
            return null;
        }
    }


    /**
     * Editable visibility flag for one choice; the constructor's filtered argument is stored
     * directly as the visible flag.
     */
    public class PossiblyFilteredChoice
    {
        private Choice choice;
        private boolean isVisible;
        
        public PossiblyFilteredChoice(Choice choice, boolean filtered)
        {
            this.choice = choice;
            isVisible = filtered;
        }
        
        public Choice getChoice()
        {
            return choice;
        }
        
        public boolean isVisible()
        {
            return isVisible;
        }
        
        public String toString(LanguageInfo languageInfo)
        {
            return choice.toString(languageInfo);
        }
        
        /**
         * Setting the flag it already has is ignored and does not mark the editor as changed. A
         * real change sets changesMade on the enclosing editor, and it stays set even if the flag
         * is later set back.
         */
        public void setVisible(boolean isVisible)
        {
            if (this.isVisible == isVisible) {
                return;
            }

            this.isVisible = isVisible;
            changesMade = true;
        }
    }

    /**
     * Returns the first list whose definition and property names both equal the arguments, or null
     * if none match.
     */
    public FilteredChoicesList getFilteredChoicesList(String definitionName, String propertyName)
    {
        Iterator<FilteredChoicesList> iterator = allFilteredChoicesList.iterator();
        while(iterator.hasNext()) {
            FilteredChoicesList filteredChoicesList = iterator.next();
            if (filteredChoicesList.filterID.getDefinitionName().equals(definitionName) &&
                filteredChoicesList.filterID.getPropertyName().equals(propertyName)) {
                return filteredChoicesList;
            }
        }

        return null;
    }

    /**
     * Reads only the defaults file into a fresh lord, so user settings are left out, and rebuilds
     * the lists from it. changesMade is forced to true so that the next save copies these defaults
     * into the real lord.
     */
    public void restoreDefaults() {

        ChoicesFilterLord temporaryChoiceFilterLord = new ChoicesFilterLord();

        FilterReaderWriter.readFilterFile(Foundation.USER_FILTERS_DEFAULTS, temporaryChoiceFilterLord);

        allFilteredChoicesList.clear();

        buildFilteredChoiceListInfo(temporaryChoiceFilterLord);

        changesMade = true;
    }
}
