package com.callazo.logicbuilder.foundation.properties.editorder;

import com.callazo.logicbuilder.foundation.choice.Choice;
import com.callazo.logicbuilder.foundation.choice.ChoiceLord;
import com.callazo.logicbuilder.foundation.choice.Choices;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.shape.Evaluator;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

/**
 * Shows "Custom" when the selected choice of the enumerated property has the
 * resource key given by useTextBelowDefinitionValue, otherwise the localized
 * text of the selected choice.
 *
 * <ul>
 *     <li>the definition of the enumerated property is used to look up its choices</li>
 *     <li>the enumerated property is used to determine the current value</li>
 * </ul>
 */
public class CustomTextPropertyEditOrderField implements EditOrderField {

    /**
     * Compared, ignoring case, with the resource key of the selected choice. It must not be null,
     * because getValue calls equalsIgnoreCase on it.
     */
    private String useTextBelowDefinitionValue;
    private String displayNameKey;
    private Path enumeratedPropertyPath;

    public CustomTextPropertyEditOrderField(String displayNameKey, Path enumeratedPropertyPath, String useTextBelowDefinitionValue) {
        this.useTextBelowDefinitionValue = useTextBelowDefinitionValue;
        this.displayNameKey = displayNameKey;
        this.enumeratedPropertyPath = enumeratedPropertyPath;
    }

    @Override
    public String getDisplayNameKey() {
        return displayNameKey;
    }

    public String getUseTextBelowDefinitionValue() {
        return useTextBelowDefinitionValue;
    }

    public Path getEnumeratedPropertyPath() {
        return enumeratedPropertyPath;
    }

    /**
     * Two values are read. The property's "definition" child picks the choice list, and the
     * property's own value picks the choice within it. On a match this returns the literal
     * "Custom", not a localized key.
     */
    @Override
    public String getValue(Evaluator evaluator, ValueSetIdentifier valueSetIdentifier, ChoiceLord choiceLord) {

        // definition path of the enumerated property
        Path definitionPath = new PathInstance(enumeratedPropertyPath.getPath(), "definition");

        // Both reads use the same value set, so the definition and the selection come from one
        // context.
        String definition = evaluator.evaluateTextValue(definitionPath, valueSetIdentifier);
        String value = evaluator.evaluateTextValue(enumeratedPropertyPath, valueSetIdentifier);

        Choices choices = choiceLord.getChoices(definition);

        Choice choice = choices.getChoice(value);
        String resourceKey = choice.getResourceKey();
        // The configured value is the receiver, so a null resource key here simply fails the match
        // instead of throwing.
        if (useTextBelowDefinitionValue.equalsIgnoreCase(resourceKey))
        {
            return "Custom";
        }

        // Otherwise the choice's resource key is turned into text for the value set's language.
        return valueSetIdentifier.getLanguageInfo().getText(resourceKey);
    }
}
