package com.callazo.green.web.ajax.conversion;

import com.callazo.green.web.ajax.payload.MessagePayload;

import org.dom4j.Node;

/**
 * This interface defines the form of the method that has the ability to
 * convert the payload source object into a node, which can be stuck into
 * the XML document which will be output to the client.
 */

public interface PayloadConverter {
	/**
	 * Returns a node for insertion into the client document; formKey means different things to
	 * each implementation and may be ignored.
	 */
	public Node convert(MessagePayload payloadToConvert, String formKey)
	    throws PayloadConversionException;
}
