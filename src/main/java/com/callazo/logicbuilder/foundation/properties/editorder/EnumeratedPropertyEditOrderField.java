/*
 * Produces the edit order value of an enumerated property as a choice resource key rather than
 * localized text. It reads two text values through the Evaluator, the property's definition and
 * its current value. The definition selects a Choices set from the ChoiceLord, and the value
 * selects the matching Choice within it. Both evaluations use the same value set identifier, so
 * they describe the same instance.
 */
package com.callazo.logicbuilder.foundation.properties.editorder;

import com.callazo.logicbuilder.foundation.choice.Choice;
import com.callazo.logicbuilder.foundation.choice.ChoiceLord;
import com.callazo.logicbuilder.foundation.choice.Choices;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.shape.Evaluator;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

public class EnumeratedPropertyEditOrderField implements EditOrderField {

    private String displayNameKey;
    private Path propertyPath;

    public EnumeratedPropertyEditOrderField(String displayNameKey, Path propertyPath) {
        this.displayNameKey = displayNameKey;
        this.propertyPath = propertyPath;
    }

    @Override
    public String getDisplayNameKey() {
        return displayNameKey;
    }

    public Path getPropertyPath() {
        return propertyPath;
    }

    /**
     * The returned string is the raw resource key and is not translated. A caller that wants
     * display text has to resolve it, as CustomTextPropertyEditOrderField does through the value
     * set's language info.
     */
    @Override
    public String getValue(Evaluator evaluator, ValueSetIdentifier valueSetIdentifier, ChoiceLord choiceLord) {

        // definition path
        Path definitionPath = new PathInstance(propertyPath.getPath(), "definition");

        // The definition is read first because it decides which choice list the property's value
        // is looked up in.
        String definition = evaluator.evaluateTextValue(definitionPath, valueSetIdentifier);
        String value = evaluator.evaluateTextValue(propertyPath, valueSetIdentifier);

        Choices choices = choiceLord.getChoices(definition);

        // Matches the evaluated text value against the choices of that definition; the key of that
        // match becomes the field's value.
        Choice choice = choices.getChoice(value);

        return choice.getResourceKey();
    }
}
