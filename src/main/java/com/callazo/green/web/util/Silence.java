/*
 * A message payload whose only state is a message type id, stored and returned as given and null
 * until set.
 */
package com.callazo.green.web.util;

import com.callazo.green.web.ajax.payload.dom.MessagePayloadableInterface;

public class Silence implements MessagePayloadableInterface
{
	String id = null;

	// Must implement getMessageTypeId() and setMessageTypeId()
  	public String getMessageTypeId() { return id; }
  	public void setMessageTypeId(String s) { id = s;}
}
