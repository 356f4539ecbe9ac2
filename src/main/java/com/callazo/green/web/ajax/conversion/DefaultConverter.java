package com.callazo.green.web.ajax.conversion;

import com.callazo.green.web.ajax.payload.MessagePayload;

import org.dom4j.Element;

/**
 * This class is to be used as the default converter in the case where the form
 * of the object constitutes the data to be directly transmitted via the payload
 * object.  Generally, this is the default case and other specific converters
 * are employed when the form of the object must be converted in some way prior
 * to payloading.
 */

public class DefaultConverter implements PayloadConverter {

	/**
	 * Converts the payload from the object on which it acts, to a form which
	 * is suitable for transmission via the payload mechanism.
	 *
	 * @param payloadToConvert MessagePayload - the object doing the payloading
	 * @param formKey String - this is generally an identifier, which represents
	 *           key, tag, or key-tag combo that identifies and possibly retrieves
	 *           the relevant data which is to be directed to the specific
	 *           conversion method that will be used.
	 * @return Node - Copy from the originator's DOM.  No promises regarding
	 *         parentage of the returned node.
	 * @throws PayloadConversionException
	 */

	public Element convert(MessagePayload payloadToConvert, String formKey)
	    throws PayloadConversionException {
		// The cast fails with ClassCastException if the canonical payload is not an Element;
		// formKey is not used.
		return (Element) payloadToConvert.getCanonicalPayload();
	}

}
