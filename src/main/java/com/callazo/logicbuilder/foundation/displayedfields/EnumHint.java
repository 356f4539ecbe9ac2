package com.callazo.logicbuilder.foundation.displayedfields;

import com.callazo.green.common.foundation.ListUtil;
import com.callazo.logicbuilder.foundation.UserDefinedChoice;
import com.callazo.logicbuilder.foundation.choice.Choice;
import com.callazo.logicbuilder.foundation.choice.Choices;
import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.services.ChoiceEditor;
import com.callazo.logicbuilder.foundation.services.ChoicesFilterLord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Parsed form of an ENUM field hint: a comma-separated set of flags, held as three booleans.
 */
public class EnumHint {
    private static final String SHOW_KEY_VALUE_ENUM_HINT = "show-key-value";
    private static final String FILTER_BY_DEFINITION_ENUM_HINT = "filter-by-definition";
    private static final String SORT_BY_KEY = "sort-by-key";

    private boolean showKeyValue = false;
    private boolean filterByDefinition = false;
    private boolean sortByKey = false;

    public EnumHint(boolean showKeyValue, boolean filterByDefinition, boolean sortByKey) {
        this.showKeyValue = showKeyValue;
        this.filterByDefinition = filterByDefinition;
        this.sortByKey = sortByKey;
    }

    public boolean showKeyValue() {
        return showKeyValue;
    }

    public boolean filterByDefinition() {
        return filterByDefinition;
    }

    public boolean sortByKey() {
        return sortByKey;
    }

    /**
     * Filtering returns a new list, but without it the sort orders the caller's list in place.
     */
    public List<Choice> getChoices(List<Choice> choices, final String microblockDefinition) {
        // First, filter by microblock definition, if necessary.
        List<Choice> resultingChoices = choices;
        if (filterByDefinition) {
            resultingChoices = ListUtil.findAll(resultingChoices, new ListUtil.Criteria<Choice>() {
                public boolean matches(Choice choice) {
                    return choice.isVisible(microblockDefinition);
                }
            });
        }
        // Then, sort by keys, if necessary.
        if (sortByKey) {
            // The comparator's name suggests the keys are compared as integers, so this flag is
            // only meaningful for numeric keys.
            Collections.sort(resultingChoices, new ChoiceEditor.IntegerKeyChoiceComparator());
        }
        return resultingChoices;
    }

    public static class EndUserChoices {
        /**
         * The end result of looking through all of the choices, filtering them and all, and then deciding what to
         * present to the end user.
         */
        public List<Choice> choices = new ArrayList<Choice>();
        /**
         * The choice matching the current value.
         */
        public Choice selectedChoice;
        /**
         * Whether or not to show the key value.
         */
        public boolean showKeyValue = false;

        /**
         * value must be non-null; the result is null when no choice matches.
         */
        public Choice getChoiceWithValue(final String value) {
            return ListUtil.find(choices, new ListUtil.Criteria<Choice>() {
                public boolean matches(Choice choice) {
                    return value.equals(choice.getValue());
                }
            });
        }
    }

