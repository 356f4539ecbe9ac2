package com.callazo.green.web.ajax.conversion;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;
import com.callazo.green.web.ajax.payload.MessagePayload;

import java.util.Iterator;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.tree.FlyweightCDATA;

/**
 * A converter for tree data into JSON to be consumed by the client GUI.
 */

public class TreeJsonConverter implements PayloadConverter {
	private final static CJTrace trace = new CJTrace(TreeJsonConverter.class);

	/**
	 * Output buffer shared by all methods, so one instance must not convert two trees at the same
	 * time.
	 */
	StringBuffer treeJsonString = new StringBuffer();

	/**
	 * Converts the payload from the object on which it acts, to a form which
	 * is suitable for transmission via the payload mechanism.  This converter
	 * creates JSON formatted content, specifically for trees.
	 *
	 * @param payloadToConvert MessagePayload - the object doing the payloading
	 * @param formKey String - this is generally an identifier, which represents
	 *           key, tag, or key-tag combo that identifies and possibly retrieves
	 *           the relevant data which is to be directed to the specific
	 *           conversion method that will be used.
	 * @return Node - the CDATA of the JSON content represented as a Node
	 */
	public Node convert(MessagePayload payloadToConvert, String formKey)
	    throws PayloadConversionException{

		Element treeElement = (Element) payloadToConvert.getCanonicalPayload();
		return convert(treeElement);
	}

	public Node convert(Element treeElement){

		// The buffer is reset on each call; the result is copied out before returning, so reusing
		// the instance is fine.
		treeJsonString.setLength(0);   //clear the treeJsonString for this processing pass.
		// Builds output such as {"TREE":{"TREENODE":[...],"TREEERROR":[...],"attr":"v"}}, where
		// TREE is the root element's name.
		treeJsonString.append("{\"");
		treeJsonString.append(treeElement.getName());
		treeJsonString.append("\":{");

		// TREENODE is always written, even as an empty array, so the comma before the later keys
		// is always valid.
		treenode2Json(treeElement.elements("TREENODE"));

		if (treeElement.elements("TREEERROR").size() > 0) {
			treeJsonString.append(",");
			treeJsonString.append("\"TREEERROR\":[");
			error2Json(treeElement.elements("TREEERROR"));
			treeJsonString.append("]");
		}

		/*
		 * Still need to iterate through treeElement's attributes.
		 * Do the generic thing here to operate on all of them.
		 */
		List treeElementAttrs = treeElement.attributes();
		Iterator attrIter = treeElementAttrs.iterator();
		while (attrIter.hasNext()) {
			Attribute treeElementAttr = (Attribute) attrIter.next();
			treeJsonString.append(",");
			treeJsonString.append("\"");
			treeJsonString.append(treeElementAttr.getName());
			treeJsonString.append("\":\"");
			// Values are escaped with CJIO.js; attribute names are written without escaping.
			treeJsonString.append(CJIO.js(treeElementAttr.getValue()));
			treeJsonString.append("\"");
		}

		treeJsonString.append("}}");
		FlyweightCDATA treeJsonCDATA = new FlyweightCDATA(treeJsonString.toString());
		return treeJsonCDATA;
	}

