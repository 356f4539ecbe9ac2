package com.callazo.green.core.tools;

import com.callazo.green.core.data.CoreNode;

import org.jdom.Element;

/**
 * Computes a value for the data extractor that is not simply a node's value (e.g. a sort key from
 * the node's color). Named by a value rule of the extraction rules.
 */
public interface XmlDataExtractorValuePlugin
{
    /**
     * @param node           the node the value is for
     * @param valueElement   the value rule that names the plugin (may carry settings)
     * @param getFieldValues whether values may be read fresh from the field
     * @return the value, as text
     */
    String getValue(CoreNode node, Element valueElement, boolean getFieldValues);
}
