/*
 * Compares the equipment classification carried by a payload with one fixed required
 * classification, and supports copying, equality and hashing on that single value so conditions
 * can be compared and kept in hashed collections.
 */
package com.callazo.logicbuilder.foundation.displayedfields.conditional;

import com.callazo.green.common.foundation.equipment.EquipmentClassification;

/**
 * Shows a displayed field only in control programs of the given equipment classification.
 */
public class EquipmentClassificationCondition implements ConditionallyShownInfo
{
    private EquipmentClassification requiredEquipmentClassification;

    public EquipmentClassificationCondition(EquipmentClassification requiredEquipmentClassification)
    {
        this.requiredEquipmentClassification = requiredEquipmentClassification;
    }

    public EquipmentClassification getRequiredEquipmentClassification()
    {
        return requiredEquipmentClassification;
    }

    /**
     * Hidden when the payload carries no classification.
     */
    @Override
    public boolean isShown(ConditionalPayload conditionalPayload)
    {
        EquipmentClassification classification = conditionalPayload.getEquipmentClassification();
        // The null check comes first so equals is only called on a real classification; as a
        // result a null required classification never matches any payload.
        return classification != null && classification.equals(requiredEquipmentClassification);
    }

    @Override
    public ConditionallyShownInfo copy()
    {
        return new EquipmentClassificationCondition(requiredEquipmentClassification);
    }

    public boolean equals(Object that)
    {
        // Objects.equals lets two conditions whose required classification is null compare equal,
        // and hashCode gives both of them 0, which keeps equals and hashCode in step.
        return that instanceof EquipmentClassificationCondition
            && java.util.Objects.equals(((EquipmentClassificationCondition) that).requiredEquipmentClassification, requiredEquipmentClassification);
    }

    public int hashCode()
    {
        return requiredEquipmentClassification == null ? 0 : requiredEquipmentClassification.hashCode();
    }

    public String toString()
    {
        return "EquipmentClassificationCondition[" + requiredEquipmentClassification + "]";
    }
}