    /**
     * Takes filters, selected field and hint into account and creates an EndUserChoices object.
     * @param choicesFilterLord a required filter lord.
     * @param displayedField the field with choices, hints, etc.
     * @return a calculated EndUserChoices object.
     */
    public static EndUserChoices createEndUserChoices(ChoicesFilterLord choicesFilterLord, DisplayedField displayedField) {
        // Start with all of the choices.
        EndUserChoices endUserChoices = new EndUserChoices();
        DisplayedFieldEditor editor = displayedField.getDisplayedFieldEditor();
        Choices choices = displayedField.getChoices();
        String currentValue = displayedField.getValue();

        boolean foundCurrentValue = false;
        // With no editor or no choices, the result is empty, selectedChoice stays null and
        // showKeyValue stays false.
        if (editor != null && choices != null) {
            // Create a filter ID
            Definition definition = editor.getDefinition();
            ChoicesFilterLord.FilterID filterID = choicesFilterLord.createFilterID(definition.getDefinitionName(),
                    choices.getName(), null);
            // Get the filter for the choices.
            ChoicesFilterLord.Filter f = choicesFilterLord.getFilter(filterID);
            // Get the hint for the field of our interest.
            EnumHint enumHint = (EnumHint)displayedField.getEditorHint();
            // Get the choices to iterate through, either all of them or a subset, depending on hints.
            endUserChoices.showKeyValue = false;
            List<Choice> baseChoices;
            if (enumHint == null) {
                baseChoices = choices.getChoices();
            } else {
                baseChoices = enumHint.getChoices(choices.getChoices(), definition.getDefinitionName());
                endUserChoices.showKeyValue = enumHint.showKeyValue();
            }
            // Iterate through the choices, filtering as necessary.
            Iterator<Choice> it = f.apply(baseChoices);
            while (it.hasNext()) {
                // We only want to see the "visible" choices.
                Choice choice = it.next();
                // A hidden choice is skipped before the current-value check, so a hidden current
                // value ends up in the fallback below.
                if (!choice.isVisible())
                    continue;
                endUserChoices.choices.add(choice);
                // Remember that we found the current value, along with the corresponding choice.
                if (!foundCurrentValue) {
                    // Only the first visible choice whose value matches, ignoring case, is
                    // selected.
                    if (choice.getValue().equalsIgnoreCase(currentValue)) {
                        endUserChoices.selectedChoice = choice;
                        foundCurrentValue = true;
                    }
                }
            }

            // If we didn't add our current choice, add it, even if it's really hidden or otherwise not allowed according
            // to filters, etc.
            if (!foundCurrentValue) {
                // The current value is always present and selected, even when it was filtered out
                // or is unknown; the fallback choice is appended at the end of the list.
                Choice choice = choices.getChoice(currentValue);
                if (choice == null) {
                    // No known choice has this value, so wrap the raw value.
                    choice = new UserDefinedChoice(currentValue);
                }

                endUserChoices.choices.add(choice);
                endUserChoices.selectedChoice = choice;
            }
        }
        return endUserChoices;
    }

    /**
     * Unknown tokens are ignored and a null hint gives all flags false; the method never returns
     * null. For example, "sort-by-key, show-key-value" sets two flags.
     */
    public static Object convertHintStringToObject(String hint) {
        boolean showKeyValue = false;
        boolean filterByDefinition = false;
        boolean sortByKey = false;
        
        if (hint != null) {
            // Each token is trimmed, so spaces around the commas are allowed; matching is
            // case-sensitive.
            StringTokenizer tokenizer = new StringTokenizer(hint, ",", false);

            while (tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken();
                token = token.trim();
                if (token.equals(SHOW_KEY_VALUE_ENUM_HINT))
                    showKeyValue = true;
                else if (token.equals(FILTER_BY_DEFINITION_ENUM_HINT))
                    filterByDefinition = true;
                else if (token.equals(SORT_BY_KEY))
                    sortByKey = true;
            }
        }

        return new EnumHint(showKeyValue, filterByDefinition, sortByKey);
    }

    /**
     * The flags are written in a fixed order, so a round trip can reorder the tokens. An all-false
     * hint writes null, which parses back to an equal object.
     */
    public static String convertHintObjectToString(Object hint) {
        if (hint == null)
            return null;

        List<String> values = new ArrayList<String>();
        EnumHint enumHint = (EnumHint)hint;
        if (enumHint.showKeyValue())
            values.add(SHOW_KEY_VALUE_ENUM_HINT);
        if (enumHint.filterByDefinition())
            values.add(FILTER_BY_DEFINITION_ENUM_HINT);
        if (enumHint.sortByKey())
            values.add(SORT_BY_KEY);

        if (values.isEmpty())
            return null;

        StringBuilder builder = new StringBuilder();
        for (Iterator<String> it = values.iterator(); it.hasNext();) {
            String next = it.next();
            builder.append(next);
            if (it.hasNext())
                builder.append(',');
        }
        return builder.toString();
    }

    public static String getHintDescription() {
        return "Enter 'show-key-value' to show the key value after the text: \"Outside Air (123)\". Leave null/blank normally.\n" +
                "Enter 'filter-by-definition' if the choices are filtered by definition (requires a change to cjc.xml).\n" +
                "Enter 'sort-by-key' if you want the choices to be sorted by the key value. Useful only when the keys are numbers really. Otherwise, they'll be in the order they appear in cjc.\n" +
                "You can specify any if you comma separate them.";
    }

    /**
     * Equality rests on the three flags, matching the string form, so hints parsed from equivalent
     * strings compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        EnumHint enumHint = (EnumHint) o;

        if (filterByDefinition != enumHint.filterByDefinition) return false;
        if (showKeyValue != enumHint.showKeyValue) return false;
        if (sortByKey != enumHint.sortByKey) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = (showKeyValue ? 1 : 0);
        result = 31 * result + (filterByDefinition ? 1 : 0);
        result = 31 * result + (sortByKey ? 1 : 0);
        return result;
    }
}
