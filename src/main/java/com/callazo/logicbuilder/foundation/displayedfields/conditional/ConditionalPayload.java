/*
 * Bundles the Evaluator, value-set identifier and optional equipment classification that
 * ConditionallyShownInfo.isShown implementations read. PropertyValueCondition, for one, uses the
 * evaluator and identifier to look up a property's current text. The fields are set in a
 * constructor and exposed through getters; no setters are declared.
 */
package com.callazo.logicbuilder.foundation.displayedfields.conditional;

import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.logicbuilder.foundation.shape.Evaluator;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

/**
 * This is a payload of information that may be needed on isShown calls.
 */
public class ConditionalPayload
{
    Evaluator evaluator;
    ValueSetIdentifier valueSetIdentifier;
    EquipmentClassification equipmentClassification;

    public ConditionalPayload(Evaluator evaluator, ValueSetIdentifier valueSetIdentifier, EquipmentClassification equipmentClassification)
    {
        this.evaluator = evaluator;
        this.valueSetIdentifier = valueSetIdentifier;
        this.equipmentClassification = equipmentClassification;
    }
    /**
     * The two-argument form leaves the equipment classification null, so any condition that reads
     * it needs a payload built with the three-argument form.
     */
    public ConditionalPayload(Evaluator evaluator, ValueSetIdentifier valueSetIdentifier)
    {
        this(evaluator, valueSetIdentifier, null);
    }

    public Evaluator getEvaluator()
    {
        return evaluator;
    }

    public ValueSetIdentifier getValueSetIdentifier()
    {
        return valueSetIdentifier;
    }

    public EquipmentClassification getEquipmentClassification()
    {
        return equipmentClassification;
    }
}
