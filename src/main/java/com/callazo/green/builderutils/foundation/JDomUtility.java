/*
 * Static helpers over JDOM elements: finding children by an attribute value, reading typed
 * attributes with defaults, adding keyed child elements, and parsing a stream to its root element.
 * None of them keeps state. Lookups scan children in document order, so where one element is
 * returned the first match wins.
 */
package com.callazo.green.builderutils.foundation;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.jdom2.input.SAXBuilder;

public class JDomUtility {

    /**
     * Returns the first child named newTag whose keyField attribute equals value, or null; the
     * loop ends once result stays non-null. value must not be null because equals is called on it,
     * while a child lacking the attribute gives a null s and is skipped.
     */
    public static Element getChild(Element element, String newTag, String keyField, String value){
        Element result = null;
        Iterator iterator = element.getChildren(newTag).iterator();
        while (iterator.hasNext() && result == null){
            result = (Element)iterator.next();
            String s = result.getAttributeValue(keyField);
            if (!value.equals(s)) result = null;
        }
        return result;
    }

    /**
     * Same search as above, but over children of any name.
     */
    public static Element getChild(Element element, String keyField, String value){
        Element result = null;
        Iterator iterator = element.getChildren().iterator();
        while (iterator.hasNext() && result == null){
            result = (Element)iterator.next();
            String s = result.getAttributeValue(keyField);
            if (!value.equals(s)) result = null;
        }
        return result;
    }

    /**
     * Collects every match in document order; returns an empty list, not null, when nothing
     * matches.
     */
    public static List<Element> getChildren(Element element, String keyField, String value){
        List<Element> returnList = new ArrayList<Element>();
        Iterator iterator = element.getChildren().iterator();
        while (iterator.hasNext()){
            Element e = (Element)iterator.next();
            String s = e.getAttributeValue(keyField);
            if (value.equals(s)) returnList.add(e);
        }
        return returnList;
    }

    /**
     * Only a missing attribute gives def; a present non-numeric value throws
     * NumberFormatException.
     */
    public static int getAttributeAsInt(Element element, String name, int def) {
        String v = element.getAttributeValue(name);
        if (v==null) return def;
        return Integer.parseInt(v);
    }

    public static float getAttributeAsFloat(Element element, String name, float def) {
        String v = element.getAttributeValue(name);
        if (v==null) return def;
        return Float.parseFloat(v);
    }

    public static long getAttributeAsLong(Element element, String name, long def) {
        String v = element.getAttributeValue(name);
        if (v==null) return def;
        return Long.parseLong(v);
    }

    public static void setAttributeAsBoolean(Element el, String name, boolean value){
        if (value)el.setAttribute(name, "true");
        else el.setAttribute(name, "false");
    }

    /**
     * Only the exact string "true" reads as true, so "TRUE" or "yes" read as false; def applies
     * only when the attribute is absent.
     */
    public static boolean getAttributeAsBoolean(Element element, String name, boolean def){
        Attribute a = element.getAttribute(name);
        if (a == null) return def;
        String value = a.getValue();
        return "true".equals(value);
    }

    /**
     * Get-or-create: returns the first newTag child whose keyField equals newValue, otherwise
     * appends a new child carrying that attribute. Repeated calls with the same key therefore add
     * no element after the first.
     */
    public static Element addUniqueElement(Element existingElement, String newTag, String keyField, String newValue){
        List contentList = existingElement.getChildren();
        if (contentList != null && !contentList.isEmpty()){
            Iterator iterator = contentList.iterator();
            while (iterator.hasNext()){
                Element e = (Element)iterator.next();
                if (e.getName().equals(newTag)){
                    String s = e.getAttributeValue(keyField);
                    if (s!= null && s.equals(newValue)) return e;
                }
            }
        }
        Element newElement = new Element(newTag);
        newElement.setAttribute(keyField, newValue);
        existingElement.addContent(newElement);
        return newElement;
    }

    /**
     * Unlike addUniqueElement, this always appends, so duplicate keys can result.
     */
    public static Element addElement(Element parent, String newElementTag, String keyField, String newValue){
        Element newElement = new Element(newElementTag);
        newElement.setAttribute(keyField, newValue);
        parent.addContent(newElement);
        return newElement;
    }



    /**
     * A null stream and a parse failure both return null (the failure after printing its stack
     * trace), so callers cannot tell them apart.
     */
    public static Element readXMLEntry(InputStream is) {
        try {
            if ( is == null ) return null;
            SAXBuilder sb = new SAXBuilder();
            // do not resolve external entities
            sb.setFeature("http://xml.org/sax/features/external-general-entities", false);
            sb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Document doc = sb.build(is);
            return doc.getRootElement();
        }catch ( Exception e ) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean hasChild(Element parent, String childName) {
        List results = parent.getChildren(childName);
        if ( results==null || results.isEmpty() ) return false;
        return true;
    }

    /**
     * Returns the last child with this name in document order, or null when there is none.
     */
    public static Element getLastChild(Element parent, String childName) {
        List results = parent.getChildren(childName);
        if ( results==null || results.isEmpty() ) return null;
        return (Element) results.get(results.size()-1);
    }

    public static boolean hasChild(Element parent, String childName, Namespace namespace) {
        List results = parent.getChildren(childName, namespace);
        if ( results==null || results.isEmpty() ) return false;
        return true;
    }
}
