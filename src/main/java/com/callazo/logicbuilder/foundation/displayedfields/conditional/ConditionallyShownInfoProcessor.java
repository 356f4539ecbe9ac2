/*
 * Dispatches a condition to the TypeEnumerator callback that matches its concrete class, so code
 * such as WriterTypeEnumerator can handle each kind without its own instanceof checks. A null
 * condition is treated the same as AlwaysShownCondition. Any class not tested here throws a
 * RuntimeException, so a new condition type needs both a new branch and a new TypeEnumerator
 * method.
 */
package com.callazo.logicbuilder.foundation.displayedfields.conditional;

public class ConditionallyShownInfoProcessor
{
    public void enumerateType(ConditionallyShownInfo conditionallyShownInfo, TypeEnumerator typeEnumerator)
    {
        // Null is checked first, so the getClass call in the error branch never receives it.
        if(conditionallyShownInfo == null || conditionallyShownInfo instanceof AlwaysShownCondition)
        {
            typeEnumerator.processAlwaysShown();
        }
        else if(conditionallyShownInfo instanceof PropertyValueCondition)
        {
            typeEnumerator.processPropertyValueCondition((PropertyValueCondition)conditionallyShownInfo);
        }
        else if(conditionallyShownInfo instanceof LicenseCondition)
        {
            typeEnumerator.processLicenseCondition((LicenseCondition)conditionallyShownInfo);
        }
        else if(conditionallyShownInfo instanceof EquipmentClassificationCondition)
        {
            typeEnumerator.processEquipmentClassificationCondition((EquipmentClassificationCondition)conditionallyShownInfo);
        }
        else
        {
            throw new RuntimeException("unknown ConditionallyShownInfo type: " + conditionallyShownInfo.getClass());
        }
    }

    /**
     * A visitor interface with one callback for each conditional type.
     */
    public interface TypeEnumerator
    {
        public void processAlwaysShown();

        public void processPropertyValueCondition(PropertyValueCondition propertyValueCondition);

        public void processLicenseCondition(LicenseCondition licenseCondition);

        public void processEquipmentClassificationCondition(EquipmentClassificationCondition equipmentClassificationCondition);
    }
}
