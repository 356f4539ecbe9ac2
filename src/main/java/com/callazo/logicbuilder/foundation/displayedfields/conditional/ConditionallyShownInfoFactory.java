/*
 * Central place where each kind of condition is created; ConditionalReaderWriter uses it when
 * reading elements. Always-shown requests return the shared singleton, while the property-value,
 * license and equipment-classification methods each build a new object from their arguments.
 */
package com.callazo.logicbuilder.foundation.displayedfields.conditional;

import com.callazo.green.common.Feature;
import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.logicbuilder.foundation.interfaces.Path;

public class ConditionallyShownInfoFactory
{
    public ConditionallyShownInfo createAlwaysShownCondition()
    {
        // No new object is made, so callers may compare the result by identity with
        // ALWAYS_SHOWN_CONDITION.
        return AlwaysShownCondition.ALWAYS_SHOWN_CONDITION;
    }

    public ConditionallyShownInfo createPropertyValueCondition(Path conditionalExpression, String conditionalValue)
    {
        return new PropertyValueCondition(conditionalExpression, conditionalValue);
    }

    public ConditionallyShownInfo createLicenseCondition(Feature requiredSupportedFeature)
    {
        return new LicenseCondition(requiredSupportedFeature);
    }

    public ConditionallyShownInfo createEquipmentClassificationCondition(EquipmentClassification requiredEquipmentClassification)
    {
        return new EquipmentClassificationCondition(requiredEquipmentClassification);
    }
}
