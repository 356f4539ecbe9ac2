/*
 * Registry of choice lists keyed by lower-cased name, so lookups ignore case and adding a list
 * whose name already exists replaces the earlier one.
 */
package com.callazo.logicbuilder.foundation.choice;

import java.util.HashMap;
import java.util.Iterator;

public class ChoiceLord {
    private HashMap<String, Choices> choiceMap = new HashMap<String, Choices>();

    public void add(Choices choices) {
        choiceMap.put(choices.getName().toLowerCase(), choices);
    }

    public Choices getChoices(String name) {
        if (name == null)
            return null;
        if (name.startsWith("~driver")) {
            // keep only the text between the first '/' and the last ')'
            name = name.substring(name.indexOf('/') + 1, name.lastIndexOf(')'));
        }
        name = name.toLowerCase();
        return choiceMap.get(name);
    }

    public Iterator<? extends Choices> choiceIterator() {
        return choiceMap.values().iterator();
    }

    public void clearAllChoices() {
        for (Choices choices : choiceMap.values()) {
            // Empties each list's own choices but keeps every list registered.
            choices.removeAllChoices();
        }
    }
}
