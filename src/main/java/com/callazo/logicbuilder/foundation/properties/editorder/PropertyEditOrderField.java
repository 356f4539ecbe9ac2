package com.callazo.logicbuilder.foundation.properties.editorder;

import com.callazo.logicbuilder.foundation.choice.ChoiceLord;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.shape.Evaluator;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

/**
 * Edit order field whose value is the text value of a property.
 */
public class PropertyEditOrderField implements EditOrderField {

    // the name key of this field
    private String displayNameKey;

    // the path to the property that provides the value for this field
    private Path propertyPath;

    /**
     * Neither argument is checked here. A null path fails only later, when getValue evaluates it.
     */
    public PropertyEditOrderField(String displayNameKey, Path propertyPath) {
        this.displayNameKey = displayNameKey;
        this.propertyPath = propertyPath;
    }

    public Path getPropertyPath() {
        return propertyPath;
    }

    @Override
    public String getDisplayNameKey() {
        return displayNameKey;
    }

    /**
     * Returns the raw evaluated text with no choice lookup or localization. It therefore suits
     * free-text properties, not enumerated ones.
     */
    @Override
    public String getValue(Evaluator evaluator, ValueSetIdentifier valueSetIdentifier, ChoiceLord choiceLord) {
        return evaluator.evaluateTextValue(propertyPath, valueSetIdentifier);
    }
}
