/*
 * TypeEnumerator that writes one condition's attributes onto the JDOM Element given to its
 * constructor; ConditionalReaderWriter.writeConditional drives it through
 * ConditionallyShownInfoProcessor. Each callback sets the attribute names readConditional expects,
 * so a written element can be read back into the same kind of condition.
 */
package com.callazo.logicbuilder.foundation.displayedfields.conditional;

import com.callazo.green.common.Feature;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.jdom.Element;

public class WriterTypeEnumerator implements ConditionallyShownInfoProcessor.TypeEnumerator
{
    private Element conditionalElement;

    public WriterTypeEnumerator(Element conditionalElement)
    {
        this.conditionalElement = conditionalElement;
    }

    /**
     * Writes nothing, because an element without conditional-type is read back as always shown.
     */
    @Override
    public void processAlwaysShown()
    {
    }

    @Override
    public void processPropertyValueCondition(PropertyValueCondition propertyValueCondition)
    {
        // The path is split into its path text and its attribute, the same pair readPropertyValue
        // later passes to PathInstance.
        conditionalElement.setAttribute("conditional-value", propertyValueCondition.getConditionalValue());
        conditionalElement.setAttribute("conditional-expression", propertyValueCondition.getConditionalExpression().getPath());
        conditionalElement.setAttribute("conditional-attribute", propertyValueCondition.getConditionalExpression().getAttribute());
        conditionalElement.setAttribute("conditional-type", "conditional-property");
    }

    @Override
    public void processLicenseCondition(LicenseCondition licenseCondition)
    {
        Feature feature = licenseCondition.getRequiredSupportedFeature();
        // A license condition without a feature writes nothing, so it reads back as always shown.
        if(feature != null)
        {
            conditionalElement.setAttribute("conditional-license", feature.toString());
            conditionalElement.setAttribute("conditional-type", "conditional-license");
        }
    }

    @Override
    public void processEquipmentClassificationCondition(EquipmentClassificationCondition equipmentClassificationCondition)
    {
        conditionalElement.setAttribute("conditional-type", "conditional-equipment-classification");
        // The classification is stored as its string value, which readEquipmentClassification
        // parses with Integer.parseInt, falling back to -1 if it is not a number.
        conditionalElement.setAttribute("conditional-equipment-classification", equipmentClassificationCondition.getRequiredEquipmentClassification().getValueAsString());
    }

    public boolean equals(Object that)
    {
        // Equality compares the wrapped element field by reflection, so two writers are equal when
        // their elements are equal.
        return EqualsBuilder.reflectionEquals(this, that);
    }

    public int hashCode()
    {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    public String toString()
    {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SIMPLE_STYLE);
    }
}
