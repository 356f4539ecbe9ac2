package com.callazo.green.builder.common;

import com.callazo.green.common.JDomHelper;

import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.jdom.Attribute;
import org.jdom.Element;

/**
 * An utility class that provides methods to retrieve elements and attributes from a
 * nested DOM structure using simplified XPath expressions.
 * The supported XPath syntax is the following: a/b/c[@attribute] or a/b/c/text()
 * Support for XPath constructs for searching an attribute (like '@attrName') or a
 * match of a value (like '=Value') are currently NOT supported.
 */
public class XPathUtility {

    private static String XPATH_ATTRIBUTE_BEGIN_TAG = "[@";
    private static String XPATH_ATTRIBUTE_END_TAG = "]";

    /**
     * Return the XPath of an element in relation to a parent element.
     *
     * @param element       the element whose XPath is to be returned
     * @param pathRelativeTo the parent element from where this paths should start
     * @return a String containing the XPath to the element in relation to the supplied parent element
     */
    public static String getXPathFromElement(Element element, Element pathRelativeTo) {
        // Returns slash-joined names from pathRelativeTo down to element, including both ends. If
        // pathRelativeTo is not an ancestor, the path runs up to the document root.
        String xpath = "";

        if (element == pathRelativeTo) {
            xpath = element.getName();
        } else {
            // Build up a list of xpath pieces:
            List elementNames = new Vector<>();
            elementNames.add(element.getName());
            Element parent = JDomHelper.getParentElement(element);
            boolean done = false;
            while (parent != null && !done) {
                elementNames.add(parent.getName());
                if (parent == pathRelativeTo) {
                    done = true;
                }
                parent = JDomHelper.getParentElement(parent);
            }

            Object[] pathPieces = new Object[elementNames.size()];
            pathPieces = elementNames.toArray();

            // The names were collected leaf first, so they are walked backwards to build the path
            // from the root side.
            for (int index = pathPieces.length - 1; index >= 0; index--) {
                String piece = (String) pathPieces[index];
                xpath += piece + "/";
            }
            // Remove the last slash:
            xpath = xpath.substring(0, xpath.length() - 1);
        }

        return xpath;
    }


