package com.callazo.green.web.ajax.conversion;

import com.callazo.green.web.ajax.payload.MessagePayload;

import java.lang.reflect.Field;

import org.dom4j.Node;
import org.dom4j.tree.FlyweightCDATA;

/**
 * A converter which probes a class for a specific constant string field of a class
 * and returns that string wrapped in a DOM CDATA.
 */

public class StringFromClassMethodConverter implements PayloadConverter {
	
	/**
	 * Converts the payload from the object on which it acts, to a form which
	 * is suitable for transmission via the payload mechanism.  This converter
	 * probes the object for a specific String field.
	 *
	 * @param payloadToConvert MessagePayload - the object doing the payloading
	 * @param formKey String - this is generally an identifier, which represents
	 *           key, tag, or key-tag combo that identifies and possibly retrieves
	 *           the relevant data which is to be directed to the specific
	 *           conversion method that will be used.
	 * @return Node - the DOM object that points to the CDATA of the stringified class field requested
	 */
	public Node convert(MessagePayload payloadToConvert, String formKey)
	throws PayloadConversionException {
		
		// Reads the public field named by formKey from the payload's object, so formKey must be
		// the exact name of a public field.
		Object theContentObject;
		Field fld;
		Class c;
		String convertedValue;
		try {
			theContentObject = payloadToConvert.getMyObject();
			c = theContentObject.getClass();
			fld = c.getField(formKey);
			convertedValue = (String)fld.get(theContentObject);
		} catch (Exception e) {
			throw new PayloadConversionException("In StringFromClassMethodConverter " +
					"there was a problem calling a method expected to return a String.", e);
		}
	
		// A null field value is wrapped as is; no check is made here.
		FlyweightCDATA treeJsonCDATA = new FlyweightCDATA(convertedValue);
		
		return treeJsonCDATA;
	}
}
