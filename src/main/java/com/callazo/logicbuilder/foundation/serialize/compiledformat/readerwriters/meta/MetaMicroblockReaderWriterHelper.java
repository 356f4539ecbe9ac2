/*
 * Static builders for the fixed XML fragments used by meta microblocks. The main builder makes a
 * BLK block with placeholder extents and text and an empty "defaults" directory, then returns that
 * directory so callers can fill it. The other builders make CHRSTR children whose "expression"
 * attribute is a GQL path. The path's first segment is suffixed with a context number and, for
 * list entries, the "element" segment is suffixed with an element number. A meta_type child is
 * added to a parent only when no matching one exists.
 */
package com.callazo.logicbuilder.foundation.serialize.compiledformat.readerwriters.meta;

import com.callazo.green.common.foundation.JDomUtility;
import com.callazo.green.toolscommon.meta.MetaContextID;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.CompiledProperty;

import java.util.StringTokenizer;

import org.jdom.Element;

/**
 * Utility class with bunch of methods to help create 'static' blocks in the exported XML.
 */
public class MetaMicroblockReaderWriterHelper
{
    /**
     * Attaches the new block to the parent immediately and returns only the defaults directory, so
     * the caller loses direct access to the BLK root.
     */
    public static Element createDefinitionAndHandBackDefaultsElement(Element parentElement, String referenceName)
    {
        MetaMicroblockSerializer.MetaDefinition metaDefinition = createDefinitionAndHandBackDefaultsElement(referenceName);
        parentElement.addContent(metaDefinition.getDefinitionRoot());
        return metaDefinition.getDefaults();
    }

    /**
     * Builds the block without attaching it. Callers that need both the root and its defaults
     * directory use the returned pair.
     */
    public static MetaMicroblockSerializer.MetaDefinition createDefinitionAndHandBackDefaultsElement(String referenceName)
    {
        Element blkElement = new Element("BLK");
        blkElement.setAttribute("reference-name", referenceName);
        blkElement.setAttribute("definition", "/defs/cbs/m$mbmeta");
        blkElement.setAttribute("gcp-text", "");
        Element extents = new Element("CHRSTR");
        extents.setAttribute("reference-name", "extents");
        extents.setAttribute("value","0,0,0,0");
        blkElement.addContent(extents);
        Element text = new Element("CHRSTR");
        text.setAttribute("reference-name", "text");
        text.setAttribute("gcp-text", "");
        blkElement.addContent(text);
        Element defaults = new Element("DIR");
        defaults.setAttribute("reference-name", "defaults");
        blkElement.addContent(defaults);
        return new MetaMicroblockSerializer.MetaDefinition(blkElement, defaults);
    }


    public static Element createChildElement(Element parentElement, CompiledProperty compiledProperty, String referenceName,
                                             String attribute, String value, int contextNumber)
    {
        Element element = new Element("CHRSTR");
        element.setAttribute("reference-name", referenceName);
        element.setAttribute(attribute, value);
        // The expression is the property's GQL path with its first segment numbered, under
        // context_list. For example, "prop/value" with context 2 gives
        // "context_list/prop_2/value".
        element.setAttribute("expression", "context_list/" + numerateExpression(compiledProperty.getGqlExpression(), contextNumber));
        parentElement.addContent(element);
        return element;
    }

    public static Element createElementListElement(Element parentElement, CompiledProperty compiledProperty,
                                                   String referenceName,
                                                   String attribute, String value, int contextNumber, int elementNumber)
    {
        Element element = new Element("CHRSTR");
        element.setAttribute("reference-name", referenceName);
        element.setAttribute(attribute, value);
        String gqlExpression = compiledProperty.getGqlExpression();
        // An element number of zero or less leaves the path unnumbered.
        if(elementNumber > 0)
        {
            // A path ending in "element" just gets the number appended. Otherwise every "element/"
            // segment is renamed, so "list/element/name" with element 3 and context 1 ends up as
            // "context_list/list_1/element3/name".
            if(gqlExpression.endsWith("element"))
                gqlExpression = gqlExpression + elementNumber;
            else
            {
                gqlExpression = gqlExpression.replace("element/","element" + elementNumber+"/");
            }
        }
        element.setAttribute("expression", "context_list/" + numerateExpression(gqlExpression, contextNumber));
        parentElement.addContent(element);

        return element;
    }

    /**
     * Appends "_" and the number to the first path segment only. StringTokenizer skips empty
     * tokens, so "/a//b" with 1 becomes "a_1/b". An empty or all-slash expression is returned
     * unchanged.
     */
    private static String numerateExpression(String expression, int number)
    {
        String result = expression;

        StringTokenizer tokenizer = new StringTokenizer(expression, "/");
        if (tokenizer.hasMoreTokens())
        {
            String token = tokenizer.nextToken();
            StringBuffer buffer = new StringBuffer();
            buffer.append(token).append("_").append(number);
            while (tokenizer.hasMoreTokens())
            {
                buffer.append("/").append(tokenizer.nextToken());
            }
            result = buffer.toString();
        }
        return result;
    }


//=================meta-type stuff====================================
    public static void createMetaTypeElement(Element parentElement, MetaContextID metaType) {
          Element element = JDomUtility.getChild(parentElement, "reference-name", "meta_type");
          // Adds a new meta_type element when none is found or when the found one's value differs
          // from this id. In the second case the existing element stays, so the parent ends up
          // with two.
          if ((element == null) || (!Long.toString(metaType.getId()).equals(element.getAttributeValue("value"))) )
          {
              element = new Element("CHRSTR");
              element.setAttribute("reference-name", "meta_type");
              element.setAttribute("value", Long.toString(metaType.getId()));
              element.setAttribute("expression", "meta_type");
              parentElement.addContent(element);
          }

    }
}
