/*
 * Converts conditions to and from attributes on a JDOM Element. Reading dispatches on the
 * conditional-type attribute and builds the matching condition through
 * ConditionallyShownInfoFactory. Writing hands the condition to ConditionallyShownInfoProcessor
 * with a WriterTypeEnumerator that sets the attributes. Both sides use the same attribute names,
 * so a written element reads back as the same kind of condition. An always-shown or null condition
 * writes no type, which reads back as always shown.
 */
package com.callazo.logicbuilder.foundation.displayedfields.conditional;

import com.callazo.green.common.Feature;
import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.logicbuilder.foundation.properties.PathInstance;

import org.jdom.Element;

/**
 * This class reads and writes out conditionals to Elements.
 * <pre>
 *     Attributes
 *      conditional-type=code
 *          conditional-property
 *          conditional-license
 *          conditional-equipment-classification
 *      conditional-expression=path     (conditional-property)
 *      conditional-attribute=attribute (conditional-property)
 *      conditional-value=string        (conditional-property)
 *      conditional-license=feature     (conditional-license)
 *      conditional-equipment-classification=number (conditional-equipment-classification)
 * </pre>
 */
public class ConditionalReaderWriter
{
    private ConditionallyShownInfoProcessor conditionallyShownInfoProcessor;
    private ConditionallyShownInfoFactory conditionallyShownInfoFactory;

    public ConditionalReaderWriter()
    {
        this(new ConditionallyShownInfoProcessor(), new ConditionallyShownInfoFactory());
    }

    ConditionalReaderWriter(ConditionallyShownInfoProcessor conditionallyShownInfoProcessor, ConditionallyShownInfoFactory conditionallyShownInfoFactory)
    {
        this.conditionallyShownInfoProcessor = conditionallyShownInfoProcessor;
        this.conditionallyShownInfoFactory = conditionallyShownInfoFactory;
    }

    public ConditionallyShownInfo readConditional(Element conditionalElement)
    {
        String conditionalType = conditionalElement.getAttributeValue("conditional-type");
        // An absent type means nothing was written for the condition, so the shared always-shown
        // instance is returned; any unrecognised type text throws a RuntimeException naming it.
        if (conditionalType == null)
            return conditionallyShownInfoFactory.createAlwaysShownCondition();
        else if ("conditional-property".equals(conditionalType))
            return readPropertyValue(conditionalElement);
        else if ("conditional-license".equals(conditionalType))
            return readLicense(conditionalElement);
        else if ("conditional-equipment-classification".equals(conditionalType))
            return readEquipmentClassification(conditionalElement);
        else
            throw new RuntimeException("Unknown conditional type: " + conditionalType);
    }

    private ConditionallyShownInfo readPropertyValue(Element conditionalElement)
    {
        String conditionalExpression = conditionalElement.getAttributeValue("conditional-expression");
        String conditionalValue = conditionalElement.getAttributeValue("conditional-value");
        String conditionalAttribute = conditionalElement.getAttributeValue("conditional-attribute");
        // Missing attributes arrive as null and are passed on unchanged; PathInstance pairs the
        // expression path with the optional attribute, the same two parts the writer takes from
        // getPath and getAttribute.
        return conditionallyShownInfoFactory.createPropertyValueCondition(new PathInstance(conditionalExpression, conditionalAttribute), conditionalValue);
    }

    private ConditionallyShownInfo readLicense(Element conditionalElement)
    {
        String conditionalLicense = conditionalElement.getAttributeValue("conditional-license");
        // The writer stores feature.toString(), so that text must be one Feature.valueOf accepts
        // for the condition to read back.
        Feature feature = Feature.valueOf(conditionalLicense);
        return  conditionallyShownInfoFactory.createLicenseCondition(feature);
    }

    private ConditionallyShownInfo readEquipmentClassification(Element conditionalElement)
    {
        int value = getEquipmentClassificationValue(conditionalElement);
        EquipmentClassification equipmentClassification = EquipmentClassification.getEquipmentClassificationFromValue(value);
        return conditionallyShownInfoFactory.createEquipmentClassificationCondition(equipmentClassification);
    }

    private int getEquipmentClassificationValue(Element conditionalElement)
    {
        // This is the default for both a malformed and a missing attribute, because
        // Integer.parseInt throws NumberFormatException for null as well as for text such as
        // "abc"; "12" parses to 12.
        int value = -1;
        try
        {
            String key = conditionalElement.getAttributeValue("conditional-equipment-classification");
            value = Integer.parseInt(key);
        }
        catch(NumberFormatException e)
        {
            // missing or malformed value falls back to -1
        }
        return value;
    }

    public void writeConditional(ConditionallyShownInfo conditionallyShownInfo, Element conditionalElement)
    {
        // Attributes are only added or replaced, never removed, so an element that already holds a
        // conditional-type keeps it when an always-shown condition is written.
        conditionallyShownInfoProcessor.enumerateType(conditionallyShownInfo, new WriterTypeEnumerator(conditionalElement));
    }
}
