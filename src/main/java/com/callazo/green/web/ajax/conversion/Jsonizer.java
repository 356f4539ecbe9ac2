package com.callazo.green.web.ajax.conversion;

import org.dom4j.CDATA;
import org.dom4j.Element;
import org.dom4j.tree.FlyweightCDATA;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

/**
 * This class is to perform the payload's canonical DOM conversion to JSON.  The
 * Expectation is that the DOM is an Element, not a Document.
 */
public class Jsonizer {

	/**
	 * Serialises the element to XML text and has org.json turn that into a JSON object, then wraps
	 * the JSON text in CDATA. The root element's name becomes the top-level key.
	 */
	public CDATA elementToJson(Element rootElementToJsonize) throws JSONException {
		CDATA jsonCDATA;
		try {
			JSONObject jsonBody = XML.toJSONObject(rootElementToJsonize.asXML());
			jsonCDATA = new FlyweightCDATA(jsonBody.toString());
		} catch (JSONException e) {
			throw e;
		}

		return jsonCDATA;
	}
}
