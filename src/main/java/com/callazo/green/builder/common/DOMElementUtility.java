package com.callazo.green.builder.common;

import com.callazo.green.builder.foundation.LengthyOperationProgressUpdate;
import com.callazo.green.common.JDomHelper;
import com.callazo.green.common.foundation.serialize.view.XMLOutputter2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Text;
import org.jdom.input.SAXBuilder;
import org.jdom.xpath.XPath;

/** A collection of utility methods which operate on JDOM Elements. */
public class DOMElementUtility
{
    /** Serializes the specified element and writes it to a stream. Does nothing if the element is null. */
    public static void serializeElement(org.jdom.Element rootElement, OutputStream out)
    throws IOException
    {
        // A null element writes nothing. The stream is never closed here in either case; the
        // caller owns it.
        if (rootElement == null)
            return;
        
        XMLOutputter2 formatter = new XMLOutputter2();
        formatter.output(rootElement, out);
    }

    /**
     * Loads the specified xml file.
     * @param pathToXML xml file to load.
     * @return the xml document, or null if it could not be loaded.
     */
    public static Document loadXML(File pathToXML) {
        // The file stream is closed on every exit. A missing or unreadable file is an IOException
        // and yields null, and parse errors also come back as null.
        try (InputStream inputStream = new FileInputStream(pathToXML)) {
            return loadXMLFromStream(inputStream);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Loads xml from an input stream.
     * @param inputStream input stream to load from.
     * @return the xml document, or null if it could not be parsed.
     */
    public static Document loadXMLFromStream(InputStream inputStream)
    {
        // parse does not read its progress argument, so null is fine here.
        Element inputDOMRoot = parse(inputStream, null);
        if (inputDOMRoot == null)
        {
            return null;
        }
        return inputDOMRoot.getDocument();
    }

    /**
     * Loads xml from a zip file.
     * @param zipFile zip file to load from.
     * @param sectionPath the path through the zip file to the desired section.
     * @return the xml document, or null if the entry is missing or could not be loaded.
     */
    public static Document loadXMLFromZip(File zipFile, String sectionPath)
    {
        try
        {
            // Closing the ZipFile on exit also ends the entry stream. That is fine because the
            // entry has been fully parsed before the return.
            try (final ZipFile zip = new ZipFile(zipFile, ZipFile.OPEN_READ)) {
                ZipEntry sectionEntry = zip.getEntry(sectionPath);
                if (sectionEntry != null) {
                    final InputStream sectionStream = zip.getInputStream(sectionEntry);
                    return DOMElementUtility.loadXMLFromStream(sectionStream);
                }
            }
        } catch (IOException e) {
            return null;
        }

        // Reached when the zip holds no entry at sectionPath.
        return null;
    }


    /** Takes in an InputStream, parses it and returns the root Element of the document */
    public static Element parse(InputStream stream, LengthyOperationProgressUpdate progress)
    {
        Document document;
        try
        {
            SAXBuilder saxBuilder = new SAXBuilder();
            // Do not resolve external entities
            saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // Reads the whole stream but does not close it; the caller owns the stream.
            document = saxBuilder.build(stream);
            return document.getRootElement();
        } catch (Exception e)
        {
            // Every failure, including malformed XML, is printed and turned into a null result.
            // Callers rely on null as the only failure signal.
            e.printStackTrace();
        } 
        return null;
    }

    /**
     * Constructs an Element with the specified tagName. The provided document
     * is not used.
     * 
     * The returned Element has its reference-name set to the parameter
     * referenceName.
     */
    public static Element createElement(Document doc, String tagName, String referenceName)
    {
        // The element has no parent or document yet; the caller must attach it.
        Element newElement = new Element(tagName);
        newElement.setAttribute("reference-name", referenceName);
        return newElement;
    }

    /** Removes the specified elements from their parents. */
    public static void deleteElements(Element[] elementsToDelete)
    {
        for (int index = 0; index < elementsToDelete.length; index++)
        {
            // Elements without a parent are skipped rather than treated as errors.
            Element parent = JDomHelper.getParentElement(elementsToDelete[index]);
            if (parent != null)
                parent.removeContent(elementsToDelete[index]);
        }
    }

    /** Deletes all the specified Element's children (but not the specified parent) */
    public static void deleteChildren(Element parent)
    {
        java.util.List childList = parent.getChildren();
        // getChildren returns a live list. Copying it first keeps removals from shifting the
        // indices being walked.
        Element[] children = new Element[childList.size()];
        for (int index = 0; index < children.length; index++)
        {
            children[index] = (Element) childList.get(index);
        }

        deleteElements(children);
    }

    /**
     * Deletes all (but not the specified parent) the specified Element's children with the
     * specified tagName.
     */
    public static void deleteChildren(Element parent, String tagName)
    {
        // Same copy-before-remove as above, because this list is live too.
        java.util.List toBeDeleted = parent.getChildren(tagName);
        Element[] children = new Element[toBeDeleted.size()];
        for (int index = 0; index < children.length; index++)
        {
            children[index] = (Element) toBeDeleted.get(index);
        }
        deleteElements(children);
    }

    /** Returns the child of the parent with the given tagName whose attribute has the given value, or null. */
    public static Element getChild(Element parent, String tagName, String attribute, String value)
    {
        Element namedElement = null;
        if (parent != null)
        {
            // Only direct children match. For tagName "point", attribute "id" and value "7" the
            // expression is point[@id='7']. A value containing a single quote makes the expression
            // invalid, and selectSingleNode then returns null.
            String xPath = tagName + "[@" + attribute + "='" + value + "']";
            namedElement = selectSingleNode(parent, xPath);
        }
        return namedElement;
    }

    /** 
     * Searches for the text node at the xpath followed by "/text()" and sets its value.
     * If nothing is found there, the text of the element
     * at the xpath itself is set instead.  In other words, for the xpath "Network/name"
     * "Network/name/text()" is searched and, if absent, the value of "Network/name" is set.
     */
    public static boolean setValueUsingPath(Element relativeRoot, String xpathExpression, String value)
    {
        String textExpression = xpathExpression + "/text()";
        Object result = null;
        try
        {
            // A syntactically invalid expression throws here, and the method returns false without
            // touching the tree.
            XPath xpath = XPath.newInstance(textExpression);
            result = xpath.selectSingleNode(relativeRoot);
        } catch (JDOMException e)
        {
            e.printStackTrace();
            return false; 
        }
        
        // Nothing matched the text expression, so the element at the plain path is tried instead.
        // This path returns false even when that fallback sets text.
        if (result == null)
        {
                setNewValueUsingPath(relativeRoot, xpathExpression, value);
        }
        else if (result instanceof Element)
        {
            Element elem = (Element)result;
            elem.setText(value);
            return true;
        }
        else if (result instanceof Text)
        {
            ((Text)result).setText(value);
            return true;
        }
        return false;
    }

    private static void setNewValueUsingPath(Element relativeRoot, String xpathExpression, String value)
    {
        try
        {
            XPath xpath = XPath.newInstance(xpathExpression);
            // Only an Element result is changed; attribute or text matches are left alone.
            Object result = xpath.selectSingleNode(relativeRoot);
            if (result != null && result instanceof Element)
            {
                ((Element)result).setText(value);
            }
        } catch (JDOMException e)
        {
            e.printStackTrace();
        }
        
    }

    /** Returns the string at the desired xpath expression. */
    public static String getValueUsingPath(Element relativeRoot, String xpathExpression)
    {
        try
        {
            XPath xpath = XPath.newInstance(xpathExpression + "/text()");
            Object result = xpath.selectSingleNode(relativeRoot);

            // Any non-Text result, including no match, gives the empty string rather than null.
            if (!(result instanceof Text))
                return "";

            String value = ((Text)result).getText();
            if (value == null)
                return "";
            else
                return value;
        } catch (JDOMException e)
        {
            e.printStackTrace();
            return "";
        }
    }

    /** Returns the value of the parameter element's child named by parameter childName. */
    public static String getChildValue(Element parent, String childName)
    {
        // A missing child gives "", so callers never see null from this method.
        Element child = parent.getChild(childName);
        if (child != null)
            return child.getText();
        else
            return "";
    }

    public static boolean getChildValueAsBoolean(Element parent, String childName)
    {
        String value = getChildValue(parent, childName);
        // Only "true" in any letter case counts; a missing child gives "" and so false.
        if (value.equalsIgnoreCase("true")) return true;
        else return false;
    }
    
    public static int getChildValueAsInteger(Element parent, String childName)
    {
        try
        {
            String value =  getChildValue(parent, childName);
            // Quotes become spaces and are then trimmed, so "\"42\"" parses to 42. Missing,
            // non-numeric or out-of-int-range text all return 0, which looks the same as a stored
            // 0.
            value = value.replace('"', ' ');
            value = value.trim();
            return Integer.parseInt(value);
        } catch (NumberFormatException e)
        {
            return 0;
        }
    }

    /**
     * Returns a child element by tagName and reference name.  If the element is not present null is returned.
     */
    public static Element getChildByReferenceName(Element parent, String tagName, String referenceName)
    {
        Element namedElement = null;
        if (parent != null)
        {
            // Same quoting rule as getChild: a reference name containing a single quote matches
            // nothing.
            String xPath = tagName + "[@reference-name='" + referenceName + "']";
            namedElement = selectSingleNode(parent, xPath);
        }
        return namedElement;
    }

    /**
     * Returns a child element with a reference name attribute equal to the reference in the 
     * parameter string name.  Also, since it does not matter what the element name is, a
     * wildcard is used for the elementName (ie "any element type").  If the element is not
     * present null is returned.
     */
    public static Element getChildByReferenceName(Element parent, String referenceName)
    {
        Element namedElement = null;
        if (parent != null)
        {
            // "*" matches any element name, but only among direct children of parent.
            String xPath = "*[@reference-name='" + referenceName + "']";
            namedElement = selectSingleNode(parent, xPath);
        }
        return namedElement;
    }

    /** Returns the value of an attribute (String value) of the named child. */
    public static String getChildAttribute(Element parent, String tagName, String attribute)
    {
        String result = null;
        // Null is returned both when the child is absent and when it lacks the attribute.
        Element child = parent.getChild(tagName);
        if (child != null)
            result = child.getAttributeValue(attribute);
        return result;
    }

    /** 
     * Returns the value of an attribute as an integer.  If the
     * attribute string can't be converted to an integer an exception
     * will be thrown.
     */
    public static int getAttributeAsInteger(Element element, String attribute)
    {
        String stringValue = element.getAttributeValue(attribute);
        // A missing attribute passes null to parseInt, which throws NumberFormatException.
        int value = Integer.parseInt(stringValue);
        return value;
    }

    /**
     * Returns the value of an attribute as a boolean.  Any value
     * other than "true" (ignoring case), including a missing
     * attribute, yields false.
     */
    public static boolean getAttributeAsBoolean(Element element, String attribute)
    {
        String stringValue = element.getAttributeValue(attribute);
        Boolean value = new Boolean(stringValue);
        return value.booleanValue();
    }

    /**
     * Takes in an int value and converts it to String before
     * setting it as the named attributes value.
     */
    public static void setAttributeToInteger(Element element, String attribute, int value)
    {
        element.setAttribute(attribute, Integer.toString(value));
    }

    /**
     * Takes in a boolean value and converts it to String before
     * setting it as the named attributes value.
     */
    public static void setAttributeToBoolean(Element element, String attribute, boolean value)
    {
        element.setAttribute(attribute, value ? "true" : "false");
    }

    /**
     * Returns true if the named attribute exists. Also, the
     * attribute must be set to a value other than an
     * empty string to return true.  Checking for the
     * existence of an attribute is a good way to 
     * see if a property for whatever object the element
     * represents exists.
     */
    public static boolean hasAttribute(Element element, String attribute)
    {
        String result = element.getAttributeValue(attribute);
        // A whitespace-only value still counts as present.
        if (result != null && result.length() > 0) return true;
        else return false;
    }

    /** Returns a listing of the specified element's attribute name/value pairs as a string. */
    public static String elementToString(Element element)
    {
        List attributes = element.getAttributes();
        StringBuffer text = new StringBuffer(50);
        for (int index = 0; index < attributes.size(); index++)
        {
            Attribute singleAttribute = (Attribute) attributes.get(index);
            // Every pair is followed by ", ", including the last. Attributes a=1 and b=2 give
            // "a=1, b=2, ", and no attributes give "".
            String temp = singleAttribute.getName() + "=" + singleAttribute.getValue() + ", ";
            text.append(temp);
        }
        return text.toString();
    }

    /**
     * Parses a subtree from the stream and adds its root to the specified parent. Returns the
     * added root element, or null if the stream could not be parsed.
     */
    public static Element addSubtreeFromStream(Element parent,
                                    InputStream stream,
                                    LengthyOperationProgressUpdate progress)
    {
        Element rootChild = parse(stream, progress);
        if (rootChild != null)
        {
            // The parsed root still belongs to its Document and must be detached before JDOM lets
            // another parent take it.
            Element newRootChild = (Element) rootChild.detach();
            parent.addContent(newRootChild);
            return rootChild;
        }
        else
        {
            return null;
        }
    }

    /** 
     * Parses a subtree from the stream and adds the element found at startingXPath to the
     * specified parent. Returns true if the element was added successfully.
     */
    public static boolean addSubtreeFromStream(Element parent,
                                    InputStream stream,
                                    String startingXPath,
                                    LengthyOperationProgressUpdate progress)
    {
        Element rootChild = parse(stream, progress);
        if (rootChild != null)
        {
            // The path is evaluated with the parsed root as context. The rest of the parsed
            // document is discarded, and a non-Element match returns false.
            Element startingNode = selectSingleNode(rootChild, startingXPath);
            if (startingNode != null)
            {
                parent.addContent(startingNode.detach());
                return true;
            }
        }
        return false;
    }
    
    /**
     * Wrapper around the JDOM XPath selectSingleNode method.
     * @param relativeRoot the element to search within
     * @param xpathExpression the XPath for the node to select
     * @return the element specified by the expression on success, otherwise null. 
     */
    public static Element selectSingleNode(Element relativeRoot, String xpathExpression)
    {
        try
        {
            // Catching Throwable turns malformed expressions and evaluation errors alike into
            // null. When several nodes match, the first in document order is used.
            XPath xpath = XPath.newInstance(xpathExpression);
            Object result = xpath.selectSingleNode(relativeRoot);
            if (!(result instanceof Element))
            {
                return null;
            }
            else
            {
                return (Element)result;
            }

        } catch (Throwable e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /** Returns the specified element serialized as a string. */
    public static String getElementAsText(Element root)
    {
        XMLOutputter2 formatter = new XMLOutputter2();
        return formatter.outputString(root);
    }
}
