package com.callazo.green.web.ajax.conversion;

import com.callazo.green.web.ajax.payload.MessagePayload;

import org.dom4j.CDATA;
import org.dom4j.Element;
import org.dom4j.Node;
import org.json.JSONException;

/**
 * A converter for creating JSON formatted content for the web client's
 * consumption.
 */
public class JsonConverter implements PayloadConverter {

	/**
	 * Converts the payload from the object on which it acts, to a form which
	 * is suitable for transmission via the payload mechanism.  This converter
	 * creates javascript notation (JSON) from the canonical document data found
	 * in the payload.
	 *
	 * @param payloadToConvert MessagePayload - the object doing the payloading
	 * @param formKey String - this is generally an identifier, which represents
	 *           key, tag, or key-tag combo that identifies and possibly retrieves
	 *           the relevant data which is to be directed to the specific
	 *           conversion method that will be used.
	 * @return Node - the CDATA of the JSON content represented as a Node
	 */
	public Node convert(MessagePayload payloadToConvert, String formKey)
	    throws PayloadConversionException {

		// Converts the canonical payload to JSON text wrapped in CDATA. formKey is not used, and a
		// JSONException is wrapped in PayloadConversionException.
		Jsonizer jsonFromDomCreator;
		CDATA jsonCdata;
		try {
			jsonFromDomCreator = new Jsonizer();
			// The canonical payload must be an Element; any other type throws ClassCastException,
			// which is not wrapped.
			Element domElement = (Element) payloadToConvert.getCanonicalPayload();
			jsonCdata = jsonFromDomCreator.elementToJson(domElement);
		} catch (JSONException e) {
			throw new PayloadConversionException("A problem creating the JSON payload:", e);
		}

		return jsonCdata;
	}

}
