/*
 * Static helpers for dom4j payload trees. asPrettyXml writes a node out as an indented string, and
 * the attribute helpers set, remove or read one attribute on an element, returning null or an
 * empty string when the attribute is missing.
 */
package com.callazo.green.web.ajax.payload.dom;

import java.io.IOException;
import java.io.StringWriter;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public class DomHelper {
	public static String asPrettyXml(Node printFromThisNode) {
		OutputFormat outformat = OutputFormat.createPrettyPrint();
		// With trimming off, whitespace inside text nodes stays as written while the markup is
		// still indented.
		outformat.setTrimText(false);
		StringWriter xmlSw = new StringWriter();
		XMLWriter writer = new XMLWriter(xmlSw, outformat);
		try {
			writer.write(printFromThisNode);
			writer.flush();
		} catch (IOException e) {
			// An IOException gives back a fixed error marker string instead of throwing, so
			// callers always get a string.
			return "</ERROR reason=\"IOEXCEPTION\">";
		}
		return xmlSw.toString();
	}

	public static void setAttributeRemoveIfNull(Element domElement,
			String attrName, String attrValue) {
		if (attrValue != null) {
			domElement.addAttribute(attrName, attrValue);
		} else {
			// A null value removes any attribute of that name, and nothing changes when there is
			// none.
			Attribute someAttr = domElement.attribute(attrName);
			if (someAttr != null) {
				someAttr.detach();
			}
		}
	}

	public static String getAttributeValueNull(Element domElement,
			String attrName) {
		Attribute someAttr = domElement.attribute(attrName);
		return someAttr != null ? someAttr.getValue() : null;
	}

	public static String getAttributeValueEmptyString(Element domElement,
			String attrName) {
		Attribute someAttr = domElement.attribute(attrName);
		return someAttr != null ? someAttr.getValue() : "";
	}
}
