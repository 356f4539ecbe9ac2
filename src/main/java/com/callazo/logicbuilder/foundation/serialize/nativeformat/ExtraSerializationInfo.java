/*
 * Collects user-defined choices per definition string so they can be written out together. Choices
 * of any other type are dropped. getCustomChoices gives a read-only map view that also shows
 * choices added later.
 */
package com.callazo.logicbuilder.foundation.serialize.nativeformat;

import com.callazo.logicbuilder.foundation.UserDefinedChoice;
import com.callazo.logicbuilder.foundation.choice.Choice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExtraSerializationInfo {
    private HashMap<String, List<Choice>> customChoices = new HashMap<String, List<Choice>>();

    public ExtraSerializationInfo() {
    }

    public void addCustomizedChoice(String definition, Choice choice) {
        if (!(choice instanceof UserDefinedChoice)) {
            return;
        }
        List<Choice> choices = customChoices.get(definition);
        if (choices == null) {
            choices = new ArrayList<Choice>();
            choices.add(choice);
            customChoices.put(definition, choices);
        } else if (!choices.contains(choice)) {
            choices.add(choice);
        }
    }

    public boolean hasCustomChoices() {
        return !customChoices.isEmpty();
    }

    public Map<String, List<Choice>> getCustomChoices() {
        return Collections.unmodifiableMap(customChoices);
    }

}
