package com.callazo.green.web.ajax.payload.dom;

/**
 * A payload that carries a message type id, used to look up the content
 * handlers for the payload.
 */
public interface MessagePayloadableInterface {
	/**
	 * Id used to look up the content handlers for this payload.
	 */
	public String getMessageTypeId();
	public void setMessageTypeId(String messageTypeId);
}
