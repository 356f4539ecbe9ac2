/*
 * Builds a name-to-value map from one XML element for request objects to read. Attributes are
 * stored under their names first, then each child element is stored under its id attribute. A
 * child whose id equals an attribute name therefore replaces that attribute's value. getParameter,
 * getInternationalParameter and getParameterNames all read this single map.
 */
package com.callazo.green.web.coreaccess.primitive;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.tree.AbstractNode;

public class XmlPrimitiveParameters implements ParameterRequest {
    private static final CJTrace trace = new CJTrace(XmlPrimitiveParameters.class);
    Hashtable<String, String> keyValuePairs = new Hashtable<String, String>();

    public XmlPrimitiveParameters(Element element) {
        Attribute attr;

        Iterator attributes = element.attributeIterator();
        while (attributes.hasNext()) {
            attr = (Attribute) attributes.next();
            keyValuePairs.put(attr.getName(), attr.getValue());
        }

        if (element.elements().size() > 0) // there are children
        {
            Element elem = null;
            Iterator elements = element.elementIterator();
            while (elements.hasNext()) {
                elem = (Element) elements.next();
                processElement(elem);
            }
        }
    }

    /**
     * Maps one child element to a string. isnull="true" (in any letter case) gives a string
     * holding a single NUL character, so a null stays distinct from an empty element, which gives
     * "". Otherwise the text of the first content node, such as text or CDATA, is used. A first
     * node that is not an AbstractNode throws CJRuntimeException.
     */
    @SuppressWarnings({"ObjectEquality"})
    private void processElement(Element elem) {
        // A child without an id attribute yields a null name, and Hashtable.put rejects that with
        // NullPointerException.
        String name = elem.attributeValue("id");
        if (trace.verbose) trace.info("Processing element with id = " + name);
        String value = null;

        if ("true".equalsIgnoreCase(elem.attributeValue("isnull"))) {
            value = "\0";
        }
        else {
            if (elem.content().isEmpty()) {
                value = "";
            } else {
                // Only the first content node is read, so any later text or CDATA nodes in the
                // same element are ignored.
                Object obj = elem.content().get(0);
                if (obj instanceof AbstractNode) {
                    AbstractNode cdataObj = (AbstractNode) obj;
                    value = cdataObj.getText();
                } else {
                    trace.error("invalid construction of XML parameter structure");
                    throw new CJRuntimeException("invalid construction of XML parameter structure");
                }
            }
        }

        if (value != null)
            keyValuePairs.put(name, value);
    }

    public String getParameter(String name) {
        if (trace.verbose) trace.info("Getting parameter with id = " + name);
        return keyValuePairs.get(name);
    }

    /**
     * No separate international handling: this returns the same stored value as getParameter.
     */
    public String getInternationalParameter(String name) {
        return this.getParameter(name);
    }

    public Enumeration<String> getParameterNames() {
        if (trace.verbose) trace.info("Getting parameter names");
        // Names come from the Hashtable keys, so their order is not defined.
        return keyValuePairs.keys();
    }

    /**
     * Rejoins the lines of the input with "\n": a "\r\n" or "\r" ending becomes "\n" and a final
     * line break is dropped, so "a\r\nb\n" gives "a\nb". An empty string gives null, because the
     * first readLine returns null. Any failure is rethrown as CJException with the original
     * message.
     */
    private String convertParameter(String test) throws CJException {
        String value = null;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(test.getBytes("UTF-8"))));
            value = reader.readLine();
            String part = null;
            while ((part = reader.readLine()) != null) {
                value = value + "\n" + part;
            }
        } catch (Exception e) {
            throw new CJException(e.getMessage());
        } finally {
            try {
                if (reader != null)
                    reader.close();
            } catch (Exception e) {
                throw new CJException(e.getMessage());
            }
        }
        return value;
    }
}