    /**
     * Returns true if the given simplified XPath represents an attribute.
     *
     * @param path the simplified XPath
     * @return true if the given simplified XPath represents an attribute, false otherwise
     */
    public static boolean targetIsAttribute(String path) {
        // Only the trailing ']' is checked, so any path ending in ']' counts as an attribute.
        if (path.endsWith(XPATH_ATTRIBUTE_END_TAG)) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Returns the attribute that is described by the given simplified XPath in the
     * supplied branch.
     * The structure of the path must be 'a/b/c[@attr]'.
     *
     * @param startNode					the start node for the given XPath
     * @param path						the simplified XPath describing the element
     * @param createAttribute			if an attribute doesn't exist should it be created?
     * @param createDuplicateElement	if an path refers to the same element 
     * 									multiple times then should the XPath be resolved and the element
     * 									be create new again?
     * @return the found Attribute or null if the Attribute was not found
     */
    public static Attribute getAttributeFromXPath(Element startNode, String path, boolean createAttribute, boolean createDuplicateElement) {
        String attributeName = "";
        // The attribute part is stripped only when "[@" is past index 0. For example "a/b[@x]"
        // gives element path "a/b" and attribute "x".
        int n = path.lastIndexOf(XPATH_ATTRIBUTE_BEGIN_TAG);
        // Make sure this is the right kind of path - these checks may not always work since they're case sensitive:
        if (n > 0) {
            attributeName = path.substring(n + 2);
            attributeName = attributeName.substring(0, attributeName.length() - 1);
            path = path.substring(0, n);
        }

        // createAttribute also decides whether missing elements along the path are created.
        Element element = getElementFromPath(startNode, path, createAttribute, createDuplicateElement);

        if (element == null) {
            return null;
        }

        Attribute attribute = null;
        if (attributeName != null && attributeName.length() > 0) {
            attribute = element.getAttribute(attributeName);
        }

        // If we need to, try to create the attribute
        if (createAttribute && attribute == null) {
            // With no attribute name parsed, this creates an attribute with an empty name.
            attribute = element.setAttribute(attributeName, "").getAttribute(attributeName);
        }

        return attribute;

    }

    public static boolean setValueAtXPath(Element domBranch, String xpath, String value, boolean createAttribute, boolean createDuplicateElement) {
        return setValueAtXPath(domBranch, xpath, value, createAttribute, createDuplicateElement, false);
    }

    /**
     * Convenience method for setting the value of the leaf specified by the given simple XPath in the DOM branch.
     * The leaf could be either an attribute or element.
     *
     * @return true if the value was set or the target removed, false otherwise
     */
    public static boolean setValueAtXPath(Element domBranch, String xpath, String value, boolean createAttribute, boolean createDuplicateElement, boolean removeNodeIfEmptyValue) {
        // Special case - if there is no value and removeNodeIfEmptyValue is true, then
        // remove the parent element if we are dealing with an attribute or the element
        // if we are dealing with a leaf (text value).  Return true if the target is found
        // and successfully removed, false otherwise.  Note that currently, removal of
        // attributes is only supported if its parent element is removed.
        if ((value == null || value.trim().length() == 0) && removeNodeIfEmptyValue) {
            // The element found is removed from its parent as that exact element.
            String path = xpath;
            int n = xpath.lastIndexOf(XPATH_ATTRIBUTE_BEGIN_TAG);
            if (n > 0) {
                path = xpath.substring(0, n);
            }

            Element child = getElementFromXPath(domBranch, path);
            if (child != null) {
                Element parent = JDomHelper.getParentElement(child);
                if (parent != null) {
                    parent.removeContent(child);
                    return true;
                }
            }
        }
        if (targetIsAttribute(xpath)) {
            Attribute attribute = getAttributeFromXPath(domBranch, xpath, createAttribute, createDuplicateElement);
            if (attribute != null) {
                // An empty or null value detaches an existing attribute instead of setting it.
                if (value != null && value.length() > 0) {
                    attribute.setValue(value);
                } else {
                    // Removing attribute
                    attribute.detach();
                }
                return true;
            } else {
                // Check again, because we might have FORCED creation
                if (value != null && value.length() > 0) {
                    // Resolved again with creation forced, so a non-empty value is written even
                    // when createAttribute was false.
                    Attribute newAttribute = getAttributeFromXPath(domBranch, xpath, true, createDuplicateElement);
                    newAttribute.setValue(value);
                    return true;
                }
            }
        } else if (targetIsElement(xpath)) {
            Element element = getElementFromXPath(domBranch, xpath, createAttribute, createDuplicateElement);
            if (element != null) {
                // A path ending in neither "]" nor "text()" matches no branch and returns false.
                element.setText(value);
                return true;
            }
        }

        return false;
    }


    /**
     * Returns true if the given simplified XPath represents an element.
     *
     * @param path the simplified XPath
     * @return true if the given simplified XPath represents an element, false otherwise
     */
    public static boolean targetIsElement(String path) {
        if (path.endsWith("text()")) {
            return true;
        } else {
            return false;
        }
    }


    // Element methods - supports a limited syntax:
    //  'a/b/c' or 'a/b/c/text()' (where 'a' is not necessarily the top of the hierarchy,
    //			  					   a '/a/b/c/text()' will not work, but 'a/b/c/text()' will)


    /**
     * Returns the element that is described by the given simplified XPath in the
     * supplied branch.
     * The structure of the path must be 'a/b/c' or 'a/b/c/text()'.
     *
     * @param startNode		the start node for the given XPath
     * @param path         the simplified XPath describing the element
     * @return the found Element or null if the Element was not found
     */
    public static Element getElementFromXPath(Element startNode, String path) {
        return getElementFromXPath(startNode, path, false, false);
    }


    /**
     * Returns the element that is described by the given simplified XPath in the
     * supplied branch.
     * The structure of the path must be 'a/b/c' or 'a/b/c/text()'.
     *
     * @param startNode					the start node for the given XPath
     * @param path						the simplified XPath describing the element
     * @param createElements			if an element doesn't exist should it be created?
     * @param createDuplicateElements	if an path refers to the same element 
     * 									multiple times then should the XPath be resolved and the element
     * 									be create new again?
     * @return the found Element or null if the Element was not found
     */
    public static Element getElementFromXPath(Element startNode, String path, boolean createElements, boolean createDuplicateElements) {
        // Check for the special 'text()' case first
        int n = path.lastIndexOf('/');
        // A trailing "/text()" is dropped, so the element holding the text is resolved; matching
        // is case-insensitive.
        if (n > 0 && path.substring(n + 1).equalsIgnoreCase("text()")) {
            path = path.substring(0, n);
        }
        return getElementFromPath(startNode, path, createElements, createDuplicateElements);
    }


    /**
     * Tokens are resolved as children of startNode, so the first token names a child of startNode,
     * not startNode itself. All lookups and created elements use startNode's namespace. An empty
     * path returns null.
     */
    private static Element getElementFromPath(Element startNode, String path, boolean createElements, boolean createDuplicateElement) {
        Element element = null;
        // Use string tokenizer to split the path on '/':
        StringTokenizer st = new StringTokenizer(path, "/");

        // Start with the start node as the child element,
        // since we want to rely on normal Java exception handling if the startNode is null
        // to indicate that the path was not resolved correctly:
        Element childElement = startNode;
        while (st.hasMoreTokens() && childElement != null) {
            String token = st.nextToken();
            // With createDuplicateElement, the last token always gets a new element when creation
            // is on, even if one already exists; without creation the result is null.
            if (createDuplicateElement  && !st.hasMoreElements()) {
                // force creating a new element, regardless if it already exists
                childElement = null;
            } else {
                childElement = childElement.getChild(token, startNode.getNamespace());
            }
            if (childElement != null) {
                element = childElement;
            } else {
                if (createElements && token.length() > 0) {
                    if (element == null) {
                        // Nothing resolved yet, so create directly under the start node
                        element = startNode;
                    }
                    Element newElement = new Element(token, startNode.getNamespace());
                    element.addContent(newElement);
                    // The newly added element is returned, even when a child with this name already exists.
                    childElement =  element = newElement;
                } else {
                    childElement = null;
                    element = null;
                }
            }
        }
        return element;
    }

    /**
     * Returns the value of an attribute or the value of the element specified by the provided
     * XPath.  For example, you might use "a/b/c/text()" for the value of element "c" or "a/b/c[@attr]" for
     * the value of attribute "attr" on element "c".
     *
     * @param branch                 the branch to read the value from
     * @param xpath                  a simple xpath indicating where the value is in the DOM Tree (relative to the branch)
     * @param createAttribute        add the attribute if it doesn't exist
     * @param createDuplicateElement force creation of a new last element when resolving an attribute path
     * @return the value of the target, or null if the provided XPath does not have a valid target.
     */
    public static String getValueAtXPath(Element branch, String xpath, boolean createAttribute, boolean createDuplicateElement) {
        if (targetIsAttribute(xpath)) {
            Attribute attribute = getAttributeFromXPath(branch, xpath, createAttribute, createDuplicateElement);
            if (attribute != null) {
                return attribute.getValue();
            }
        } else if (targetIsElement(xpath)) {
            // Reads never create elements; the create flags apply only to attribute paths.
            Element element = getElementFromXPath(branch, xpath);
            if (element != null) {
                return element.getText();
            }
        }

        return null;
    }

    /**
     * This method adds an attribute name to the provided xpath supplying the final target of the provided
     * xpath.
     *
     * @param path          the xpath that indicates the target or portion of the target
     * @param attributeName the name of the attribute to add the end to
     * @return the provided path plus the attribute specifier for the provided attribute name.
     */
    public static String addAttributeToPath(String path, String attributeName) {
        StringBuffer buffer = new StringBuffer(path);
        buffer.append(XPATH_ATTRIBUTE_BEGIN_TAG).append(attributeName).append(XPATH_ATTRIBUTE_END_TAG);
        return buffer.toString();
    }

    /**
     * Return the XPath of an element in relation to a parent element and with an attribute appended.
     *
     * @param element        the element whose XPath is to be returned
     * @param pathRelativeTo the parent element from where this paths should start
     * @param attributeName  the attribute name to be appended to the path
     * @return a String containing the XPath to the element in relation to the supplied parent element
     */
    public static String getXPathFromElement(Element element, Element pathRelativeTo, String attributeName) {
        String path = getXPathFromElement(element, pathRelativeTo);
        return addAttributeToPath(path, attributeName);
    }

    public static String generateXPathFromProperyName(String elementName, String propertyName) {
        StringBuffer xpath = new StringBuffer(elementName).append("[@").append(propertyName).append("]");
        return xpath.toString();
    }
}
