package com.callazo.green.web.cjx.xml;

import com.callazo.green.web.util.SecureXmlReader;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
 * Parse a dataview definition provided as a string and check that its root element is DATA.
 */
public class XmlTemplateParser
{
    /**
     * Parse the data view definition; an empty or <code>null</code> definition is treated as an empty DATA element.
     * @param definingXmlForThisClass The data view definition.
     * @return The root DATA element
     */
    protected static Element parse(String definingXmlForThisClass) throws XmlTemplateParseFailedException, XmlTemplateInvalidFormatException
    {
        // Blank input still yields a valid empty DATA root instead of a parse error.
        if (definingXmlForThisClass == null || definingXmlForThisClass.trim().length() == 0)
            definingXmlForThisClass = "<DATA/>";

        // The prolog is prepended, so the definition itself must not carry its own XML
        // declaration.
        String formatString = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + definingXmlForThisClass;

        Document content = null;
		try
		{
			SecureXmlReader reader = new SecureXmlReader();
			content = reader.read(formatString);
		}
		catch (DocumentException e)
		{
			throw new XmlTemplateParseFailedException("Provided XmlTemplate data is not well formed.", e);
		}

        Element rootDataElement = content.getRootElement();
        // Any root other than DATA is rejected, so callers can rely on a DATA element being
        // returned.
        if (rootDataElement == null || !rootDataElement.getName().equals("DATA"))
            throw new XmlTemplateInvalidFormatException("Provided XmlTemplate data is unrecognized");

        return rootDataElement;
    }
}