	/**
	 * Converts list of tree nodes into JSON and appends to the treeJsonString.
	 *
	 * @param treenodeElementList List of TREENODE elements
	 */
	private void treenode2Json(List treenodeElementList) {

		// Each node becomes {"attr":"v",...,"CONTENT":{"key":{"editable":"..","value":".."}}}.
		// Every attribute is followed by a comma because CONTENT always comes after it.
		treeJsonString.append("\"TREENODE\":[");
		Iterator elemIter = treenodeElementList.iterator();
		while (elemIter.hasNext()) {
			Element treeNodeElement = (Element) elemIter.next();
			treeJsonString.append("{");

			List treeNodeElementAttrs = treeNodeElement.attributes();
			Iterator attrIter = treeNodeElementAttrs.iterator();
			while (attrIter.hasNext()) {
				Attribute treeNodeElementAttr = (Attribute) attrIter.next();
				treeJsonString.append("\"");
				treeJsonString.append(treeNodeElementAttr.getName());
				treeJsonString.append("\":\"");
				treeJsonString.append(CJIO.js(treeNodeElementAttr.getValue()));
				treeJsonString.append("\"");
				treeJsonString.append(",");
			}

			// now process the children of the tree node - contents
			treeJsonString.append("\"CONTENT\":{");
			List contentElements = treeNodeElement.elements("CONTENT");
			Iterator contentElemIter = contentElements.iterator();

			while (contentElemIter.hasNext()) {
				Element contentElement = (Element) contentElemIter.next();
				// Each CONTENT element must have key and value attributes, or this throws
				// NullPointerException; editable is optional.
				Attribute keyAttr = contentElement.attribute("key");
				Attribute editAttr = contentElement.attribute("editable");
				Attribute valAttr = contentElement.attribute("value");


				treeJsonString.append("\"");
				treeJsonString.append(CJIO.js(keyAttr.getValue()));
				treeJsonString.append("\":{");
				if(editAttr != null) {
					treeJsonString.append("\"");
					treeJsonString.append(editAttr.getName());  //editable
					treeJsonString.append("\":\"");
					treeJsonString.append(CJIO.js(editAttr.getValue()));
					treeJsonString.append("\",");
				}
				treeJsonString.append("\"");
				treeJsonString.append(valAttr.getName());  //value
				treeJsonString.append("\":\"");
				treeJsonString.append(CJIO.js(valAttr.getValue()));
				treeJsonString.append("\"");
				treeJsonString.append("}");
				//if there are more contents then add comma:
				if (contentElemIter.hasNext()) {
					treeJsonString.append(",");
				}
			} // end for contents list
				// The first brace closes the CONTENT object and the second closes the tree node
				// object.
				treeJsonString.append("}"); //end of content elements for this tree node.
				treeJsonString.append("}");
			// If there are more treenode elements, add a comma,
			// if not skip to the end of the treenode array
			if (elemIter.hasNext()) {
				treeJsonString.append(",");
			}
		} //end for treenode loop
		treeJsonString.append("]");

	}

	/**
	 * Converts list of error nodes in to JSON and appends to the treeJsonString.
	 * The error nodes are of the following form:
	 * <TREEERROR action="add" desc="Unable to create treenode named /Metasys/Branch/Fan #2, parent object not found: /Metasys/Branch/">
	 * <TREENODE collapse="0" icon="leaf">
	 * <CONTENT key="Value" value="-" editable="true"/>
	 * <CONTENT key="Priority" value="9" editable="true"/>
	 *
	 * We just send sufficient information so the client can construct a dialog box
	 * and present it to the user.
	 *
	 * @param errorElementList List of TREEERROR elements
	 */
	private void error2Json(List errorElementList) {
		// Each error becomes {"action":"..",...,"TREENODE":[...]}; the trailing comma after each
		// attribute relies on TREENODE coming after it.
		Iterator elemIter = errorElementList.iterator();
		while (elemIter.hasNext()) {
			Element errorNodeElement = (Element) elemIter.next();
			treeJsonString.append("{");

			List errorNodeElementAttrs = errorNodeElement.attributes();
			Iterator attrIter = errorNodeElementAttrs.iterator();
			while (attrIter.hasNext()) {
				Attribute errorNodeElementAttr = (Attribute) attrIter.next();
				treeJsonString.append("\"");
				treeJsonString.append(errorNodeElementAttr.getName());
				treeJsonString.append("\":\"");
				treeJsonString.append(CJIO.js(errorNodeElementAttr.getValue()));
				treeJsonString.append("\"");
				treeJsonString.append(",");
			}

			/*
			 * Process the TreeNode which is a child of the error node.
			 */

			List treeNodeElementList = errorNodeElement.elements("TREENODE");
			treenode2Json(treeNodeElementList);

			treeJsonString.append("}");

			// If there are more error elements, add a comma;
			// if not skip to the end of the errors.
			if (elemIter.hasNext()) {
				treeJsonString.append(",");
			}

		} // end for error elements
	}
}
